/*
 * Lets the operator enter a static top line, a scrolling line and a static bottom line plus a
 * scroll speed, and reports them to whichever ScrollingTextRequester was given to setRequester.
 * setData fills the editor, and a requester must be set before either button is pressed, since
 * both buttons report through it. Focus on any of the three text fields points the shared screen
 * keyboard at that field. OK rejects a static line too wide for the board and keeps the pane open;
 * otherwise both buttons leave the pane through ControlConsole.goBack and then report.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.ScrollingTextEditor;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFont;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScrollingTextRequester;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ScrollingTextPane extends JPanel
	implements ControlPane, ActionListener, FocusListener
{
	private static final long serialVersionUID = 1L;
	private final MediaFetcher mediaFetcher;
	ScrollingTextEditor editor;
	JButton okButton, cancelButton;
	
	/**
	 * Receives the outcome of the pane; stays null until setRequester is called.
	 */
	ScrollingTextRequester requester = null;
	
	JTextArea info;
	String helpText = TR
			.get("Enter desired text in the Static Top Line, Static Bottom Line and/or Scrolling Text fields to create page.  Blank fields will not be used in page creation.  Page will be created using optimal font based on number of lines used (containing text)."); //$NON-NLS-1$
	
	// -----------------------------------------------------------------------
	
	
	public ScrollingTextPane(MediaFetcher m) {
		mediaFetcher = m;
		
		setOpaque(true);
		
		JPanel panel = this;
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		
		info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8,
				4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		panel.add(info);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		
		editor = new ScrollingTextEditor(m, ControlConsole.fontManager, 32);
		editor.setAlignmentY(1.0f);
		// This pane listens to all three fields so focusGained can point the on-screen keyboard at
		// whichever one gains focus.
		editor.topField.addFocusListener(this);
		editor.scrollField.addFocusListener(this);
		editor.bottomField.addFocusListener(this);
		p.add(editor);
		
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		// The button row goes into the editor's speed container rather than into this panel, so
		// Cancel and OK sit beside the speed controls.
		editor.speedContainer.add(bp);
		
		bp.add(Box.createHorizontalStrut(20));
		JButton button = cancelButton = new JButton(TR.get("Cancel")); //$NON-NLS-1$
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.CANCEL_COLOR);
		bp.add(button);
		button.addActionListener(this);
		
		bp.add(Box.createHorizontalStrut(20));
		button = okButton = new JButton(TR.get("OK")); //$NON-NLS-1$
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.OK_COLOR);
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(8));
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void setData(String top, String scroll, String bottom, int pps) {
		// The values go straight into the editor; actionPerformed reads them back through its
		// getters.
		editor.setText(top, scroll, bottom);
		editor.setPPS(pps);
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void setRequester(ScrollingTextRequester r) {
		this.requester = r;
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == cancelButton)
		{
			ControlConsole.goBack();
			// Cancel reports null for all three texts and -1 for the speed.
			requester.handleScrollingText(null, null, null, -1);
		}
		if (source == okButton)
		{
			String top_text = editor.getTopText();
			String bottom_text = editor.getBottomText();
			
			DisplayFont[] fonts = ControlConsole.fontManager.getFonts();
			
			// Only the two static lines are measured, and only in the last font of the list; the
			// scrolling text gets no width check here. A line wider than ControlConsole.boardWidth
			// in that font stops the submission.
			DisplayFont smallest_font = fonts[fonts.length - 1];
			if (smallest_font.stringWidth(top_text, -1) > ControlConsole.boardWidth)
			{
				mediaFetcher
						.showText(TR.get("The top static line will not fit on this message board.")); //$NON-NLS-1$
				// On rejection the keyboard is pointed at the offending field and the pane stays
				// open, so the user can edit and press OK again.
				ScreenKeyboard.getKeyboard().setTarget(editor.topField);
				return;
			}
			if (smallest_font.stringWidth(bottom_text, -1) > ControlConsole.boardWidth)
			{
				mediaFetcher
						.showText(TR.get("The bottom static line will not fit on this message board.")); //$NON-NLS-1$
				ScreenKeyboard.getKeyboard().setTarget(editor.bottomField);
				return;
			}
			
			// goBack runs before the callback, in the same order as the Cancel path.
			ControlConsole.goBack();
			requester.handleScrollingText(editor.getTopText(), editor.getScrollText(),
					editor.getBottomText(), editor.getPixelsPerSecond());
		}
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void focusGained(FocusEvent ev) {
		Object source = ev.getSource();
		// Only JTextField sources are handed to the keyboard; other focus sources are ignored.
		if (source instanceof JTextField)
		{
			ScreenKeyboard.getKeyboard().setTarget((JTextField) source);
		}
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void focusLost(FocusEvent ev) {
		return;
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void showPane(boolean forward) {
		// Puts this pane in the console's center, handing over the editor's scroll field with it.
		ControlConsole.setCenter(this, editor.scrollField);
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void hidePane() {
	/* No action needed now */
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public JComponent getJComponent() {
		return this;
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public boolean switchTextLanguage() {
		return false;
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void dispose() {
		System.out.println("FIXME: implement " + this.getClass() + ".dispose()!"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
