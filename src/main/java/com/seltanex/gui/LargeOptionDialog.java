package com.seltanex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A modal dialog around a large block of text, with an accept and a decline button: to edit a
 * text (editable) or to have the user accept one (terms, warnings, release notes). When okDefault
 * is false, the decline button is the default one, so that pressing Enter never accepts a warning
 * by accident.
 */
public class LargeOptionDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JTextArea textArea;
	private boolean accepted = false;

	public LargeOptionDialog(Frame owner, String title, String text, String okLabel, String cancelLabel, boolean editable, boolean okDefault)
	{
		super(owner, title, true);

		textArea = new JTextArea(text, 12, 50);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(editable);
		textArea.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(textArea);
		scroll.setPreferredSize(new Dimension(520, 300));
		scroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8), scroll.getBorder()));
		getContentPane().add(scroll, BorderLayout.CENTER);

		JButton ok = new JButton(okLabel);
		JButton cancel = new JButton(cancelLabel);
		ok.addActionListener(e -> {
			accepted = true;
			setVisible(false);
		});
		cancel.addActionListener(e -> {
			accepted = false;
			setVisible(false);
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okDefault ? ok : cancel);

		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows the dialog and waits; true when the user pressed the accept button. */
	public boolean queryUser()
	{
		accepted = false;
		setVisible(true);
		dispose();
		return accepted;
	}

	/** The text as the user left it. */
	public String getText()
	{
		return textArea.getText();
	}

	/** Puts the caret after the given text, so typing continues it. */
	public void setCaretAtEnd()
	{
		textArea.setCaretPosition(textArea.getDocument().getLength());
		textArea.requestFocusInWindow();
	}
}
