/*
 * Puts a ScheduleEditor in its own window, titled with the given day, above a right-aligned
 * Finished button that disposes the window. The editor, and through it its packet handlers, is
 * reached through the public editor field.
 */
package com.seltanex.commandcenter;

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

public class
ScheduleEditorFrame
implements ActionListener
{
    public JFrame  frame;
    public ScheduleEditor editor;
	
    JButton closeButton;

    public
    ScheduleEditorFrame(MediaFetcher mf, String day, Set schedules, Calendar initialCalendar)
    {
        // Uses interface type 1.
        this(mf, day, schedules, 1);
    }

    public
    ScheduleEditorFrame(MediaFetcher mf, String day, Set schedules, int interfaceType)
    {
	frame = new JFrame(TR.get("Schedules active on ")+day);
	// Closing from the title bar only hides the window; the Finished button disposes it.
	frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	
	editor = new ScheduleEditor(mf, day, schedules, false, null, interfaceType);
	
	Container contentPane;
	JPanel p, q;
	
	p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	frame.add(p);
	contentPane = p;
	
	contentPane.add(editor.getComponent());

	q = new JPanel();
	q.setLayout(new BoxLayout(q, BoxLayout.X_AXIS));
	contentPane.add(q);
	// contentPane is pointed at the button row, so the glue and button go there; the glue pushes
	// the button to the right.
	contentPane = q;
	
	contentPane.add(Box.createHorizontalGlue());

	JButton b;
	closeButton = b = new JButton(TR.get("Finished"));
	contentPane.add(b);

	b.addActionListener(this);
	
	// Sized to its contents and shown at once by the constructor.
	frame.pack();
	frame.setVisible(true);
    }

    public void
    actionPerformed(ActionEvent ev)
    {
	frame.dispose();
    }
}
