package org.eclipse.alf.editors.eventregistry;

import org.eclipse.alf.models.RegisteredEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The New/Edit dialog of the Designer: a modal form for the six fields of one registered event.
 * OK adds the entry (row -1) or replaces the given row in the screen's events, then saves them
 * through the screen; Cancel changes nothing.
 */
public class EditEventRegistration extends Dialog {

	/** Field labels, in the order of the Designer's columns. */
	private static final String[] LABELS = {"Product", "Product Version", "Product Instance",
			"Object Type", "Event Type", "Event Match Name"};

	/**
	 * Constructor for EditEventRegistration.
	 * @param parent
	 * @param style
	 */
	public EditEventRegistration(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Opens the dialog and returns once it is closed.
	 * @param page the Designer screen whose events change
	 * @param row the row to edit, or -1 for a new event
	 */
	public void open(final RegisterEventScreen page, final int row) {
		final Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(row < 0 ? "New Event" : "Edit Event");
		shell.setLayout(new GridLayout(2, false));

		RegisteredEvent current = row < 0 ? null : page.getEventReg()[row];
		String[] values = current == null ? new String[] {"", "", "", "", "", ""}
				: new String[] {current.getProduct(), current.getProductVersion(),
						current.getProductInstance(), current.getObjectType(),
						current.getEventType(), current.getEventMatchName()};
		final Text[] fields = new Text[LABELS.length];
		for (int i = 0; i < LABELS.length; i++) {
			Label label = new Label(shell, SWT.NONE);
			label.setText(LABELS[i]);
			fields[i] = new Text(shell, SWT.BORDER);
			GridData data = new GridData(GridData.FILL, GridData.CENTER, true, false);
			data.widthHint = 250;
			fields[i].setLayoutData(data);
			fields[i].setText(values[i]);
		}

		Button btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText("OK");
		btnOk.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				RegisteredEvent entry = new RegisteredEvent(fields[0].getText(),
						fields[1].getText(), fields[2].getText(), fields[3].getText(),
						fields[4].getText(), fields[5].getText());
				RegisteredEvent[] old = page.getEventReg();
				if (null == old) {
					old = new RegisteredEvent[0];
				}
				RegisteredEvent[] events;
				if (row < 0) {
					events = new RegisteredEvent[old.length + 1];
					System.arraycopy(old, 0, events, 0, old.length);
					events[old.length] = entry;
				} else {
					events = old.clone();
					events[row] = entry;
				}
				shell.dispose();
				page.setEventReg(events);
				page.saveEventRegistryXML();
			}
		});
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				shell.dispose();
			}
		});
		shell.setDefaultButton(btnOk);

		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
