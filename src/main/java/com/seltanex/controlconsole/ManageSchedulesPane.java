/*
 * Wraps a ScheduleEditor in a control pane whose only button, Finished, returns to the previous
 * pane. setSchedules loads a schedule set, an interface type and a starting calendar into the
 * editor. Edits stay in the public editor field, where other code can read them, and the pane
 * passes nothing back itself.
 */
package com.seltanex.controlconsole;

import com.seltanex.commandcenter.ScheduleEditor;
import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A simple ControlPane wrapper for the ScheduleEditor component.
 */
public class ManageSchedulesPane extends JPanel implements ControlPane, ActionListener {

	private MediaFetcher mediaFetcher;
	
	JButton okButton;
	JButton cancelButton;
	public ScheduleEditor editor;
	
	public ManageSchedulesPane(MediaFetcher m) {
		
		mediaFetcher = m;
		
		// The editor starts with an empty name and an empty TreeSet until setSchedules supplies
		// real data.
		editor = new ScheduleEditor(m, "" , new TreeSet(), true, ControlConsole.buttonMargins, 0);
		// Rows are 32 high only in the non-classic interface; otherwise the editor keeps its own
		// row size.
		if (!ControlConsole.classicInterface) editor.setRowSize(32);
		
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
		
		panel.add(editor.getComponent());		
		
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
		
		panel.add(Box.createVerticalGlue());
		panel.add(bp);
		
		bp.add(Box.createHorizontalGlue());
				
		JButton button;
		
		// Only this Finished button is created and listened to, so cancelButton stays null and
		// actionPerformed reacts to this button alone.
		okButton = button = new JButton(TR.get("Finished"));
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);
		button.addActionListener(this);		
		
		bp.add(Box.createHorizontalStrut(8));
	}	
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
				
		if ( source == okButton ) {
			ControlConsole.goBack();
		}
	}
	
	
	public void setSchedules(Set schedules, Calendar c, int interfaceType) {
		// The schedules are loaded before the initial calendar is set.
		editor.setSchedules(schedules, interfaceType);
		
		editor.setInitialCalendar(c);
	}
	

	@Override
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);		
	}

	@Override
	public void hidePane() {}

	@Override
	public JComponent getJComponent() {
		return this;
	}

	@Override
	public boolean switchTextLanguage() {
		okButton.setText(TR.get("Finished"));
		return true;
	}
	
	@Override
	public void dispose() {
		System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
	}

}
