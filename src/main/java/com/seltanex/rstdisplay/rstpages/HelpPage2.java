/*
 * Fixed help screen of four lines, each linking to 74; scrolling is off and action returns 0.
 */
package com.seltanex.rstdisplay.rstpages;

public class HelpPage2 extends CharCellPage{


    public HelpPage2() {
	scrollable = false;
	addOption("PRESS SELECT TO EDIT",0,false).setLink(74);
	addOption("THE CURRENT CELL &",0,false).setLink(74);
	addOption("USE ARROW BUTTONS TO",0,false).setLink(74);
	addOption("SCROLL CHARACTERS",0,false).setLink(74);
    }

    @Override
    public int action(DisplayItem action) {
	
	return 0;
    }

}
