/*
 * Shows a modal dialog where the user enters a static top line, scrolling text, a static bottom
 * line and a speed in a ScrollingTextEditor, then reports the result to a ScrollingTextRequester.
 * While the user types, each static line is measured in the last font from the DisplayFontManager,
 * and the line is flagged when it is wider than the board. Ok passes the editor's values to the
 * requester and Cancel passes nulls and -1, so the requester can tell the two apart. Create the
 * dialog, then call show(), which blocks until Ok or Cancel disposes the dialog.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.ScrollingTextEditor;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScrollingTextRequester;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ScrollingTextDialog implements ActionListener, WindowListener
{
    DisplayFontManager fontManager;
    MediaFetcher mediaFetcher;
    CmsUnitManagementPane cmsPane;
    ScrollingTextEditor editor;
    ScrollingTextRequester requester;
    JDialog dialog;
    JButton okButton;
    JButton cancelButton;
    JTextArea info;
    /**
     * Fixed guidance shown in the read-only text area at the top of the dialog.
     */
    String helpText = TR.get("Enter desired text in the Static Top Line, Static Bottom Line and/or Scrolling Text fields to create page.  Blank fields will not be used in page creation.  Page will be created using optimal font based on number of lines used (containing text).");
    /**
     * Width in pixels that each static line is compared against.
     */
    int boardWidth;
    /**
     * Last entry of getFonts(). It is the width yardstick for the top line's checks and for the
     * bottom line's removal check.
     */
    DisplayFont smallestFont;

    public ScrollingTextDialog(Frame owner, MediaFetcher mf, DisplayFontManager fm, int width, ScrollingTextRequester req, String initial_top_text, String initial_scroll_text, String initial_bottom_text, int initial_pps)
    {
        boardWidth = width;
        fontManager = fm;
        mediaFetcher = mf;
        requester = req;
        DisplayFont[] fonts = fontManager.getFonts();
        // getFonts() must return at least one font, or index -1 throws
        // ArrayIndexOutOfBoundsException.
        smallestFont = fonts[fonts.length-1];

        dialog = new JDialog(owner, TR.get("Scrolling Message Input"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        info.setMargin(new Insets(4, 8, 4, 8));
        contentPane.add(info);
        info.setAlignmentX(Component.CENTER_ALIGNMENT);

        editor = new ScrollingTextEditor(mediaFetcher, fontManager, 180);
        editor.setText(initial_top_text, initial_scroll_text, initial_bottom_text);
        editor.setPPS(initial_pps);
        contentPane.add(editor);
        editor.setAlignmentX(Component.CENTER_ALIGNMENT);

        // The listeners are attached after setText, so initial text that is too wide never
        // triggers a warning. Only typing does.
        editor.topField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent ev) {}
            public void insertUpdate(DocumentEvent ev) { 
                // This runs on every insertion. While the line stays too wide, each further
                // character shows the error dialog again.
                if (smallestFont.stringWidth(editor.topField.getText(), -1) > boardWidth) {
                    editor.topLabel.setForeground(Color.RED);
                    JOptionPane.showMessageDialog(dialog, TR.get("The top static line will not fit on this message board."), TR.get("Error"), JOptionPane.ERROR_MESSAGE);
            }
            }
            public void removeUpdate(DocumentEvent ev) {
                // The label colour goes back to the default only once deletions bring the line
                // within the board width. Inserts never clear the red.
                if (smallestFont.stringWidth(editor.topField.getText(), -1) <= boardWidth) {
                    editor.topLabel.setForeground(null);
                }
            }
        });

        editor.bottomField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent ev) {}
            public void insertUpdate(DocumentEvent ev) { 
                // The font array is looked up again on each insertion, and the last entry is
                // taken, the same choice as smallestFont.
                DisplayFont[] fonts = fontManager.getFonts();
                DisplayFont font = fonts[fonts.length-1];
                if (font.stringWidth(editor.bottomField.getText(), -1) > boardWidth) {
                    editor.bottomLabel.setForeground(Color.RED);
                    JOptionPane.showMessageDialog(dialog, TR.get("The bottom static line will not fit on this message board."), TR.get("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
            public void removeUpdate(DocumentEvent ev) {
                if (smallestFont.stringWidth(editor.bottomField.getText(), -1) <= boardWidth) {
                    editor.bottomLabel.setForeground(null);
                }
            }
        });

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        contentPane.add(p);
        p.setAlignmentX(Component.CENTER_ALIGNMENT);

        p.add(Box.createHorizontalGlue());
        AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        p.add(button);
        p.add(Box.createHorizontalStrut(10));
        button = okButton = new JButton(TR.get("Ok"));
        button.addActionListener(this);
        p.add(button);

        dialog.setSize(600, 300);
    }

    /**
     * The dialog is disposed before the requester is called. Ok forwards the editor's top, scroll
     * and bottom text and pixels per second. Cancel forwards (null, null, null, -1).
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if (source == okButton) {
            dialog.dispose();
            requester.handleScrollingText(editor.getTopText(), editor.getScrollText(), editor.getBottomText(), editor.getPixelsPerSecond());
        } else if (source == cancelButton) {
            dialog.dispose();
            requester.handleScrollingText(null, null, null, -1);
        }
    }

    public void show()
    {
        // Dialog.show() makes the dialog visible. Because it is modal, the call blocks until the
        // dialog is disposed.
        dialog.show();
    }

    /**
     * Window events are ignored. Closing from the title bar disposes the dialog through
     * DISPOSE_ON_CLOSE without calling the requester at all.
     */
    public void windowClosed(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    public void windowClosing(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowOpened(WindowEvent ev) {}
}
