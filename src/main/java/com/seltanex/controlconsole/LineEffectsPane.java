/*
 * Shows a help text, a LineEffectsEditor and a Cancel/OK button row, and hands the edited line
 * effects to a LineEffectsRequester. A caller loads the effects to edit through setLineEffects,
 * which fills the editor. OK reads the result back from the editor, Cancel sends null, and either
 * button then returns to the previous pane through ControlConsole.goBack.
 */
package com.seltanex.controlconsole;

import com.seltanex.formats.LineEffects;
import com.seltanex.gui.LineEffectsEditor;
import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class LineEffectsPane extends JPanel implements ControlPane, ActionListener {

	private MediaFetcher mediaFetcher;
	
	private LineEffectsRequester requester;
	
	JButton okButton;
	JButton cancelButton;
	LineEffectsEditor editor;

	/**
	 * TR.get runs when the instance is created, so the help text uses the language that is current
	 * at construction.
	 */
	String helpText = TR.get("Line Effects allow you to add special effects to individual lines of a page. Available graphics are static arrows, moving arrows, and chevrons.");
	
	public LineEffectsPane(MediaFetcher m, LineEffectsRequester r) {
		
		mediaFetcher = m;
		requester = r;
		
		setOpaque(true);
		
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
		
		panel.add(Box.createVerticalGlue());
		
		panel.add(Box.createVerticalStrut(16));
		
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		// The compound border draws an outer black line with 4 pixels of vertical and 8 of
		// horizontal padding inside it.
		info.setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.BLACK),
					BorderFactory.createEmptyBorder(4, 8, 4, 8)
				)
			);
		info.setMargin(new Insets(4,8,4,8));
		
		panel.add(info);
		
		panel.add(Box.createVerticalStrut(16));
		
		editor = new LineEffectsEditor(mediaFetcher);
		panel.add(editor);
		
		panel.add(Box.createVerticalGlue());
		
		panel.add(Box.createVerticalStrut(8));
		
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
		
		// This glue, the one above it and the glue at the top share any spare height, so the help
		// text and editor float between them and the button row stays at the bottom.
		panel.add(Box.createVerticalGlue());
		panel.add(bp);
		
		// The leading glue pushes both buttons to the right edge, and the strut after OK leaves an
		// 8 pixel gap there.
		bp.add(Box.createHorizontalGlue());
		
		AbstractButton button;
		
		button = cancelButton = new JButton(TR.get("Cancel"));
		button.setBackground(ControlConsole.CANCEL_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);
		button.addActionListener(this);
		
		bp.add(Box.createHorizontalStrut(20));
		
		button = okButton = new JButton(TR.get("OK"));
		button.setBackground(ControlConsole.OK_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);		
		button.addActionListener(this);		
		
		bp.add(Box.createHorizontalStrut(8));
	}	
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if ( source == cancelButton ) {
			// Null tells the requester that no line effects were chosen; the result is handed over
			// before goBack leaves this pane.
			requester.handleLineEffects(null);
			ControlConsole.goBack();
		}
		
		if ( source == okButton ) {
			requester.handleLineEffects(editor.getLineEffects());
			ControlConsole.goBack();
		}
	}
	
	
	/**
	 * Updates the editor to display a set of LineEffects. 
	 */
	public void setLineEffects(LineEffects lineEffects) {
		// The pane keeps no copy of its own; OK later reads whatever the editor holds at that
		// moment.
		editor.initialize(lineEffects);
	}


	@Override
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);
	}

	/**
	 * Nothing is reset here, so the editor keeps its contents until the next setLineEffects call.
	 */
	@Override
	public void hidePane() {
	}

	@Override
	public JComponent getJComponent() {
		return this;
	}

	@Override
	public boolean switchTextLanguage() {
		// Returns false and leaves the button labels in the language they were created with.
		return false;
	}
	
	@Override
	public void dispose() {
		System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
	}

}
