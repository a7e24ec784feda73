package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ProgressListener;
import com.seltanex.util.Utilities;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import javax.swing.JFileChooser;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
	public LibrarianProtocol librarian;
	private InfoProtocol infoDaemon;

	private LocalDisplayFontManager fontManager;

	private boolean canUpgradeFPGA = false;
	
	public ArrayList<Runnable> fetchRadarQueue = new ArrayList<Runnable>();
	public MappedActionQueue<Long> expectingFileSize = new MappedActionQueue<Long>();
	
	public final String unitName;
	
	public String softwareVersion = "";
	
	public int boardWidth;
	public int boardHeight;

	public ControlCenter controlCenter;

	private final byte [][] radarFileData = new byte[4][];
	private File radarSaveFile = null;
	
	/**
	 * Write the most recent set of fetched radar files to the save file. Once done, 
	 * delete the fetched files from the CMS if the user so desires.
	 * 
	 * @param header text written before the radar data.
	 * @param reportErrorsToUser whether problems are shown to the user.
	 */
	private void writeRadarStatistics(String header, boolean reportErrorsToUser){
		long [] times = new long[4];
		boolean noContent = true;
		
		for( byte[] data : radarFileData ) {
			if( data != null && data.length >= 10 )
				noContent = false;
		}
		
		if( noContent ){
			if( reportErrorsToUser ) {
				info(TR.get("There was no radar data to save."));
			} else {
				if( !fetchRadarQueue.isEmpty() ) {
					fetchRadarQueue.remove(0).run();
				}
			}
			return;
		}
		
		for (int i = 0; i < radarFileData.length; i++) {
			if (radarFileData[i]==null || radarFileData[i].length < 10) continue;
			int pos=0;
			for (int j=0;j<radarFileData[i].length; j++) {
				if (radarFileData[i][j]=='\n') {
					break;
				}
				pos++;
			}
			String f1 = new String(radarFileData[i], 0, pos);
			int y = 0, m = 0, d = 0;
			try {
				String[] bits = f1.split(",");
				y = Integer.parseInt(bits[0]);
				m = Integer.parseInt(bits[1]);
				d = Integer.parseInt(bits[2]);
			} catch (Exception badFileException) {
				badFileException.printStackTrace();
			}
			times[i] = 10000*y + 100*m + d;
		}
		
		int which_set = 0;
		long most_recent = 0;
		for( int i = 0; i < times.length; i++ ) {
			if( most_recent < times[i] ) {
				most_recent = times[i];
				which_set = i & 0xfffffffe;
			}
		}
		
		byte [] radarData = new byte[ (radarFileData[which_set] == null ? 0 : radarFileData[which_set].length) + (radarFileData[which_set+1] == null ? 0 : radarFileData[which_set+1].length)];

		if( radarFileData[which_set+0] == null ) {

			radarData = radarFileData[which_set+1];

		} else if( radarFileData[which_set+1] == null ) {

			radarData = radarFileData[which_set+0];

		} else {
		
			if( times[which_set+1] > times[which_set+0] ) {
				System.arraycopy(radarFileData[which_set+0], 0, radarData, 0, radarFileData[which_set+0].length);
				System.arraycopy(radarFileData[which_set+1], 0, radarData, radarFileData[which_set+0].length, radarFileData[which_set+1].length);
			} else {
				System.arraycopy(radarFileData[which_set+1], 0, radarData, 0, radarFileData[which_set+1].length);
				System.arraycopy(radarFileData[which_set+0], 0, radarData, radarFileData[which_set+1].length, radarFileData[which_set+0].length);
			}
		}
		
		try{
			FileOutputStream dout = new FileOutputStream(radarSaveFile, false);
			dout.write(header.getBytes());
			dout.write(radarData);
			dout.close();

			// The radar data has been written to disk. If allowable, actually delete the files from the CMS.
			// Or just move on to the next unit if we're downloading a lot of cabinets.

			if( fetchRadarQueue.isEmpty() ){
				if( JOptionPane.showConfirmDialog(this, TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"), 
						  			   TR.get("Confirm Radar Statistics Clear"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					clearRadarStatistics();
				}
			} else {
				fetchRadarQueue.remove(0).run();
			}
		} catch(Exception ex){
			if( reportErrorsToUser )
				alert(TR.get("Unable to write the radar data: ") + ex);
		}
	}
	
	private String[] fetchedRadarFiles = null;
	
	public void clearRadarStatistics(){
		clearRadarStatistics( fetchedRadarFiles );
	}
	
	public void clearRadarStatistics( String [] files ){
		try{
			int p = 0;
			initializeProgressDisplay(TR.get("Clearing radar statistics..."), files.length);
			for( String file : files ){
				infoDaemon.deleteFile(file);
				displayProgress(++p);
			}
			
			sleeep(1000);
			clearProgress();
			info(TR.get("The unit's radar statistics have been cleared."));

		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public int boardWidth() {	return boardWidth; }
	public int boardHeight() {	return boardHeight; }
	public DisplayFontManager getFontManager() {	return fontManager; }

	public void addListener(LibrarianPacketHandler h) {	librarian.addListener(h); }
	public void removeListener(LibrarianPacketHandler h) { librarian.removeListener(h); }
	
	/**
	 * Check for a control system software upgrade.
	 * 
	 * @param notifyIfNone If true, we should pop up a message to the user if there
	 * 					   isn't an upgrade.
	 * @param checkForInhouseUpdate Flag controlling if we will check the in-house update
	 * 								server or the released update server.
	 */
	
	public void checkForUpgrade(final boolean notifyIfNone, final boolean checkForInhouseUpdate){
		if( !Utilities.compareVersions(softwareVersion, "1.9.17") ){
			if( notifyIfNone ){
				info(TR.get("Online software updates are not supported on this version of control software."));
			}
			
			return;
		}
		
		final int pid = initializeProgressDisplay(TR.get("Checking update information..."), 2);
		displayProgress(1);
		
		new Thread(){
			public void run(){
				int major = 1;
				
				try{
					major = Integer.parseInt(softwareVersion.replaceAll("^[^\\d]*(\\d+).*", "$1"));
				} catch(Exception ex){
					Log.error("CMS", ex);
				}
				
				String [] lines = controlCenter.fetchUpgradeMap(major, checkForInhouseUpdate);
				
				displayProgress(2);
				try {Thread.sleep(500);} catch (Exception ex) {}
				clearProgress(pid);

				if( lines.length < 2 ){
					if( notifyIfNone ){
						alert(TR.get("Unable to parse update information."));
					}
					
					return;
				}
				
				final String new_software_version = lines[0].trim();
				final String generic_url = lines[1].trim();
				String [] new_lines = new String[lines.length - 2];
				System.arraycopy(lines, 2, new_lines, 0, lines.length - 2);
				lines = new_lines;
				
				if( new_software_version.equals(softwareVersion) ){
					if( notifyIfNone )
						info(unitName + " " + TR.get("is up to date."));

					clearProgress();
					return;
				}

				boolean has_fpga = false;
				String update_url = null;
				
				for( String line : lines ){
					String [] parts = line.trim().split("\t");
					String version = parts[0];
					String url = parts[1];
					boolean fpga = "fpga".equals(parts[2]);		
					
					if( version.equals(softwareVersion) ){
						update_url = url;
						has_fpga = fpga;
						break;
					}
					
					if( version.indexOf('*') != -1 ){
						int pos = version.indexOf('*');
						
						if( softwareVersion.length() > pos && version.substring(0, pos).equals(softwareVersion.substring(0, pos))){
							update_url = url;
							has_fpga = fpga;
							break;
						}
					}
				}
				
				if( update_url == null ){
					if( App.hasThePower && softwareVersion.indexOf("-inhouse") != -1 && !checkForInhouseUpdate ){
						// We're an in-house software version, so check the inhouse updates, too.
						checkForUpgrade(notifyIfNone, true);
						return;
					}
					
					if( notifyIfNone ){
						info(TR.get("There is no update for") + " " + softwareVersion);
					}
					
					clearProgress();
					return;
				}
				
				if(!notifyIfNone && ControlCenter.preferences.getBoolean("neverask." + unitName + "::::" + new_software_version, false) ){
					return;
				}

				if (has_fpga && !canUpgradeFPGA) {
					// alert an upgrade is available, but this unit has an FPGA and can't be upgraded
					// here
					Object[] options = { TR.get("Download update"), TR.get("Ask me later"), TR.get("Don't ask again") };
					int choice = JOptionPane.showOptionDialog(
												null,
												TR.get("There is an update to version") + " " + new_software_version + TR.get(", but it cannot be applied to this unit remotely. Would you like to download it?"), 
												TR.get("Download Update"),
												JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
												options, options[0]);
					if (choice == 1 || choice == JOptionPane.CLOSED_OPTION)
						return;
					else if (choice == 0) {
						JFileChooser chooser = new JFileChooser();
						chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] { "stu" }));
						chooser.setSelectedFile(new File("upgrade.stu"));
						chooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Manual Upgrade Save Directory", ".")));
						int ret = chooser.showSaveDialog(CmsUnitManagementPane.this);
						if (ret == JFileChooser.APPROVE_OPTION) {
							ControlCenter.preferences.put("Manual Upgrade Save Directory", chooser.getCurrentDirectory().getAbsolutePath());
							new Thread() {
								public void run() {
									try {
										downloadURL(new URL(generic_url), chooser.getSelectedFile());
										info("Saved upgrade.");
									} catch (Exception ex) {
										Log.warn("UPGRADE", ex);
										alert((TR.get("Unable to download upgrade:")) + " " + ex);
									}
								};
							}.start();
						}
						return;
					} else if (choice == 2) {
						ControlCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
						return;
					}
				}

				Object[] options = { TR.get("Update unit"), TR.get("Don't update unit"), TR.get("Don't ask again") };
				int choice = JOptionPane.showOptionDialog(
										null,
										TR.get("Update to version") + " " + new_software_version + " " + TR.get("was found."), 
										TR.get("Apply Update"),
										JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
										options, options[0]);
				if (choice == 1 || choice == JOptionPane.CLOSED_OPTION)
					return;
				
				if (!notifyIfNone && choice == 2) {
					ControlCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
					return;
				}
				
				fetchUpdate(update_url);
			}
		} .start();
	}
	
	public final void downloadURL(URL url, File destination) throws IOException {
		OutputStream out = null;
		InputStream in = null;
		initializeProgressDisplay(TR.get("Downloading..."), 1003);

		try {

			URLConnection connection = url.openConnection();
			displayProgress(1);
			connection.connect();
			displayProgress(2);
			int length = connection.getContentLength();

			out = new FileOutputStream(destination);
			in = (InputStream) connection.getContent();

			byte[] buffer = new byte[32768];
			int count = 0;
			while (count < length) {
				int bytes_read = in.read(buffer);
				if (bytes_read < 0)
					throw new IOException(TR.get("the connection closed before the download was complete."));
				out.write(buffer, 0, bytes_read);
				count += bytes_read;
				displayProgress(2 + (int) ((count * 1000L) / length));
			}
			out.flush();
			displayProgress(1003);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			clearProgress();
		}

	}

	/**
	 * Test the connection speed to the cabinet and, if the upload is going to
	 * take a while, ask before sending the upgrade.
	 * 
	 * @param upgrade_file was saved to disk already.
	 */
	private void testConnectionSpeed(final File upgrade_file){
		final long transmitSize = upgrade_file.length();
		final int kcount = Math.min(128, (int)(transmitSize >> 14));
		
		final Object supressWarning = new Object();

		if( ControlCenter.COMMAND_CENTER || kcount < 8 ){
			sendUpgrade(upgrade_file);
			return;
		}
		
		boolean need_to_test_speed = true;
		
		while( need_to_test_speed ) {
			
			try{
				final File testFile = getTestFile(kcount);
				final long count = testFile.length();

				final int pid = initializeProgressDisplay(TR.get("Testing connection speed"), (int)count + 20);
				
				final long start_time = System.currentTimeMillis();
				
				infoDaemon.putFile("/tmp/test.data", testFile, new byte[0x40000], new ProgressListener(){
					@Override
					public void progress(int done, int total){
						if( done > 0 ) {
							displayProgress(done);
						}
					}
				});
				
				expectingFileSize.add("/tmp/test.data", new Runnable(){
					public void run(){
						final long finish_time = System.currentTimeMillis();
						
						displayProgress((int)count + 20);

						try{Thread.sleep(500);} catch(Exception ex){ex.printStackTrace();}
						
						clearProgress(pid);
						
						// Now we know roughly how fast the receiving end is.
						
						double bps = ((kcount * 1000.0 * 1024.0) / (finish_time - start_time));
						int estimated_time = (int)(transmitSize / bps);
						
						if( estimated_time >= 300 ) {
							// This is still going to take a while.
							
							String estimate = "";
							if( estimated_time >= 3600 ) {
								estimate = (estimated_time / 3600) + " hours, ";
							}
							if( estimated_time >= 60 ) {
								estimate += ((estimated_time / 60) % 60) + " minutes, ";
							}
							estimate += (estimated_time % 60) + " seconds.";
							Object[] options = { TR.get("Proceed with update"), TR.get("Abort") };
							int choice = JOptionPane.showOptionDialog(
													null,
													TR.get("Estimated upload time:") + " " + estimate, 
													TR.get("Estimated Upload Time"),
													JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
													options, options[0]);
							if (choice == 0)
								sendUpgrade(upgrade_file);
						} else {
							sendUpgrade(upgrade_file);
						}
					}
				});
				
				infoDaemon.requestFileSize("/tmp/test.data");
				displayProgress((int)count + 10);
				
				break;
			} catch(Exception ex){
				ex.printStackTrace();
				Object[] options = { TR.get("Proceed with update anyway"), TR.get("Try speed test again"), TR.get("Don't update the unit") };
				int choice = JOptionPane.showOptionDialog(null, TR.get("Unable to test connection speed."), TR.get("Error"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
				if (choice == 0) {
					sendUpgrade(upgrade_file);
					break;
				} else if (choice == 2)
					break;
				// else we loop and try the speed test again.
			}
		}
	}
	
	private void fetchUpdate(String update_url){
		try{
			final int pid = initializeProgressDisplay(TR.get("Downloading update..."), 1000);
			
			// Download the upgrade file.
			
			URL url = new URL(update_url);
			File temp_file = File.createTempFile("update", ".stu");
			temp_file.deleteOnExit();
			URLConnection connection = url.openConnection();
			connection.connect();
			int length = connection.getContentLength();
			OutputStream out = new FileOutputStream(temp_file);
			InputStream in = (InputStream)connection.getContent();
			
			try{
				byte [] buffer = new byte[0x4000];
				int count = 0;
				while( count < length ) {
					int bytes_read = in.read(buffer);
					if( bytes_read < 0 ) {
						throw new IOException(TR.get("the connection closed before the download was complete."));
					}
					out.write(buffer, 0, bytes_read);
					count += bytes_read;
					
					int progress = (int)((count * 1000L) / length);
					
					if( progress > 0 ) {
						displayProgress(progress);
					}
				}
				out.flush();
			} finally{
				in.close();
				out.close();
			}

			try{Thread.sleep(500);} catch(Exception ex){}
			
			clearProgress(pid);
			
			// Measure the connection speed before sending the upgrade.
			
			testConnectionSpeed(temp_file);

		} catch(Exception ex){
			alert((TR.get("Unable to download update:")) + " " + ex);
		}
	}
}
