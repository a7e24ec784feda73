/*
 * Modal dialog that lets the user edit the line effects for a page's lines through a
 * LineEffectsEditor. editLineEffects loads the given effects into the editor, shows the dialog and
 * blocks until it is disposed. The edited effects then go to the requester only if the user did
 * not cancel. Ok clears canceled and Cancel sets it before each disposes the dialog, and closing
 * from the frame sets it in windowClosing. Each way out sets the flag, so a value left from an
 * earlier use has no effect.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.LineEffects;
import com.seltanex.gui.LineEffectsEditor;
import com.seltanex.gui.TR;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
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

public class LineEffectsDialog implements ActionListener, WindowListener
{
	String username;
	String password;
	/**
	 * Read by editLineEffects after the modal wait ends, so it must be set before the dialog is
	 * disposed.
	 */
	boolean canceled;

	JDialog dialog;

	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;

	JButton okButton;
	JButton cancelButton;

	MediaFetcher		mediaFetcher;
	/**
	 * Built once per dialog and reused, with fresh effects loaded on every editLineEffects call.
	 */
	LineEffectsEditor	editor;
	
	String helpText = TR.get("Line Effects allow you to add special effects to individual lines of a page. Available graphics are static arrows, moving arrows, and chevrons.");

    public LineEffectsDialog(JFrame parent, MediaFetcher m)
    {
    	mediaFetcher = m;
        createGui(parent);
    }

    private void createGui(JFrame parent)
    {
        // Must be modal: editLineEffects depends on show() blocking until the dialog is closed.
        dialog = new JDialog(parent, TR.get("Line Effects"), true);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(
        	BorderFactory.createLineBorder(Color.BLACK),
            BorderFactory.createEmptyBorder(4, 8, 4, 8)));
         info.setMargin(new Insets(4, 8, 4, 8));
       contentPane.add(info);

        // The editor receives the MediaFetcher given to the constructor.
        editor = new LineEffectsEditor(mediaFetcher);
        contentPane.add(editor);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        contentPane.add(p);

        p.add(Box.createHorizontalGlue());
        JButton button;
 
        button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        p.add(button);
            
        p.add(Box.createHorizontalStrut(10));
            
        button = okButton = new JButton(TR.get("Ok"));
        button.addActionListener(this);
        p.add(button);
    
        dialog.setSize(640, 365);
    }

    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();

        if(source == okButton)
        {
            canceled = false; 
            // Disposing ends the modal wait. Closing from the window frame sets canceled
            // in windowClosing().
            dialog.dispose();      
            return;
        } // end if

        if(source == cancelButton)
        {
            // Cancel sets the flag before disposing, so editLineEffects skips the requester.
            canceled = true;
            dialog.dispose();
            return;
        } // end if

    } // end actionPerformed()

    public void editLineEffects(LineEffects lineEffects, LineEffectsRequester requester)
    {
    	// Loads the effects before showing, so the dialog opens with them.
    	editor.initialize(lineEffects);
        // Blocks here until Ok, Cancel or the window frame disposes the dialog.
        dialog.show();
        
        // On cancel the requester is not called at all, so callers see no result rather than an
        // empty one.
        if (!canceled)
        {
        	LineEffects l = editor.getLineEffects();
        	requester.handleLineEffects(l);
        }
    } // end editLineEffects()

    /*
        WindowListener
    */

    public void windowClosed(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    /**
     * Closing from the frame counts as a cancel; windowClosing runs before DISPOSE_ON_CLOSE ends
     * the modal wait.
     */
    public void windowClosing(WindowEvent ev) { canceled = true; }
    public void windowDeactivated(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowOpened(WindowEvent ev) {}

} // end of LineEffectsDialog
