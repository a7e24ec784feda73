/*
 * Shows a read-only, word-wrapped help text in a scroll area with a single OK button that returns
 * to the previous pane. The text is read once, in the constructor, so a changed help file shows
 * only in a newly built pane. If reading fails, an error line containing the exception text is
 * displayed in its place.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class HelpPane extends JPanel implements ControlPane, ActionListener {
  private MediaFetcher mediaFetcher;
	
	JTextArea info;
	JScrollPane sp;
	JButton okButton;
	JButton cancelButton;

	String text;
	
	public HelpPane(MediaFetcher m) {
		mediaFetcher = m;
		
		// A read failure does not stop construction; the error message becomes the displayed text.
		try {
			File f = new File("/usr/share/doc/console_help.txt");
			text = TR.get(f);
		} catch (IOException ex) {
			ex.printStackTrace();
			text = TR.get("Unable to read help text.") + " (" + ex + ")";
		}

		setOpaque(true);
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		add(Box.createVerticalStrut(1));
		// The 82 rows and 36 columns are only preferred sizes; the scroll pane's preferred size
		// set below governs the layout.
		info = new JTextArea(text, 82, 36);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		// With no highlighter installed, selected text is not drawn highlighted.
		info.setHighlighter(null);
		info.setMargin(new Insets(2, 4, 2, 4));

		sp = new JScrollPane(info);
		// Line wrapping fits the text to the width, so only vertical scrolling is needed, and its
		// bar stays visible.
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setPreferredSize(new Dimension(1000, 1000));
		add(sp);

		add(Box.createVerticalStrut(8));

		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		// The glue pushes the button row to the bottom of the pane.
		panel.add(Box.createVerticalGlue());
		panel.add(bp);
		bp.add(Box.createHorizontalGlue());

		// Only an OK button is added, and actionPerformed reacts only to it.
		bp.add(okButton = new JButton(TR.get("OK")));
		okButton.setMargin(ControlConsole.buttonMargins);
		okButton.setBackground(ControlConsole.OK_COLOR);
		okButton.addActionListener(this);
		bp.add(Box.createHorizontalStrut(8));
	}

	public void actionPerformed(final ActionEvent ev) {
		Object source = ev.getSource();
		if (source == okButton) {
			ControlConsole.goBack();
		}
	}

	public void showPane(boolean forward) {
          ControlConsole.setCenter(this, null);
	}

	@Override
	public void hidePane() {
	}
	
	@Override
	public JComponent getJComponent(){
	  return this;
	}
	
	@Override
	public boolean switchTextLanguage(){
	  //nothing to do here
	  return false;
	}
	
	@Override
	public void dispose(){
	}

}
