package com.seltanex.commandcenter;

import javax.swing.JComboBox;

/**
 * Pairs a message group with the special effects combo box that edits it. Both references are
 * fixed at construction.
 */
public class InputComponents {

	public final DisplayMessageGroup messageGroup;
	public final JComboBox specialEffectsInput;
	
	
	/**
	 * 
	 * @param grp The DisplayMessageGroup to bind the inputs to.
	 * @param box The special effect combo box to bind to the display message group.
	 */
	public InputComponents(DisplayMessageGroup grp, JComboBox box) {
		messageGroup = grp;
		specialEffectsInput = box;
	}
	
}
