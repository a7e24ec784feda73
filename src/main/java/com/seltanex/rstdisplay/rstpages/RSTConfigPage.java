/*
 * Top-level RST menu: each option links to another page by number, and confirming any item returns
 * this page's own id.
 */
package com.seltanex.rstdisplay.rstpages;

/**
 * Top level of the RST configuration menu.
 */

public class RSTConfigPage extends CharCellPage {

    public RSTConfigPage(){
        super();

        addOption("RST MENU", 1, true);
        addOption("ENABLE", 2, false).setLink(40);
        addOption("WORK ZONE SPEED LIMIT", 2, false).setLink(61);
        addOption("SPEED SETTINGS", 2, false).setLink(60);
        addOption("DISPLAY SETTINGS", 2, false).setLink(59);
        addOption("UNITS", 2, false).setLink(44);
    }

    @Override
    public int action(DisplayItem action){
        return id;
    }
}
