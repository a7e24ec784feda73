/*
 * Shows actions for the message whose title the handler holds as current. reset clears the page,
 * adds the title trimmed to 19 characters and a LOADING row, and asks the handler for that
 * message, passing this page. setCurrentMessageSequence then drops the loading row and adds
 * default, override and edit actions, or an error row with a continue link when the sequence is
 * null.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceStage;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class CurrentMessageActionPage extends CharCellPage {
    Sequence currentMessageSequence;
    DisplayItem activate;
    DisplayItem override;
    DisplayItem edit;
    DisplayItem loadingMessage;

    public CurrentMessageActionPage(RSTSLTInterface iface) {
        ui = iface;
        reset();
    }

    public void setCurrentMessageSequence(Sequence s) {
        currentMessageSequence = s;

        if (loadingMessage != null) {
            removeOption(loadingMessage);
        }
        loadingMessage = null;

        if (currentMessageSequence != null) {
            activate = addOption("SET AS DEFAULT", 2, false).addAction();
            override = addOption("SET AS OVERRIDE", 2, false).addAction();
            edit = addOption("EDIT", 2, false).addAction();
        } else {
            addOption("ERROR LOADING MESSAGE", 1, true);
            addOption("CONTINUE", 2, false).setLink(69);
        }
    }

    public void reset() {
        while (options.size() > 0) {
            removeOption(options.get(0));
        }
        addOption(RSTSLTInterface.trimToLength(ui.getRSTHandler().getCurrentMessageTitle(), 19), 1, true);
        loadingMessage = addOption("LOADING...", 2, true);
        ui.getRSTHandler().requestCurrentMessage(ui.getRSTHandler().getCurrentMessageTitle(), this);

    }

    @Override
    public int action(DisplayItem action) {
        skipSuccessPage = false;

        if (action == activate) {
            ui.getRSTHandler().chooseMessage(ui.getRSTHandler().getCurrentMessageTitle());
        }

        if (action == override) {
            ui.getRSTHandler().chooseOverrideMessage(ui.getRSTHandler().getCurrentMessageTitle());
        }
        if (action == edit) {
            SequenceStage[] stages = currentMessageSequence.getStages();
            ui.getMessageManager().clearPageData();
            for (SequenceStage stage : stages) {
                // Each stage's text goes into the message manager page at the stage's index, with
                // " / " separators turned into line breaks, after the old pages are cleared.
                String pageString = stage.getTarget().getMessageText().replaceAll(" / ", "\n");
                ui.getMessageManager().setPageData(stage.index, pageString);
            }
            skipSuccessPage = true;
            // The edit path skips the success page and returns 70 instead of this page's id.
            return 70;
        }
	
	return id;
    }

}
