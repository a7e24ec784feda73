package com.seltanex.shared;

import com.seltanex.util.WaitLock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Handles upgrading Trafix equipment across protocols
 */
public final class TrafixUpgrader {

	public static final long INFINITE_TIME = -1L;
	public static final long IMMEDIATE_TIME = 0L;

	private static final Pattern MAJOR_PATTERN = Pattern.compile("^[^\\d]*(\\d+).*");
	private static final Pattern FIELD_SEPERATOR = Pattern.compile("\t");

	private static final Map<String, File> UPGRADE_CACHE = Collections.synchronizedMap(new HashMap<>());
	private static final Map<String, UpgradeInformation> UPGRADE_INFORMATION_CACHE = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Default no-operation consumer
	 */
	public static <T> Consumer<T> NOOP_CONSUMER() {
		return t -> {
		};
	}

	/**
	 * Used for upgrading
	 */
	public static class PutFileRequest {
		private final String path;
		private final File file;
		private final byte[] buffer;

		private PutFileRequest(String path, byte[] data) {
			this(path, null, data);
		}

		private PutFileRequest(String path, File file, byte[] buffer) {
			this.path = path;
			this.file = file;
			this.buffer = buffer;
		}

		public String getPath() {
			return path;
		}

		public boolean hasFile() {
			return Objects.nonNull(file);
		}

		public File getFile() {
			return file;
		}

		public byte[] getBuffer() {
			return buffer;
		}
		
		public byte[] getData() {
			return buffer;
		}
	}
	
	/**
	 * Static methods only
	 */
	private TrafixUpgrader() {}

	/**
	 * Tries to convert a string into an integral major version
	 * @param version that might have a number embedded in it
	 * @return the decoded version number from the input string
	 */
	private static int getMajorVersion(String version) {
		try {
			return Integer.parseInt(version);
		} catch (NumberFormatException ex) {
			return 1;
		}
	}

	/**
	 * Helper to generate "chunkCount" KBish file
	 */
	private static File getTestFile(int chunkCount) throws IOException {
		final byte[] chunk = new byte[1024];
		final Random rand = new Random();
		final File file = File.createTempFile(UUID.randomUUID().toString(), ".data");
		file.deleteOnExit();
		try (final FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < chunkCount; i++) {
				rand.nextBytes(chunk);
				out.write(chunk);
			}
		}
		return file;
	}

	/**
	 * Gets information on updating a sign
	 * @param softwareVersion current version of software
	 * @param upgradeFetcher used to fetch upgrade information
	 * @return upgrade information
	 */
	public static UpgradeInformation getUpgradeInformation(String softwareVersion, BiFunction<Integer, Boolean, String[]> upgradeFetcher) {
		return getUpgradeInformation(softwareVersion, false, false, upgradeFetcher);
	}

	/**
	 * Gets information on updating a sign
	 * @param softwareVersion current version of software
	 * @param checkForInhouseUpdate if checking for in house updates
	 * @param upgradeFetcher used to fetch upgrade information
	 * @return upgrade information
	 */
	public static UpgradeInformation getUpgradeInformation(String softwareVersion, boolean hasThePower, boolean checkForInhouseUpdate, BiFunction<Integer, Boolean, String[]> upgradeFetcher) {
		return getUpgradeInformation(softwareVersion, hasThePower, checkForInhouseUpdate, upgradeFetcher, NOOP_CONSUMER(), NOOP_CONSUMER());
	}

	/**
	 * Gets information on updating a sign
	 * @param softwareVersion current version of software
	 * @param checkForInhouseUpdate if checking for in house updates
	 * @param upgradeFetcher used to fetch upgrade information
	 * @param progressHandler handler for showing upgrade update progress
	 * @param notificationHandler handler for notification of upgrade issues
	 * @return upgrade information
	 */
	public static UpgradeInformation getUpgradeInformation(String softwareVersion, boolean hasThePower, boolean checkForInhouseUpdate, BiFunction<Integer, Boolean, String[]> upgradeFetcher, Consumer<Integer> progressHandler, Consumer<String> notificationHandler) {
		// Sanity checks
		Objects.requireNonNull(upgradeFetcher, "upgrade fetcher");
		Objects.requireNonNull(progressHandler, "progress handler");
		Objects.requireNonNull(notificationHandler, "notification handler");
		// Missing software version?
		if (Objects.isNull(softwareVersion) || softwareVersion.isEmpty()) {
			notificationHandler.accept("Missing Software Version");
			return UpgradeInformation.notAvailable();
		}
		notificationHandler.accept(new StringBuilder("Looking for upgrade information from ").append(softwareVersion).toString());
		progressHandler.accept(1);
		// Been there, done that?
		synchronized (UPGRADE_INFORMATION_CACHE) {
			if (UPGRADE_INFORMATION_CACHE.containsKey(softwareVersion)) {
				progressHandler.accept(2);
				return UPGRADE_INFORMATION_CACHE.get(softwareVersion);
			}
		}
		// Find the major version
		final String majorVersionString = MAJOR_PATTERN.matcher(softwareVersion).replaceAll("$1");
		final int majorVersion = getMajorVersion(majorVersionString);
		// Fetch update information
		final String[] lines = upgradeFetcher.apply(majorVersion, checkForInhouseUpdate);
		progressHandler.accept(2);
		// Expecting at least two lines
		if (lines.length < 2) {
			notificationHandler.accept("Unable to parse update information");
			return UpgradeInformation.notAvailable();
		}
		// Get the latest target version
		final String newSoftwareVersion = lines[0].trim();
		notificationHandler.accept(String.format("Attempting to build upgrade information from %s to %s", softwareVersion, newSoftwareVersion));
		// The target is the current version
		if (newSoftwareVersion.equals(softwareVersion)){
			return UpgradeInformation.notAvailable();
		}
		// Skip the first two lines, the first one was the target version
		final String[] fixedLines = new String[lines.length - 2];
		System.arraycopy(lines, 2, fixedLines, 0, lines.length - 2);
		// Convienience variables
		String updateURL = null;
		boolean hasFPGA = false;
		// Plod though the list of possible upgrades
		for (String line : fixedLines) {
			final String[] parts = FIELD_SEPERATOR.split(line.trim());
			if(parts.length < 3) {
				continue;
			}
			final String version = parts[0];
			final String url = parts[1];
			final boolean fpga = "fpga".equals(parts[2]);
			final int wildcardPos = version.indexOf('*');
			if (version.equals(softwareVersion) || (wildcardPos > -1 && softwareVersion.length() > wildcardPos && version.substring(0, wildcardPos).equals(softwareVersion.substring(0, wildcardPos)))) {
				updateURL = url;
				hasFPGA = fpga;
				break;
			}
		}
		// No update available?
		if (Objects.isNull(updateURL)) {
			if (hasThePower && (softwareVersion.contains("-inhouse") || softwareVersion.contains("-c")) && !checkForInhouseUpdate) {
				return getUpgradeInformation(softwareVersion, hasThePower, true, upgradeFetcher, progressHandler, notificationHandler);
			}
			else {
				notificationHandler.accept(String.format("There is no update for %s", softwareVersion));
				return UpgradeInformation.notAvailable();
			}
		}
		// Set the results
		final UpgradeInformation upgradeInformation = new UpgradeInformation(true, hasFPGA, updateURL);
		// Remember through the fog of time
		synchronized (UPGRADE_INFORMATION_CACHE) {
			UPGRADE_INFORMATION_CACHE.putIfAbsent(softwareVersion, upgradeInformation);
		}
		notificationHandler.accept(String.format("New update from %s to %s available at %s", softwareVersion, newSoftwareVersion, updateURL));
		return upgradeInformation;
	}
	
	/**
	 * Asynchronous method for determining upgrade information
	 * @param softwareVersion current version of software
	 * @param upgradeFetcher function that returns a string array of the retrieved upgradeInfo
	 * @param responseHandler called when the upgrade information has been determined
	 */
	public static void asyncGetUpgradeInformation(String unitName, String softwareVersion, BiFunction<Integer, Boolean, String[]> upgradeFetcher, Consumer<UpgradeInformation> responseHandler) {
		asyncGetUpgradeInformation(unitName, softwareVersion, false, false, upgradeFetcher, responseHandler);
	}

	/**
	 * Asynchronous method for determining upgrade information
	 * @param softwareVersion current version of software
	 * @param checkForInhouseUpdate if the in house upgrade should be checked
	 * @param upgradeFetcher function that returns a string array of the retrieved upgradeInfo
	 * @param responseHandler called when the upgrade information has been determined
	 */
	public static void asyncGetUpgradeInformation(String unitName, String softwareVersion, boolean hasThePower, boolean checkForInhouseUpdate, BiFunction<Integer, Boolean, String[]> upgradeFetcher, Consumer<UpgradeInformation> responseHandler) {
		asyncGetUpgradeInformation(unitName, softwareVersion, hasThePower, checkForInhouseUpdate, upgradeFetcher, NOOP_CONSUMER(), NOOP_CONSUMER(), responseHandler);
	}

	/**
	 * Asynchronous method for determining upgrade information
	 * @param softwareVersion current version of software
	 * @param checkForInhouseUpdate if the in house upgrade should be checked
	 * @param upgradeFetcher function that returns a string array of the retrieved upgradeInfo
	 * @param progressHandler called when update progress happens
	 * @param notificationHandler called when information regarding the upgrade needs to be known
	 * @param responseHandler called when the upgrade information has been determined
	 */
	public static void asyncGetUpgradeInformation(String unitName, String softwareVersion, boolean hasThePower, boolean checkForInhouseUpdate, BiFunction<Integer, Boolean, String[]> upgradeFetcher, Consumer<Integer> progressHandler, Consumer<String> notificationHandler, Consumer<UpgradeInformation> responseHandler) {
		Objects.requireNonNull(responseHandler, "response handler");
		new Thread(() -> {
			responseHandler.accept(getUpgradeInformation(softwareVersion, hasThePower, checkForInhouseUpdate, upgradeFetcher, progressHandler, notificationHandler));
		}, String.format("%s::%s Upgrade Information Fetcher", unitName, softwareVersion)).start();
	}

	/**
	 * Fetches an upgrade file from a URL
	 * @param url to fetch an upgrade file from
	 * @return file downloaded from URL or null if no file could be downloaded 
	 */
	public static File fetchUpgradeFile(String url) {
		return fetchUpgradeFile(url, NOOP_CONSUMER(), NOOP_CONSUMER());
	}
	
	/**
	 * Fetches an upgrade file from a URL
	 * @param url to fetch an upgrade file from
	 * @param progressHandler called when the update progresses
	 * @param notificationHandler called when there is important notification
	 * @return file downloaded from URL or null if no file could be downloaded 
	 */
	public static File fetchUpgradeFile(String url, Consumer<Integer> progressHandler, Consumer<String> notificationHandler) {
		// Sanity checks
		Objects.requireNonNull(progressHandler, "progress handler");
		Objects.requireNonNull(notificationHandler, "notification handler");
		// Already downloaded?
		synchronized (UPGRADE_CACHE) {
			if (UPGRADE_CACHE.containsKey(url)) {
				final File file = UPGRADE_CACHE.get(url);
				if (Objects.nonNull(file) && file.exists()) {
					return file;
				}
			}
		}
		notificationHandler.accept(new StringBuilder("Attempting to download update from ").append(url).toString());
		// Be a good URL
		final URL upgradeURL;
		try {
			upgradeURL = new URL(url);
		} catch (MalformedURLException ex) {
			notificationHandler.accept(String.format("Unable to download update: %s", ex));
			return null;
		}
		// Create a temp file to store the update
		final File upgradeFile;
		try {
			upgradeFile = File.createTempFile(UUID.randomUUID().toString(), ".stu");
			upgradeFile.deleteOnExit();
		} catch (IOException ex) {
			notificationHandler.accept(String.format("Unable to download update: %s", ex));
			return null;
		}
		// Grab a connection to our upgrade
		final URLConnection connection;
		try {
			connection = upgradeURL.openConnection();
			connection.connect();
		} catch (IOException ex) {
			notificationHandler.accept(String.format("Unable to download update: %s", ex));
			return null;
		}
		// How big is our buttercup?
		final int contentLength = connection.getContentLength();
		// Open the temp file for writing
		try (final OutputStream out = new FileOutputStream(upgradeFile)) {
			// Stream from the connection
			try (final InputStream in = connection.getInputStream();) {
				final byte[] buffer = new byte[16384];
				// Keep track of how much buttercup has flowed through
				int count = 0;
				// Chopping it up
				while (contentLength < 0 || count < contentLength) {
					final int readCount = in.read(buffer);
					if (readCount < 0) {
						if (contentLength < 0) {
							break;
						}
						throw new IOException("the connection closed before the download was complete.");
					}
					out.write(buffer, 0, readCount);
					count += readCount;
					final int progress = (int) (1000L * count / contentLength);
					// Report progress in tenths of a percent
					if (progress > 0) {
						progressHandler.accept(progress);
					}
				}
				out.flush();
			}
		} catch (IOException ex) {
			notificationHandler.accept(String.format("Unable to download update: %s", ex));
			return null;
		}
		// Remember through the fog of time
		synchronized (UPGRADE_CACHE) {
			UPGRADE_CACHE.putIfAbsent(url, upgradeFile);
		}
		notificationHandler.accept(new StringBuilder("Downloaded upgrade ").append(upgradeFile.getName()).toString());
		return upgradeFile;
	}
	
	/**
	 * Asynchronously fetches an upgrade file from a URL
	 * @param url to fetch an upgrade file from
	 * @param responseHandler called when an upgrade file is available
	 */
	public static void asyncFetchUpgradeFile(String url, Consumer<File> responseHandler) {
		asyncFetchUpgradeFile(url, NOOP_CONSUMER(), NOOP_CONSUMER(), responseHandler);
	}
	
	/**
	 * Asynchronously fetches an upgrade file from a URL
	 * @param url to fetch an upgrade file from
	 * @param progressHandler called when the update progresses
	 * @param notificationHandler called when there is important notification
	 * @param responseHandler called when an upgrade file is available
	 */
	public static void asyncFetchUpgradeFile(String url, Consumer<Integer> progressHandler, Consumer<String> notificationHandler, Consumer<File> responseHandler) {
		// Sanity check
		Objects.requireNonNull(responseHandler, "response handler");
		// Already downloaded?
		synchronized (UPGRADE_CACHE) {
			if (UPGRADE_CACHE.containsKey(url)) {
				responseHandler.accept(UPGRADE_CACHE.get(url));
				return;
			}
		}
		// Off we go into the wild
		new Thread(() -> {
			responseHandler.accept(fetchUpgradeFile(url, progressHandler, notificationHandler));
		}, String.format("%s: Upgrade File Fetcher", url)).start();
	}

	/**
	 * Estimate time to upload a file to a sign. A return value of -1 means the file does not exist or the estimate 
	 * could not be made and a value of 0 means that no wait is expected. A value greater than 0 is an estimate of 
	 * the number of seconds of wait time as calculated from the file size and the measured transmission speed.
	 * @param upgradeFile to estimate upload time for
	 * @param putFileRequest called to transmit the file to the sign
	 * @param fileSizeHandler called to notify when a file has a new size
	 * @param fileSizeRequest used to get the result from what an updated file size was
	 * @return seconds of wait time, 0 if available now, -1 if the information is unknown
	 */
	public static long getEstimatedUploadTime(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest) {
		return getEstimatedUploadTime(upgradeFile, putFileRequest, fileSizeHandler, fileSizeRequest, NOOP_CONSUMER());
	}

	/**
	 * Estimate time to upload a file to a sign. A return value of -1 means the file does not exist or the estimate 
	 * could not be made and a value of 0 means that no wait is expected. A value greater than 0 is an estimate of 
	 * the number of seconds of wait time as calculated from the file size and the measured transmission speed.
	 * @param upgradeFile to estimate upload time for
	 * @param putFileRequest called to transmit the file to the sign
	 * @param fileSizeHandler called to notify when a file has a new size
	 * @param fileSizeRequest used to get the result from what an updated file size was
	 * @param progressHandler called when the update progresses
	 * @return seconds of wait time, 0 if available now, -1 if the information is unknown
	 */
	public static long getEstimatedUploadTime(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Consumer<Integer> progressHandler) {
		// Sanity checks
		Objects.requireNonNull(upgradeFile, "upgrade file");
		Objects.requireNonNull(putFileRequest, "put file request handler");
		Objects.requireNonNull(fileSizeHandler, "file size handler");
		Objects.requireNonNull(fileSizeRequest, "file size request handler");
		Objects.requireNonNull(progressHandler,"progress handler");
		// Does the upgrade file even exist?
		if (!upgradeFile.exists()) {
			return INFINITE_TIME;
		}
		// How big is the upgradeFile?
		final long transmitSize = upgradeFile.length();
		// One KByte of test data per 16 KBytes of upgrade, the max is 128
		final int kcount = Math.min(128, (int) (transmitSize >> 14));
		// Ah, but your file is so tiny...
		if (kcount < 8) {
			return IMMEDIATE_TIME;
		}
		// Create the test file
		final File testFile;
		try {
			testFile = getTestFile(kcount);
		} catch (IOException ignore) {
			return INFINITE_TIME;
		}
		final WaitLock lock = new WaitLock();
		// A place to pluck the wait time
		final List<Long> estimatedWaitTimes = new ArrayList<>(1);
		// Store test file size
		final long testFileLength = testFile.length();
		// Mark the moment
		final long start = System.currentTimeMillis();
		// Time to make the files
		putFileRequest.accept(new PutFileRequest("/tmp/test.data", testFile, new byte[0x4_0000]));
		// Be alert!
		fileSizeHandler.accept("/tmp/test.data", () -> {
			// Delta on the beat
			final long finish = System.currentTimeMillis();
			// Update the UI
			progressHandler.accept((int) testFileLength + 20);
			// Measured bytes per second
			double bps = 1e3 * kcount * 1024 / (finish - start);
			// Seconds needed for the whole upgrade file
			long estimatedTime = (long) (transmitSize / bps);
			// I'm in a hurry, is it ready yet?
			if (estimatedTime > 300) {
				// No
				estimatedWaitTimes.add(estimatedTime);
			} else {
				// Yes
				estimatedWaitTimes.add(0L);
			}
			// Release the hounds
			lock.finish();
		});
		// Make a request for information
		fileSizeRequest.accept("/tmp/test.data");
		// Twiddle thumbs for maximum of 10 seconds
		lock.waitUntilFinished(10000);
		// Pull out an estimated time if return'ed
		if (!estimatedWaitTimes.isEmpty()) {
			return estimatedWaitTimes.get(0);
		} else {
			return INFINITE_TIME;
		}
	}
	
	/**
	 * Estimate time to upload a file to a sign asynchronously. A value of -1 means the file does not exist or the 
	 * estimate could not be made and a value of 0 means that no wait is expected. A value greater than 0 is an 
	 * estimate of the number of seconds of wait time as calculated from the file size and the measured transmission speed.
	 * @param upgradeFile to estimate upload time for
	 * @param putFileRequest called to transmit the file to the sign
	 * @param fileSizeHandler called to notify when a file has a new size
	 * @param fileSizeRequest used to get the result from what an updated file size was
	 * @param responseHandler called with seconds of wait time, 0 if available now, -1 if the information is unknown
	 */
	public static void asyncGetEstimatedUploadTime(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Consumer<Long> responseHandler) {
		asyncGetEstimatedUploadTime(upgradeFile, putFileRequest, fileSizeHandler, fileSizeRequest, NOOP_CONSUMER(), responseHandler);
	}

	/**
	 * Estimate time to upload a file to a sign asynchronously. A value of -1 means the file does not exist or the 
	 * estimate could not be made and a value of 0 means that no wait is expected. A value greater than 0 is an 
	 * estimate of the number of seconds of wait time as calculated from the file size and the measured transmission speed.
	 * @param upgradeFile to estimate upload time for
	 * @param putFileRequest called to transmit the file to the sign
	 * @param fileSizeHandler called to notify when a file has a new size
	 * @param fileSizeRequest used to get the result from what an updated file size was
	 * @param progressHandler called when the update progresses
	 * @param responseHandler called with seconds of wait time, 0 if available now, -1 if the information is unknown
	 */
	public static void asyncGetEstimatedUploadTime(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Consumer<Integer> progressHandler, Consumer<Long> responseHandler) {
		// Sanity check
		Objects.requireNonNull(responseHandler, "response handler");
		// Off we go into the wild
		new Thread(() -> {
			responseHandler.accept(getEstimatedUploadTime(upgradeFile, putFileRequest, fileSizeHandler, fileSizeRequest, progressHandler));
		}, String.format("%s: Estimated Upload Time", upgradeFile.getName())).start();
	}

	/**
	 * Sends an upgrade to an attach display
	 * @param upgradeFile to use for the upgrade
	 * @param putFileRequest called to transfer the upgrade file
	 * @param fileSizeHandler called when the upgrade transfer has been processed
	 * @param fileSizeRequest used to request file size information from the attached display
	 * @param rebootHandler called when the last step of the upgrade is ready
	 */
	public static void sendUpgrade(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Runnable rebootHandler) {
		sendUpgrade(upgradeFile, putFileRequest, fileSizeHandler, fileSizeRequest, rebootHandler, NOOP_CONSUMER());
	}

	/**
	 * Sends an upgrade to an attach display
	 * @param upgradeFile to use for the upgrade
	 * @param putFileRequest called to transfer the upgrade file
	 * @param fileSizeHandler called when the upgrade transfer has been processed
	 * @param fileSizeRequest used to request file size information from the attached display
	 * @param rebootHandler called when the last step of the upgrade is ready
	 * @param progressHandler called when the update progresses
	 */
	public static void sendUpgrade(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Runnable rebootHandler, Consumer<Integer> progressHandler) {
		// Sanity checks
		Objects.requireNonNull(upgradeFile, "upgrade file");
		Objects.requireNonNull(putFileRequest, "put file request handler");
		Objects.requireNonNull(fileSizeHandler, "file size handler");
		Objects.requireNonNull(fileSizeRequest, "file size request handler");
		Objects.requireNonNull(rebootHandler, "reboot handler");
		Objects.requireNonNull(progressHandler, "progress handler");
		// Does the upgradeFile actually exist?
		if (!upgradeFile.exists()) {
			return;
		}
		// Time to make the files
		putFileRequest.accept(new PutFileRequest("/upgrade.stu", upgradeFile, new byte[0x4_0000]));
		progressHandler.accept((int) (upgradeFile.length() + 1));
		// Just a simple go request
		putFileRequest.accept(new PutFileRequest("/upgrade.go", new byte[]{'G', 'o', '!'}));
		progressHandler.accept((int) (upgradeFile.length() + 2));
		// Be alert, be alive!
		fileSizeHandler.accept("/upgrade.stu", () -> progressHandler.accept(3));
		// Make sure the Upgrade.go file was properly created
		fileSizeHandler.accept("/upgrade.go", () -> {
			// We made a change
			progressHandler.accept(4);
			// Give the disk time to get a move on
			for (int i = 5; i <= 20; i++) {
				try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
				// Update the UI
				progressHandler.accept(i);
			}
			// Just a little longer, let the disk settle
			try { Thread.sleep(600); } catch (InterruptedException ignore) {}
			// Tada! I'm finally ready to reboot sir, I hope you aren't upset with me!
			rebootHandler.run();
		});
		// Request for file size information
		fileSizeRequest.accept("/upgrade.stu");
		// We made a change
		progressHandler.accept(1);
		// Request for file size information
		fileSizeRequest.accept("/upgrade.go");
		// We made a change
		progressHandler.accept(2);
	}
	
	/**
	 * Sends an upgrade to an attach display asynchronously
	 * @param upgradeFile to use for the upgrade
	 * @param putFileRequest called to transfer the upgrade file
	 * @param fileSizeHandler called when the upgrade transfer has been processed
	 * @param fileSizeRequest used to request file size information from the attached display
	 * @param rebootHandler called when the last step of the upgrade is ready
	 */
	public static void asyncSendUpgrade(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Runnable rebootHandler) {
		asyncSendUpgrade(upgradeFile, putFileRequest, fileSizeHandler, fileSizeRequest, rebootHandler, NOOP_CONSUMER(), null);
	}

	/**
	 * Sends an upgrade to an attach display asynchronously
	 * @param upgradeFile to use for the upgrade
	 * @param putFileRequest called to transfer the upgrade file
	 * @param fileSizeHandler called when the upgrade transfer has been processed
	 * @param fileSizeRequest used to request file size information from the attached display
	 * @param rebootHandler called when the last step of the upgrade is ready
	 * @param onComplete called when the thread is complete and exiting
	 */
	public static void asyncSendUpgrade(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Runnable rebootHandler, Runnable onComplete) {
		asyncSendUpgrade(upgradeFile, putFileRequest, fileSizeHandler, fileSizeRequest, rebootHandler, NOOP_CONSUMER(), onComplete);
	}
	
	/**
	 * Sends an upgrade to an attach display asynchronously
	 * @param upgradeFile to use for the upgrade
	 * @param putFileRequest called to transfer the upgrade file
	 * @param fileSizeHandler called when the upgrade transfer has been processed
	 * @param fileSizeRequest used to request file size information from the attached display
	 * @param rebootHandler called when the last step of the upgrade is ready
	 * @param progressHandler called when the update progresses
	 */
	public static void asyncSendUpgrade(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Runnable rebootHandler, Consumer<Integer> progressHandler) {
		asyncSendUpgrade(upgradeFile, putFileRequest, fileSizeHandler, fileSizeRequest, rebootHandler, progressHandler, null);
	}
	
	/**
	 * Sends an upgrade to an attach display asynchronously
	 * @param upgradeFile to use for the upgrade
	 * @param putFileRequest called to transfer the upgrade file
	 * @param fileSizeHandler called when the upgrade transfer has been processed
	 * @param fileSizeRequest used to request file size information from the attached display
	 * @param rebootHandler called when the last step of the upgrade is ready
	 * @param progressHandler called when the update progresses
	 * @param onComplete called when the thread is complete and exiting
	 */
	public static void asyncSendUpgrade(File upgradeFile, Consumer<PutFileRequest> putFileRequest, BiConsumer<String, Runnable> fileSizeHandler, Consumer<String> fileSizeRequest, Runnable rebootHandler, Consumer<Integer> progressHandler, Runnable onComplete) {
		final boolean runOnComplete = Objects.nonNull(onComplete);
		// The relentless march of progress
		new Thread(() -> {
			sendUpgrade(upgradeFile, putFileRequest, fileSizeHandler, fileSizeRequest, rebootHandler, progressHandler);
			if (runOnComplete) {
				onComplete.run();
			}
		}, String.format("%s: Send Upgrade", upgradeFile.getName())).start();
	}

	/**
	 * Collection of all the upgrade information that could be useful for upgrading Trafix equipment
	 */
	public static class UpgradeInformation {
		// Has an update been announced?
		private final boolean upgradeAvailable;
		// Does the update include an FPGA update?
		private final boolean hasFPGA;
		// Where to go?
		private final String url;

		/**
		 * No FPGA upgrade information
		 * @param url to the upgrade file
		 */
		private UpgradeInformation(boolean upgradeAvailable, String url) {
			this(upgradeAvailable, false, url);
		}

		/**
		 * Assigns all fields
		 */
		private UpgradeInformation(boolean upgradeAvailable, boolean hasFPGA, String url) {
			this.upgradeAvailable = upgradeAvailable;
			this.hasFPGA = hasFPGA;
			this.url = url;
		}

		/**
		 * No upgrade information available at this time
		 */
		private static UpgradeInformation notAvailable() {
			return new UpgradeInformation(false, null);
		}
		
		/**
		 * Is an update available
		 * @return true if and only if an update is available
		 */
		public boolean hasUpgradeAvailable() {
			return upgradeAvailable;
		}

		/**
		 * Is an FPGA upgrade available
		 * @return true if and only if an FPGA update is available
		 */
		public boolean hasFPGA() {
			return hasFPGA;
		}

		/**
		 * Only get the URL if an upgrade is available
		 */
		public String getUrl() {
			return url;
		}
	}
}
