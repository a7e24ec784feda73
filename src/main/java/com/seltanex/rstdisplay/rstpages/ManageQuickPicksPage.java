/*
 * Lists the current quick picks, each removable after a confirmation, then the library sequences
 * not yet picked, each of which can be added. reset rebuilds both sections and sorts names
 * case-insensitively through a TreeMap keyed on upper case. Each row shows the upper-case key and
 * stores the original name as user text. Two sets record which section each name went into, so
 * action can tell a removal from an addition.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ManageQuickPicksPage extends CharCellPage {
    DisplayItem title;
    private final String LOG_ID = "ManageQuickPicksPage";
    Set<String> quickPicksSet = new HashSet<>();
    Set<String> nonQuickPicksSet = new HashSet<>();

    public ManageQuickPicksPage(RSTHandler handler) {
	this.handler = handler;
	reset();
    }

    public int action(DisplayItem action) {
        String item = action.getUserTextData();
	if (quickPicksSet.contains(item)) {
	    handler.removeQuickPick(item);
	} else if (nonQuickPicksSet.contains(item)) {
	    // Only an addition shows a response; a removal keeps the success page skipped, as reset
	    // set it.
	    skipSuccessPage = false;
	    setActionResponseForReal("ADDED TO QUICK");
	    handler.addQuickPick(item);
	}
	return id;
    }

    public void reset() {
        skipSuccessPage = true;
        while (options.size() > 0) {
            removeOption(options.get(0));
        }

        quickPicksSet.clear();
        addOption("CURRENT QUICK PICKS", 1, true);
        Map<String, String> sortedUpperCaseSequenceNames = new TreeMap<>();

        for (String item : handler.quickPicksLibrary) {
            // Names that differ only in case share one key, and the last one put wins, so "alpha"
            // and "Alpha" give a single ALPHA row.
            sortedUpperCaseSequenceNames.put(item.toUpperCase(), item);
        }

        for (Map.Entry<String, String> e : sortedUpperCaseSequenceNames.entrySet()) {
            addOption(e.getKey(), 2, false).addConfirmAction("REMOVE FROM QUICK").setUserTextData(e.getValue());
            quickPicksSet.add(e.getValue());
        }
        if (quickPicksSet.size() < 1) {
            addOption("NONE SELECTED", 2, true);
        }

        addOption("AVAILABLE TO ADD", 1, true);
        nonQuickPicksSet.clear();
        sortedUpperCaseSequenceNames.clear();
        for (String item : handler.sequenceLibrary) {
            sortedUpperCaseSequenceNames.put(item.toUpperCase(), item);
        }
        for (Map.Entry<String, String> e : sortedUpperCaseSequenceNames.entrySet()) {
            if (!quickPicksSet.contains(e.getValue())) {
                nonQuickPicksSet.add(e.getValue());
                addOption(e.getKey(), 2, false).addAction().setUserTextData(e.getValue());
            }
        }
        if (nonQuickPicksSet.size() < 1) {
            addOption("NONE AVAILABLE", 2, true);
        }
    }

}
