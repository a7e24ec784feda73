/*
 * Message page in two forms: one line with CONTINUE, or two lines with CONTINUE and BACK going to
 * separate links. CONTINUE is the starting row in both forms. Each update form removes all four
 * rows and rebuilds the page in the matching form.
 */
package com.seltanex.rstdisplay.rstpages;

public class InterruptPage extends CharCellPage{
    
    DisplayItem line1;
    DisplayItem line2;
    DisplayItem option1;
    DisplayItem option2;

    public InterruptPage(int link,String line1)
    {
        this.line1 = addOption(line1,0,true);
        option1 = addOption("CONTINUE", 2, false).setLink(link);
        option1.setStart();
    }
    
    public InterruptPage(String line1, String line2, int trueLink, int falseLink) {
        this.line1 = addOption(line1, 0, true);
        this.line2 = addOption(line2, 0, true);
        option1 = addOption("CONTINUE", 2, false).setLink(trueLink);
        option2 = addOption("BACK", 2, false).setLink(falseLink);
        option1.setStart();
    }
    
    @Override
    public int action(DisplayItem action)
    {
        
        return id;
    }
    
    public void update(int link,String line1)
    {
        // All four rows are removed whichever form was showing; only line1 and CONTINUE are added
        // back, so this form drops any BACK row.
        removeOption(this.line1);
        removeOption(line2);
        removeOption(option1);
        removeOption(option2);
        
        this.line1 = addOption(line1,0,true);
        
        option1 = addOption("CONTINUE", 2, false).setLink(link);
        option1.setStart();      
    }
    
    public void update(String line1, String line2, int trueLink, int falseLink) {
        removeOption(this.line1);
        removeOption(this.line2);
        removeOption(option1);
        removeOption(option2);
        
        this.line1 = addOption(line1, 0, true);
        this.line2 = addOption(line2, 0, true);
        
        this.option1 = addOption("CONTINUE", 2, false).setLink(trueLink);
        this.option1.setStart();
        this.option2 = addOption("BACK", 2, false).setLink(falseLink);
    }
}
