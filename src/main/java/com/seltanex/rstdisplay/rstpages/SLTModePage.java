package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;

/**
 * What the speed limit trailer shows: blank, the normal speed limit, the inactive or active work
 * zone speed limit, or only the flashing beacons.
 */
public class SLTModePage extends CharCellPage {

	private DisplayItem current;
	private DisplayItem blank;
	private DisplayItem normal;
	private DisplayItem inactive;
	private DisplayItem active;
	private DisplayItem beacons;

	public SLTModePage(RSTHandler handler) {
		this.handler = handler;
		addOption("SLT MODE", 1, true);
		current = addOption("NOW", 2, true);
		blank = addOption("BLANK", 2, false).addAction();
		normal = addOption("NORMAL", 2, false).addAction();
		inactive = addOption("INACTIVE WORK ZONE", 2, false).addAction();
		active = addOption("ACTIVE WORK ZONE", 2, false).addAction();
		beacons = addOption("BEACONS ONLY", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		if (action == blank) {
			handler.blankSLT();
		} else if (action == normal) {
			handler.defineSLTDisplayMessage(RSTHandler.SLT_NORMAL);
			handler.normalSLT();
		} else if (action == inactive) {
			handler.defineSLTDisplayMessage(RSTHandler.SLT_INACTIVE);
			handler.inactiveWorkzoneSLT();
		} else if (action == active) {
			handler.defineSLTDisplayMessage(RSTHandler.SLT_ACTIVE);
			handler.activeWorkzoneSLT();
		} else if (action == beacons) {
			handler.beaconsOnlySLT();
		} else
			return id;
		setActionResponse("MODE " + action.getText());
		reset();
		return id;
	}

	@Override
	public void reset() {
		int mode = handler.getLatestSLTMode();
		current.setData(mode == RSTHandler.SLT_BLANK ? "BLANK" : mode == RSTHandler.SLT_ACTIVE ? "ACTIVE WZ"
				: mode == RSTHandler.SLT_INACTIVE ? "INACTIVE WZ" : "NORMAL");
	}
}
