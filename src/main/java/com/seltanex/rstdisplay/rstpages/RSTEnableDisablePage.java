package com.seltanex.rstdisplay.rstpages;

/**
 * Page with ENABLE and DISABLE items.
 */
public class RSTEnableDisablePage extends CharCellPage
{
	DisplayItem enable;
	DisplayItem disable;

	public RSTEnableDisablePage()
	{
		addOption("ENABLE/DISABLE",1,true);
		enable = addOption("ENABLE",2,false).addAction();
		disable = addOption("DISABLE",2,false).addAction();
	}

	public int action(DisplayItem action)
	{
		// The radar's speed schedules stand above the default message, so the blank is the override.
		if (action == enable) {
			rstHandler().clearOverride();
			setActionResponse("RST ENABLED");
		} else if (action == disable) {
			rstHandler().chooseOverrideMessage("_blank");
			setActionResponse("RST DISABLED");
		}
		return id;
	}
}
