/*
 * Lets the user run a provisioning file from a flash drive. Mounting goes through a local socket
 * helper: the constructor and reset connect to it, checkForFile mounts the drive and looks for
 * /mnt/provision.stp, and the file item's text shows the outcome. When that item is chosen, action
 * copies the file under /var/lib so the drive can be removed. It then hands the copy's path to
 * InformationDaemon through configuration keys and polls the daemon's status and result keys.
 * dispose unmounts the drive.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ProvisionUnitPage extends CharCellPage {

	private static final String LOG_ID = "ProvisionUnitPage";

    private Socket mountSocket;
    private InputStream mountSocketIn;
    private OutputStream mountSocketOut;

    DisplayItem fileItem;

	public ProvisionUnitPage(){
		super();

		addOption("PROVISION UNIT", 1, true);
       	addOption("SELECT PROVISION FILE BELOW", 2, true);

    	try {
    		// Get the input and output streams
   		   mountSocket = new Socket("127.0.0.1", 3245);
    	   mountSocketIn = mountSocket.getInputStream();  
    	   mountSocketOut = mountSocket.getOutputStream();
        } catch (IOException ex) {
        	// A null socket marks the connection as failed.
        	mountSocket = null;
           	fileItem = addOption("CANNOT CONNECT", 2, false);
        	Log.error(LOG_ID, "Cannot connect to the mount socket");
        }
    	
    	if (checkForFile()) {
           	fileItem = addOption("PROVISION.STP", 2, false).addAction();
    	} else {
           	fileItem = addOption("FILE NOT FOUND", 2, false);
    	}
	}


	@Override
	public int action(DisplayItem item){
		// Run the file, or exit
		
		if (item == fileItem) {
			
			try {
				File f = new File("/mnt/provision.stp");
				File tmpf = new File("/var/lib/provision_attempt.stp");

				if (!f.exists()) {
	 				setActionResponse("FILE NOT FOUND");
	               	return -1;
				}

				RSTSLTInterface.inProgress("IN PROGRESS....");
				
				// Move the file to a temporary location so we can remove the flash drive.
				if (tmpf.exists())
					tmpf.delete();
				
				// The copy reads 1024 bytes at a time until the byte count reaches the file length
				// taken before the copy. A 2500-byte file takes reads of 1024, 1024 and 452 bytes
				// when each read fills what is available.
				int size = (int)f.length();
				FileInputStream in = new FileInputStream(f);
				FileOutputStream out = new FileOutputStream(tmpf);
				
				int count = 0, ret = 1;
				byte buffer[] = new byte[1024];
				while(ret > 0 && count < size) {
					count += ret = in.read(buffer);
					out.write(buffer, 0, ret);
				}
				in.close();
				out.close();

				// Now, pass this of to the InformationDaemon to handle.
				InformationDaemon.setConfiguration("Provisioning Status", "");
				InformationDaemon.setConfiguration("Provisioning Result", "");
				InformationDaemon.setConfiguration("Provisioning File", tmpf.getAbsolutePath());

				String message = InformationDaemon.getConfiguration("Provisioning Status");
				String result = InformationDaemon.getConfiguration("Provisioning Result");
				
				// Poll for the result, giving up after 30 attempts.
				for (int attempts = 0; (("SUCCESS".equals(result) || "REBOOT".equals(result) || "RESET".equals(result)) == false && attempts < 30); attempts++) {
					message = InformationDaemon.getConfiguration("Provisioning Status");
					result = InformationDaemon.getConfiguration("Provisioning Result");
					RSTSLTInterface.inProgress(message.toUpperCase().substring(0, Math.min(20, message.length())));
					Thread.sleep(500);
				}

				// The page returns its own id on success, 50 for REBOOT, 34 for RESET, and -1 when
				// the poll ran out without a known result.
				if ("SUCCESS".equals(result)) {
					setActionResponse("SUCCESS");
					return id;
				} else if ("REBOOT".equals(result)) {
					setActionResponse("PLEASE REBOOT");
					return 50;
				} else if ("RESET".equals(result)) {
					setActionResponse("PLEASE RESET");
					return 34;
				} else {
					// Must have timed out.
					setActionResponse("INCOMPLETE");
	            	return -1;
				}
				
			} catch(Exception|Error e){
				Log.error(LOG_ID, "Error searching for provision file");
				return -1;
			}
		} else {
			return 50;
		}
	}
	
    private final boolean mountFlashDrive()
        {
        if (mountSocket == null)
            return false;
        try
            {
            // Protocol: send 1 to mount, then read one byte whose low bit set means success; a
            // closed stream reads -1, which counts as failure.
            mountSocketOut.write(1);
            int ret = mountSocketIn.read();
            if (ret < 0 || (ret & 0x01) != 0x01)
                {
                // We didn't successfully mount the flash drive.
                return false;
                } 
            return true;
            } 
        catch (IOException ex)
            {
            return false;
            }
        }
        
    /** Unmounts the flash drive attached to the unit... *IF* it is mounted. */
    private final boolean unmountFlashDrive()
        {
        if (mountSocket == null)
            return false;
        try
            {
            // Sends 0 to request an unmount and reads a one-byte reply whose low bit marks
            // success.
            mountSocketOut.write(0);
            int ret = mountSocketIn.read();
            if ((ret & 0x01) != 0x01)
                {
                // We didn't successfully unmount the flash drive.
                return false;
                } 
            return true;
            } 
        catch (IOException ex)
            {
            return false;
            }
        }

	@Override
	public void reset(){
     	// A new connection is opened on every reset. The existing file item's text is rewritten
     	// rather than a second item added, and an item is added only when none exists yet.
     	try {
    		// Get the input and output streams
   		   mountSocket = new Socket("127.0.0.1", 3245);
    	   mountSocketIn = mountSocket.getInputStream();  
    	   mountSocketOut = mountSocket.getOutputStream();
        } catch (IOException ex) {
        	// A null socket marks the connection as failed.
        	mountSocket = null;
        	if (fileItem == null) {
            	fileItem = addOption("CANNOT CONNECT", 2, false);
        	} else {
               	fileItem.setText("CANNOT CONNECT");
        	}
        	Log.error(LOG_ID, "Cannot connect to the mount socket");
        }
    	if (checkForFile()) {
        	if (fileItem == null) {
            	fileItem = addOption("PROVISION.STP", 2, false).addAction();
        	} else {
            	fileItem.addAction().setText("PROVISION.STP");
        	}
    	} else {
        	if (fileItem == null) {
               	fileItem = addOption("FILE NOT FOUND", 2, false);
        	} else {
               	fileItem.setText("FILE NOT FOUND");
        	}
    	}
	}
	
	@Override
    public void dispose(int start, int index, int line)
    {
    // Saves the paging position for the page's next display, then releases the flash drive.
    pageStart = start;
    pageIndex = index;
    pageLine  = line;
    
    unmountFlashDrive();
    }
	
	/** Checks for the provision file... */
	public boolean checkForFile()
		{
		// The drive must mount before /mnt/provision.stp is checked; a failed mount and a missing
		// file both report false.
		if(mountFlashDrive()){
			try
	            {
				File f = new File("/mnt/provision.stp");

				if (!f.exists()) {
	               	return false;
				} else {
					return true;
				}
	            }
			catch(Exception|Error e){
				Log.error(LOG_ID, "Error searching for provision file");
				return false;
			}
		} else {
			return false;
		}
	}
}
