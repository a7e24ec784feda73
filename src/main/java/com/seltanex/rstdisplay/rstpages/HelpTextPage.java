/*
 * Shows three text lines and a CONTINUE row that follows the given link; update rewrites the text
 * and the link in place without rebuilding the rows.
 */
package com.seltanex.rstdisplay.rstpages;

public class HelpTextPage extends CharCellPage{
    
    DisplayItem line1;
    DisplayItem line2;
    DisplayItem line3;
    DisplayItem proceed;
    
    public HelpTextPage(int link,String lines[])
    {
        // lines needs at least three entries; only the first three are shown.
        line1 = addOption(lines[0],0,true);
        line2 = addOption(lines[1],0,true);
        line3 = addOption(lines[2],0,true);
        proceed = addOption("CONTINUE",2,false).setLink(link);
    }

    @Override
    public int action(DisplayItem action) {
        
        return id;
    }
    
    public void update(int link,String lines[])
    {
        this.line1.setText(lines[0]);
        this.line2.setText(lines[1]);
        this.line3.setText(lines[2]);
        proceed.setLink(link);      
    }

}
