package org.eclipse.alf.editors.xml;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * The XML source editor of the event registry file (the "Source" page of EventEditor). It is a
 * plain text editor; its inherited setInput is public, so EventEditor can rebind it to the file
 * on disk.
 */
public class ALFXMLEditor extends TextEditor {

	/**
	 * Constructor for ALFXMLEditor.
	 */
	public ALFXMLEditor() {
		super();
	}
}
