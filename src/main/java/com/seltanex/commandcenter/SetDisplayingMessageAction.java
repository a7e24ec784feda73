package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;

public class SetDisplayingMessageAction extends MessageBoardAction
{
    public SetDisplayingMessageAction(int panel, Sequence message, PowerUnit[] comms)
    {
        super(comms);
        displayNumber = panel;
        this.message = message;
    }

    /**
     * Sets the default message for the panel given by displayNumber. Null means success; otherwise
     * the exception message, or the exception's description when it has none, is returned.
     */
    protected String processUnit(PowerUnit comm)
    {
        try {
            comm.communicator.setDefaultMessage(displayNumber, message);
            return null;
        } catch (Exception ex) {
            return ex.getMessage()!=null ? ex.getMessage() : ex.toString();
        }
    }

    @Override
    public String toString() {
        String title = message.getTitle();
        // A sequence titled "_blank" is shown as blanking the panel rather than by its title.
        if("_blank".equals(title)) {
            return TR.get("Blank Sign Panel");
        }
        return TR.get("Display") + " " + title;
    }
    Sequence message;
    int displayNumber;
}
