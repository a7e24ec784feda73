/*
 * Lets a user with NTCIP permission choose between Central, Local and Disabled NTCIP control and
 * set the administrator community string, storing both as InformationDaemon configuration values.
 * showPane checks the credential and loads the stored mode and string into the controls. OK
 * validates the string unless Disabled is chosen, saves the string and then the mode, logs both,
 * and navigates based on the chosen mode. The checkbox and the Central/Local buttons enable the
 * string field and point the on-screen keyboard at it.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class NtcipControlPane
	extends JPanel
	implements ControlPane, ActionListener
	{
	private static final long serialVersionUID = 1L;

	private final MediaFetcher mediaFetcher;

    JButton okButton;
    JButton cancelButton;
    
    /**
     * The three modes share one ButtonGroup, so at most one can be selected when all three are
     * shown.
     */
    AbstractButton onButton;
    AbstractButton offButton;
    AbstractButton disabledButton;
    
    JTextField communityInput;

    JTextArea info;
    
	private final JCheckBox changePasswordButton;
	
	public NtcipControlPane(MediaFetcher mf)
	    {
	    mediaFetcher = mf;
	
	    // The classic interface uses tighter radio-button margins than the standard button
	    // margins.
	    Insets m = ControlConsole.classicInterface ? new Insets(1,4,1,4) : ControlConsole.buttonMargins;
	    
	    setOpaque(true);
	    JPanel panel = this;
	    
	    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		{
		info = new JTextArea(TR.get("\"Central\" sets NTCIP on. \"Local\" sets NTCIP off; an NTCIP user can activate NTCIP control. \"Disabled\" sets NTCIP off; an NTCIP user cannot activate NTCIP control. To terminate Central Override Mode without disabling NTCIP, switch to Central, then back to Local."));
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setHighlighter(null);
		info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
		info.setMargin(new Insets(2,4,2,4));
		// The oversized preferred size makes the text area take up the spare vertical space in the
		// page-axis layout.
		info.setPreferredSize(new Dimension(10000,10000));
		panel.add(info);
		}
		
        {
        JPanel cp = new JPanel();
        cp.setLayout(new BoxLayout(cp,BoxLayout.LINE_AXIS));
        panel.add(cp);
        
        ButtonGroup bg = new ButtonGroup();
	        
		    {
	        cp.add(Box.createHorizontalGlue());
	        
	        AbstractButton button = onButton = new JRadioButton(TR.get("Central"));
	        bg.add(button);
	        button.addActionListener(this);
	    	button.setAlignmentX(0.5f);
	    	button.setMargin(m);
	        cp.add(button);
		    }

		    {
	        cp.add(Box.createHorizontalStrut(8));
	        AbstractButton button = offButton = new JRadioButton(TR.get("Local"));
	        bg.add(button);
	        button.addActionListener(this);
	    	button.setAlignmentX(0.5f);
	    	button.setMargin(m);
	        cp.add(button);
		    }

		    {
		    AbstractButton button = disabledButton = new JRadioButton(TR.get("Disabled"));
		    // The Disabled choice is offered unless the configuration value "NTCIP Interface
		    // Disable Disable" is "on"; in that case the button exists but is not added to the
		    // group or layout, and no listener is attached.
		    if ( ! "on".equals(InformationDaemon.getConfiguration("NTCIP Interface Disable Disable")) )
		    	{
		    	button.addActionListener(this);
		    	button.setAlignmentX(0.5f);
		    	button.setMargin(m);
		    	cp.add(Box.createHorizontalStrut(8));
		    	bg.add(button);
		    	cp.add(button);
		    	}
		    }
		    
		    {
	        cp.add(Box.createHorizontalGlue());
		    }
        }

        {
        JPanel p = new JPanel();
	    p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
	    panel.add(p);
	    
	    JLabel l = new JLabel(" "+TR.get("NTCIP administrator password:")+" ");
	    p.add(l);
	    p.add(Box.createHorizontalGlue());
	    
		    {
	        communityInput = new JTextField();
	        communityInput.addActionListener(this);
	        
	        // Enabled only by ticking the checkbox, or by switching to Central or Local from a
	        // stored "disabled" state.
	        communityInput.setEnabled(false);
	        p.add(communityInput);
		    }
        }
		
	    {
	    JPanel bp = new JPanel();
	    bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
	    panel.add(bp);	
	    
	    changePasswordButton = new JCheckBox (TR.get("Modify Community String"));
	    changePasswordButton.setSelected (false);
	    changePasswordButton.addActionListener(this);
	    bp.add(changePasswordButton);
	    
	    bp.add(Box.createHorizontalGlue());
	    JButton button = cancelButton = new JButton(TR.get("Cancel"));
	    button.setBackground(ControlConsole.CANCEL_COLOR);
	    bp.add(button);
        button.setMargin(ControlConsole.buttonMargins);

	    button.addActionListener(this);
	    
	    bp.add(Box.createHorizontalStrut(20));
	    button = okButton = new JButton(TR.get("OK"));
	    button.setBackground(ControlConsole.OK_COLOR);
	    bp.add(button);
        button.setMargin(ControlConsole.buttonMargins);

	    button.addActionListener(this);
	    
	    bp.add(Box.createHorizontalStrut(8));
	    }
	    }
	
	@Override
	public void actionPerformed(ActionEvent ev)
		{
		Object source = ev.getSource();

		// Cancel leaves without saving anything.
		if ( source == cancelButton )
			{
			ControlConsole.goBack();
			}
		
		if ( source == okButton )
			{
			try
				{
				// Whenever the mode is not Disabled, the field is validated and saved even if the
				// checkbox is unticked; the field holds the stored string from showPane, so an
				// unedited value is written back unchanged.
				if ( ! disabledButton.isSelected() )
					{
					String community = communityInput.getText();
					
					// The allowed length is 8 to 16 characters, or 1 to 16 when "NTCIP Me More
					// Gently" is "true"; for example "abc" is rejected by default and accepted in
					// the gentle setting.
					int minimum_password_length = 8;
					
					if ( "true".equals(InformationDaemon.getConfiguration("NTCIP Me More Gently")) )
						{
						minimum_password_length = 1;
						}
					
					if ( (community.length() < minimum_password_length) || (community.length() > 16) )
						{
						mediaFetcher.showText(TR.get("The NTCIP community string must be between 8 and 16 characters in length;"));
						return;
						}
		            
		            	{
		            	InformationDaemon.setConfiguration("NTCIP Administrator Community String", community);
		            	// The log line masks the value instead of recording the string itself.
		            	ControlConsole.log("Set NTCIP Administrator community string to %s", "********");
		            	}
		            }

		        // The string is saved before this check, so if no mode is selected the string may
		        // already be stored when the method returns.
		        if ( onButton.isSelected() )
		        	{
	            	InformationDaemon.setConfiguration("NTCIP Interface Control", "on");
		        	}
		        else if ( offButton.isSelected() )
		        	{
	            	InformationDaemon.setConfiguration("NTCIP Interface Control", "off");
		        	}
		        else if ( disabledButton.isSelected() )
		        	{
		        	InformationDaemon.setConfiguration("NTCIP Interface Control", "disabled");
		        	}
		        else
		        	{
					mediaFetcher.showText(TR.get("You must select one of the NTCIP options."));
					return;
		        	}

            	// Logs the value read back from the configuration rather than the button state.
            	ControlConsole.log("Set NTCIP Interface Control to %s", InformationDaemon.getConfiguration("NTCIP Interface Control"));
				}
			catch ( IOException ex )
				{
				mediaFetcher.showText(TR.get("Unable to save changes: ")+ex);
				return;
				}
			
			// Reached only after a successful save: Central logs the user out, Disabled opens
			// another console pane through ControlConsole.go, and Local returns to the previous
			// pane.
			if ( onButton.isSelected() )
				ControlConsole.logOut();
			else if ( disabledButton.isSelected() )
				ControlConsole.go(52);
			else
				ControlConsole.goBack();
			}
		
		if ( source == changePasswordButton )
			{
			if ( changePasswordButton.isSelected() )
				{
				communityInput.setEnabled(true);
				ScreenKeyboard.getKeyboard().setTarget(communityInput);
				}
			else
				{
				communityInput.setEnabled(false);
				ScreenKeyboard.getKeyboard().clearTarget();
				}
			}

		// When the stored mode is "disabled", choosing Central or Local ticks the checkbox,
		// enables the field and targets the keyboard, so the operator can enter the string that OK
		// then validates.
		if ( source == onButton || source == offButton )
			{
			if ( "disabled".equals(InformationDaemon.getConfiguration("NTCIP Interface Control")) )
				{
				changePasswordButton.setSelected(true);
				communityInput.setEnabled(true);
				ScreenKeyboard.getKeyboard().setTarget(communityInput);
				}
			}
		}
	
	
	@Override
	public void showPane(boolean forward)
		{
		// Without NTCIP permission a temporary message is shown, and the user is logged out after
		// a 10-second pause.
		if(ControlConsole.credential.canControlNTCIP()) {
			ControlConsole.setCenter(this,communityInput);
			ScreenKeyboard.getKeyboard().clearTarget();
			
			String state = InformationDaemon.getConfiguration("NTCIP Interface Control");
			// If the stored state matches none of the three values, no button is selected and OK
			// asks the operator to choose one.
			if ( "on".equals(state) ) onButton.setSelected(true);
			if ( "off".equals(state) ) offButton.setSelected(true);
			if ( "disabled".equals(state) ) disabledButton.setSelected(true);
			
			String pass = InformationDaemon.getConfiguration("NTCIP Administrator Community String");
	    	// Preloads the stored string, so OK saves it back unchanged unless the operator edits
	    	// it.
	    	communityInput.setText(pass);
		}
		else
		{
			mediaFetcher.showTemporaryText(TR.get("You do not have permission to control NTCIP"));
			try {Thread.sleep(10000);} catch (InterruptedException ex) {}
			ControlConsole.logOut();
		}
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
		System.out.println("FIXME: implement "+getClass()+".dispose()!");
		}

	}
