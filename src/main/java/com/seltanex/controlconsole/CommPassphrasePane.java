/*
 * Lets the user view and replace the communications passphrase. Each time the pane is shown, the
 * current value is read from a file and placed after a fixed prefix in the label; a read failure
 * or the default value is shown as "no password". OK encodes the text field as UTF-8 and passes it
 * to InformationDaemon.setCommSecret. The pane returns to the previous one only when that call
 * succeeds, and Cancel returns without saving.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This panel allows the user to set the comm passphrase.
 * 
 */


public class CommPassphrasePane extends JPanel implements ControlPane, ActionListener
{
    
	private static final long serialVersionUID = 1L;
	private MediaFetcher mediaFetcher;
	
	JLabel currentValueLabel;
	
	JButton okButton;
	JButton cancelButton;

	private JTextField passphraseInput;
	
	public CommPassphrasePane(MediaFetcher m)
	{
		mediaFetcher = m;
		setOpaque(true);
		
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
	
		JLabel headline= new JLabel(TR.get("Communications Passphrase"));
		headline.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(headline);
		
		panel.add(Box.createVerticalStrut(24));
		
		Box line=Box.createHorizontalBox();
		panel.add(line);
		
		currentValueLabel = new JLabel(TR.get("Current Communications Passphrase:"));
		line.add(currentValueLabel);
		line.add(Box.createHorizontalGlue());
				
		panel.add(Box.createVerticalStrut(8));
		
		// Choose the new value row
		line=Box.createHorizontalBox();
		panel.add(line);
				
		line.add(new JLabel(TR.get("New Passphrase:")));
		line.add(Box.createHorizontalStrut(8));
		
		// The 32 sets the preferred width in columns. It does not limit how many characters can be
		// typed.
		passphraseInput = new JTextField(32);
		line.add(passphraseInput);
		
		panel.add(Box.createVerticalStrut(8));
		
    JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
		panel.add(Box.createVerticalGlue());
		panel.add(bp);
		bp.add(Box.createHorizontalGlue());
		
		// Cancel is placed to the left of OK, with a 20-pixel strut between them.
		AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.CANCEL_COLOR);
		bp.add(button);
		button.addActionListener(this);
		
		bp.add(Box.createHorizontalStrut(20));
		
		button = okButton = new JButton(TR.get("OK"));
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.OK_COLOR);
		bp.add(button);
		button.addActionListener(this);
		
		bp.add(Box.createHorizontalStrut(8));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Event handling
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent ev)
	{
		Object source=ev.getSource();
		
			// Both checks run on every event, and each matches the source by reference against a
			// button field.
			if (source == cancelButton)
			{ 	
				ControlConsole.goBack();
			}

	
			if (source == okButton)
			{
				// The text is used exactly as typed, including empty or all-whitespace input,
				// because nothing trims or checks it.
				String secret = passphraseInput.getText();
				
				try
				{
					// If encoding or saving throws, the pane stays up and the exception is shown
					// through the MediaFetcher, so the user can try again.
					InformationDaemon.setCommSecret(secret.getBytes("UTF-8"));
					ControlConsole.goBack();
				}
				catch (Exception ex)
				{
					mediaFetcher.showText(TR.get("Unable to save comm passphrase:") + " " + ex);
				}
			}
			
		}
    
    	public void showPane(boolean forward)
	{
    		ControlConsole.setCenter(this,passphraseInput);

		String comm_secret;
		try {
			// Reads the whole file as the current value. Any IOException is reported as "no
			// password".
			comm_secret = FileUtils.slurp("/etc/solartech/comm_secret");
		} catch (IOException ex) {
			comm_secret = "no password";
		}
		// the default passphrase is shown as no password
		if ("DEFAULT_COMM_SECRET_PLACEHOLDER".equals(comm_secret))
			comm_secret = "no password";
		// The label is rebuilt from the prefix on every show, so repeated visits do not pile up
		// text.
		currentValueLabel.setText(TR.get("Current Communications Passphrase:") + " "+comm_secret );

	}
	
	public void hidePane() { };

	public JComponent getJComponent() { return this; }

	public boolean switchTextLanguage() { return false; }
    
	public void dispose()
	{
		System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
	}
}
