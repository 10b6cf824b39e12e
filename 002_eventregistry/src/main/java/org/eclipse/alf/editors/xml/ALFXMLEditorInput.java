package org.eclipse.alf.editors.xml;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Editor input of the XML source editor: the workspace file the text editor's document provider
 * reads and writes.
 */
public class ALFXMLEditorInput extends FileEditorInput {

	/**
	 * Constructor for ALFXMLEditorInput.
	 * @param file the registry file on disk, the location of handle
	 * @param handle the workspace handle of the same file
	 */
	public ALFXMLEditorInput(File file, IFile handle) {
		super(handle);
	}
}
