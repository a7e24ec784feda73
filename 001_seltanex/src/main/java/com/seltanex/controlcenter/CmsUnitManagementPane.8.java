package com.seltanex.controlcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ProgressListener;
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
import java.util.Calendar;
import javax.swing.JFileChooser;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;

public class CmsUnitManagementPane extends JLayeredPane implements
		ActionListener,
		EventsPacketHandler,
		MediaFetcher,
		OperatingEnvironment,
		MouseListener,
		MouseMotionListener,
		NetworkConnectClient,
		CmsUnitManager
{
	public LibrarianProtocol librarian;

	private InfoProtocol infoDaemon;

	private final RemoteFontManager fontManager;

	// whether updates for fpga-based video boards can be applied to this unit remotely
	private boolean canUpgradeFPGA = false;

	public ArrayList<Runnable> fetchRadarQueue = new ArrayList<>();

	public MappedActionQueue<Long> expectingFileSize = new MappedActionQueue<>();

	public final String unitName;

	public String softwareVersion = "";

	public int boardWidth;

	public int boardHeight;

	public ControlCenter controlCenter;

	private final byte[][] radarFileData = new byte[4][];

	private File radarSaveFile = null;

	private String [] fetchedRadarFiles = null;

	/**
	 * Saves three radar reports one after another. Each finished write pops the next step off
	 * fetchRadarQueue, so the steps run in this order: statistics, histogram, HR analyzer data,
	 * then the clear prompt. The queue is appended before each fetch starts, so the next step is
	 * already waiting when the write finishes.
	 */
	public void retrieveRadarAll(final File base) {
		Calendar c = Calendar.getInstance();
		
		// Month and day are space-padded, not zero-padded, by %2d. For example, 7 March gives
		// "2024- 3- 7".
		final File f1 = new File(base + File.separator + String.format("%s Radar Statistics %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));

		fetchRadarQueue.add(new Runnable() {
			@Override
			public void run() {
				File f = new File(base + File.separator + new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));

				fetchRadarQueue.add(new Runnable() {

					@Override
					public void run() {
						File f = new File(base + File.separator + new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));

						fetchRadarQueue.add(new Runnable() {
							@Override
							public void run() {
								// This final step clears a fixed list of controller paths. It does
								// not clear fetchedRadarFiles, which the no-argument
								// clearRadarStatistics uses.
								if (JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"), TR.get("Confirm Radar Statistics Clear"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
									clearRadarStatistics(new String [] {"/var/radar/log_0.csv",
																		"/var/radar/log_1.csv",
																		"/var/radar/histogram_mph_0.csv",
																		"/var/radar/histogram_mph_1.csv",
																		"/var/radar/histogram_kph_0.csv",
																		"/var/radar/histogram_kph_1.csv",
																		"/var/radar/hr_analyzer_mph_0.csv",
																		"/var/radar/hr_analyzer_mph_1.csv",
																		"/var/radar/hr_analyzer_kph_0.csv",
																		"/var/radar/hr_analyzer_kph_1.csv"});
								}
							}
						});

						retrieveRadarHRAnalyzer(f, false);
					}});

				retrieveRadarHistogram(f, false);
			}
		});

		// Only this first fetch reports errors to the user. The queued follow-ups pass false, so
		// when one of them has no data it quietly moves on to the next queued step.
		retrieveRadarStatistics(f1, true);
	}
	
	private void writeRadarStatistics(final String header, final boolean reportErrorsToUser) {
		Log.info("CMS", "%s.writeRadarStatistics(%s, %b)", unitName, header, reportErrorsToUser);

		final long [] times = new long [4];
		boolean noContent = true;

		for (byte [] data : radarFileData) {
			// Entries shorter than 10 bytes are treated as missing. Both this check and the one
			// below must use the same threshold, or a short entry could be picked as a pair but
			// skipped when dates are read.
			if (data != null && data.length >= 10) {
				noContent = false;
			}
		}

		if (noContent) {
			if (reportErrorsToUser) {
				info(TR.get("There was no radar data to save."));
			} else if (!fetchRadarQueue.isEmpty()) {
				fetchRadarQueue.remove(0).run();
			}
			Log.info("CMS", "%s.writeRadarStatistics: the radar data was empty, aborting write.");
			return;
		}
		
		for (int i = 0; i < radarFileData.length; i++) {
			if (radarFileData[i] != null && radarFileData[i].length >= 10) {
				int pos = 0;
				for (int j = 0; j < radarFileData[i].length && radarFileData[i][j] != '\n'; j++, pos++);  // Read until the first newline in the data.
				String line = new String(radarFileData[i], 0, pos);
				int y = 0, m = 0, d = 0;
				try {
					String tokens[] = line.split(",");
					y = Integer.parseInt(tokens[0]);
					m = Integer.parseInt(tokens[1]);
					d = Integer.parseInt(tokens[2]);
				} catch (Exception ex) {
					warn(ex);
				}
				// A date of 2024,3,7 packs to 20240307. If any field fails to parse, the fields
				// read before the failure are kept and the rest stay zero, so a bad header row
				// sorts as older than a good one.
				times[i] = (y * 10000) + (m * 100) + d;  // Pack the date as yyyymmdd so that times compare in date order.
			}
		}
		
		int which_set = 0;
		long most_recent = 0;
		for (int i = 0; i < times.length; i++) {
			if (most_recent < times[i]) {
				most_recent = times[i];
				// Indexes 0/1 and 2/3 form pairs, so clearing the low bit picks the first index of
				// the pair that holds the newest date. Only a strictly later date replaces the
				// current choice, so when dates tie the earlier pair wins.
				which_set = i & ~1;
			}
		}

		// The combined buffer is only allocated when both members of the pair are present.
		// Otherwise radarData is replaced just below by whichever single member exists.
		byte [] radarData = (radarFileData[which_set] == null || radarFileData[which_set + 1] == null) ? null
				: new byte [radarFileData[which_set].length + radarFileData[which_set + 1].length];

		// If only one file of the pair was downloaded, use it as it is.
		if (radarFileData[which_set + 0] == null) {
			radarData = radarFileData[which_set + 1];
		} else if (radarFileData[which_set + 1] == null) {
			radarData = radarFileData[which_set + 0];
		}
		// Otherwise, the order depends on which times are larger.
		else if (times[which_set + 1] > times[which_set + 0]) {
			System.arraycopy(radarFileData[which_set + 0], 0, radarData, 0, radarFileData[which_set + 0].length);
			System.arraycopy(radarFileData[which_set + 1], 0, radarData, radarFileData[which_set + 0].length, radarFileData[which_set + 1].length);
		} else
		{
			System.arraycopy(radarFileData[which_set + 1], 0, radarData, 0, radarFileData[which_set + 1].length);
			System.arraycopy(radarFileData[which_set + 0], 0, radarData, radarFileData[which_set + 1].length, radarFileData[which_set + 0].length);
		}

		try {
			FileOutputStream dout = new FileOutputStream(radarSaveFile, false);

			dout.write(header.getBytes());
			dout.write(radarData);
			dout.close();
			Log.info("CMS", "%s.writeRadarStatistics: finished writing the statistics", unitName);

			// When the queue is empty, this was a standalone save, so the user is asked here
			// whether to clear the statistics. Otherwise the chain continues, and the prompt comes
			// from its last queued step.
			if (fetchRadarQueue.isEmpty()) {
				if (JOptionPane.showConfirmDialog(CmsUnitManagementPane.this, TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"), TR.get("Confirm Radar Statistics Clear"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					Log.info("CMS", "%s.writeRadarStatistics: user asked us to clear the radar statistics", unitName);
					clearRadarStatistics();
				}
			} else {
				fetchRadarQueue.remove(0).run();
			}

		} catch (Exception | Error ex) {
			Log.error("CMS", unitName + ": ", ex);
			if (reportErrorsToUser) {
				alert(TR.get("Unable to write the radar data: ") + ex);
			}
		}
		Log.info("CMS", "writeRadarStatistics finished.");
	}

	public void clearRadarStatistics() {
		Log.info("CMS", "%s.cearRadarStatistics()", unitName);
		clearRadarStatistics(fetchedRadarFiles);
	}

	/**
	 * Deletes each remote file and shows one progress step per file. An exception stops the loop,
	 * leaving the remaining files in place, and the progress display is not cleared.
	 */
	public void clearRadarStatistics(String [] files) {
		int p = 0;
		try {
			initializeProgressDisplay(TR.get("Clearing radar statistics..."), files.length);
			for (String file : files) {
				infoDaemon.deleteFile(file);
				p++;
				displayProgress(p);
			}
			sleeep(1000);
			clearProgress();
			
			info(TR.get("The unit's radar statistics have been cleared."));
		} catch (Exception ex) {
			warn(ex);
		}
	}

	@Override
	public int boardWidth() {
		return boardWidth;
	}

	@Override
	public int boardHeight() {
		return boardHeight;
	}

	@Override
	public DisplayFontManager getFontManager() {
		return fontManager;
	}

	@Override
	public void addListener(LibrarianPacketHandler handler) {
		librarian.addListener(handler);
	}

	@Override
	public void removeListener(LibrarianPacketHandler handler) {
		librarian.removeListener(handler);
	}

	public void checkForUpgrade(boolean notifyIfNone, boolean checkForInhouseUpdate) {
		if (softwareVersionEarlierThan("1.9.17")) {
			if (notifyIfNone) {
				info(TR.get("Online software updates are not supported on this version of control software."));
			}
			return;
		}

		// display a progress "bar"
		final int pid = initializeProgressDisplay(TR.get("Checking update information..."), 2);

		displayProgress(1);

		new Thread() {
			@Override
			public void run() {
				int major = 1;
				try {
					// Takes the first run of digits as the major version; for example, "v2.3.1"
					// gives 2. If the version has no digits, the text is returned unchanged,
					// parseInt fails, and major stays at 1.
					major = Integer.parseInt(softwareVersion.replaceAll("^[^\\d]*(\\d+).*", "$1"));
				} catch (Exception ex) {
					Log.error("CMS", ex);
				}

				String[] lines = controlCenter.fetchUpgradeMap(major, checkForInhouseUpdate);

				displayProgress(2);

				try {
					sleep(500L);
				} catch (Exception ex) {
				}

				clearProgress(pid);

				// The map must hold at least the latest version and the generic URL. The progress
				// display has already been cleared by this point.
				if (lines.length < 2) {
					if (notifyIfNone) {
						alert(TR.get("Unable to parse update information."));
					}
					return;
				}

				// the first line of the response is the latest available version
				// base on the provided filter
				final String new_software_version = lines[0].trim();
				// the second line is a generic download URL for the update
				final String generic_url          = lines[1].trim();

				// parse out the remaining entries.
				String [] new_lines = new String [lines.length - 2];
				System.arraycopy(lines, 2, new_lines, 0, lines.length - 2);
				lines = new_lines;
					
				if (new_software_version.equals(softwareVersion)) {
					if (notifyIfNone) {
						info(unitName + " " + TR.get("is up to date."));
					}
					clearProgress();
					return;
				}

				// go through the URLs to see if there is one for this version.
				String update_url = null;
				boolean has_fpga = false; // this is set if the upgrade is for an fpga-based video board
				for (String line : lines) {
					// Each remaining line has the form version TAB url, with an optional third
					// column. A line without a tab makes tokens[1] throw, which ends this thread.
					String tokens[] = line.trim().split("\t");
					String version = tokens[0];
					String url     = tokens[1];
					boolean fpga   = tokens.length > 2 && "fpga".equals(tokens[2]); // the third column of the file contains either
					                                                                  // "fpga" or the empty string, basically.

					if (version.equals(softwareVersion)) {
						update_url = url;
						has_fpga   = fpga;
						break;
					} else if (version.indexOf('*') != -1) {
						int pos = version.indexOf('*');
						// check if all the characters up to the asterisk match.
						// If they do, then we found a match for this version!
						if (softwareVersion.length() > pos && version.substring(0, pos).equals(softwareVersion.substring(0, pos))) {
							update_url = url;
							has_fpga   = fpga;
							break;
						}
					}
				}

				// if there was no URL, an in-house build checks again against
				// the in-house update information.
				if (update_url == null) {
					// Repeats the whole check with the in-house flag set. Because the flag is now
					// true, this can recurse at most once.
					if (App.hasThePower && softwareVersion.indexOf("-inhouse") != -1 && checkForInhouseUpdate == false) {
						checkForUpgrade(notifyIfNone, true);
						return;
					}
					if (notifyIfNone) {
						info(TR.get("There is no update for") + " " + softwareVersion);
					}
					clearProgress();
					return;
				}

				// Don't bother the user again about this if they've said never for current updates.
				if (notifyIfNone || !ControlCenter.preferences.getBoolean("neverask." + unitName +  "::::" + new_software_version, false)) {

					if (!has_fpga || canUpgradeFPGA) {
						String[] options = new String []{TR.get("Update unit"), TR.get("Don't update unit"), TR.get("Don't ask again")};

						int choice = JOptionPane.showOptionDialog(
										null,
										TR.get("Update to version") + " " + new_software_version + " " + TR.get("was found."),
										TR.get("Apply Update"),
										JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE,
										null,
										options,
										options[0]);

						if (choice == JOptionPane.NO_OPTION || choice == JOptionPane.CLOSED_OPTION) {
							return;
						} else if (!notifyIfNone && choice == JOptionPane.CANCEL_OPTION) {
							ControlCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
							return;
						}
					} else { // (has_fpga && !canUpgradeFPGA)
						String[] options = new String []{TR.get("Download update"), TR.get("Ask me later"), TR.get("Don't ask again")};

						int choice = JOptionPane.showOptionDialog(
										null,
										TR.get("There is an update to version") + " " + new_software_version + TR.get(", but it cannot be applied to this unit remotely. Would you like to download it?"),
										TR.get("Download Update"),
										JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE,
										null,
										options,
										options[0]);

						if (choice == JOptionPane.NO_OPTION || choice == JOptionPane.CLOSED_OPTION) {
							return;
						} else if (choice == JOptionPane.CANCEL_OPTION) {
							ControlCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
							return;
						} else if (choice == JOptionPane.YES_OPTION) {
							JFileChooser chooser = new JFileChooser();

							chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String [] {"stu"}));
							chooser.setSelectedFile(new File("upgrade.stu"));
							chooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Manual Upgrade Save Directory", ".")));

							int ret = chooser.showSaveDialog(CmsUnitManagementPane.this);

							if (ret == JFileChooser.APPROVE_OPTION) {
								ControlCenter.preferences.put("Manual Upgrade Save Directory", chooser.getCurrentDirectory().getAbsolutePath());

								new Thread() {
									@Override
									public void run() {
										try {
											downloadURL(new URL(generic_url), chooser.getSelectedFile());
											info("Saved upgrade.");
										} catch (Exception ex) {
											Log.warn("UPGRADE", ex);
											alert(TR.get("Unable to download upgrade:") + " " + ex);
										}
									}
								}.start();
							}
							return;

						}
					}
				} else {
					return;
				}

				fetchUpdate(update_url);
			}
		}.start();
	}

	public final void downloadURL(URL url, File destination) throws IOException {
		OutputStream out = null;
		InputStream in = null;

		// The progress range is 1003: steps 1 and 2 cover connecting, 1000 steps cover the body,
		// and the final value marks completion.
		initializeProgressDisplay(TR.get("Downloading..."), 1003);

		try {
			URLConnection connection = url.openConnection();

			displayProgress(1);
			connection.connect();

			displayProgress(2);

			int length = connection.getContentLength();
	
			out = new FileOutputStream(destination);
			in  = (InputStream) connection.getContent();
	
			byte [] buffer = new byte[32768];
			int count = 0, bytes_read;
	
			// The loop relies on the Content-Length. If the length is unknown (-1) or zero,
			// nothing is read and an empty file is written.
			while (count < length) {
				bytes_read = in.read(buffer);
	
				if (bytes_read < 0) {
					throw new IOException(TR.get("the connection closed before the download was complete."));
				}
	
				out.write(buffer, 0, bytes_read);
				count += bytes_read;
				// Multiplying by 1000L first keeps the math in long. For example, 5,000 of 20,000
				// bytes gives 2 + 250.
				displayProgress(2 + (int) (1000L * count / length));
			}
			out.flush();
			displayProgress(1003);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				warn(ex);
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				warn(ex);
			}

			clearProgress();
		}
	}

	private void testConnectionSpeed(final File upgrade_file) {
		final long transmitSize = upgrade_file.length(); // Size of the upgrade that will be sent.

		// decide how big the "test.data" file should be: it grows with the size of the
		// upgrade file, but is capped at 128.
		final int kcount = Math.min(128, (int) (transmitSize >> 14));

		// If we're running as the command center or the upgrade file is too small
		// to be worth a speed test, just send the upgrade file now.
		if (ControlCenter.COMMAND_CENTER || kcount < 8) {
			sendUpgrade(upgrade_file);
			return;
		}

		boolean need_to_test_speed = true;

		while (need_to_test_speed) {
			try {
				final File testFile = getTestFile(kcount);
				final long count = testFile.length();
	
				final int pid = initializeProgressDisplay(TR.get("Testing connection speed"), (int) count + 20);
	
				final long start_time = System.currentTimeMillis();
	
				infoDaemon.putFile("/tmp/test.data", testFile, new byte[256 * 1024], new ProgressListener() {
					@Override
					public void progress(int done, int total) {
						if (done > 0) {
							displayProgress((int) done);
						}
					}
				});
	
				// Timing stops when the unit reports the file size for the test path. The callback
				// is registered before the size is requested, so the reply cannot arrive before
				// it.
				expectingFileSize.add("/tmp/test.data", new Runnable() {
					@Override
					public void run() {
						long finish_time = System.currentTimeMillis();
	
						displayProgress((int) count + 20);
						
						try {
							Thread.sleep(500); // Give the user a moment to see the progress bar actually finish the job.
						} catch (Exception ex) {
							warn(ex);
						}
	
						clearProgress(pid);
	
						// Bytes per second, assuming the test file is kcount KiB. For example, 64
						// KiB in 2,000 ms gives 32,768 B/s.
						double bps = 1000.0 * kcount * 1024 / (finish_time - start_time);
	
						// An upgrade of 3,276,800 bytes at that rate takes 100 s, so it is sent
						// without asking.
						int estimated_time = (int) (transmitSize / bps);
						
						// if it will take less than 5 minutes, just send it.
						if (estimated_time < 5 * 60) {
							sendUpgrade(upgrade_file);
						} else {
							String estimate = "";
							if (estimated_time >= 3600) {
								estimate = estimated_time / 3600 + " hours, ";
							}
	
							if (estimated_time >= 60) {
								estimate = estimate + estimated_time / 60 % 60 + " minutes, ";
							}
	
							estimate = estimate + estimated_time % 60 + " seconds.";
	
							String[] options = new String[] { TR.get("Proceed with update"), TR.get("Abort") };
	
							int choice = JOptionPane.showOptionDialog(null, TR.get("Estimated upload time:") + " " + estimate, TR.get("Estimated Upload Time"),
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	
							if (choice == JOptionPane.YES_OPTION) {
								sendUpgrade(upgrade_file);
							}
						}
					}
				});
	
				infoDaemon.requestFileSize("/tmp/test.data");
	
				displayProgress((int) count + 10);
	
				// The return happens right after the asynchronous steps are started. The result is
				// handled in the callback above, not in this loop.
				return;
			} catch (Exception ex) {
				warn(ex);

				String[] options = new String[] { TR.get("Proceed with update anyway"), TR.get("Try speed test again"), TR.get("Don't update the unit") };

				int choice = JOptionPane.showOptionDialog(null, TR.get("Unable to test connection speed."), TR.get("Error"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);

				if (choice == JOptionPane.YES_OPTION) {
					sendUpgrade(upgrade_file);
					return;
				} else if (choice == JOptionPane.CANCEL_OPTION) {
					return;
				}
				// Any other choice runs the speed test again.
			}
		}
	}
}
