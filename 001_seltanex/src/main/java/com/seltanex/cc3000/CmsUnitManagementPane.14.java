package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CmsUnitManagementPane
	   extends JLayeredPane
	   implements
	   		  ActionListener,
	   		  EventsPacketHandler,
	   		  MediaFetcher,
	   		  OperatingEnvironment,
	   		  MouseListener,
	   		  MouseMotionListener,
	   		  NetworkConnectClient,
	   		  CmsUnitManager
{
	private DisplayDriverProtocol displayDriver;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private SourceProtocol sourceDaemon;
	private SourceProtocol oldSourceDaemon;
	private InfoProtocol infoDaemon;
	private LocalDisplayFontManager fontManager;				// the fontManager for this CMS unit.

	private JLabel runtimeLabel;

	private String runtimeGraphLink = null;

	private volatile int progressValue = -1;

	public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<InfoFileManagementPacket>();

	public MappedActionQueue<String> commandResultsQueue = new MappedActionQueue<String>();
	public MappedActionQueue<byte []> expectingMD5s = new MappedActionQueue<byte[]>();
	public MappedActionQueue<Long> expectingFileSize = new MappedActionQueue<Long>();
	public final UnitData unitData;

	private DirectConnectionManager connectionManager;

	public final String unitName;

	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	private boolean cachedFontListIsValid = false;
	private boolean cachedFontsAreValid = false;
	private volatile int fontsToGet = 0;
	private volatile int fontsGotten = 0;
	private byte [] fontCacheDigest = null;
	private boolean usingApplicationFontManager = false;
	private volatile boolean sendingFontListToUnit = false;

	private boolean resetInProgress=false;
	private int resetProgress=0;

	public ControlCenter controlCenter;

	private class MyInfoPacketHandler extends InfoPacketHandler
	{
		private void setBatteryLifeLabel()
		{
			StringBuffer runtimeText = new StringBuffer();

			String value = configurationVariables.get("Projected Runtime");

			// A non-empty "Projected Runtime" replaces the whole battery-life summary. "Infinity"
			// is shown as ∞.
			if(value != null && !"".equals(value))
			{
				value = value.replaceAll("Infinity", "\u221e");

				if(runtimeGraphLink == null)
					runtimeLabel.setText(TR.get("Estimated Runtime: ")+value);
				else
					runtimeLabel.setText("<html>"+TR.get("Estimated Runtime: ")+value+"  "+runtimeGraphLink+"</html>");

				return;
			}

			value = configurationVariables.get("Battery Life 3days");
			if(value != null && !"NA".equals(value))
				runtimeText.append(value).append(" ").append(TR.get("(3 days of data)"));
			else
				runtimeText.append(TR.get("Insufficient Data"));

			// After the 3-day figure, at most one longer window is appended: the first of 28, 21,
			// 14 or 7 days that is present and not "NA". For example, with 28 days "NA" and 21
			// days "40h", the text is "…/40h (21 days of data)".
			value = configurationVariables.get("Battery Life 28days");
			if(value != null && !"NA".equals(value))
				runtimeText.append('/').append(value).append(" ").append(TR.get("(28 days of data)"));
			if(value == null || "NA".equals(value))
			{
				value = configurationVariables.get("Battery Life 21days");
				if(value != null && !"NA".equals(value))
					runtimeText.append('/').append(value).append(" ").append(TR.get("(21 days of data)"));
			}
			if(value == null || "NA".equals(value))
			{
				value = configurationVariables.get("Battery Life 14days");
				if(value != null && !"NA".equals(value))
					runtimeText.append('/').append(value).append(" ").append(TR.get("(14 days of data)"));
			}
			if(value == null || "NA".equals(value))
			{
				value = configurationVariables.get("Battery Life 7days");
				if(value != null && !"NA".equals(value))
					runtimeText.append('/').append(value).append(" ").append(TR.get("(7 days of data)"));
			}
			if(runtimeGraphLink == null)
				runtimeLabel.setText(TR.get("Estimated Runtime: ")+runtimeText);
			else
				runtimeLabel.setText("<html>"+TR.get("Estimated Runtime: ")+runtimeText+"  "+runtimeGraphLink+"</html>");
		}

		@Override
		public void fileManagementPacket(InfoFileManagementPacket packet)
		{
			int action = packet.getAction();
			String file = packet.getFile();

			// Action codes handled: 1 is a downloaded file, 2 is a directory listing, 7 is a file
			// size and 9 is an MD5. Sizes and MD5s go to waiting queues when a queue exists for
			// that file, otherwise they are printed.
			if(action == 1)
			{
				try
				{
					downloadedFiles.runQueue(file,packet);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if(action == 2)
			{
				System.out.println("dir listing for "+file+":");
				System.out.println(new String(packet.getData()));
			}
			else if(action == 7)
			{
				if(expectingFileSize.contains(file))
				{
					expectingFileSize.runQueue(file, new Long(packet.getDataAsLong()));
				}
				else
					System.out.println("size of "+file+" is "+packet.getDataAsLong());
			}
			else if(action == 9)
			{
				if(expectingMD5s.contains(file))
				{
					System.out.println("Running queue for MD5 of "+file);
					expectingMD5s.runQueue(file, packet.getData());
				}
				else
				{
					System.out.print("MD5: for "+file+" is ");
					byte [] data = packet.getData();
					for(int i = 0; i < data.length; i++)
					{
						// Each byte is printed as two lowercase hex digits. For example, 0x0a
						// prints "0a".
						int val = data[i]&0xff;
						if(val < 0x10)
							System.out.print("0");
						System.out.print(Integer.toHexString(val));
					}
					System.out.println("");
				}
			}
		}
		@Override
		public void setSecretPacket(InfoSetSecretPacket packet)
		{
			byte [] secret=packet.getSecret();
			String oldPassword=unitData.password;
			String newPassword;

			try
			{
				// The secret bytes are decoded as UTF-8. If that charset were missing, the
				// platform default would be used instead.
				newPassword = new String(secret, "UTF-8");
			}
			catch ( UnsupportedEncodingException ex )
			{
				newPassword = new String(secret);
			}
			unitData.password=newPassword;

			// The connection manager gets the new secret before any further traffic. Without this,
			// later packets would still be signed with the old secret.
			if(connectionManager != null)
				connectionManager.setCommSecret(secret);

			// notify the update progress display if reset all is in progress.
			if(resetInProgress)
			{
				displayProgress(++resetProgress);
			}

			// Storing and announcing happen only when the password really changed. Moving from an
			// empty old password to the default value counts as no change. Any other move to the
			// default, or any other new value, is stored and announced.
			if(!newPassword.equals(oldPassword) && (!"<default-comm-password>".equals(newPassword) || !"".equals(oldPassword)))
			{
				ControlCenter.getUnitsData().setCmsUnit(unitData);

				// From protocol version 8 on, the unit reports success and is not rebooted. Older
				// units get the secret pushed to every open protocol and are then rebooted so the
				// new secret takes effect.
				if(infoDaemon.getProtocolVersion() >= 8)
				{
					info(TR.get("The communications password has been successfully changed."));
				}
				else
				{
					if(displayDriver != null)
						displayDriver.setCommSecret(secret);
					if(librarian != null)
						librarian.setCommSecret(secret);
					if(scheduler != null)
						scheduler.setCommSecret(secret);
					if(sourceDaemon != null)
						sourceDaemon.setCommSecret(secret);
					if(oldSourceDaemon != null)
						oldSourceDaemon.setCommSecret(secret);
					if(infoDaemon != null)
						infoDaemon.setCommSecret(secret);

					// reboot the unit so that it uses the new password
					rebootUnit();

					alert(TR.get("You have changed the communications password to this unit. This unit has been rebooted to put the new password into effect. The new password has been stored in the unit data, so you do not need to change it manually through the Manage Units interface."));
				}
			}
		}

		@Override
		public void commandPacket(InfoCommandPacket packet)
		{
			packet.getCommand();
			int id = packet.getId();
			String parameter = packet.getParameter();

			// notify progress display to update if resetAll is running
			if(resetInProgress && id == 1)
			{
				displayProgress(++resetProgress);
			}

			// Results are keyed by the command id as a decimal string.
			commandResultsQueue.runQueue(Integer.toString(id), parameter);
		}

		@Override
		public void fontsDigestPacket(InfoFontsDigestPacket packet)
		{
			File unitDataDir = new File(unitData.unitDataDirectory);
			if(!unitDataDir.exists())
				unitDataDir.mkdirs();
			File lastMD5File = new File(unitData.unitDataDirectory+"fonts.md5");
			byte [] lastMD5 = FileUtils.slurpDataAnyway(lastMD5File);
			byte [] newMD5 = packet.getMD5();
			// The cached fonts are reused only when three things hold: the digest matches the one
			// stored in fonts.md5, the unit software is later than 1.9.10, and ntcip_fonts.txt is
			// present. If any of these fails, the list and both descriptions are requested again.
			if(Arrays.equals(newMD5, lastMD5) && softwareVersionLaterThan("1.9.10") && new File(unitData.unitFontDirectory+"ntcip_fonts.txt").exists())
			{
				setFontSetMenuFromFontList();
				return;
			}

			// Both cache flags are cleared here. The on-disk font manager loads only after
			// fontListPacket and the description/font path have each set their flag back to true.
			fontCacheDigest = newMD5;
			cachedFontListIsValid = false;
			cachedFontsAreValid = false;

			try
			{
				infoDaemon.requestFontList();
				infoDaemon.requestFontsDescription(false);
				infoDaemon.requestFontsDescription(true);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to request font information: ")+ex);
			}
		}

		@Override
		public void fontListPacket(InfoFontListPacket packet)
		{
			// A font list that arrives while the list is being sent to the unit is that send's
			// acknowledgement. It only moves progress forward and is not cached.
			if(sendingFontListToUnit)
			{
				if(resetInProgress)
				{
					displayProgress(++resetProgress);
				}
				else
				{
					displayProgress(++progressValue);
				}

				sendingFontListToUnit = false;

				if(!resetInProgress)
					alert(TR.get("The font set has been set. You should now reboot the unit so that it will use the new font set."));
				return;
			}
			String list = packet.getText();
			File onDiskFile = new File(unitData.unitDataDirectory+"fonts"+File.separator+"fontList.txt");
			String onDiskList = FileUtils.slurpAnyway(onDiskFile);
			// If the list on disk already matches, no write happens. Either way the list flag
			// becomes true, unless the write fails.
			if(onDiskList.equals(list))
				cachedFontListIsValid = true;
			else
			{
				try
				{
					FileUtils.writeFile(onDiskFile, list);
					cachedFontListIsValid = true;
				}
				catch (Exception ex)
				{
					alert(TR.get("Unable to store font list information: ")+ex);
				}
			}
			if( cachedFontsAreValid && cachedFontListIsValid )
				loadFontManagerFromOnDiskCache();
		}

		@Override
		public void fontsDescriptionPacket(InfoFontsDescriptionPacket packet)
		{
			FontDescriptionBlock [] descriptions = packet.getDescriptions();
			String fontDir = unitData.unitDataDirectory+"fonts"+File.separator;
			ArrayList<FontDescriptionBlock> ntcip_fonts = new ArrayList<FontDescriptionBlock>();
			ArrayList<String> dontHave = new ArrayList<String>();
			for(FontDescriptionBlock desc: descriptions)
			{
				try
				{
					String fontName= desc.fontName;
					DisplayFont font = fontManager.getFont(fontName);
					boolean notLocalized = false;
					// The application-wide font manager is consulted when this unit's manager
					// lacks the font or when it is in use anyway. Fonts found there are marked
					// notLocalized so they get copied into the unit's font directory.
					if( font == null || usingApplicationFontManager )
					{
						font = controlCenter.localFontManager.getFont(fontName);
						notLocalized = true;
					}
					// Only fonts with a positive NTCIP number go into ntcip_fonts.txt.
					if(desc.ntcipNumber > 0)
						ntcip_fonts.add(desc);

					if(font != null)
					{
						// From protocol version 2 on, a font whose MD5 differs from the unit's, or
						// which is missing locally, is queued for download. Older protocols never
						// download fonts.
						if((infoDaemon.getProtocolVersion() >= 2) && !Arrays.equals(desc.md5, font.md5))
						{
							dontHave.add(fontName);
						}
						else if(notLocalized)
						{	
							String filename = LocalDisplayFontManager.translateFontNameToFilename(fontName);
							InputStream in = this.getClass().getClassLoader().getResourceAsStream("fonts/"+filename);
							if(in != null)
							{
								FileUtils.writeFile(fontDir + filename, in);
								in.close();
							}
							else
								alert(TR.get("Unable to store font information for unit: unable to read the font."));
						}
					}
					else if (infoDaemon.getProtocolVersion() >= 2)
						dontHave.add(fontName);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					alert(TR.get("Unable to load in unit's font")+
							" \""+desc.fontName+"\": "+ex);
				}
			}

			// The NTCIP fonts are written in ascending NTCIP number order. Entries with equal
			// numbers keep their input order, because the sort is stable.
			Collections.sort(ntcip_fonts, new Comparator<FontDescriptionBlock>() {
				@Override
				public int compare(FontDescriptionBlock o1, FontDescriptionBlock o2)
				{
					if (o1.ntcipNumber < o2.ntcipNumber)
					{
						return -1;
					}
					else if (o1.ntcipNumber == o2.ntcipNumber)
					{
						return 0;
					}
					else
					{
						return 1;
					}
				}

				@Override
				public boolean equals(Object o)
				{
					if (o == this)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			});
			File onDiskFile = new File(unitData.unitDataDirectory+"fonts"+File.separator+"ntcip_fonts.txt");
			FileOutputStream fout = null;
			PrintWriter out = null;
			try
			{
				fout = new FileOutputStream(onDiskFile);
				out = new PrintWriter(new BufferedOutputStream(fout, 65536), false);
				for (FontDescriptionBlock desc : ntcip_fonts)
				{
					out.printf("%d\t%s\t%s.cfi\n", desc.ntcipNumber, desc.fontName, desc.fontName);
				}

			} catch (Exception ex)
			{
				Log.error("FONTS", ex);
				alert(TR.get("Unable to load NTCIP font list:") + " " + ex);
			}
			finally
			{
				if(out != null)
				{
					try
					{
						out.flush();
						// The data is flushed and then synced, so the list is on the device before
						// the stream closes.
						fout.getFD().sync();
						out.close();
					}
					catch(Exception ex)
					{
						Log.error("FONTS", ex);
					}
				}
			}

			// When nothing needs downloading, the fonts count as in sync right away. The manager
			// then loads if the list has also been validated.
			if(dontHave.size() == 0)
			{
				// all fonts are in sync with the unit
				cachedFontsAreValid = true;
				if( cachedFontsAreValid && cachedFontListIsValid )
					loadFontManagerFromOnDiskCache();
				return;
			}
			
			// fontsToGet and fontsGotten are counted in fontPacket. A request that fails still
			// increments fontsGotten, so the completion check can still reach fontsToGet.
			fontsToGet = dontHave.size();
			fontsGotten = 0;
			initializeProgressDisplay("Fetching new fonts...", fontsToGet);
			for(String name: dontHave)
			{
				try
				{
					infoDaemon.requestFont(name);
				}
				catch (Exception ex)
				{
					displayProgress(++fontsGotten);
					alert(TR.get("Unable to request the font ")+
							"\""+name+"\": "+ex);
				}
			}
		}

		@Override
		public void fontPacket(InfoFontPacket packet)
		{
			String name = packet.getName();
			// Names that contain any path separator are rejected, so the write stays inside
			// unitFontDirectory.
			if(name.indexOf('/') != -1 || name.indexOf('\\') != -1 || name.indexOf(File.separatorChar) != -1)
			{
				alert(TR.get("The font name \"" + name + "\" is not valid!"));
				return;
			}

			try
			{
				packet.writeData(new File(unitData.unitFontDirectory+name+".cfi"));
			}
			catch (IOException ex)
			{
				alert(TR.get("Error writing the font to disk: " + ex));
			}

			// Progress still advances when the write fails. Completion is reached by an exact
			// match with fontsToGet, so one packet too many or too few leaves cachedFontsAreValid
			// unset.
			displayProgress(++fontsGotten);
			if(fontsGotten == fontsToGet)
			{
				cachedFontsAreValid = true;
				if( cachedFontsAreValid && cachedFontListIsValid )
					loadFontManagerFromOnDiskCache();
			}
		}

		@Override
		public void debugLogPacket(InfoDebugLogPacket packet)
		{
			try
			{
				// The log is written to a new temp file each time. That file is then read back for
				// display.
				File f = File.createTempFile("TRAFIX_log_",".txt");
				packet.writeLog( f );
				String text = FileUtils.slurp(f);
				displayLongText(f, text);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				alert(TR.get("Unable to save the logs to disk:") + " " + ex);
			}
		}

		private void displayLongText(File f, String text)
		{
			JFrame frame = new JFrame("Log for "+unitName);
			Container content = frame.getContentPane();
			content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
			JTextArea textArea = new JTextArea(text);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			JScrollPane scrollPane = new JScrollPane(textArea);
			content.add(scrollPane);
			// The oversized preferred size lets the scroll pane fill the frame. The frame is then
			// fixed at 800x1000.
			scrollPane.setPreferredSize(new Dimension(10000,10000));
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			Container buttonRow = Box.createHorizontalBox();
			content.add(buttonRow);
			buttonRow.add(Box.createHorizontalGlue());
			JButton button = new JButton(TR.get("Save"));
			buttonRow.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Save only reports the temp file's path, because the log is already on disk.
					System.out.println("CmsUnitManagementPane.MyInfoPacketHandler.debugLogPacket: wrote the log to "+f);
				}
			});
			buttonRow.add(Box.createHorizontalStrut(32));
			button = new JButton(TR.get("Close"));
			buttonRow.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) { frame.setVisible(false); }
			});
			frame.pack();
			frame.setSize(800, 1000);
			frame.setVisible(true);
		}
	}
	
}
