package com.seltanex.rstdisplay.rstpages;

/**
 * Tells the user an action worked; continue goes to the page the action chose.
 */
public class SuccessPage extends CharCellPage {

	private DisplayItem message;
	private DisplayItem proceed;

	public SuccessPage(int pageID, String text) {
		message = addOption("", 1, true);
		proceed = addOption("CONTINUE", 2, false).setStart();
		update(pageID, text);
	}

	public void update(int pageID, String text) {
		message.setText(text == null ? "SUCCESS" : text);
		proceed.setLink(pageID);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
