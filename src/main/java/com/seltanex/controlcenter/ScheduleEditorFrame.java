package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.MediaFetcher;

import java.awt.Container;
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
 *  A simple display frame to show and manipulate all of the schedules
 *  associated with the attached device.  All schedules are listed in
 *  one complete component, the ScheduleEditor.
 *
 **/
public class ScheduleEditorFrame implements ActionListener
{
    public JFrame frame;
    public ScheduleEditor editor;
    
    JButton closeButton;
    
    public ScheduleEditorFrame(MediaFetcher fetcher, String dayString, Set schedules, Calendar c)
    {
	// The calendar argument is not used; interface type 1 matches the ScheduleEditor default.
	this(fetcher, dayString, schedules, 1);
    }
    
    public ScheduleEditorFrame(MediaFetcher fetcher, String dayString, Set schedules, int interfaceType)
    {
	JPanel panel;
	JPanel buttonPanel;
        Container pane;
	
	frame = new JFrame(TR.get("Schedules active on ")+dayString);

        // Closing the window only hides it; the Finished button disposes it.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

	// Full interface with default button margins.
	editor = new ScheduleEditor(fetcher, dayString, schedules, false, null, interfaceType);

	panel = new JPanel();
	pane = panel;
	pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
	frame.add(panel);
	panel.add(editor.getComponent());
	
        // Create panel to put buttons in at bottom.
        buttonPanel = new JPanel();
	pane = buttonPanel;
	pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
	panel.add(buttonPanel);

        pane.add(Box.createHorizontalGlue());
	
        closeButton = new JButton(TR.get("Finished"));
	pane.add(closeButton);
        closeButton.addActionListener(this);

	frame.pack();
	frame.setVisible(true);
    }

     public void actionPerformed(ActionEvent ev)
    {
	frame.dispose();
    }
}
