package com.seltanex.rstdisplay.rstpages;

/**
 * Asks before leaving a page that warns on exit (unsaved changes). Yes leaves the page, which
 * drops its unsaved state; no returns to it where the cursor was.
 */
public class ConfirmExitPage extends CharCellPage {

	private CharCellPage previousPage;
	private int previousStart;
	private boolean exit = false;

	private DisplayItem warning;
	private DisplayItem yes;
	private DisplayItem no;

	public ConfirmExitPage(CharCellPage previousPage, int start, String warning) {
		this.warning = addOption("", 1, true);
		yes = addOption("YES", 2, false).addAction();
		no = addOption("NO", 2, false).addAction();
		update(previousPage, start, warning);
	}

	public void update(CharCellPage previousPage, int start, String warning) {
		this.previousPage = previousPage;
		this.previousStart = start;
		this.warning.setText(warning == null || warning.isEmpty() ? "EXIT PAGE?" : warning);
		exit = false;
	}

	public boolean canExit() {
		return exit;
	}

	public CharCellPage getPreviousPage() {
		return previousPage;
	}

	@Override
	public int action(DisplayItem action) {
		exit = action == yes;
		if (exit)
			previousPage.dispose(previousStart, previousPage.pageIndex, previousPage.pageLine);
		return id;
	}
}
