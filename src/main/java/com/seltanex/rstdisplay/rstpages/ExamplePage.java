package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Test page for the menu itself: a read-only line, a value edited with up/down, and a link.
 */
public class ExamplePage extends CharCellPage {

	private DisplayItem value;
	private int count = 0;

	public ExamplePage(RSTSLTInterface iface) {
		ui = iface;
		addOption("TEST PAGE", 1, true);
		addOption("READ ONLY LINE", 2, true);
		value = addOption("VALUE", 2, false).setEditable(true).setConfirmEdit(false).setData(count);
		addOption("MAIN MENU", 2, false).setLink(RSTSLTInterface.MAIN_MENU);
	}

	@Override
	public int edit(DisplayItem item, int direction) {
		if (item == value) {
			count += direction == RSTSLTInterface.UP ? 1 : -1;
			value.setData(count);
		}
		return item.getEditIndex();
	}

	@Override
	public int action(DisplayItem action) {
		setActionResponse("VALUE " + count);
		return id;
	}
}
