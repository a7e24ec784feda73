/*
 * Lets the user pick the screen language from a column of buttons, with a Cancel button below
 * them. Every button reports to actionPerformed, which maps the pressed button to a language name
 * and passes it to setLanguage. For any language except English, setLanguage first looks for the
 * international font in the unit's font list. If the font is missing, it shows a warning and sets
 * finished, and the next showPane call does the logout. Otherwise the console logs out right away.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** 
 * Allows the user to choose the language in which prompts and menus are shown on the screen. 
 */
public class InterfaceLanguagePane extends JPanel
	implements ControlPane, ActionListener
{
    private MediaFetcher	mediaFetcher;
    
	JButton english;
	JButton spanish;
	JButton french;
	JButton dutch;
	JButton german;
    JButton portuguese;
	JButton okButton;
	JButton cancelButton;
	
	/**
	 * Set when the missing-font warning is shown in place of logging out; the next showPane call
	 * clears it and logs out.
	 */
	private boolean finished = false;
	
	/** 
	 * Constructor, constructs an InterfaceLanguagePane. 
	 */
	public InterfaceLanguagePane(MediaFetcher m)
	{
		super();

		mediaFetcher = m;
		JPanel p;
		Insets margins;
		// Screens 240 pixels high or less get tighter button margins, 4 by 8 instead of 12 by 20.
		if (ControlConsole.screenDimension.height <= 240) {
			margins = new Insets(4, 8, 4, 8);
		}
		else {
			margins = new Insets(12, 20, 12, 20);
		}

		setOpaque(true);

		p = this;
		JButton b;
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

		p.add(Box.createVerticalStrut(8));
		p.add(Box.createVerticalStrut(16));

		b = english = new JButton("English");
		b.addActionListener(this);
		b.setAlignmentX(0.5f);
		b.setMargin(margins);
		p.add(b);

		p.add(Box.createVerticalStrut(8));

		b = spanish = new JButton(TR.get("Spanish","spanish"));
		b.addActionListener(this);
		b.setAlignmentX(0.5f);
		b.setMargin(margins);
		p.add(b);

		p.add(Box.createVerticalStrut(8));

		b = french = new JButton(TR.get("French","french"));
		b.addActionListener(this);
		b.setAlignmentX(0.5f);
		b.setMargin(margins);
		p.add(b);

		p.add(Box.createVerticalStrut(8));

		b = portuguese = new JButton(TR.get("Portuguese","portuguese"));
		// This only holds until the first showPane, whose setEnabled calls enable every button
		// except the current language's.
		b.setEnabled(false);
		b.addActionListener(this);
		b.setAlignmentX(0.5f);
		b.setMargin(margins);
		p.add(b);

		p.add(Box.createVerticalStrut(8));

		b = dutch = new JButton(TR.get("Dutch","dutch"));
		b.setEnabled(false);
		b.addActionListener(this);
		b.setAlignmentX(0.5f);
		b.setMargin(margins);
		p.add(b);

		p.add(Box.createVerticalStrut(8));

		b = german = new JButton(TR.get("German","german"));
		b.setEnabled(false);
		b.addActionListener(this);
		b.setAlignmentX(0.5f);
		b.setMargin(margins);
		p.add(b);

		p.add(Box.createVerticalStrut(6));
		
		JPanel bp;
		bp = new JPanel();
		bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
		p.add(Box.createVerticalGlue());
		p.add(bp);

        bp.add(Box.createHorizontalGlue());
		
		b = cancelButton = new JButton(TR.get("Cancel"));
		b.setBackground(ControlConsole.CANCEL_COLOR);
		b.setMargin(margins);
        b.setMargin(ControlConsole.buttonMargins);
		bp.add(b);
		b.addActionListener(this);

		bp.add(Box.createHorizontalStrut(8));
	}
	
	public void actionPerformed(ActionEvent ev)
	{
		Object o = ev.getSource();

		// The checks are independent, but a source can equal at most one button, so one action
		// runs per event.
		if(o == english)
		{
			setLanguage("english");
		}

		if(o == spanish) 
		{
			setLanguage("spanish");
		}

		if(o == french)
		{
			setLanguage("french");
		}

		if(o == portuguese)
		{
			setLanguage("portuguese");
		}

		if(o == dutch)
		{
			setLanguage("dutch");
		}

		if(o == german)
		{
			setLanguage("german");
		}

		if(o == cancelButton) 
		{
			ControlConsole.goBack();
		}

		if(o == okButton)	// never visible
		{			
			ControlConsole.goBack();
		}
	}
	
	private void setLanguage(String language)
	{
		// The language is applied before the font check, so it stays set even when the warning
		// path is taken.
		ControlConsole.setLanguage(language);
		
		// English skips the font check and goes straight to logOut.
		if(!"english".equals(language)) {
		    String fonts;
        
                try
                {
                    fonts = FileUtils.slurp("/usr/share/fonts/fontList.txt");
                }
                catch (IOException ex)
                {
                    // An unreadable list leaves the text empty, so the font check below fails and
                    // the warning is shown.
                    fonts = "";
                    ex.printStackTrace();
                }
                // Unit must have alternate language fonts installed for non-english languages.  Check for them unless the target language is 'english'.
        		if(fonts.indexOf("13pxInternational.cfi") == -1) {
        	        finished = true;
        			mediaFetcher.showText(TR.get("You have set the interface language. This unit is, however, not configured for displaying languages in non-english languages. If you wish to display non-english messages, you must change the Font Set, which you can do through the administrator menu."));
        			// Returning skips logOut; finished makes the next showPane do it instead.
        			return;
        		}
		}

		// Log out after changing the language.
		ControlConsole.logOut();
	}
	
	/**
	 * This is a separate overload taking a language name, not Component.setEnabled(boolean).
	 */
	private void setEnabled(String language, JButton b)
	{
		// Compares the name with TR's current language, so the active language's button cannot be
		// pressed again while every other button is enabled.
		if (language.equals(TR.getCurrentLanguage()))
			b.setEnabled(false);
		else
			b.setEnabled(true);		
	}
	
	public void showPane(boolean forward)
	{
		// The warning path finishes here, and the language pane itself is not shown again.
		if(finished)
		{
			finished = false;
			ControlConsole.logOut();
		} 
		else {
	        setEnabled("english", english);
	        setEnabled("spanish", spanish);
	        setEnabled("french", french);
	        setEnabled("portuguese", portuguese);
	        setEnabled("dutch", dutch);
	        setEnabled("german", german);
	        ControlConsole.setCenter(this, null);
		}
	}
	
	public void hidePane() { }

	/** 
	 * Return the interface of this particular screen. 
	 */
	public JComponent getJComponent() { return this; }

	public boolean switchTextLanguage()
	{
		return true;
	}

    public void dispose()
    {
        // Not currently doing anything.
    }
}
