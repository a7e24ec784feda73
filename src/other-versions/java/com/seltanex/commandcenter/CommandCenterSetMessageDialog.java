/*
 * Asks, in a modal dialog, whether a message should become the default or the override message on
 * selected units. getChoice resets the outcome flags, shows the dialog and waits in setVisible
 * until a button or the window close disposes it. It then maps the flags to CANCELED, DEFAULT or
 * OVERRIDE. Each button handler sets the flags before disposing, and windowOpened moves the dialog
 * near the mouse pointer.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class CommandCenterSetMessageDialog implements WindowListener, ActionListener
{
	String username;
	String password;
	/**
	 * getChoice sets this to true before each showing, so closing the window without pressing a
	 * button yields CANCELED.
	 */
	boolean canceled = true;
	JDialog dialog;

	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton defaultButton;
	JButton overrideButton;
	CmsUnitManagementPane cmsPane;
	
	String helpText = TR.get("Would you like to set the message as the default message or the override message on the selected units?");

	/**
	 * Return codes of getChoice.
	 */
	public static final int CANCELED = 0;
	public static final int DEFAULT = 1;
	public static final int OVERRIDE = 2;

	/**
	 * Only the override button ever clears this; getChoice sets it back to true before each
	 * showing.
	 */
	private boolean defaultMessage = true;

	private JTextArea info;

	private JButton cancelButton;
	
	public CommandCenterSetMessageDialog(JFrame parent)
	{
		createGui(parent);
	}

	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Set Message as Default or Override"), true);
		// Disposing on close lets the waiting setVisible call in getChoice return while canceled
		// keeps its true value.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

		{ // Info area
			info = new JTextArea(helpText);
			info.setEditable(false);
			info.setLineWrap(true);
			info.setWrapStyleWord(true);
			info.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
			info.setMargin(new Insets(4, 8, 4, 8));
			contentPane.add(info);
		}

		{ // Button area
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
			contentPane.add(p);
			JButton button;
			
			// Left to right, the buttons are override, cancel and default, with glue between them
			// to spread them across the row.
			overrideButton = button = new JButton(TR.get("Override Message"));
			button.addActionListener(this);
			p.add(button);

			p.add(Box.createHorizontalGlue());
			cancelButton= button = new JButton(TR.get("Cancel"));
			button.addActionListener(this);
			p.add(button);
			
			p.add(Box.createHorizontalGlue());
			defaultButton = button = new JButton(TR.get("Default Message"));
			button.addActionListener(this);
			p.add(button);
		}

		// Fixed size instead of pack; windowOpened later replaces the centered position set below.
		dialog.setSize(600, 160);
		dialog.setLocationRelativeTo(null);
	}

	/**
	 * On clicking one of the buttons
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		// Only canceled changes here; defaultMessage keeps the true that getChoice set, so the
		// result is DEFAULT.
		if (source == defaultButton)
		{
			canceled = false;
			dialog.dispose();
			return;
		}

		if (source == overrideButton)
		{
			defaultMessage = false;
			canceled = false;
			dialog.dispose();
			return;
		}
		
		if (source == cancelButton)
		{
			canceled = true;
			dialog.dispose();
			return;
		}
	}

	public int getChoice(boolean schedulesInUse)
	{
		// When any selected unit uses schedules, the warning is appended to helpText.
		if (schedulesInUse)
			info.setText(helpText + '\n'
			+ TR.get("Some of the units you have selected are using schedules, so if you set this message as the default message, it may not immediately display on the unit."));
		canceled = true;
		defaultMessage = true;
		// The dialog is modal, so this call returns only after a button or the window close
		// disposes it.
		dialog.setVisible(true);
		// Checked in this order: cancel wins first, then defaultMessage chooses DEFAULT over
		// OVERRIDE.
		if (canceled)
			return CANCELED;
		else if (defaultMessage)
			return DEFAULT;
		else
			return OVERRIDE;
	}

	/**
	 * The other window events need no handling.
	 */
	@Override public void windowClosed(WindowEvent ev) {}
	@Override public void windowActivated(WindowEvent ev) {}
	@Override public void windowClosing(WindowEvent ev) {}
	@Override public void windowDeactivated(WindowEvent ev) {}
	@Override public void windowDeiconified(WindowEvent ev) {}
	@Override public void windowIconified(WindowEvent ev) {}
	
	@Override
	public void windowOpened(WindowEvent ev)
	{
		// Put the dialog somewhere near the mouse.
		Point mouse = MouseInfo.getPointerInfo().getLocation();
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle max = env.getMaximumWindowBounds();
		int w = dialog.getWidth();
		int h = dialog.getHeight();
		// Puts the bottom-right corner 10 px past the pointer, then clamps the dialog inside the
		// usable screen. Example with pointer (700, 500), size 600 by 160 and bounds
		// 0,0,1920,1040: x = max(0, 110) = 110, then min(110, 1320) = 110; y = max(0, 350) = 350,
		// then min(350, 880) = 350.
		int x = Math.max(max.x, mouse.x - w + 10);
		x = Math.min(x, max.x + max.width - w);
		int y = Math.max(max.y, mouse.y - h + 10);
		y = Math.min(y, max.y + max.height - h);
		dialog.setLocation(x, y);
	}
}
