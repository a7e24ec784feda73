/*
 * Modal dialog for editing message-level and page-level special effects and line effects through
 * an AnnotationEditor, with help text above and Cancel and Ok below. editAnnotations loads the
 * current values into the editor, shows the dialog and, once it closes, passes the edited values
 * to the two requester callbacks unless Cancel was pressed. Both buttons record the choice in
 * canceled and dispose the dialog, which ends the blocking show call.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.LineEffects;
import com.seltanex.gui.AnnotationEditor;
import com.seltanex.gui.TR;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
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

public class AnnotationEditingDialog implements ActionListener,WindowListener
{
	String username;
	String password;
	boolean canceled;

	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton;
	JButton cancelButton;
	
	MediaFetcher mediaFetcher;
	AnnotationEditor editor;

	String helpText = TR.get("Special Effects are features which you can enable for a message or a page."
						   + " Signal lights are an optional feature where there are lamps attached to the side of the message board to attract attention to the message."
						   + " Flash Page will cause the current page to flash.");

	public AnnotationEditingDialog(JFrame parent, MediaFetcher m)
	{
		mediaFetcher = m;
		createGui(parent);
	}
	
	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Message / Page Special Effects"), true);
			// DISPOSE_ON_CLOSE ends the modal show call when the window is closed from its frame
			// as well as from the buttons.
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.addWindowListener(this);
		Container contentPane = dialog.getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));
	
		JTextArea info = new JTextArea(helpText);
			info.setEditable(false);
			info.setLineWrap(true);
			info.setWrapStyleWord(true);
			info.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4,8,4,8)
			));
			info.setMargin(new Insets(4,8,4,8));
			contentPane.add(info);
		
		editor = new AnnotationEditor(mediaFetcher);
			contentPane.add(editor);
		
		JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
			contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		AbstractButton button;
		button = cancelButton = new JButton(TR.get("Cancel"));
			button.addActionListener(this);
			p.add(button);
		p.add(Box.createHorizontalStrut(10));
		button = okButton = new JButton(TR.get("Ok"));
			button.addActionListener(this);
			p.add(button);
		
		dialog.setSize(700,365);	
	}

	/**
	 * Only the two buttons are registered with this listener. Each sets canceled before dispose,
	 * so editAnnotations reads the user's choice once show returns.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if (source == okButton)
		{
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

	public void editAnnotations(Annotation[] message, Annotation[] page, LineEffects lineEffects, AnnotationRequester requester, LineEffectsRequester ler)
	{
		// The editor must be initialized before show, because the modal show blocks until the
		// dialog is disposed.
		editor.initialize(message, page, lineEffects);
		dialog.show();
		// Message and page annotations go to one callback and line effects to the other, all read
		// from the editor after the dialog has closed.
		if (canceled == false)
		{
			Annotation[] m = editor.getMessageAnnotations();
			Annotation[] p = editor.getPageAnnotations();
			requester.handleRequestedAnnotations(m,p);
			ler.handleLineEffects(editor.getLineEffects());
		}
	}

	/**
	 * The window callbacks are empty. The listener is registered, but the dialog's result comes
	 * only from the buttons.
	 */
	public void windowClosed(WindowEvent ev)
	{
	}

	public void windowActivated(WindowEvent ev)
	{
	}

	public void windowClosing(WindowEvent ev)
	{
	}

	public void windowDeactivated(WindowEvent ev)
	{
	}

	public void windowDeiconified(WindowEvent ev)
	{
	}

	public void windowIconified(WindowEvent ev)
	{
	}

	public void windowOpened(WindowEvent ev)
	{
	}
}
