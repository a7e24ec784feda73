package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;

import java.util.Map;
import java.util.TreeMap;

/**
 * Lists library messages sorted by name, ignoring case; choosing one sets it as the current
 * message.
 */
public class LibraryPage extends CharCellPage{

    DisplayItem title;
    private final String LOG_ID = "Library Page";
    
    
    public LibraryPage(RSTHandler handler){
	this.handler = handler;
	skipSuccessPage = true;
	title = addOption("MESSAGE LIBRARY", 1, true);
	reset();
    }
    
    public int action(DisplayItem action) {
	handler.setCurrentMessageTitle(action.getUserTextData());
	// Goes to page 80 with the chosen title.
	return 80;
    }

    public void reset() {
    	// start at one to skip title
        while (options.size() > 1) {
		removeOption(options.get(1));
        }
        
        // sort the sequence names in case insensitive order but store the case sensitive names in the option.

        Map<String, String> sortedUpperCaseSequenceNames = new TreeMap<>();

        for (String item : handler.sequenceLibrary)
	{
        	// Names that differ only by case share an upper-case key, so only the last one is
        	// listed.
        	sortedUpperCaseSequenceNames.put(item.toUpperCase(), item);
	}

        for (Map.Entry<String, String> e :  sortedUpperCaseSequenceNames.entrySet())
	{
            	// The entry shows the upper-case name, but the original name is what gets stored.
            	addOption(e.getKey(), 2, false).addAction().setUserTextData(e.getValue());
	}
    }
    

}
