/*
 * Runs EventSchemaParser on small templates through the JDK's default SAX parser and checks where
 * each element's text ends up. Leaf paths land in string values, container children in maps, and
 * root and Detail attributes in the version and details URI. The cases cover a full template,
 * same-named elements deeper in the tree, and a nearly empty template.
 */
package org.eclipse.alf.eventManager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class EventSchemaParserTest {

    /**
     * A fresh parser per call, fed UTF-8 bytes, so no values carry from one case to the next.
     */
    private static EventSchemaParser parse(String xml) throws Exception {
        EventSchemaParser parser = new EventSchemaParser();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), parser);
        return parser;
    }

    /**
     * Takes alternating keys and values; an odd count throws when reading keysAndValues[i + 1].
     */
    private static HashMap map(String... keysAndValues) {
        HashMap m = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @Test
    public void leavesAttributesAndContainersGoToTheirValuesAndMaps() throws Exception {
        // EventId is padded with spaces to check trimming; EmUser and EmExtension sit inside
        // EventControl rather than Base and still reach their maps, because only the parent's name
        // counts.
        EventSchemaParser p = parse("<EventNotice version='1.0'><Base><EventId> e1 </EventId>"
                + "<EventType>T</EventType><ObjectType>OT</ObjectType><ObjectId>O1</ObjectId>"
                + "<Source><ProductCallbackURI>http://h/cb</ProductCallbackURI><Product>P</Product>"
                + "<ProductVersion>2</ProductVersion><ProductInstance>I</ProductInstance></Source>"
                + "<User><username>u</username><password>pw</password></User>"
                + "<EventControl><ApplicationName>A</ApplicationName><Environment>E</Environment>"
                + "<EmEventId>em1</EmEventId><PredecedingEmEventId>pre</PredecedingEmEventId>"
                + "<ServiceFlowId>sf</ServiceFlowId><Callback>1</Callback>"
                + "<EmUser><username>em</username></EmUser><EmExtension><x>1</x></EmExtension></EventControl>"
                + "<BaseExtension><b>2</b></BaseExtension></Base>"
                + "<Detail URI='http://h/d'><Priority>high</Priority></Detail>"
                + "<Extension><EventType>in-extension</EventType></Extension></EventNotice>");
        assertEquals("1.0", p.getVersion());
        assertEquals("e1", p.getEventID());
        assertEquals("T", p.getEventType());
        assertEquals("OT", p.getObjectType());
        assertEquals("O1", p.getObjectID());
        assertEquals("http://h/cb", p.getProductCallbackURI());
        assertEquals("P 2 I", p.getProduct() + " " + p.getProductVersion() + " " + p.getProductInstance());
        assertEquals("A E em1 pre sf 1", p.getApplicationname() + " " + p.getEnvironment() + " "
                + p.getEmEventID() + " " + p.getPredecedingEvent() + " " + p.getServiceFlowId() + " " + p.getCallback());
        assertEquals("http://h/d", p.getEventDetailsURI());
        assertEquals(map("username", "u", "password", "pw"), p.getCredentialsTable());
        assertEquals(map("username", "em"), p.getEmCredentialsTable());
        assertEquals(map("x", "1"), p.getEmExtensionDataTable());
        assertEquals(map("b", "2"), p.getBaseExtensionDataTable());
        assertEquals(map("Priority", "high"), p.getEventDetailsTable());
        // A container's child goes to its map even where its name is also a leaf's.
        assertEquals(map("EventType", "in-extension"), p.getToolExtensionDataTable());
    }

    @Test
    public void aDeeperElementNamedLikeAFieldLeavesTheField() throws Exception {
        // Detail/Failure/EventType and Extension/Tool/Product have a parent with no map and a path
        // with no field, so both are dropped and the Base values stay.
        EventSchemaParser p = parse("<EventNotice><Base><EventType>T</EventType><Source><Product>P</Product></Source></Base>"
                + "<Detail><Failure><EventType>x</EventType></Failure></Detail>"
                + "<Extension><Tool><Product>y</Product></Tool></Extension></EventNotice>");
        assertEquals("T", p.getEventType());
        assertEquals("P", p.getProduct());
    }

    @Test
    public void anEmptyTemplateGivesEmptyValuesAndMapsNeverNull() throws Exception {
        // The version and details URI start null, the string fields ""; the empty EventId element
        // leaves "" in place.
        EventSchemaParser p = parse("<EventNotice><Base><EventId/></Base></EventNotice>");
        assertNull(p.getVersion());
        assertNull(p.getEventDetailsURI());
        assertEquals("", p.getEventID());
        assertEquals("", p.getProductCallbackURI());
        assertTrue(p.getCredentialsTable().isEmpty() && p.getEmCredentialsTable().isEmpty()
                && p.getEmExtensionDataTable().isEmpty() && p.getBaseExtensionDataTable().isEmpty()
                && p.getEventDetailsTable().isEmpty() && p.getToolExtensionDataTable().isEmpty());
        // With no version attribute on the root, a Version element directly under the root
        // supplies the version.
        assertEquals("2.0", parse("<EventNotice><Version>2.0</Version></EventNotice>").getVersion());
    }
}
