package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgGetRemoteFile;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * UpgradeManager runs on the command center and manages automatically upgrading
 * the command center.
 *
 */
final class UpgradeManager implements Runnable{

	private final static String LOG_ID = UpgradeManager.class.getSimpleName();

	private final static File NO_UPGRADE_REQUEST = new File("no_auto_upgrade");
	private static final String CMD_FILE_NAME = "command_line.txt";

    private final URL[] upgradeURLs;

    private final CarrierControlProtocol protocol;
    

    UpgradeManager() {
        upgradeURLs   = CommandCenter.getUpgradeURLs();
        protocol = CommandCenter.carrierControlProtocol;

    }

	@Override
	public void run() {
		if(NO_UPGRADE_REQUEST.exists()) {
			// Upgrades have been disabled. Let's not go through all the effort.
			return;
		} else {
			Log.info(LOG_ID, "Starting upgrade manager");
		}
        UpgradeManifest manifest = getUpgradeManifest();

        if (manifest == null || !manifest.hasVersion()) {
        		// do nothing. Don't know if we should actually upgrade or not.
        		return;
        } else if ("1.1.7-inhouse3".equals(manifest.getVersion())) {
        			// do nothing. Versions are the same. Don't need to actually upgrade.
            return;
        } else if (!Utilities.compareVersions("1.1.7-inhouse3", manifest.getVersion())) {
        		// do nothing already have newer version.
        		return;
        }

        String executionPath = getExecutionPath();
        

        HashMap<Path, String> path2url = new HashMap<>();

        String appFileName = String.format("CommandCenter-%s.jar", manifest.getVersion());
        path2url.put(constructSavePath(executionPath, appFileName), manifest.getURL());

        for (String url : manifest.getJarURLs()) {
        		String filename = Utilities.extractFilenameFromURL(url);
        		Path path = constructSavePath(executionPath, filename);
        		if(path != null && !path.toFile().exists()) {
        			path2url.put(path, url);
        		}
        }

        List<Boolean> results = new ArrayList<>();
        path2url.forEach((path, url) -> results.add(getAndSave(path, url)));

        if(results.stream().filter((sucess) -> sucess).count() != path2url.size()) {
            Log.error(LOG_ID, "Unable to download the upgrade.");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(CommandCenter.frame,
                    TR.get("Unable to retrieve upgrade"),
                    TR.get("Error"),
                    JOptionPane.ERROR_MESSAGE));
        } else {
            String cmd = String.format("%s -jar %s", manifest.getCommandLineArgument(), appFileName);
            Path cmdPath = constructSavePath(executionPath, CMD_FILE_NAME);
            if(cmdPath != null) {
                try {
                    FileUtils.writeFile(cmdPath.toFile(), cmd);
                } catch (IOException ex) {
                    Log.error(LOG_ID, "Full upgrade downloaded. Could not write to "+ CMD_FILE_NAME, ex);
                }
            }
            SwingUtilities.invokeLater(() -> {
            		String applicationName = "Command Center";
            		if(CommandCenter.SMARTZONE) {
            			applicationName = "SmartZone";
            		}
                String confirmationMessage = TR.get(String.format("A new version of %s has been downloaded.%nWould you like to restart the application to use the new version?", applicationName));
                int option = JOptionPane.showConfirmDialog(CommandCenter.frame,
                        confirmationMessage,
                        TR.get("Software Update"),
                        JOptionPane.OK_CANCEL_OPTION);
                if (option == JOptionPane.OK_OPTION) {
                    Log.info(LOG_ID, "Upgrade finished. Restarting to launch new version.");
                    System.exit(1);
                } else {
                    Log.info(LOG_ID, "Upgrade finished. New version will be used on next restart");
                }
            });
        }
	}

	private boolean getAndSave(Path path, String url) {
        SynchronizedRemoteFileRequest request;
        try {
            request = new SynchronizedRemoteFileRequest(protocol, url);
        } catch (MalformedURLException ex) {
            Log.warn(LOG_ID, String.format("Invalid URL for %s", path.getFileName()), ex);
            return false;
        }

        byte[] response = request.getResponse();

        if(response == null || response.length <= 0) {
            return false;
        }

        try {
            Files.write(path, response, StandardOpenOption.CREATE_NEW);
        } catch (IOException ex) {
            Log.warn(LOG_ID, String.format("Error saving %s", path.getFileName()), ex);
            return false;
        }

        return true;
    }

    private UpgradeManifest getUpgradeManifest() {
	    for(URL url : upgradeURLs) {
            SynchronizedRemoteFileRequest request = new SynchronizedRemoteFileRequest(protocol, url);
            byte[] data = request.getResponse();
            if(data != null && data.length > 0) {
                return new UpgradeManifest(data);
            }
        }
        return null;
    }

	private static Path constructSavePath(String directory, String fileName) {
	    String strPath = "";
	    if(directory.endsWith(File.separator)) {
	        strPath = String.format("%s%s", directory, fileName);
        } else {
	        strPath = String.format("%s%s%s", directory,
                    File.separator,
                    fileName);
        }

        if(!"".equals(strPath)) {
	        return new File(strPath).toPath();
        } else {
	        return null;
        }
    }

	private static String getExecutionPath(){
	    String path = "";

        try {
            path = new File(UpgradeManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (SecurityException | URISyntaxException ex) {
            Log.warn(LOG_ID, "Failed to find the execution path of Command Center", ex);
        }

	    return path;
    }

	/**
	 * Makes an asynchronous server request for a remote file while blocking on
	 * the response, retrying invalid responses a limited number of times.
	 *
	 */
	static class SynchronizedRemoteFileRequest extends CarrierControlPacketHandler {


		private static final String LOG_ID = SynchronizedRemoteFileRequest.class.getSimpleName();
		private static final int MAX_NUM_ATTEMPTS = 3;
		private static final long REQUEST_TIMEOUT = 60;
		private static final TimeUnit REQUEST_TIMEOUT_TIME_UNIT = TimeUnit.MINUTES;

		private final CarrierControlProtocol protocol;
		private final MsgGetRemoteFile request;
		private final ExecutorService downloadService;
		private final ArrayBlockingQueue<MsgGetRemoteFile> queue;
		private final AtomicInteger retryCounter;

		SynchronizedRemoteFileRequest(CarrierControlProtocol protocol, String url) throws MalformedURLException {
			this(protocol, new URL(url));
		}

		SynchronizedRemoteFileRequest(CarrierControlProtocol protocol, URL url) {
			this.protocol = protocol;
			request = new MsgGetRemoteFile();
			request.requestURL(url);

			downloadService = Executors.newSingleThreadExecutor((runnable) -> new Thread(runnable, getThreadName()));
			queue = new ArrayBlockingQueue<>(1);
			retryCounter = new AtomicInteger(0);
		}

		public byte[] getResponse() {
			byte[] response = null;

			Future<byte[]> futureResponse = downloadService.submit(this::doRequest);
			try {
				response = futureResponse.get(REQUEST_TIMEOUT,
						REQUEST_TIMEOUT_TIME_UNIT);
			} catch (InterruptedException ex) {
				Log.warn(LOG_ID, "Response was interrupted", ex);
				Thread.currentThread().interrupt();
			} catch (TimeoutException ex) {
				Log.warn(LOG_ID, String.format("Failed to fetch %s in the alloted time limit",
						request.getURL().toExternalForm()), ex);
			} catch (ExecutionException ex) {
				Log.warn(LOG_ID, "Error executing request", ex);
			} finally {
				if(!futureResponse.isDone()) {
					futureResponse.cancel(true);
				}
			}
			return response;
		}

		@Override
		public void getRemoteFile(MsgGetRemoteFile msg) {
			if(msg.isResponse() && msg.getFileName().equals(request.getFileName())) {
				if(!isValidResponse(msg)) {
					if(msg.hasException()) {
						Log.warn(LOG_ID, "There was an error fetching " + msg.getURL().toExternalForm(), msg.getException());
					}
					if(retryCounter.getAndIncrement() < MAX_NUM_ATTEMPTS) {
						try {
							protocol.send(request);
						} catch (IOException ex) {
							Log.warn(LOG_ID, "Failed to send request", ex);
							teardown();
						}
					} else {
						Log.info(LOG_ID, "Failed to fetch %s after %d attempts",
								request.getURL().toExternalForm(),
								MAX_NUM_ATTEMPTS);
						teardown();
					}
				} else {
					try {
						queue.put(msg);
					} catch (InterruptedException ex) {
						Log.warn(LOG_ID, "Failed to dispatch msg for " + msg.getURL().toExternalForm(), ex);
						teardown();
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		private byte[] doRequest(){
			byte[] data = new byte[0];
			setup();
			MsgGetRemoteFile response;
			try {
				protocol.send(request);
				response = null;
			} catch (IOException ex) {
				Log.warn(LOG_ID, "Failed to send request", ex);
				teardown();
				return data;
			}

			try {
				response = queue.take();
			} catch (InterruptedException ex) {
				Log.warn(LOG_ID, ex);
				Thread.currentThread().interrupt();
			}
			if(response != null) {
				data = response.getData();
			}
			teardown();

			return data;
		}

		private void setup() {
			protocol.addListener(this);
		}

		private void teardown() {
			if(!Thread.currentThread().getName().equals(getThreadName())) {
				if(!downloadService.isShutdown()) {
					Log.info(LOG_ID, "Attempting to shutdown download service for %s", request.getURL().toExternalForm());
					downloadService.shutdown();
					try {
						if(!downloadService.awaitTermination(30, TimeUnit.SECONDS)) {
							downloadService.shutdownNow();
							if(!downloadService.awaitTermination(30, TimeUnit.SECONDS)) {
								Log.warn(LOG_ID, "Failed to shutdown the download service for %s", request.getURL().toExternalForm());
								Thread.currentThread().interrupt();
							}
						}
					} catch (InterruptedException ex) {
						Log.warn(LOG_ID, ex);
						Thread.currentThread().interrupt();
					}
				}
			}
			protocol.removeListener(this);
		}

		private String getThreadName() {
			return String.format("Download: %s (%d)",
					request.getURL().toExternalForm(),
					downloadService.hashCode());
		}

		private boolean isValidResponse(MsgGetRemoteFile response) {
			if(response.isRequest() || response.hasException()) return false;

			if(response.hasData()) {
				CRC32 checksum = new CRC32();
				checksum.update(response.getData(), 0, response.getData().length);

				return checksum.getValue() == response.getChecksum();
			}
			return false;
		}

	}

    /**
     * A data class for containing data found in the version check file.
     *
     */
    private static class UpgradeManifest {
        private static final Pattern NEW_LINE = Pattern.compile("\n");
        private static final Pattern FIELDS = Pattern.compile("\t");

        private final String version;
        private final String url;
        private final String[] jarURLs;
        private final String commandLineArgument;

        UpgradeManifest(byte[] bytes) {
            this(new String(bytes, StandardCharsets.UTF_8));
        }

        private UpgradeManifest(String data) {
            this(NEW_LINE.split(data));
        }

        private UpgradeManifest(String[] lines) {
            String[] parts = FIELDS.split(lines[0]);
            version = parts[0];
            url = parts[1];
            jarURLs = lines.length > 1 ? FIELDS.split(lines[1]) : new String[0];
            commandLineArgument = lines.length > 2 ? lines[2] : "";
        }

        public String getVersion() {
            return version;
        }

        public boolean hasVersion() {
            return version != null && !"".equals(version);
        }

        public String getURL() {
            return url;
        }

        public String[] getJarURLs() {
            return jarURLs;
        }

        public String getCommandLineArgument() {
            return commandLineArgument;
        }
    }

}
