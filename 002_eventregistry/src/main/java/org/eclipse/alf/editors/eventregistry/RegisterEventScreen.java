/*
 * Builds the designer grid for the registered events and keeps it in step with the registry file.
 * createContents must run first, because it sets the shared composite, container and eventReg that
 * refresh and saveEventRegistryXML use later. Each event becomes one grid row: Edit and Delete
 * buttons that carry the row index as a string, then six read-only fields. A delete removes the
 * event from eventReg, writes the array to the file that the editor resolves, and then rebuilds
 * the whole group through refresh. Callers such as the editor replace the data with setEventReg
 * and then call refresh.
 */
package org.eclipse.alf.editors.eventregistry;

import java.io.File;

import org.eclipse.alf.models.RegisteredEvent;
import org.eclipse.alf.util.ArrayManager;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Designer screen listing the registered events, creating Swt controls and
 * adding listener for events.
 */
public class RegisterEventScreen extends ApplicationWindow
{

	/** Composite. */
	private Group composite;
	
	/** Container. */
	private Composite container;

	/** text box. */
	private Text txtEvtMatch;

	/** text box. */
	private Text txtEvtType;
	
	/** text box. */
	private Text txtObjType;

	/** text box. */
	private Text txtInstanceType;

	/** text box. */
	private Text txtVersion;

	/** text box. */
	private Text txtProduct;
			
	/** No of rows done. */
	private int noOfRows = 0;
		
	/** Register events. */
	private RegisteredEvent[] eventReg = null;

	/** Editor. */
	private EventEditor editor;
	
	/** TXT_LIMIT . */
	private static final int TXT_LIMIT = 25;
	
	/** BLANK_STRING . */
	private static final String BLANK_STRING = 
			"                                                  "+
			"                                                  ";
	
	/**
	 * Constructor for RegisterEventScreen.
	 */
	public RegisterEventScreen(  ) {
		// Passing null gives the window no parent shell. The bars requested below are only built
		// if a shell is ever created for this window.
		super(null);
		createActions();
		addCoolBar(SWT.FLAT);
		addMenuBar();
		addStatusLine();
	}

	/**
	 * Constructor for RegisterEventScreen.
	 * @param editor
	 */
	public RegisterEventScreen(EventEditor editor) {
		// The editor kept here is what saveEventRegistryXML uses to find the registry file.
		// Without it, a save throws and no message is shown.
		super(null);
		this.editor = editor;
		createActions();
		addCoolBar(SWT.FLAT);
		addMenuBar();
		addStatusLine();
	}

	/**
	 * Returns the eventReg.
	 * @return RegisterEvent[]
	 */
	public RegisteredEvent[] getEventReg() {
		return eventReg;
	}

	/**
	 * Sets the eventReg.
	 * @param eventReg The eventReg to set
	 */
	public void setEventReg(RegisteredEvent[] eventReg) {
		this.eventReg = eventReg;
	}

	/**
	 * Returns the editor.
	 * @return EventEditor
	 */
	public EventEditor getEditor() {
		return editor;
	}

	/**
	 * Saves the registered events to the registry XML file.
	 */
	public void saveEventRegistryXML(){			
		try{
			// The location comes from the editor's current input on each call, so it always names
			// the file open in that editor.
			String fileName = editor.getEventRegistryLocation();
			File file = getEditor().findFileName(fileName);
			RegisteredEvent.saveEventRegistryXML(eventReg,file);
		}
		catch(Exception e){
			// Without its own shell this screen shows the dialog on the shell of its container.
			// Without an editor there is no file to save to, so nothing is shown.
			Shell shell = getShell();
			// getShell stays null unless this window has been opened. When it is embedded in the
			// editor, the dialog falls back to the shell of the container that createContents set.
			if(null == shell && null != editor && null != getContainer() && !getContainer().isDisposed()){
				shell = getContainer().getShell();
			}
			if(null != shell){
				MessageBox dialog =  new MessageBox
					 (shell, SWT.OK
							 	 		| SWT.ICON_INFORMATION);
				dialog.setMessage("XML invalid");
				dialog.setText("ALF Event Registry " + 
							e.getMessage());
				dialog.open();
			}
		}
		// The grid is rebuilt on success and on failure alike. After a failed save it still shows
		// eventReg in memory, which may differ from the file.
		refresh();
	}
	
	/**
	 * Creates the designer controls for the given registered events.
	 */
	public Control createContents(Composite parent,
			RegisteredEvent[] eReg) 
	{

		// Stores the array without copying it, so later changes go through setEventReg rather than
		// through the caller's array.
		this.eventReg = eReg;
		Group includeNew = new Group(parent,SWT.NONE);
		GridLayout includeNewLayout = new GridLayout();
		includeNewLayout.marginHeight = 0;
		// Six equal columns hold the New Event button and a hidden padding label. The label only
		// reserves width.
		includeNewLayout.numColumns = 6;
		includeNewLayout.makeColumnsEqualWidth = true;
		includeNew.setLayout(includeNewLayout);	
		
		//New Button
		Button btnNew = new Button(includeNew,SWT.NONE);
		btnNew.addKeyListener(
			new KeyAdapter(){
				public void keyPressed(KeyEvent event){
					//disable return
				}
			}
		);

		btnNew.setLayoutData(new GridData());
		btnNew.setText("         &New Event           ");
		btnNew.addSelectionListener(
				new MySelectionAdapter(this){	
					// Walks from the button to its group, then to that group's parent and
					// grandparent, only to reach a shell for the dialog.
					public void widgetSelected(SelectionEvent event) {
						Button btnNew  = (Button) event.getSource();
						Composite g = btnNew.getParent();
						Composite include = g.getParent();
						include = include.getParent();
						Shell shell = include.getShell();
						EditEventRegistration editEvtReg = 
										new EditEventRegistration(shell, 1);
						// Passes -1 in place of the row number that the Edit buttons pass, so no
						// existing row is chosen.
						editEvtReg.open(getPage(), -1);
					}
				});

		Label lbl = new Label(includeNew,SWT.NULL);
		lbl.setLayoutData(new GridData(GridData.FILL, 
							GridData.CENTER, true, true, 0, 0));
		lbl.setText("label                                   ");
		lbl.setVisible(false);

		GridLayout layoutComposite = new GridLayout();
		layoutComposite.marginHeight = 0;
		// Eight columns match each data row: Edit, Delete and six fields. The header row also
		// fills eight cells, with two hidden Edit buttons ahead of its six labels, so titles line
		// up with their fields.
		layoutComposite.numColumns = 8;
		layoutComposite.makeColumnsEqualWidth = false;
		layoutComposite.horizontalSpacing = 1;
		layoutComposite.verticalSpacing = 1;
		
		composite = new Group(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		composite.setLayout(layoutComposite);
		composite.setLayoutData(new GridData(GridData.FILL, 
									GridData.FILL, true, true, 1, 0));
		composite.setText("Registered Events");
				
		if(null!= eventReg && eventReg.length > 0){
			
			createRow(composite,eventReg);
			composite.pack();
			composite.redraw();
			parent.update();
		}
		else{
			composite.setText("Registered Events");
			// With no events, the group is given a fixed size of 800 by 400 so the empty designer
			// still takes up space.
			composite.setSize(800, 400);

			//initialize
			parent.pack();
			parent.redraw();
			composite.update();

			//need to set this for having the full screen
			parent.update();
		}
		// Keeps the parent so refresh can dispose the group and build its replacement in the same
		// place.
		setContainer(parent);
		parent.update();
		return parent;
	}
	
	/**
	 * Refresh.
	 */
	public void refresh(){
		
		// Row numbering restarts at zero, so each rebuilt button carries its index in the current
		// eventReg. After a delete, later rows shift down by one.
		noOfRows = 0;
		// The old group is disposed before the new one is created. This keeps only one "Registered
		// Events" group under the container. It also throws if createContents has not run, because
		// composite is still null.
		composite.dispose();
		getContainer().pack();
		getContainer().redraw();
		getContainer().update();
		
		GridLayout layoutComposite = new GridLayout();
		layoutComposite.marginHeight = 0;
		layoutComposite.numColumns = 8;
		layoutComposite.makeColumnsEqualWidth = false;
		layoutComposite.horizontalSpacing = 1;
		layoutComposite.verticalSpacing = 1;
		
		composite = new Group(getContainer(), SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		composite.setLayout(layoutComposite);
		composite.setLayoutData(new GridData(GridData.FILL, 
					GridData.FILL, true, true, 0, 0));
		composite.setText("Registered Events");
				
		if(null!= eventReg && eventReg.length > 0){
			
			createRow(composite,eventReg);
			composite.pack();
			composite.redraw();
			
			getContainer().pack();
			getContainer().redraw();
		}
		else{
			composite.setSize(800, 400);
			//initialize
			getContainer().pack();
			getContainer().redraw();
			composite.update();
			getContainer().update();
		}

		composite.update();
		getContainer().update();
	}
	
	
	/**
	 * Method createMenuManager.
	 * @return MenuManager
	 */
	protected MenuManager createMenuManager()
	{
		return new MenuManager("menu");	
	}

	/**
	 * Method createCoolBarManager.
	 * @param mask
	 * @return CoolBarManager
	 */
	protected CoolBarManager createCoolBarManager(int mask)
	{
		return new CoolBarManager(mask);
	}

	/**
	 * Method createStatusLineManager.
	 * @return StatusLineManager
	 */
	protected StatusLineManager createStatusLineManager(){
		
		StatusLineManager manager = new StatusLineManager();
		manager.setMessage(null,"");
		return manager;
	}

	/**
	 * Method configureShell.
	 * @param shell
	 */
	protected void configureShell( Shell shell )
	{
		super.configureShell(shell);
		shell.setText("New Application");
	}
		
	/**
	 * Method createRow
	 * @param parent
	 * @param regiesteredEvents
	 */
	private void createRow(Composite parent,RegisteredEvent[] regiesteredEvents) {

				// This button and the next are invisible placeholders. They fill the header row's
				// first two cells above the Edit and Delete columns.
				Button btnEdit = new Button(parent, SWT.BORDER);
				btnEdit.setLayoutData(new  GridData(GridData.FILL, 
										GridData.CENTER, 
										true, true, 0, 0));
				
				btnEdit.setText("          Edit          ");
				btnEdit.setVisible(false);

				Button btnEditTitle = new Button(parent, SWT.NONE);
				btnEditTitle.setLayoutData(new GridData(GridData.FILL, 
													GridData.CENTER, 
													true, true, 0, 0));
				btnEditTitle.setText("          Edit          ");
				btnEditTitle.setVisible(false);
				
				Label lblTitle = new Label(parent, SWT.NULL);
				lblTitle.setLayoutData(new  GridData(GridData.CENTER, 
													GridData.CENTER, 
													true, true, 0, 0));
				lblTitle.setText("Product                   ");
				
				Label lblDescTile = new Label(parent, SWT.NULL);
				lblDescTile.setLayoutData(new  GridData(GridData.CENTER, 
								GridData.CENTER, true, true, 0, 0));
				lblDescTile.setText("Product Version                  ");

				Label lblMapToTile = new Label(parent, SWT.NULL);
				lblMapToTile.setLayoutData(new  GridData(GridData.CENTER, 
													GridData.CENTER, true, true, 0, 0));
				lblMapToTile.setText("Product Instance             ");
				
				Label label3Tile = new Label(parent, SWT.NULL);
				label3Tile.setLayoutData(new  GridData(GridData.CENTER, 
													GridData.CENTER, true, true, 0, 0));
				label3Tile.setText("Object Type              ");
				
				Label label4Tile = new Label(parent, SWT.NULL);
				label4Tile.setLayoutData(new  GridData(GridData.CENTER, 
								GridData.CENTER, true, true, 0, 0));
				label4Tile.setText("Event Type               ");
				
				Label label5Tile = new Label(parent, SWT.NULL);
				label5Tile.setLayoutData(new  GridData(GridData.CENTER, 
								GridData.CENTER, true, true, 0, 0));
				label5Tile.setText("Event Match Name                ");
				
				// Assumes a non-null array. Both callers only come here when eventReg has at least
				// one element.
				for(int index = 0;index < regiesteredEvents.length;index++){

				 
					btnEdit = new Button(parent, SWT.BORDER);
					btnEdit.setLayoutData(new  GridData(GridData.FILL, 
											GridData.CENTER, true, true, 0, 0));
					btnEdit.setText("          Edit          ");
					// The index is stored as text and parsed back on click. It stays correct only
					// until the next change to eventReg, when refresh renumbers the rows.
					btnEdit.setData(noOfRows+"");
					btnEdit.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
					btnEdit.addSelectionListener(
						new MySelectionAdapter(this) {
						
							public void widgetSelected(SelectionEvent ev) {
									
								Button btn = (Button)ev.getSource();
								String dataVal = null;

								// Data is always the string set when the button was built, so
								// parsing normally succeeds. Any failure, including from the
								// dialog, is only printed.
								dataVal = btn.getData().toString();
								if(null != dataVal){

									int rowNo = 0;
									try{
										rowNo = Integer.parseInt(dataVal);
										Shell shell = btn.getShell();
										EditEventRegistration editEventReg  =
											new EditEventRegistration(shell, 1);
										editEventReg.open(getPage(),rowNo);

									}catch(Exception e){e.printStackTrace();}
								}
							
							}
						}
					);
			
					Button btnDelete = new Button(parent, SWT.BORDER);
					btnDelete.setLayoutData(new  GridData(GridData.FILL, 
											GridData.CENTER, 
											true, true, 0, 0));
					btnDelete.setText("         Delete         ");
					btnDelete.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
					btnDelete.setData(noOfRows+"");

					btnDelete.addSelectionListener(
						new MySelectionAdapter(this) {
						
							public void widgetSelected(SelectionEvent ev) {
									
								MessageBox dialog =  new MessageBox
								 (composite.getShell(), SWT.YES|SWT.NO|SWT.ICON_QUESTION);
								dialog.setMessage("Are you sure to delete the event ?");
								dialog.setText("ALF Event Registry ");
							
								int val = dialog.open();
								// Nothing changes unless the user picks Yes.
								if(val == SWT.YES){
											
									Button btnDel = (Button)ev.getSource();
									String dataVal = null;

									dataVal = btnDel.getData().toString();
									if(null != dataVal){

										int rowNo = 0;
										try{
											rowNo = Integer.parseInt(dataVal);
										
											// The helper returns Object[], so each element is cast
											// back into a RegisteredEvent array of the same
											// length.
											Object[] arrRegEvent = 
												ArrayManager.deleteAndAdjust(getPage().getEventReg(),rowNo);

											RegisteredEvent[] tempRegisteredEvents = 
																		new RegisteredEvent[arrRegEvent.length];
											for(int index = 0;index < arrRegEvent.length;index++){
						
												tempRegisteredEvents[index] = (RegisteredEvent)arrRegEvent[index];
											}

											getPage().setEventReg(tempRegisteredEvents);
											// Saving also calls refresh, so the grid is rebuilt
											// with the event removed. Only a NumberFormatException
											// is caught here; other failures from the helper
											// propagate.
											getPage().saveEventRegistryXML();
											
										}catch(NumberFormatException nfe){nfe.printStackTrace();}
									}
								}
							}
						}
					);
		
					txtProduct = new Text(parent,  SWT.BORDER |SWT.READ_ONLY |SWT.WRAP);
					txtProduct.setLayoutData(new  GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
					// Only the product field gets this limit. The other five fields rely on
					// getSubString alone.
					txtProduct.setTextLimit(TXT_LIMIT);
					txtProduct.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					txtProduct.setTabs(8);

					// The field shows the padded or cut value, while the tooltip keeps the full
					// value.
					String substr = getSubString(regiesteredEvents[index].getProduct());
					txtProduct.setText(substr);
					txtProduct.setToolTipText(regiesteredEvents[index].getProduct());
		
					txtVersion = new Text(parent, SWT.BORDER |SWT.READ_ONLY |SWT.WRAP);
					txtVersion.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
					txtVersion.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					substr = getSubString(regiesteredEvents[index].getProductVersion());
					txtVersion.setText(substr);
					txtVersion.setToolTipText(regiesteredEvents[index].getProductVersion());

					txtInstanceType = new Text(parent, SWT.BORDER |SWT.READ_ONLY |SWT.WRAP);
					txtInstanceType.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
					txtInstanceType.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					substr = getSubString(regiesteredEvents[index].getProductInstance());
					txtInstanceType.setText(substr);
					txtInstanceType.setToolTipText(regiesteredEvents[index].getProductInstance());

					txtObjType = new Text(parent, SWT.BORDER |SWT.READ_ONLY |SWT.WRAP);
					txtObjType.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
					txtObjType.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					substr = getSubString(regiesteredEvents[index].getObjectType());
					txtObjType.setText(substr);
					txtObjType.setToolTipText(regiesteredEvents[index].getObjectType());

					txtEvtType = new Text(parent, SWT.BORDER |SWT.READ_ONLY |SWT.WRAP);
					txtEvtType.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
					txtEvtType.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					substr = getSubString(regiesteredEvents[index].getEventType());
					txtEvtType.setText(substr);
					txtEvtType.setToolTipText(regiesteredEvents[index].getEventType());

					txtEvtMatch = new Text(parent, SWT.BORDER |SWT.READ_ONLY |SWT.WRAP);
					txtEvtMatch.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
					txtEvtMatch.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					substr = getSubString(regiesteredEvents[index].getEventMatchName());
					txtEvtMatch.setText(substr);
					txtEvtMatch.setToolTipText(regiesteredEvents[index].getEventMatchName());
					
					// Advanced once per event, so the next row's buttons get the next index. The
					// counter is not reset in createContents, which is only safe on the first
					// build.
					noOfRows++;
				}
			}
			
			
			/**
			 * Pads short values with blanks and cuts long ones to TXT_LIMIT characters.
			 * @param str
			 * @return String
			 */			
			private String getSubString(String str){
				
				String subStr = null;
				// A positive limit is the room left before TXT_LIMIT. Padding uses twice that many
				// blanks above 16, and 2.25 times that many otherwise. For example, a 5-character
				// value gives 20, which adds 40 blanks. A 12-character value gives 13, which adds
				// 29 blanks after truncating 29.25. An empty value adds 50 of the 100 blanks. A
				// null value throws here.
				int limit = TXT_LIMIT - str.length();
				if(limit > 0){
										
					if(limit > 16)
						subStr = str + BLANK_STRING.subSequence(0,limit * 2);
						
					else
						subStr = str + BLANK_STRING.subSequence(0,(int)Math.abs(limit * 2.25));
					
				}else{
					// Here the limit is zero or negative, so length plus limit is 25. A
					// 30-character value is cut to its first 25 characters, and a 25-character
					// value is returned whole.
					subStr = str.substring(0,str.length() + limit);
				}
				
				return subStr;
				
			}
			
	/**
	 * Method createActions.
	 */
	private void createActions()
	{
	}
	
	/**
	 * Returns the container.
	 * @return Composite
	 */
	public Composite getContainer() {
		// Null until createContents has run.
		return container;
	}

	/**
	 * Sets the container.
	 * @param container The container to set
	 */
	public void setContainer(Composite container) {
		this.container = container;
	}

}
