package com.seltanex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * A window that shows a (report) text, read-only but selectable so it can be copied. It opens as
 * soon as it is created and closes with its Close button.
 */
public class TextDialog extends JFrame
{
	private static final long serialVersionUID = 1L;

	public TextDialog(String title, String text)
	{
		super(TR.get(title));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		area.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(640, 480));
		getContentPane().add(scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton(TR.get("Close"));
		close.addActionListener(e -> dispose());
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
