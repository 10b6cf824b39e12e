package org.eclipse.alf.security.sso.common;

/**
 * Relying party URI: identifies a relying party by type, realm and instance, in the form
 * <code>uri:org:eclipse:alf:sso:relyingparty:&lt;type&gt;:&lt;realm&gt;:&lt;instance&gt;</code>.
 * A party that does not name itself is <code>anonymous</code> in all three parts.
 */
public class RPURI implements Cloneable {
    /** Prefix of every relying party URI, up to and including the separator before the type */
    public static final String RPURI_PREFIX = "uri:org:eclipse:alf:sso:relyingparty:";
    /** Value of each part of the anonymous relying party */
    public static final String ANONYMOUS_PART = "anonymous";

    private static final char SEPARATOR = ':';

    private String type = ANONYMOUS_PART;
    private String realm = ANONYMOUS_PART;
    private String instance = ANONYMOUS_PART;

    /**
     * Creates the anonymous relying party URI
     */
    public RPURI() {
    }

    /**
     * Parses a relying party URI from its string form
     * 
     * @throws SSOException if the string is not a relying party URI with three valid parts
     */
    public RPURI(String rpuriString) throws SSOException {
        if (rpuriString == null || !rpuriString.startsWith(RPURI_PREFIX)) {
            throw new SSOException("Relying party URI must start with \"" + RPURI_PREFIX + "\": \""
                    + rpuriString + "\"");
        }
        String[] parts = rpuriString.substring(RPURI_PREFIX.length()).split(String.valueOf(SEPARATOR), -1);
        if (parts.length != 3) {
            throw new SSOException("Relying party URI must have a type, a realm and an instance: \""
                    + rpuriString + "\"");
        }
        init(parts[0], parts[1], parts[2]);
    }

    /**
     * Builds a relying party URI from its three parts
     * 
     * @throws SSOException if a part is blank or holds a separator or white space
     */
    public RPURI(String type, String realm, String instance) throws SSOException {
        init(type, realm, instance);
    }

    private void init(String type, String realm, String instance) throws SSOException {
        checkPart("type", type);
        checkPart("realm", realm);
        checkPart("instance", instance);
        this.type = type;
        this.realm = realm;
        this.instance = instance;
    }

    private static void checkPart(String name, String value) throws SSOException {
        boolean valid = value != null && value.length() > 0;
        for (int i = 0; valid && i < value.length(); i++) {
            char c = value.charAt(i);
            valid = c != SEPARATOR && !Character.isWhitespace(c);
        }
        if (!valid) {
            throw new SSOException("Invalid relying party " + name + ": \"" + value + "\"");
        }
    }

    /**
     * @return the anonymous relying party URI
     */
    public static RPURI createRPURI() {
        return new RPURI();
    }

    /**
     * Builds a relying party URI from its parts without checking them (for instance from
     * patterns)
     */
    public static RPURI createRPURI(String type, String realm, String instance) {
        RPURI rpuri = new RPURI();
        rpuri.type = type;
        rpuri.realm = realm;
        rpuri.instance = instance;
        return rpuri;
    }

    /**
     * @return the string form of the anonymous relying party URI
     */
    public static String getAnonymous() {
        return new RPURI().toString();
    }

    public String getType() {
        return type;
    }

    public String getRealm() {
        return realm;
    }

    public String getInstance() {
        return instance;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof RPURI && toString().equals(obj.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return RPURI_PREFIX + type + SEPARATOR + realm + SEPARATOR + instance;
    }
}
