package com.seltanex.rstdisplay.rstpages;

/**
 * Tells the user an action failed; continue goes back to the page that failed.
 */
public class ErrorPage extends CharCellPage {

	private DisplayItem message;
	private DisplayItem proceed;

	public ErrorPage(int pageID, String text) {
		addOption("ERROR", 1, true);
		message = addOption("", 1, true);
		proceed = addOption("CONTINUE", 2, false).setStart();
		update(pageID, text);
	}

	public void update(int pageID, String text) {
		message.setText(text == null ? "ACTION FAILED" : text);
		proceed.setLink(pageID);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
