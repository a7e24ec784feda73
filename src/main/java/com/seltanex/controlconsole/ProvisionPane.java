/*
 * Copies a provisioning file from a USB drive to a temporary file, hands its path to whatever
 * reads the InformationDaemon configuration, and then tracks the outcome. A forward showPane asks
 * a local mount daemon over a socket to mount the drive, copies /mnt/provision.stp with a progress
 * display, unmounts, clears the status keys, publishes the file path and starts a 500 ms timer.
 * Each timer tick in actionPerformed reads "Provisioning Status" and "Provisioning Result". On a
 * success result it moves the temporary file to a permanent location and sets the reboot or reset
 * flag. Those flags later decide where the OK button leads.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

public class ProvisionPane extends JPanel implements ControlPane, ActionListener
{
	/**
	 * Used to show the copy progress and to show error messages to the user.
	 */
	private final MediaFetcher mediaFetcher;
	JButton okButton, cancelButton;
	JTextArea info;
	String helpText = TR.get("This interface copies the provisioning file from the USB "+
			"drive and starts the provisioning process. "+
			"Once that is complete, the provisioning information will be "+
			"stored on this unit in case of factory reset. "+
			"Once that is complete, you may be prompted "+
			"to reboot the system.");
	JTextField status;
	/**
	 * Opened on the first show and then kept open; null means there is no daemon connection, so a
	 * forward show reports that no drive was found.
	 */
	private Socket mountSocket;
    private InputStream mountSocketIn;
    private OutputStream mountSocketOut;
    Timer timer;
    /**
     * Both flags are cleared on every forward show and set by a success tick; together they choose
     * where the OK button navigates.
     */
    private volatile boolean reboot = false;
	private volatile boolean reset = false;

	public ProvisionPane(MediaFetcher fetcher)
	{
		mediaFetcher = fetcher;
		
		this.setOpaque(true);
		
		JPanel panel = this;
		// We need to lay out the components vertically instead of the default
		// horizontally.
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		// The information to display to the user.
		info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		// Set the border to be a black rectangle.
		info.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		info.setHighlighter(null);
		panel.add(info);
 
		status = new JTextField(40);
		status.setEditable(false);
		status.setHighlighter(null);
		status.setHorizontalAlignment(JTextField.CENTER);
		panel.add(status);

		// A panel at the bottom of the dialog for the OK button.
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		// The vertical glue makes the bp panel appear at the bottom of the dialog.
		panel.add(Box.createVerticalGlue());
		panel.add(bp);

		bp.add(Box.createHorizontalGlue());

		okButton = new JButton(TR.get("OK"));
		okButton.setMargin(ControlConsole.buttonMargins);
		okButton.setBackground(ControlConsole.OK_COLOR);
		bp.add(okButton);
		okButton.addActionListener(this);
		// OK stays disabled until the copy fails, a result arrives, or no drive is found.
		okButton.setEnabled(false);

		bp.add(Box.createHorizontalStrut(8));
		
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if (source == okButton)
		{
			// Reset is checked first, so it takes precedence; with neither flag set, OK simply
			// returns to the previous pane.
			if (reset)
            {
                ControlConsole.go(50);
            }
			else if (reboot)
			{
				ControlConsole.go(52);
			}
			else ControlConsole.goBack();
		}
		if(source == timer)
		{
		    String message = InformationDaemon.getConfiguration("Provisioning Status");
		    String result = InformationDaemon.getConfiguration("Provisioning Result");
		    
            // The status line changes only while the result is in progress or failed, and only for
            // a non-empty message; otherwise the previous text stays visible.
            if("INPROGRESS".equals(result) || "FAILURE".equals(result))
            {
                if(message != null && !"".equals(message))
                {
                    status.setText(message);                
                }
                
            }

		    
		    // Any of the three success results stops polling, so the file is saved only once.
		    if("SUCCESS".equals(result) || "REBOOT".equals(result) || "RESET".equals(result))
		    {
		    	timer.stop();
		    	
		    	// File stuff and completion
	            status.setText(TR.get("Success! Saving Provisioning file..."));
		    	String provisionName = InformationDaemon.getConfiguration("Provisioning Type");
	            File finalRestingPlace = new File("/var/lib/current_provision.stp");
	            // The old saved provision is deleted first, so the rename has a free target.
	            if(finalRestingPlace.exists())
	            {
	                finalRestingPlace.delete();
	            }
	        
	            
	            File tmpf = new File("/var/lib/provision_attempt.stp");

                // A null type also enters this branch, because !"".equals(null) is true; only an
                // empty type skips saving.
                if(!"".equals(provisionName))
                {
                    // If the rename fails, the attempt file stays under its temporary name and the
                    // success is reported as fragile.
                    if(!tmpf.renameTo(finalRestingPlace))
                    {
                        mediaFetcher.showText("Unable to save provision file for future use. The use of the factory reset feature will clear the current provision if it is used.");
                        status.setText(TR.get("Provisioned, but fragile."));
                    }
                    else
                    {
                    
                	    FileUtils.fsyncDirectory(tmpf);
                        status.setText(TR.get("Complete Success!"));
                    }
                }
                else 
                    status.setText(TR.get("Complete Success!"));

	            
			    // A plain SUCCESS leaves both flags false and the label "OK", so OK goes back;
			    // REBOOT and RESET each set exactly one flag and relabel the button.
			    if("REBOOT".equals(result)) { reboot = true; reset=false; okButton.setText(TR.get("Reboot")); }
			    if("RESET".equals(result))  { reboot=false; reset= true; okButton.setText(TR.get("Go To Factory Master Reset")); }
	
		        okButton.setEnabled(true);
		    }
		    // On failure the last status message stays on screen, and OK goes back because both
		    // flags are still false.
		    if("FAILURE".equals(result))
            {
                timer.stop();
                okButton.setEnabled(true);                
            }
            
		
		}
		
	}
	
	@Override
	public void showPane(boolean forward)
	{
		ControlConsole.setCenter(this,null);

		// A failed connection leaves the socket null, so the connection is tried again on the next
		// show.
		if(mountSocket == null) {
			try 
			{
         		mountSocket = new Socket("127.0.0.1", 3245);
         		
         		mountSocketIn = mountSocket.getInputStream();
         		mountSocketOut = mountSocket.getOutputStream();
         	} 
			catch (IOException ex) 
			{
         		mountSocket = null;
         		System.out.println("RadarSource: unable to connect to mount daemon: "+ex);
         	}
		}
		
		if(timer == null)
		{
			// The timer is created once with this pane as its listener; it starts only after a
			// successful copy.
			timer = new Timer(500, this);
		}
		
		if (forward)
		{
		    // Results from an earlier run must not carry over into the label or the OK target.
		    reboot = false; reset = false; okButton.setText(TR.get("OK"));
		    // With no daemon connection the mount request is skipped and the drive is reported as
		    // not found.
		    if(mountSocket != null && mountFlashDrive())
		    {
    			try
    			{
    			    File f = new File("/mnt/provision.stp");	    
                    File tmpf = new File("/var/lib/provision_attempt.stp");
                    		    
        			if (f.exists())
        			{
                        status.setText("Copying File");
        			    
        			    if(tmpf.exists()) 
        			        tmpf.delete();
        			    
        			    // The progress total is in kilobytes, rounded up; for a 2500-byte file,
        			    // (2500 + 1023) >> 10 = 3.
        			    int size = (int) f.length(); 
        			    int progressCount = (size + 1023) >> 10;
        			    // Inform the mediaFetcher how much data we are going to transfer in kilobytes.
        			    mediaFetcher.initializeProgressDisplay("Copying file", progressCount);
        			    try (FileInputStream in = new FileInputStream(f);
        			         FileOutputStream out = new FileOutputStream(tmpf))
        			    {
        			        int ret = 1;
        			        byte[] buffer = new byte[1024];        			    
        			        int count=0;
        			        // The file is read in 1 KB chunks until the byte count reaches the
        			        // file length; progress is reported in whole kilobytes, so 2048 bytes
        			        // shows 2.
        			        while( ret>0 && count < size )
        			        {
        			            count += ret = in.read(buffer);
        			            out.write(buffer,0,ret);
        					    mediaFetcher.displayProgress(count >> 10);
        			        }
        			    }
        			   	// This forces the display to the full total, which the loop can fall short
        			   	// of; 2500 bytes ends the loop at 2500 >> 10 = 2 but shows 3 here.
        			   	mediaFetcher.displayProgress(progressCount);
        			   	mediaFetcher.clearProgress();
        			   	
                        status.setText("Initiating Provisioning...");
                        
        			    // The old status and result are cleared before the path is published, so
        			    // the first tick cannot read a SUCCESS left over from an earlier run.
        			    InformationDaemon.setConfiguration("Provisioning Status", "");
        			    InformationDaemon.setConfiguration("Provisioning Result", "");
        			    InformationDaemon.setConfiguration("Provisioning File", tmpf.getAbsolutePath());
        			   	timer.start();
        			}
        			else
        			    mediaFetcher.showText(TR.get("Unable to find the provision file."));
    			}
    			catch(IOException ex)
    			{
    			    // Stopping the timer here is harmless if the copy failed before the timer was
    			    // started.
    			    timer.stop();
    				status.setText("Error: "+ex);
    		        okButton.setEnabled(true);
    			}
    			finally
    			{
                    // The unmount runs whether the file was missing, copied or failed to copy, and
                    // its reply is ignored.
                    unmountFlashDrive();
    			}
		    }
		    else
		    {
		        status.setText(TR.get("ERROR: no USB drive found."));
		        okButton.setEnabled(true);
		    }
		}
	}
	
	@Override
	public void hidePane()
	{
	    // Polling stops when the pane is hidden; a show with forward false does not restart the
	    // timer.
	    if(timer != null)
            timer.stop();
	}
	
	@Override
	public JComponent getJComponent()
	{
		return this;
	}

	@Override
	public boolean switchTextLanguage() {
		// Returning false reports that the text is not switched, so the help text stays as it was
		// first built.
		return false;
	}

	@Override
	public void dispose() {
		System.out.println("FIXME: implement "+getClass()+".dispose()!");
	}
 
	/**
	 * Sends byte 1 and treats a reply with its low bit set as mounted; an I/O error or end of
	 * stream (-1) counts as not mounted.
	 */
	private final boolean mountFlashDrive()
	{
		try 
		{
            int ret;
         	mountSocketOut.write(1);	// ask the mount daemon to connect it..
         	ret = mountSocketIn.read();
         	if (ret < 0 || (ret&1)!=1) {
         		return false;
         	}
         	return true;
		}
		catch (IOException ex) 
		{
			return false;
		}
	}

	/**
	 * Sends byte 0 and returns true when the reply has its low bit set; end of stream (-1) also
	 * has that bit set, so it counts as unmounted, while an I/O error returns false.
	 */
	private final boolean unmountFlashDrive()
	{
		try 
		{
            int ret;
         	mountSocketOut.write(0);	// ask the mount daemon to disconnect it..
         	ret = mountSocketIn.read();
         	if ((ret&1)!=1) {
         		return false;
         	}
         	return true;
		}
		catch (IOException ex) 
		{
			return false;
		}
	}
}
