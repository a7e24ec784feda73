/*
 * Asks the user, in a modal dialog, whether a message goes to the selected units as the default or
 * the override message, and reports the answer as one of three int codes. getChoice resets the
 * result, shows the dialog and blocks until it closes. The button handler records the pressed
 * button in canceled and defaultMessage and disposes the dialog, which ends that wait. When the
 * window opens, it is moved next to the mouse pointer, kept within the usable screen area.
 */
package com.seltanex.cc3000;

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

import javax.swing.AbstractButton;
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

public class CommandCenterSetMessageDialog implements WindowListener, ActionListener {
	
	public static final int CANCELED = 0;
	public static final int DEFAULT = 1;
	public static final int OVERRIDE = 2;
	
	String username;
	String password;
	
	/**
	 * Stays true unless Default or Override is pressed, so any other way of closing the dialog
	 * reads as a cancel.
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
	
	private boolean defaultMessage = true;
	
	private JTextArea info;

	private JButton cancelButton;
	
	public CommandCenterSetMessageDialog(JFrame parent) {
		createGui(parent);
	}
	
	private void createGui(JFrame parent) {
		dialog = new JDialog(parent, TR.get("Set Message as Default or Override"), true);
		// Dispose on close lets the title-bar close end the modal wait in getChoice, with canceled
		// still true.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		dialog.addWindowListener(this);
		
		Container contentPane = dialog.getContentPane();
		
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(
		        BorderFactory.createLineBorder(Color.BLACK),
		        BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4,8,4,8));
		
		contentPane.add(info);
		
		// Button Panel.
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);
		
		AbstractButton button;
		button = overrideButton = new JButton(TR.get("Override Message"));
		button.addActionListener(this);
		p.add(button);
		p.add(Box.createHorizontalGlue());
		
		button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		p.add(button);
		p.add(Box.createHorizontalGlue());

		button = defaultButton = new JButton(TR.get("Default Message"));
		button.addActionListener(this);
		p.add(button);
		
		dialog.setSize(600, 160);
		// Centering is only a first placement; windowOpened moves the dialog next to the pointer
		// once it is shown.
		dialog.setLocationRelativeTo(null);
		
	}
	

	/**
	 * Each branch sets the result fields before dispose, because dispose is what lets the blocked
	 * setVisible call in getChoice return and read them.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if(source == defaultButton) {
			defaultMessage = true;
			canceled = false;
			dialog.dispose();
			return;
		}
		
		if(source == overrideButton) {
			defaultMessage = false;
			canceled = false;
			dialog.dispose();
			return;
		}
		
		if(source == cancelButton) {
			canceled = true;
			dialog.dispose();
			return;
		}
	}
	
	/**
	 * With schedulesInUse true, the text is rebuilt from helpText plus a warning line, not
	 * appended to the current text, so repeated calls do not stack warnings.
	 */
	public int getChoice(boolean schedulesInUse) {
		
		if (schedulesInUse) {
			info.setText(new StringBuilder(String.valueOf(helpText))
					.append("\n")
					.append(TR.get("Some of the units you have selected are using schedules, " +
							"so if you set this message as the default message, " +
							"it may not immediately display on the unit."))
					.toString());

		}
		
		// Reset on every call so a result left from an earlier showing is never returned.
		canceled = true;
		
		// The dialog is modal, so this call returns only after a button or the close box disposes
		// it.
		dialog.setVisible(true);
		
		if(canceled)
			return CANCELED;
		
		if(defaultMessage)
			return DEFAULT;
			
		return OVERRIDE;
		
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void windowActivated(WindowEvent ev) {
	}

	public void windowClosing(WindowEvent ev) {
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	/**
	 * Replaces the centered position once the dialog is on screen. The pointer ends up 10 pixels
	 * inside the dialog's bottom-right corner, then the position is pulled back so the whole
	 * dialog fits the maximum window bounds.
	 */
	public void windowOpened(WindowEvent ev) {

		Point mouse = MouseInfo.getPointerInfo().getLocation();
		
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle max = env.getMaximumWindowBounds();
		
		int w = dialog.getWidth();
		int h = dialog.getHeight();
		
		// Place the dialog near the mouse, kept inside the screen bounds.
		int x = Math.max(max.x, mouse.x - w + 10);
		// Example with a 600 by 160 dialog and bounds 0,0,1920,1040: a pointer at 1000,500 gives x
		// = 410 and y = 350, both under the limits 1320 and 880; a pointer at x 100 gives -490,
		// raised to 0.
		x = Math.min(x, max.x + max.width - w);

		int y = Math.max(max.y, mouse.y - h + 10);
		y = Math.min(y, max.y + max.height - h);

		dialog.setLocation(x, y);
	}
}
