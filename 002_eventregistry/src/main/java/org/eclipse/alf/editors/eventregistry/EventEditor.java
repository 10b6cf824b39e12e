package org.eclipse.alf.editors.eventregistry;

import java.io.File;
import java.io.IOException;

import org.eclipse.alf.editors.xml.ALFXMLEditor;
import org.eclipse.alf.editors.xml.ALFXMLEditorInput;
import org.eclipse.alf.models.RegisteredEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Multi-page editor for one event registry file. Page 0 is the Designer built from the parsed
 * events, and page 1 is the XML Source editor on the same file.
 */
public class EventEditor extends MultiPageEditorPart implements IResourceChangeListener {

	private String eventRegistryLocation;

	/** The text editor used in Xml source editor. */
	private TextEditor editor = new TextEditor();

	/** The XML source editor. */
	private ALFXMLEditor registeredEventEditor;

	/** The graphical viewer. */
	private RegisterEventScreen regEventScreen;

	/**
	 * Creates a multi-page editor comprising a graphical viewer a source editor viewer 
	 */
	public EventEditor() {
		super();
		// This is paired with the removal in dispose, so the workspace stops notifying the editor
		// once it closes.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}
	
	/**
	 * Resolves the given file name against the project location.
	 * @param fileName
	 * @return File
	 */
	public File findFileName(String fileName) {
		// The name is resolved against the project's file-system location rather than its
		// workspace path, so the result can be read with java.io.
		File file = null;
		String projectPath = ((IFileEditorInput)getEditorInput()).getFile().getProject().
									getLocation().toString();
		file = new File(projectPath);
		return new File(file, fileName);
	}
	
	/**
	 * Loads the registered events from the given file of the input's project.
	 */
	public RegisteredEvent[] loadEventRegistryXML(String fileName,IFileEditorInput fileEditor)
												throws IOException{
		File file = null;
		String projectPath = fileEditor.getFile().getProject().
									getLocation().toString();
		file = new File(projectPath);
		file = new File(file, fileName);
		return RegisteredEvent.loadEventRegistryXML(this.getContainer(),file);
	}


	/**
	 * Creates page XML source editor.
	 */
	private void registerEventPageSource() {
		
		registeredEventEditor = new ALFXMLEditor();
		try {
			String fileName = getEventRegistryLocation();
			File file = findFileName(fileName);
			String projectPath = null;
			IFile fileHandle = ((IFileEditorInput)getEditorInput()).getFile().getProject().getFile(fileName);	
			ALFXMLEditorInput ei = new ALFXMLEditorInput(file,fileHandle);
			addPage(1, registeredEventEditor, ei);			
			setPageText(1, "Source");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the designer and XML source pages.
	 */
	protected void createPages() 
	{
		try 
		{
			setPartName(getTitle());
			// The Designer must be added first, because the Source page is inserted at index 1,
			// which exists only once page 0 does.
			registerEventPageScreen();
			registerEventPageSource();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes the editor.
	 */
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}

	/**
	 * Saves all the pages .
	 */
	public void doSave(IProgressMonitor monitor) {

		try {
			getEditor(getActivePage()).doSave(monitor);	

			//Refresh the screen elements again
			RegisteredEvent[] regiesteredEvents = 
							loadEventRegistryXML(getEventRegistryLocation());

			// The events are read back from disk rather than from the editor buffer, so the
			// Designer shows only what was saved.
			regEventScreen.setEventReg(regiesteredEvents);
			regEventScreen.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does "SaveAs" for the active editor.
	 */
	public void doSaveAs() {
		int pageNum = getActivePage();
		IEditorPart editor = getEditor(pageNum);
		if (editor != null && editor.isDirty()) {
			editor.doSaveAs();
			setPageText(pageNum, editor.getTitle());
			// Rebinding to the new input makes getEventRegistryLocation and every later lookup use
			// the Save As target.
			setInput(editor.getEditorInput());
		}
	}

	/**
	 * Checks whether the active page has unsaved changes.
	 * 
	 * @return True if the active editor is dirty
	 */
	public boolean isDirty() {
		// The Designer page has no nested editor, so while it is active this reports false; its
		// changes are written to the file directly.
		IEditorPart editor = getActiveEditor();
		if (editor != null) {
			return editor.isDirty();
		}
		return false;
	}

	/**
	 * Accepts only file editor inputs.
	 */
	public void init(IEditorSite site, IEditorInput editorInput)
		throws PartInitException {
		// Every file lookup in this class casts the input to IFileEditorInput, so other input
		// kinds are rejected here.
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");
		super.init(site, editorInput);
	}

	/**
	 * Returns whether the "save as" operation is supported by this editor.
	 * 
	 * @see ISaveablePart
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}
	
	/**
	 * Set while the save prompt switches pages, to ignore those page changes.
	 */
	private boolean saving = false;
	/**
	 * Synchronizes the designer and source pages when the page changes.
	 */
	protected void pageChange(int newPageIndex) {
		
		// setActivePage below calls pageChange again; while this flag is set, that nested call
		// returns at once instead of prompting a second time.
		if(saving)
		{
			return;
		}
		else switch (newPageIndex) {
			case 0:
				{
					try 
					{	
						// Leaving a dirty Source page for the Designer sends the user back to
						// Source and asks first. OK saves; Cancel reloads the file into the Source
						// editor, dropping the edits.
						if(registeredEventEditor.isDirty()){
							saving = true;

							//revert it back
							this.setActivePage(1);
	
							MessageBox dialog =  new MessageBox
								 (this.getContainer().getShell(), SWT.OK
										 	 		| SWT.CANCEL
										 	 		| SWT.ICON_INFORMATION);
							dialog.setMessage("Do you wish to save the file, overwriting the previous version ?");
							dialog.setText("ALF Events Registry ");
							int val = dialog.open();
							
							//Set the XML viewer back as source
							if(val == SWT.OK){
								doSave(null);
							}else{
								String fileName = getEventRegistryLocation();
								File file = findFileName(fileName);
								String projectPath = null;
								IFile fileHandle = ((IFileEditorInput)getEditorInput()).getFile().getProject().getFile(fileName);	
								ALFXMLEditorInput ei = new ALFXMLEditorInput(file,fileHandle);
								registeredEventEditor.setInput(ei);	
							}
	
							//change back to previous
							saving = false;
							// With the flag cleared, this calls pageChange(0) again, which now
							// finds the Source editor clean and rebuilds the Designer from the
							// file.
							this.setActivePage(0);
						}
						else{
							//Refresh the screen elements again
							RegisteredEvent[] regiesteredEvents = 
											loadEventRegistryXML(getEventRegistryLocation());

							regEventScreen.setEventReg(regiesteredEvents);
							regEventScreen.refresh();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			break;
	
			case 1: 
			{
			try 
			{	
				//Set the XML view as current
				String fileName = getEventRegistryLocation();
				File file = findFileName(fileName);
				String projectPath = null;
				IFile fileHandle = ((IFileEditorInput)getEditorInput()).getFile().getProject().getFile(fileName);	
				ALFXMLEditorInput ei = new ALFXMLEditorInput(file,fileHandle);
				// The Source editor is rebound to the file each time it is shown, so changes the
				// Designer wrote to disk appear there.
				registeredEventEditor.setInput(ei);
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		super.pageChange(newPageIndex);
	}

	/**
	 * React on closing of the editor.
	 */
	public void resourceChanged(final IResourceChangeEvent event){
		// PRE_CLOSE is sent before a project closes; the editor closes itself when that project
		// holds its file.
		if(event.getType() == IResourceChangeEvent.PRE_CLOSE){
			// Resource events may arrive off the UI thread, so the workbench calls are posted to
			// the display thread.
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
					for (int i = 0; i<pages.length; i++)
					{
						if(((FileEditorInput)getEditorInput()).getFile().getProject().equals(event.getResource()))
						{
							IEditorPart editorPart = pages[i].findEditor(getEditorInput());
							// Passing true asks the page to save the editor's changes before
							// closing it.
							pages[i].closeEditor(editorPart,true);								  
						}
					}
				}			
			});
		}
	}

	/**
	 * Creates the designer page.
	 */
	private void registerEventPageScreen() 
	{
		RegisteredEvent[] regiesteredEvents = null;

		ScrolledComposite sc = new ScrolledComposite(getContainer(), SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setAlwaysShowScrollBars(true);
		GridLayout gl = new GridLayout();
		sc.setLayout(gl);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 2);
		sc.setLayoutData(gd);
		
		GridLayout layoutComposite = new GridLayout();
		layoutComposite.marginHeight = 0;
		layoutComposite.horizontalSpacing = 1;
		layoutComposite.verticalSpacing = 1;
		Composite composite = new Composite(sc, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		composite.setLayout(new GridLayout());
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 0);
		composite.setLayoutData(data);		
		try {

			regiesteredEvents = 
				loadEventRegistryXML(getEventRegistryLocation());

			regEventScreen = new RegisterEventScreen(this);
			regEventScreen.createContents(composite,regiesteredEvents);
			composite.pack();
			composite.redraw();
			composite.update();
			sc.setContent(composite);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Page 0 is added even when loading fails, leaving an empty Designer so the Source page
		// can still be inserted at index 1.
		addPage(0, sc);
		setPageText(0, "Designer");

	}

	/**
	 * Method loadEventRegistryXML
	 * @param fileName
	 * @return RegisterEvent[]
	 * @throws IOException
	 */
	private RegisteredEvent[] loadEventRegistryXML(String fileName) throws IOException{
		File file = null;
		file = findFileName(fileName);
		
		return RegisteredEvent.loadEventRegistryXML(this.getContainer(),file);
	}

	/**
	 * @return String
	 */
	public String getEventRegistryLocation() {
		
		IFileEditorInput fileEditor = (IFileEditorInput) getEditorInput();
		// This is recomputed from the current input on every call, so a value given to
		// setEventRegistryLocation lasts only until the next get. The project-relative path is
		// kept, and findFileName joins it to the project root.
		eventRegistryLocation = fileEditor.getFile().getProjectRelativePath().toString();
		return eventRegistryLocation;
	}

	/**
	 * Sets the eventRegistryLocation.
	 * @param eventRegistryLocation The eventRegistryLocation to set
	 */
	public void setEventRegistryLocation(String eventRegistryLocation) 
	{
		this.eventRegistryLocation = eventRegistryLocation;
	}

}
