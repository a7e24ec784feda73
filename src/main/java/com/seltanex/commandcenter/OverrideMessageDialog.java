package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.Insets;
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

/**
 * Dialog that asks the user whether a message should be set as the
 * Override Message or as the Default Message.
 */
public class OverrideMessageDialog implements ActionListener, WindowListener {

	
	String username;
	String password;
	boolean canceled;
	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton noButton;
	JButton yesButton;
	JButton cancelButton;
	CmsUnitManagementPane cmsPane;
	String sequenceTitle;
	boolean initiateProgress;
	
	/**
	 * An empty key is passed to the translator; this field is not used by the dialog itself.
	 */
	String helpText = TR.get("");
	JFrame parent;
	
	/**
	 * The dialog is built here, but go() must be called before any button works, because it
	 * supplies cmsPane.
	 */
	public OverrideMessageDialog(JFrame pparent, String seqTitle) {
		parent = pparent;
		sequenceTitle = seqTitle;
		createGui(parent, seqTitle);
	}

	private void createGui(JFrame parent, String seqTitle) {
		// Modal, so go() blocks in show() until one of the buttons or the window close disposes of
		// the dialog.
		dialog = new JDialog(parent, TR.get("Set Message") , true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		JTextArea info
		  = new JTextArea(TR.get("This system's Scheduler contains Schedules and/or Events. Would you like to put the sign into Override Mode, so that the message")
				  +" \"" + seqTitle + "\" " + TR.get("is displayed on the sign panel continuously, overriding all Schedules and Events? If you select \"Set as Override\", this message will be the Override Message until it is changed or cleared. If you select \"Set as Default\", this message will be set as the Default Message, and all Schedules and/or Events will take priority. Cancel returns you to the previous screen."));
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
		info.setMargin(new Insets(4,8,4,8));
		contentPane.add(info);
		
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		contentPane.add(bp);
	
		bp.add(Box.createHorizontalGlue());
		JButton button = cancelButton = new JButton(TR.get("Cancel"));
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(14));
		
		button = yesButton = new JButton(TR.get("Set as Override"));
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(14));
		
		button = noButton = new JButton(TR.get("Set as Default"));
		bp.add(button);
		button.addActionListener(this);
		
		dialog.setSize(600, 300);
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		// "Set as Override" keeps the sequence shown continuously and overrides all schedules and
		// events.
		if (source == yesButton){
			cmsPane.setOverrideMessage(sequenceTitle, initiateProgress);
			dialog.dispose();
		}
		// "Set as Default" lets schedules and events take priority over the sequence.
		if (source == noButton){
			cmsPane.setDefaultMessage(sequenceTitle, initiateProgress);
			dialog.dispose();
		}
		if (source == cancelButton){
			dialog.dispose();
		}
	}
	
	/**
	 * Overwrites the title given to the constructor; the dialog text still shows the constructor's
	 * title.
	 */
	public void go(CmsUnitManagementPane pane, String seqtitle, boolean initiateProgress){
		cmsPane = pane;
		sequenceTitle = seqtitle;
		this.initiateProgress = initiateProgress;
		// Closing the window calls neither setter, which works the same as Cancel.
		dialog.show();
	}

	@Override
	public void windowClosed(WindowEvent ev) {
		
	}

	@Override
	public void windowActivated(WindowEvent ev) {
		
	}

	@Override
	public void windowClosing(WindowEvent ev) {
		
		
	}

	@Override
	public void windowDeactivated(WindowEvent ev) {
		
		
	}

	@Override
	public void windowDeiconified(WindowEvent ev) {
	
		
	}

	@Override
	public void windowIconified(WindowEvent ev) {
		
		
	}

	@Override
	public void windowOpened(WindowEvent ev) {
		
		
	}

}
