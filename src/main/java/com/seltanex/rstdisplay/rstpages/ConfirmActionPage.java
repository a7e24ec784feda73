package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Asks before an item's confirm action runs. Yes sets runAction and answers with this page's id,
 * so RSTSLTInterface runs the action on the page that asked; no goes back to that page.
 */
public class ConfirmActionPage extends CharCellPage {

	/** True once the user answered yes. */
	public boolean runAction = false;

	private DisplayItem actionItem;
	private CharCellPage actionPage;

	private DisplayItem question;
	private DisplayItem item;
	private DisplayItem yes;
	private DisplayItem no;

	public ConfirmActionPage(DisplayItem actionItem, CharCellPage actionPage) {
		question = addOption("", 1, true);
		item = addOption("", 1, true);
		yes = addOption("YES", 2, false).addAction();
		no = addOption("NO", 2, false).setStart();
		setConfirmItems(actionItem, actionPage);
	}

	public void setConfirmItems(DisplayItem actionItem, CharCellPage actionPage) {
		this.actionItem = actionItem;
		this.actionPage = actionPage;
		runAction = false;
		String q = actionItem.getConfirmText();
		question.setText(q == null ? "ARE YOU SURE?" : q + "?");
		item.setText(actionItem.getText());
		no.setLink(actionPage.id);
	}

	public DisplayItem getActionItem() {
		return actionItem;
	}

	public CharCellPage getActionPage() {
		return actionPage;
	}

	@Override
	public int action(DisplayItem action) {
		runAction = action == yes;
		return runAction ? RSTSLTInterface.CONFIRM_ACTION_PAGE : actionPage.id;
	}
}
