/*
 * Puts a ScheduleEditor in its own window titled with the day's name, with a Finished button below
 * it that disposes the window. The constructor packs and shows the window right away.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This is a container for the ScheduleEditor. Used when this editor will not be embedded in another frame or
 * dialog.
 * @see ScheduleEditor
 **/

public class ScheduleEditorFrame implements ActionListener
{
    public JFrame frame;
    public ScheduleEditor editor;
    JButton closeButton;

    public ScheduleEditorFrame(MediaFetcher mediaFetcher, String dayString, Set schedules, Calendar calendar)
    {
	// Uses interface type 1.
	this(mediaFetcher, dayString, schedules, 1);
    }
    
    public ScheduleEditorFrame(MediaFetcher mediaFetcher, String dayString, Set schedules, int interfaceType)
    {
	frame = new JFrame(TR.get("Schedules active on ") + dayString);
	// Closing from the title bar only hides the window, while Finished disposes it.
	frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

	// Uses the full, non-simple interface and default button margins.
	editor = new ScheduleEditor(mediaFetcher, dayString, schedules, false, null, interfaceType);
	
	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
	frame.add(p);

	p.add(editor.getComponent());

	JPanel p2 = new JPanel();
	p2.setLayout(new BoxLayout(p2, BoxLayout.LINE_AXIS));
	p.add(p2);
	// The glue pushes the Finished button to the right edge.
	p2.add(Box.createHorizontalGlue());
	JButton b = closeButton = new JButton(TR.get("Finished"));
	p2.add(b);
	b.addActionListener(this);

	// Sizes the window to the preferred sizes of its parts, including the editor's 640-pixel table
	// area, before showing it.
	frame.pack();
	frame.setVisible(true);
    }

    public void actionPerformed(ActionEvent ev)
    {
	frame.dispose();
    }
}
