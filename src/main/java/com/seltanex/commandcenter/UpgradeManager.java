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

final class UpgradeManager implements Runnable {

    private final static String LOG_ID = UpgradeManager.class.getSimpleName();
    private final static File NO_UPGRADE_REQUEST = new File("no_auto_upgrade");
    private final static String CMD_FILE_NAME = "command_line.txt";

    private final URL[] upgradeURLs;
    private final CarrierControlProtocol protocol;

    UpgradeManager() {
        upgradeURLs = CommandCenter.getUpgradeURLs();
        protocol = CommandCenter.carrierControlProtocol;
    }

    @Override
    public void run() {
        if(NO_UPGRADE_REQUEST.exists()) {
            return;
        }
        Log.info(LOG_ID, "Starting upgrade manager");
        UpgradeManifest manifest = getUpgradeManifest();
        if(manifest == null
                || !manifest.hasVersion()
                || "1.2.0-inhouse1".equals(manifest.getVersion())
                || !Utilities.compareVersions("1.2.0-inhouse1", manifest.getVersion())) {
            return;
        }
        String executionPath = getExecutionPath();
        HashMap<Path, String> path2url = new HashMap<>();
        String appFileName = String.format("CommandCenter-%s.jar", manifest.getVersion());
        Path appPath = constructSavePath(executionPath, appFileName);
        if(appPath == null) {
            Log.error(LOG_ID, "Invalid version in upgrade manifest.");
            return;
        }
        path2url.put(appPath, manifest.getURL());
        for(String url : manifest.getJarURLs()) {
            final String filename = Utilities.extractFilenameFromURL(url);
            Path path = constructSavePath(executionPath, filename);
            if(path != null && !path.toFile().exists()) {
                path2url.put(path, url);
            }
        }
        List<Boolean> results = new ArrayList<>();
        path2url.forEach((path, url) -> {
            results.add(getAndSave(path, url));
        });
        if(results.stream().filter(succes -> succes).count() != path2url.size()) {
            Log.error(LOG_ID, "Unable to download the upgrade.");
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(CommandCenter.frame, 
                        TR.get("Unable to retrieve upgrade"), 
                        TR.get("Error"), JOptionPane.ERROR_MESSAGE);
            });
            return;
        }
        String cmd = String.format("%s -jar %s", manifest.getCommandLineArgument(), appFileName);
        Path cmdPath = constructSavePath(executionPath, CMD_FILE_NAME);
        if(cmdPath != null) {
            try {
                FileUtils.writeFile(cmdPath.toFile(), cmd);
            } catch (IOException ex) {
                Log.error(LOG_ID, "Full upgrade downloaded. Could not write to command_line.txt", ex);
            }
        }
        SwingUtilities.invokeLater(() -> {
            final String applicationName = CommandCenter.SMARTZONE ? "SmartZone" : "Command Center";
            final String confirmationMessage = TR.get(String.format("A new version of %s has been downloaded.%nWould you like to restart the application to use the new version?", applicationName));
            final int option = JOptionPane.showConfirmDialog(CommandCenter.frame, confirmationMessage, TR.get("Software Update"), JOptionPane.OK_CANCEL_OPTION);
            if(option == JOptionPane.OK_OPTION) {
                Log.info(LOG_ID, "Upgrade finished. Restarting to launch new version.");
                System.exit(1);
            }
            else {
                Log.info(LOG_ID, "Upgrade finished. New version will be used on next restart");
            }
        });
    }

    private boolean getAndSave(Path path, String url) {
        SynchronizedRemoteFileRequest request;
        try {
            request = new SynchronizedRemoteFileRequest(protocol, url);
        }
        catch (MalformedURLException ex) {
            Log.warn(LOG_ID, String.format("Invalid URL for %s", path.getFileName()), ex);
            return false;
        }
        byte[] response = request.getResponse();
        if(response != null && response.length > 0) {
            try {
                Files.write(path, response, StandardOpenOption.CREATE_NEW);
                return true;
            }
            catch (IOException ex) {
                Log.warn(LOG_ID, String.format("Error saving %s", path.getFileName()), ex);
                return false;
            }
        }
        return false;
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
        if(!isPlainFileName(fileName)) {
            return null;
        }
        String strPath = "";
        if(directory.endsWith(File.separator)) {
            strPath = String.format("%s%s", directory, fileName);
        }
        else {
            strPath = String.format("%s%s%s", directory, File.separator, fileName);
        }
        if(!"".equals(strPath)) {
            return new File(strPath).toPath();
        }
        return null;
    }

    private static boolean isPlainFileName(String fileName) {
        return fileName != null
                && !fileName.isEmpty()
                && !".".equals(fileName)
                && !"..".equals(fileName)
                && new File(fileName).getName().equals(fileName);
    }

    private static String getExecutionPath() {
        String path = "";
        try {
            File location = new File(UpgradeManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            path = (location.isFile() ? location.getParentFile() : location).getPath();
        }
        catch (SecurityException | URISyntaxException ex) {
            Log.warn(LOG_ID, "Failed to find the execution path of Command Center", ex);
        }
        return path;
    }

    static class SynchronizedRemoteFileRequest extends CarrierControlPacketHandler {

        private final static String LOG_ID = SynchronizedRemoteFileRequest.class.getSimpleName();

        private final static int MAX_NUM_ATTEMPTS = 3;

        private final static long REQUEST_TIMEOUT = 60;
        private final static TimeUnit REQUEST_TIMEOUT_TIME_UNIT = TimeUnit.MINUTES;

        private final CarrierControlProtocol protocol;
        private final MsgGetRemoteFile request;
        private final ExecutorService downloadService;
        private final ArrayBlockingQueue<MsgGetRemoteFile> queue;
        private final AtomicInteger retryCounter;

        SynchronizedRemoteFileRequest(final CarrierControlProtocol protocol, final String url) throws MalformedURLException {
            this(protocol, new URL(url));
        }

        SynchronizedRemoteFileRequest(final CarrierControlProtocol protocol, final URL url) {
            this.protocol = protocol;
            request = new MsgGetRemoteFile();
            request.requestURL(url);
            downloadService = Executors.newSingleThreadExecutor((r) -> {
                return new Thread(r, getThreadName());
            });
            queue = new ArrayBlockingQueue<>(1);
            retryCounter = new AtomicInteger(0);
        }

        public byte[] getResponse() {
            byte[] response = null;
            final Future<byte[]> futureResponse = downloadService.submit(this::doRequest);
            try {
                response = futureResponse.get(REQUEST_TIMEOUT, REQUEST_TIMEOUT_TIME_UNIT);
            }
            catch (InterruptedException ex) {
                Log.warn(LOG_ID, "Response was interrupted", ex);
                Thread.currentThread().interrupt();
            }
            catch (TimeoutException ex) {
                Log.warn(LOG_ID, String.format("Failed to fetch %s in the alloted time limit", request.getURL().toExternalForm()), ex);
            }
            catch (ExecutionException ex) {
                Log.warn(LOG_ID, "Error executing request", ex);
            }
            finally {
                if(!futureResponse.isDone()) {
                    futureResponse.cancel(true);
                }
            }
            return response;
        }

        @Override
        public void getRemoteFile(MsgGetRemoteFile msg) {

            if(!msg.isResponse() || !msg.getFileName().equals(request.getFileName())) {
                return;
            }
            if(!isValidResponse(msg)) {
                if(msg.hasException()) {
                    Log.warn(LOG_ID, new StringBuilder("There was an error fetching ").append(msg.getURL().toExternalForm()).toString(), msg.getException());
                }
                if(retryCounter.getAndIncrement() < MAX_NUM_ATTEMPTS) {
                    try {
                        protocol.send(request);
                    }
                    catch (IOException ex) {
                        Log.warn(LOG_ID, "Failed to send request", ex);
                        teardown();
                    }
                }
                else {
                    Log.info(LOG_ID, "Failed to fetch %s after %d attempts", request.getURL().toExternalForm(), MAX_NUM_ATTEMPTS);
                    teardown();
                }
            }
            else {
                try {
                    queue.put(msg);
                }
                catch (InterruptedException ex) {
                    Log.warn(LOG_ID, new StringBuilder("Failed to dispatch msg for ").append(msg.getURL().toExternalForm()).toString(), ex);
                    teardown();
                    Thread.currentThread().interrupt();
                }
            }
        }

        private byte[] doRequest() {
            byte[] data = new byte[0];
            setup();
            MsgGetRemoteFile response;
            try {
                protocol.send(request);
                response = null;
            }
            catch (IOException ex) {
                Log.warn(LOG_ID, "Failed to send request", ex);
                teardown();
                return data;
            }
            try {
                response = queue.take();
            }
            catch (InterruptedException ex) {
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
                    }
                    catch (InterruptedException ex) {
                        Log.warn(LOG_ID, ex);
                        Thread.currentThread().interrupt();
                    }
                }
            }
            protocol.removeListener(this);
        }

        private String getThreadName() {
            return new StringBuilder("Download: ").append(request.getURL().toExternalForm())
                    .append(" (").append(downloadService.hashCode()).append(")").toString();
        }

        private boolean isValidResponse(MsgGetRemoteFile response) {
            if(response.isRequest() || response.hasException()) {
                return false;
            }
            if(response.hasData()) {
                CRC32 checksum = new CRC32();
                checksum.update(response.getData(), 0, response.getData().length);
                if(checksum.getValue() == response.getChecksum()) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class UpgradeManifest {
        
        private final static Pattern NEW_LINE = Pattern.compile("\n");
        private final static Pattern FIELDS = Pattern.compile("\t");
        
        private final String version;
        private final String url;
        private final String[] jarURLs;
        private final String commandLineArgument;
        private int javaSpecificationVersion = 0;
        
        UpgradeManifest(byte[] bytes) {
            this(new String(bytes, StandardCharsets.UTF_8));
        }

        private UpgradeManifest(String data) {
            this(NEW_LINE.split(data));
        }
        
        // Line 1: version, URL and Java spec version (tab separated); line 2: jar URLs; line 3: command line
        private UpgradeManifest(String[] lines) {
            final String[] parts = FIELDS.split(lines[0]);
            version = parts[0];
            url = parts[1];
            if(parts.length > 2) {
                final String[] specStrings = parts[2].split("\\.");
                if(specStrings.length > 1) {
                    javaSpecificationVersion = Integer.parseInt(specStrings[1]);
                }
                else {
                    javaSpecificationVersion = Integer.parseInt(specStrings[0]);
                }
            }
            jarURLs = lines.length > 1 ? FIELDS.split(lines[1]) : new String[0];
            commandLineArgument = lines.length > 2 ? lines[2] : "";
        }

        public String getVersion() {
            return version;
        }

        public boolean hasVersion() {
            if(version != null && !"".equals(version)) {
                return true;
            }
            return false;
        }

        public String getURL() {
            return url;
        }

        public int getJavaSpecificiatinVersion() {
            return javaSpecificationVersion;
        }

        public String[] getJarURLs() {
            return jarURLs;
        }
        
        public String getCommandLineArgument() {
            return commandLineArgument;
        }
    }
}
