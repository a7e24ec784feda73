/*
 * Collects static top and bottom lines, scrolling text and a scroll speed for a message board in a
 * modal dialog, and returns them to a ScrollingTextRequester. The constructor builds a help note,
 * a ScrollingTextEditor preloaded with initial values, and Cancel and Ok buttons, and show()
 * blocks until the dialog is disposed. While the user types, each static line is measured with the
 * last font from the font manager and compared with the board width. A line that is too wide turns
 * its label red and raises an error box; deleting text until it fits clears the colour. Ok passes
 * the editor's values on, and Cancel passes nulls and -1.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ScrollingTextEditor;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScrollingTextRequester;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class
ScrollingTextDialog
implements ActionListener, WindowListener
{
    DisplayFontManager      fontManager;
    MediaFetcher            mediaFetcher;
    CmsUnitManagementPane   cmsPane;

    ScrollingTextEditor     editor;
    ScrollingTextRequester  requester;

    JDialog    dialog;
    JButton    okButton;
    JButton    cancelButton;
    
    JTextArea info;
    String helpText = TR.get("Enter desired text in the Static Top Line, Static Bottom Line and/or Scrolling Text fields to create page.  Blank fields will not be used in page creation.  Page will be created using optimal font based on number of lines used (containing text).");

    /**
     * Compared directly with DisplayFont.stringWidth results, so it is in the same units.
     */
    int        boardWidth;
    DisplayFont smallestFont;
	

    public 
    ScrollingTextDialog(Frame        owner,
                        MediaFetcher mf,
                        DisplayFontManager fm, int width,
                        ScrollingTextRequester r,
			String initial_top_text,
			String initial_scroll_text,
			String initial_bottom_text,
			int    initial_pps
		    )
    {
	boardWidth = width;
	fontManager = fm;
	mediaFetcher = mf;
	requester = r;
	
	DisplayFont[] fonts = fontManager.getFonts();
	// The last font in getFonts(); an empty font array would throw here.
	smallestFont = fonts[fonts.length-1];

	// true makes the dialog modal, so show() blocks the caller until it is disposed.
	dialog = new JDialog(owner, TR.get("Scrolling Message Input"), true);
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	dialog.addWindowListener(this);

	Container contentPane = dialog.getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

	info = new JTextArea(helpText);
	info.setEditable(false);
	info.setLineWrap(true);
	info.setWrapStyleWord(true);
	info.setBorder(BorderFactory.
		       createCompoundBorder(BorderFactory.
					    createLineBorder(Color.BLACK),
					    BorderFactory.
					    createEmptyBorder(4,8,4,8)));
	info.setMargin(new Insets(4,8,4,8));
	contentPane.add(info);
	info.setAlignmentX(0.5f);
	
	editor = new ScrollingTextEditor(mediaFetcher, fontManager,180);
	editor.setText(initial_top_text, initial_scroll_text, initial_bottom_text);
	editor.setPPS(initial_pps);
	contentPane.add(editor);
	editor.setAlignmentX(0.5f);

	// The check runs on every insertion, so while the line stays too wide each added character
	// raises the error box again.
	editor.topField.getDocument().addDocumentListener( new DocumentListener()
		{
		    public void changedUpdate( DocumentEvent ev ){}
		    public void insertUpdate( DocumentEvent ev){
			if( smallestFont.stringWidth(editor.topField.getText(),-1) > boardWidth )
			{
			    editor.topLabel.setForeground(Color.RED);
			    JOptionPane.showMessageDialog(dialog,TR.get("The top static line will not fit on this message board."),TR.get("Error"),JOptionPane.ERROR_MESSAGE);
			}
		    }
		    public void removeUpdate( DocumentEvent ev ){
			// Only removals clear the red colour, once the text fits again; changedUpdate reports
			// attribute changes and is ignored.
			if( smallestFont.stringWidth(editor.topField.getText(),-1) <= boardWidth )
			{
			    editor.topLabel.setForeground(null);
			}
		    }
		} );

	editor.bottomField.getDocument().addDocumentListener( new DocumentListener()
		{
		    public void changedUpdate( DocumentEvent ev ){}
		    public void insertUpdate( DocumentEvent ev){
			// Looks up the last font again on each insertion, while removeUpdate uses the one
			// cached in the constructor.
			DisplayFont[] fonts = fontManager.getFonts();
			DisplayFont smallestFont = fonts[fonts.length-1];
			if( smallestFont.stringWidth(editor.bottomField.getText(),-1) > boardWidth )
			{
			    editor.bottomLabel.setForeground(Color.RED);
			    JOptionPane.showMessageDialog(dialog, TR.get("The bottom static line will not fit on this message board."), TR.get("Error"), JOptionPane.ERROR_MESSAGE);
			}
		    }
		    public void removeUpdate( DocumentEvent ev ){
			if( smallestFont.stringWidth(editor.bottomField.getText(),-1) <= boardWidth )
			{
			    editor.bottomLabel.setForeground(null);
			}
		    }
		} );

	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	contentPane.add(p);
	p.setAlignmentX(0.5f);
	
	p.add(Box.createHorizontalGlue());

	cancelButton = new JButton(TR.get("Cancel"));
	cancelButton.addActionListener(this);
	p.add(cancelButton);

	p.add(Box.createHorizontalStrut(10));
	
	okButton = new JButton(TR.get("Ok"));
	okButton.addActionListener(this);
	p.add(okButton);

	dialog.setSize(600, 300);
    }

    public void
    actionPerformed( ActionEvent ev )
    {
	Object source = ev.getSource();
    	
	if( source == okButton )
	    {
		// Disposing first closes the modal dialog before the requester receives the values.
		dialog.dispose();
		requester.handleScrollingText(editor.getTopText(),
					      editor.getScrollText(),
					      editor.getBottomText(),
					      editor.getPixelsPerSecond());
		return;
	    }
	if( source == cancelButton )
	    {
		dialog.dispose();
		// Null texts and a speed of -1 tell the requester the input was cancelled.
		requester.handleScrollingText(null, null, null, -1);
		return;
	    }
    }
    
    public void
    show()
    {
	// Blocks, because the dialog is modal, until Ok or Cancel disposes it or the window is closed.
	dialog.show();
    }
    
    /**
     * None of the window events are acted on; closing from the title bar disposes the dialog
     * without calling the requester.
     */
    public void
    	windowClosed(WindowEvent ev)
	{
	}
    public void
    	windowActivated(WindowEvent ev)
	{
	}
    public void
    	windowClosing(WindowEvent ev)
	{
	}
    public void
    	windowDeactivated(WindowEvent ev)
	{
	}
    public void
    	windowDeiconified(WindowEvent ev)
	{
	}
    public void
    	windowIconified(WindowEvent ev)
	{
	}
    public void
    	windowOpened(WindowEvent ev)
	{
	}
    

}
