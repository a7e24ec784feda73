/*
 * Fixed help screen of four lines, each linking to 73; scrolling is off and action returns 0.
 */
package com.seltanex.rstdisplay.rstpages;

public class HelpPage1 extends CharCellPage{

    
    public HelpPage1() {
	scrollable = false;
	addOption("UP/DOWN BUTTONS ARE",0,false).setLink(73);
	addOption("USED TO NAVIGATE TO",0,false).setLink(73);
	addOption("THE SIDE MENU WHEN",0,false).setLink(73);
	addOption("NOT EDITING CHARS",0,false).setLink(73);
    }
    
    @Override
    public int action(DisplayItem action) {
	
	return 0;
    }

}
