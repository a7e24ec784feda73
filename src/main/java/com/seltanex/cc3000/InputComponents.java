package com.seltanex.cc3000;

import javax.swing.JComboBox;

/**
 * This assembles the components for a message into one object.
 */
public class InputComponents
{
    public final DisplayMessageGroup messageGroup;
    public final JComboBox specialEffectsInput;
    
    public InputComponents(DisplayMessageGroup grp, JComboBox box)
    {
        messageGroup = grp;
        specialEffectsInput = box;
    }
}
