package org.eclipse.alf.editors.eventregistry;

import org.eclipse.swt.events.SelectionAdapter;

/**
 * Selection adapter of the Designer's buttons: it keeps the screen the button belongs to.
 */
public class MySelectionAdapter extends SelectionAdapter {

	/** The Designer screen. */
	private RegisterEventScreen page;

	/**
	 * Constructor for MySelectionAdapter.
	 * @param page
	 */
	public MySelectionAdapter(RegisterEventScreen page) {
		this.page = page;
	}

	/**
	 * Returns the Designer screen.
	 * @return RegisterEventScreen
	 */
	public RegisterEventScreen getPage() {
		return page;
	}
}
