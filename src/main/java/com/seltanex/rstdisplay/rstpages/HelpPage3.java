/*
 * Fixed help screen of four lines, each linking to 70; scrolling is off and action returns 0.
 */
package com.seltanex.rstdisplay.rstpages;

public class HelpPage3 extends CharCellPage{


    public HelpPage3() {
	scrollable = false;
	addOption("AFTER SELECTING CHAR",0,false).setLink(70);
	addOption("PRESS THE OK BUTTON",0,false).setLink(70);
	addOption("TO PROCEED. PRESS OK",0,false).setLink(70);
	addOption("TWICE TO SKIP CELL",0,false).setLink(70);
    }

    @Override
    public int action(DisplayItem action) {
	
	return 0;
    }
}
