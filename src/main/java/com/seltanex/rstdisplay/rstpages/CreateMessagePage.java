/*
 * Builds the menu for composing a message: a title row, help and save links, an editable display
 * time, an ADD NEW PAGE action and one EDIT PAGE row per message page. The constructor adds the
 * fixed rows and then calls reset, which rewrites the title and regenerates the page rows from the
 * message manager's page count. Choosing an edit row opens that page by its zero-based index, and
 * adding a page appends a matching row. The display time is stepped by edit and stored by action.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.ArrayList;
import java.util.List;

public class CreateMessagePage extends CharCellPage {
    DisplayItem displayTime;
    /**
     * Starting text of the display time field, which edit and action parse as a number.
     */
    String displaySeconds = "2.0";
    List<DisplayItem> editPageOptions = new ArrayList<>();
    DisplayItem addPage;
    DisplayItem saveMessage;
    DisplayItem exit;
    DisplayItem test;

    public CreateMessagePage(RSTSLTInterface iface)
    {
        ui = iface;
        addOption("CREATE NEW MESSAGE", 1, true);
        addOption("HELP", 2, false).setLink(72);
        addPage = addOption("ADD NEW PAGE", 2, false).addAction();
        displayTime = addOption("DISPLAY TIME", 2, false).setData(displaySeconds).setEditable(true).setConfirmEdit(false);
        saveMessage = addOption("SAVE TO LIBRARY", 2, false).setLink(71);
        reset();
    }

    public void reset() {
        // Line 1 =============================================
        removeOption(options.get(0));
        // A missing or blank title falls back to the default heading; the option that became first
        // after the removal is passed along when the title row is added again.
        String t = RSTSLTInterface.trimToLength(ui.getRSTHandler().getCurrentMessageTitle(), 19);
        if (t == null || t.trim().isEmpty()) {
            t = "CREATE NEW MESSAGE";
        }
        addOption(t, 1, true, options.get(0));

        // Rest of lines =====================================
        for (DisplayItem o : editPageOptions) {
            removeOption(o);
        }
        editPageOptions.clear();
        // Rows are numbered from 1 on screen and each is passed addPage, matching how action
        // appends a row for a new page.
        for (int i = 1; i <= ui.getMessageManager().getNumPages(); i++) {
            editPageOptions.add(addOption("EDIT PAGE " + i, 2, false, addPage).addAction());
        }
    }

    @Override
    public int action(DisplayItem action) {
        skipSuccessPage = false;

        // Edit message pages ========================================
        if (editPageOptions.contains(action)) {
            int page = 0;
            for (int i = 0; i < editPageOptions.size(); i++) {
                // Identity match gives the zero-based position: EDIT PAGE 2 sits at index 1, so
                // createMessage(1) is called.
                if (editPageOptions.get(i) == action) {
                    page = i;
                    break;
                }
            }
            ui.createMessage(page);
        }

        // Add next message page =====================================
        if (action == addPage) {
            ui.getMessageManager().addEmptyPage();
            editPageOptions.add(addOption("EDIT PAGE " + ui.getMessageManager().getNumPages(), 2, false, addPage).addAction());
            skipSuccessPage = true;
        }

        // Change messages display time ==============================
        if (action == displayTime) {
            setActionResponse("TIME SET");
            // Rounded to one decimal: "2.34" gives 23.4, rounds to 23 and is stored as 2.3; a
            // non-numeric string makes parseDouble throw out of this method.
            double finalTime = roundDouble(Double.parseDouble(action.getStringData()), 1);
            ui.getMessageManager().setDisplayTime(finalTime);
        }

        return id;
    }

    @Override
    public int edit(DisplayItem edit, int command) {
        if (edit == displayTime) {
            double curValue = roundDouble(Double.parseDouble(edit.getStringData()), 1);
            if (command == 0) {
                curValue += 0.1;
            }
            if (command == 1) {
                curValue -= 0.1;
            }
            // Rounding again hides floating error, e.g. 0.2 + 0.1 is 0.30000000000000004 and is
            // stored as "0.3"; commands other than 0 and 1 only re-round the value.
            double realValue = roundDouble(curValue, 1);
            edit.setData(Double.toString(realValue));
        }
        return 16;
    }

    private double roundDouble(double value, int precision) {
        final int scale = (int) Math.pow(10, precision);
        return (double) Math.round(value * scale) / scale;
    }

    public String formatSeconds(double seconds) {
        return Double.toString(seconds) + " S";
    }
}
