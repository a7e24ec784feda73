/*
 * Builds a menu with a title row, two link rows and two action rows, and turns the two actions
 * into handler calls. Only the new-message action suppresses the success page, because action
 * clears that flag on every call.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

public class MessageBoardPage extends CharCellPage {
	public static final String LOG_ID = "MesssageBoardPage";

	DisplayItem library;
	DisplayItem newMessage;
	DisplayItem clearOverride;

    public MessageBoardPage(RSTSLTInterface rstui) {
        ui = rstui;

        addOption("MESSAGES", 1, true);
        library = addOption("MESSAGE LIBRARY", 2, false).setLink(69);
        newMessage = addOption("NEW MESSAGE", 2, false).addAction();

        clearOverride = addOption("CLEAR OVERRIDE", 2, false).addAction();

        addOption("MANAGE QUICK PICKS", 2, false).setLink(82);

        reset();
    }

    public int action(DisplayItem action) {
        skipSuccessPage = false;
              // A failed clear returns -1 with an error response, and a successful one falls
              // through to return id.
              if(action == clearOverride) {
                  if(!ui.getRSTHandler().clearOverride())
                      {
                      setActionResponse("OVERRIDE ERROR");
                      return -1;}
                  setActionResponse("OVERRIDE CLEARED");
                  }


        if(action == newMessage)
            {
            // The title and page data are cleared before returning 70, so the next page starts
            // with no message.
            ui.getRSTHandler().setCurrentMessageTitle(null);
            ui.getMessageManager().clearPageData();
            skipSuccessPage = true;
            return 70;
            }


        return id;
    }



    public void reset() {
        ui.getRSTHandler().getSequences();
        }
    }
