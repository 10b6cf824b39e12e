package org.eclipse.alf.example;

import java.io.File;
import java.io.IOException;

import org.eclipse.alf.editors.eventregistry.RegisterEventScreen;
import org.eclipse.alf.models.RegisteredEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Example host of the event registry Designer: it does the workbench's part of EventEditor's
 * Designer page (a scrolled composite inside a window, the registry file loaded, the screen built
 * in it) and no more. The screen has no EventEditor, which only the workbench creates, so New,
 * Edit and Delete change the list on screen but write no file.
 * <p>
 * Usage: EventRegistryExample &lt;registry file&gt;
 */
public class EventRegistryExample {

	/**
	 * Shows the Designer on the registry file given as argument until the window is closed.
	 * @param args
	 * @throws IOException when the file can't be read as a registry
	 */
	public static void main(String[] args) throws IOException {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Event Registry - " + args[0]);
		shell.setLayout(new GridLayout());

		ScrolledComposite sc = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		Composite composite = new Composite(sc, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		composite.setLayout(new GridLayout());

		RegisteredEvent[] events = RegisteredEvent.loadEventRegistryXML(composite, new File(args[0]));
		new RegisterEventScreen().createContents(composite, events);
		composite.pack();
		sc.setContent(composite);

		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
