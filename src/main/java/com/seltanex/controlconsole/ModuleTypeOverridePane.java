/*
 * Overrides module-type auto detection by writing a fixed string-driver setup record for one of
 * four presets, then tells the operator to power-cycle the controller. Each preset button builds a
 * StringDriverSetupInfo with fixed arguments and hands it to storeInfo, which writes it to a file;
 * success or failure is reported through the MediaFetcher. The Finished button returns to the
 * previous pane, and nothing is applied to the running display.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.StringDriverSetupInfo;
import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ModuleTypeOverridePane
	extends JPanel
	implements ControlPane, ActionListener
	{
    /**
     * Buttons are matched by identity against the event source in actionPerformed.
     */
    JButton okButton;
    JButton original;
    JButton radar;
    JButton v3hd;
    JButton v3hd_iib;

    /**
     * Shows the confirmation or error text after each preset press.
     */
    private MediaFetcher mediaFetcher;
	
	public ModuleTypeOverridePane(MediaFetcher m)
	    {
	    mediaFetcher = m;
	    
	    setOpaque(true);
	    JPanel panel = this;
	    
	    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		{
		JTextArea a = new JTextArea(TR.get("This pane allows you to override the module-type auto detection."));
		a.setEditable(false);
		a.setLineWrap(true);
		a.setWrapStyleWord(true);
		a.setAlignmentX(0.5f);
		a.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
		a.setMargin(new Insets(4,8,4,8));
		panel.add(a);
		}
		
        {
        JPanel buttons = new JPanel();
        buttons.setAlignmentX(0.5f);
        // A 2x2 grid that fills row by row in the order the buttons are added, so the first two
        // presets share the top row.
        buttons.setLayout(new GridLayout(2,2));
        panel.add(buttons);
        JButton button;
	        
        button = original = new JButton("3.1b 8x3");
        button.addActionListener(this);
        buttons.add(button);

        button = radar = new JButton ("3.1b 2x1");
        button.addActionListener(this);
        buttons.add(button);

        button = v3hd = new JButton ("V3 HD no IIB");
        button.addActionListener(this);
        buttons.add(button);

        button = v3hd_iib = new JButton ("V3 HD w/ IIB");
        button.addActionListener(this);
        buttons.add(button);

	    }
	    
			    
	    {
	    JPanel bp = new JPanel();
	    bp.setAlignmentX(0.5f);
	    bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
	    panel.add(Box.createVerticalGlue());
	    panel.add(bp);	
	    bp.add(Box.createHorizontalGlue());
	    JButton button = okButton = new JButton(TR.get("Finished"));
	    bp.add(button);
	    button.addActionListener(this);
	    
	    bp.add(Box.createHorizontalStrut(8));
	    }
    
	    }
	
	/**
	 * Writes the record to a fixed path, replacing any earlier contents because FileOutputStream
	 * truncates the file; an IOException passes up to actionPerformed, which shows it.
	 */
	private void storeInfo(StringDriverSetupInfo info)
		throws IOException
		{
        FileOutputStream out = new FileOutputStream("/etc/string_info_0.dat");
        info.write(out);
        out.close();
		}
	
	@Override
	public void actionPerformed(ActionEvent ev)
		{
		Object s = ev.getSource();

		// Each preset check is a separate if, but only one can match the source; an IOException
		// skips the confirmation and shows the error instead.
		try
			{
			if ( s == original )
				{
				storeInfo(new StringDriverSetupInfo(0,1,0,0,48,27,false));
				// The new type applies only after a power cycle, so the text tells the operator to
				// restart the controller.
				mediaFetcher.showText(TR.get("Set the module type to an 8x3 module sign with V3/V4/V5 modules. Please power down and power on the controller for these changes to take effect."));
				}
	
			if ( s == radar )
				{
				storeInfo(new StringDriverSetupInfo(0,1,0,0,12,9,false));
				mediaFetcher.showText(TR.get("Set the module type to an 2x1 module sign with V3/V4/V5 modules. Please power down and power on the controller for these changes to take effect."));
				}
	
			if ( s == v3hd )
				{
				storeInfo(new StringDriverSetupInfo(0,2,0,0,56,30,false));
				mediaFetcher.showText(TR.get("Set the module type to an 7x3 sign with V3 HD modules. Please power down and power on the controller for these changes to take effect."));
				}
	
			if ( s == v3hd_iib )
				{
				storeInfo(new StringDriverSetupInfo(0,3,0,0,56,30,false));
				mediaFetcher.showText(TR.get("Set the module type to an 7x3 sign with V3 HD modules and an intelligent interconnect board. Please power down and power on the controller for these changes to take effect."));
				}
			}
		catch ( IOException ex )
			{
			mediaFetcher.showText(TR.get("Unable to override module type backup information: ")+ex);
			}
		
		// Checked outside the try, so pressing Finished never writes a file and always navigates
		// back.
		if ( s == okButton )
			{
			ControlConsole.goBack();
			return;
			}
		}

	
	@Override
	public void showPane(boolean forward)
		{
		ControlConsole.setCenter(this,null);
		}


	@Override
	public void hidePane()
		{
		}
	
		
	@Override
	public JComponent getJComponent()
		{
		return this;
		}
	
	
	@Override
	public boolean switchTextLanguage()
		{
		return false;
		}


	@Override
	public void dispose()
		{
		}

	}
