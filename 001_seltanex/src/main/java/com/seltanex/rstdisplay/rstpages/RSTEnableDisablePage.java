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
		// Every action returns 1, whichever item was chosen.
		return 1;
	}
}
