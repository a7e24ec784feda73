/*
 * Empty page with no rows; action returns 0.
 */
package com.seltanex.rstdisplay.rstpages;

public class HelpPage4 extends CharCellPage{



    public HelpPage4() {
	
    }

    @Override
    public int action(DisplayItem action) {
	
	return 0;
    }

}
