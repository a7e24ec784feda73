/*
 * Lists the handler's quick-pick names as action rows, sorted regardless of case, between a fixed
 * title row and a trailing link row. Picking a row stores that row's original name as the current
 * message title and returns 80. reset rebuilds every row except the title, so it can be called
 * again whenever the library changes.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class QuickPicksPage extends CharCellPage {
	DisplayItem title;
	private final String LOG_ID = "QuickPicksPage";

    public QuickPicksPage(RSTHandler handler) {
		this.handler = handler;
		skipSuccessPage = true;

        title = addOption("QUICK PICKS", 1, true);
        
        reset();
    
	}

    public int action(DisplayItem action) {
		handler.setCurrentMessageTitle(action.getUserTextData());

        return 80;
    }

    public void reset() {
    	// Removes every row except the title, so that repeated resets do not stack duplicate
    	// entries.
    	Iterator<DisplayItem> it = options.iterator();
        while (it.hasNext()) {
		    DisplayItem curItem = it.next();
		    if (curItem != title)
		   		it.remove();
		   }
				
		// alphabetically sort sequence names for display:
		// move all names into map for sorting:

		Map<String, String> sortedUpperCaseSequenceNames = new TreeMap<String, String>();
		
		for (String item : handler.quickPicksLibrary) {
			// put overwrites an existing key, so names that differ only in case, such as "Sign"
			// and "SIGN", leave one row holding the later name.
			sortedUpperCaseSequenceNames.put(item.toUpperCase(), item); // use uppercase key for sorting, but keep original value
		}
		
		for (Map.Entry<String, String> e : sortedUpperCaseSequenceNames.entrySet()) {
		    addOption(e.getKey(), 2, false).addAction().setUserTextData(e.getValue());
		}

		Log.info(LOG_ID, "Options added, new size: " + options.size());
		
		if (sortedUpperCaseSequenceNames.size() < 1) {
			addOption("NO QUICK PICKS", 2, true);
		}

		addOption("MANAGE QUICK PICKS", 2, false).setLink(82);

    }

  
}
