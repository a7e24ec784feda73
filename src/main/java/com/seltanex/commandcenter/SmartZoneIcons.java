/*
 * Maps numeric source and action type codes to icons. Each image is loaded the first time its code
 * is asked for and kept in one of two 256-slot caches indexed by the code. A code without a
 * mapping returns null and is looked up again on every call.
 */
package com.seltanex.commandcenter;

import com.seltanex.util.EasyIcon;
import com.seltanex.util.SvgIcon;

import javax.swing.Icon;

public final class SmartZoneIcons
{
	static final Icon sourceCache[] = new Icon[256];
	static final Icon actionCache[] = new Icon[256];

	public static Icon getSourceIcon(int type)
	{
		// A type outside 0 to 255 throws ArrayIndexOutOfBoundsException here, before any mapping
		// is tried.
		if (sourceCache[type] != null) return sourceCache[type];

		if (type == 2) sourceCache[type] = EasyIcon.getIcon("images/icon_calendar.png");

		if (type == 0
				|| type == 6
				|| type == 7
				|| type == 9
				|| type == 10
				|| type == 8
				|| type == 11
				|| type == 12
				|| type == 13
				|| type == 14
				) sourceCache[type] = EasyIcon.getIcon("images/icon_radar.png");

		// Types 3, 4 and 5 all use the clock image, but each fills its own cache slot with a
		// separately loaded icon.
		if (type == 5 || type == 4) sourceCache[type] = EasyIcon.getIcon("images/icon_clock.png");

		if (type == 1) sourceCache[type] = EasyIcon.getIcon("images/icon_thermometer.png");

		if (type == 3) sourceCache[type] = EasyIcon.getIcon("images/icon_clock.png");
		
		if(type == 128) sourceCache[type] = EasyIcon.getIcon("images/icon_average.png");
		if(type == 130) sourceCache[type] = EasyIcon.getIcon("images/icon_max.png");
		if(type == 129) sourceCache[type] = EasyIcon.getIcon("images/icon_min.png");
		return sourceCache[type];
	}
	
	public static Icon getActionIcon(int type)
	{
		if (actionCache[type] != null) return actionCache[type];
		
		if (type == 0) actionCache[type] = EasyIcon.getIcon("images/icon_email.png");
		
		if (type == 1) actionCache[type] = EasyIcon.getIcon("images/icon_message_board.png");
		
		if (type == 2) actionCache[type] = EasyIcon.getIcon("images/icon_arrow_board.png");
		
		if (type == 3) {
			actionCache[type] = EasyIcon.getIcon("images/icon_slt.png");
			System.out.println("Going with icon "+actionCache[type]);
		}
		
		if (type == 4) {
			// Type 4 is the only icon loaded through SvgIcon rather than EasyIcon.
			actionCache[type] = SvgIcon.getIcon("images/at-work.svg", 60, null);
			System.out.println("Going with icon "+actionCache[type]);
		}
		
		return actionCache[type];
	}

}
