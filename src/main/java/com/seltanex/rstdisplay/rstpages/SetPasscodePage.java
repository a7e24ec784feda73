package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Sets the keypad passcode (a 4 digit PIN, administrator level) or removes it.
 */
public class SetPasscodePage extends CharCellPage {

	private static final String LOG_ID = "RST SetPasscodePage";

	private int[] pin = new int[4];
	private DisplayItem passcode;
	private DisplayItem clear;

	public SetPasscodePage() {
		addOption("SET PASSCODE", 1, true);
		passcode = addOption("NEW PIN", 2, false).setData("0000").setEditableMultiStage(true, 4).setConfirmEdit(false);
		clear = addOption("REMOVE PASSCODE", 2, false).addConfirmAction("REMOVE PASSCODE");
	}

	private String pinString() {
		StringBuilder b = new StringBuilder();
		for (int d : pin)
			b.append(d);
		return b.toString();
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		int i = edit.getMultiEditIndex();
		if (i >= 0 && i < pin.length) {
			if (direction == RSTSLTInterface.UP)
				pin[i] = (pin[i] + 1) % 10;
			else if (direction == RSTSLTInterface.DOWN)
				pin[i] = (pin[i] + 9) % 10;
			passcode.setData(pinString());
		}
		return getCurrentEditIndex(edit);
	}

	@Override
	public int keyboardChar(DisplayItem edit, char c) {
		int i = edit.getMultiEditIndex();
		if (edit == passcode && Character.isDigit(c) && i >= 0 && i < pin.length) {
			pin[i] = c - '0';
			passcode.setData(pinString());
		}
		return getCurrentEditIndex(edit);
	}

	@Override
	public int action(DisplayItem action) {
		try {
			if (action == passcode) {
				action.setMultiEditIndex(0);
				rstHandler().handleText(pinString());
				setActionResponse("PASSCODE SET");
			} else if (action == clear) {
				rstHandler().handleText("");
				setActionResponse("PASSCODE REMOVED");
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to set the passcode", e);
			return -1;
		}
		return RSTSLTInterface.SETTINGS_PAGE;
	}

	@Override
	public void reset() {
		pin = new int[4];
		passcode.setData(pinString());
		passcode.setMultiEditIndex(0);
	}
}
