/*
 * Drives the event registry Designer screen through its SWT widgets, checking its rows after
 * loading, deleting, adding and editing events. setUp builds a shell holding a scrolled composite,
 * lets RegisterEventScreen fill it from the sample registry file, and opens it. Each test clicks
 * by firing Selection events. A dialog opened by a click blocks inside that click in its own event
 * loop, so fillDialog and answerMessageBox are called first and queue timer callbacks that poll
 * every 100 ms and answer the dialog from within that loop.
 */
package org.eclipse.alf.editors.eventregistry;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.alf.models.RegisteredEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Designer on the sample registry file, built the way the example and EventEditor build it.
 * Needs an X display (Xvfb).
 */
public class RegisterEventScreenTest {

	private Display display;
	private Shell shell;
	private Composite composite;
	private RegisterEventScreen screen;

	@Before
	public void setUp() throws Exception {
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new GridLayout());
		ScrolledComposite sc = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
		composite = new Composite(sc, SWT.NONE);
		composite.setLayout(new GridLayout());
		screen = new RegisterEventScreen();
		screen.createContents(composite,
				RegisteredEvent.loadEventRegistryXML(composite, new File("example/EventRegistry.xml")));
		sc.setContent(composite);
		shell.open();
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void designerShowsTheFileRows() {
		assertEquals(Arrays.asList("WorkItemCreated", "WorkItemClosed", "BuildFailed"), eventTypes());
	}

	@Test
	public void deleteAnsweredYesRemovesTheRow() throws Exception {
		// Queued before the click, because the confirmation box blocks inside click until the
		// timer answers it; index 1 is the second row, WorkItemClosed.
		answerMessageBox(SWT.YES);
		click(rowButtons("Delete").get(1));
		assertEquals(Arrays.asList("WorkItemCreated", "BuildFailed"), eventTypes());
		// The registry array must shrink along with the rows on screen.
		assertEquals(2, screen.getEventReg().length);
	}

	@Test
	public void deleteAnsweredNoKeepsTheRow() throws Exception {
		answerMessageBox(SWT.NO);
		click(rowButtons("Delete").get(1));
		assertEquals(3, eventTypes().size());
	}

	@Test
	public void newEventDialogAddsARow() {
		// A new-event dialog is expected to show an empty event type. Its button sits in the
		// composite's first child, not in the events group.
		fillDialog("New Event", "", "NewThing");
		click(buttons((Composite) composite.getChildren()[0], "New Event").get(0));
		assertEquals(Arrays.asList("WorkItemCreated", "WorkItemClosed", "BuildFailed", "NewThing"), eventTypes());
	}

	@Test
	public void editDialogReplacesItsRow() {
		fillDialog("Edit Event", "BuildFailed", "BuildBroken");
		// Row 2's dialog shows BuildFailed. Only the event type is changed, so the product loaded
		// from the file must stay ExampleBuilder.
		click(rowButtons("Edit").get(2));
		assertEquals(Arrays.asList("WorkItemCreated", "WorkItemClosed", "BuildBroken"), eventTypes());
		assertEquals("ExampleBuilder", screen.getEventReg()[2].getProduct());
	}

	/** The full event type of each row on screen (the fifth of its six fields). */
	private List<String> eventTypes() {
		List<String> types = new ArrayList<String>();
		Control[] children = eventsGroup().getChildren();
		int field = 0;
		for (int i = 0; i < children.length; i++) {
			// field counts only Text children, so buttons between them don't shift the count;
			// field % 6 == 4 picks Texts 4, 10, 16 and so on, the fifth of each row.
			if (children[i] instanceof Text && field++ % 6 == 4) {
				types.add(children[i].getToolTipText());
			}
		}
		return types;
	}

	private Group eventsGroup() {
		Control[] children = composite.getChildren();
		// The events group is taken to be the composite's last child.
		return (Group) children[children.length - 1];
	}

	private List<Button> rowButtons(String text) {
		return buttons(eventsGroup(), text);
	}

	private static List<Button> buttons(Composite parent, String text) {
		List<Button> found = new ArrayList<Button>();
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Button && children[i].getVisible()
					&& text.equals(((Button) children[i]).getText().trim().replace("&", ""))) {
				found.add((Button) children[i]);
			}
		}
		return found;
	}

	private static void click(Button button) {
		// Calls the listeners directly, so no real mouse input is needed.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Once the dialog with the given title is open, checks the event type it shows, types a new
	 * one and presses OK.
	 */
	private void fillDialog(final String title, final String shownType, final String newType) {
		// Runs on the UI thread from the dialog's nested loop; if no shell with this title is open
		// yet, it queues itself again for another 100 ms.
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell[] shells = display.getShells();
				for (int i = 0; i < shells.length; i++) {
					if (title.equals(shells[i].getText())) {
						List<Text> fields = new ArrayList<Text>();
						Control[] children = shells[i].getChildren();
						for (int c = 0; c < children.length; c++) {
							if (children[c] instanceof Text) {
								fields.add((Text) children[c]);
							}
						}
						// Index 4 is the dialog's fifth Text, the event type, as in the row
						// layout.
						assertEquals(shownType, fields.get(4).getText());
						fields.get(4).setText(newType);
						click(buttons(shells[i], "OK").get(0));
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/**
	 * Once a native message box is open, answers it with the given button. GTK runs the box in a
	 * loop of its own, so the answer is given as the box's response signal.
	 */
	private void answerMessageBox(final int answer) throws Exception {
		// getModalDialog and the handle field are not public, so reflection opens them.
		final Method modalDialog = Display.class.getDeclaredMethod("getModalDialog");
		modalDialog.setAccessible(true);
		final Field handle = MessageBox.class.getDeclaredField("handle");
		handle.setAccessible(true);
		display.timerExec(100, new Runnable() {
			public void run() {
				try {
					Object box = modalDialog.invoke(display);
					if (box instanceof MessageBox) {
						// The answer is passed straight as the response id, which ends the box's
						// own GTK loop.
						OS.g_signal_emit_by_name(handle.getLong(box), OS.response, answer);
					} else {
						// No message box open yet, so poll again.
						display.timerExec(100, this);
					}
				} catch (Exception e) {
					// Runnable.run can't throw checked exceptions, so reflective failures are
					// rethrown unchecked.
					throw new RuntimeException(e);
				}
			}
		});
	}
}
