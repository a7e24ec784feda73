package com.seltanex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Lets any component (an icon label, say) act as a button: a left click on it is passed on to an
 * ActionListener as an action event whose source is the component.
 */
public class MouseActionButtonAdapter extends MouseAdapter
{
	private final ActionListener listener;

	public MouseActionButtonAdapter(ActionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		listener.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "click", e.getWhen(), e.getModifiersEx()));
	}
}
