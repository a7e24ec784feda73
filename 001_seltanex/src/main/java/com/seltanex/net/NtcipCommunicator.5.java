package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.UnsupportedObjectException;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

/**
 * Talks to an NTCIP sign. Request handling gates on two futures: basicDefInfo (default sign
 * information loaded) and fontDefInfo (font information loaded). Until they complete, gated
 * requests answer with operation status 4 instead of touching defaultInfo.
 */
public class NtcipCommunicator extends MessageBoardCommunicator {
    NtcipObjectDefinitions ntcipObjs;
    protected UnitData unitData;
    boolean connected = false;
    private MessageBoardDisplayInfo mbDisplayInfo;
    protected NtcipQuirks quirks = new NtcipQuirks();
    NtcipBoardDefaultInfo defaultInfo;
    protected String signType;
    FontRequestThread fontReqThread = new FontRequestThread();

    /**
     * Completion only matters through isDone(); the Boolean value is never read here. A request
     * that arrives before completion is answered with status 4, not queued.
     */
    CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<>();
    CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<>();

    boolean alreadyVerifiedBaseUnitData = false;

    /**
     * Maps a message name to its MULTI text. Request type 4 checks it before falling back to the
     * "NTCIP Library-" name form.
     */
    private volatile HashMap<String, String> messages = new HashMap<>(150);
    protected long ntcip_library_last_updated_time;

    ArrayList<String> fontList = new ArrayList<>();

    /**
     * Address of one message-table entry: the memory type and the message number within that
     * memory.
     */
    public static class MessageLocation {
        public int memType;
        public int msgNum;

        public MessageLocation(int memType, int msgNum) {
            this.memType = memType;
            this.msgNum = msgNum;
        }
    }

    /*
     * Input
     */

    @SuppressWarnings("deprecation")
    public void requestIn(int request_type, Object... args) {
        // While disconnected, this only reports status 254. Execution does not stop, so the
        // request is still submitted below and may fail with status 2.
        if (!connected) {
            invokeOperationStatus(0, 254);
        }
        // Every call builds a new single-thread executor. The work therefore runs off the caller's
        // thread, and separate requests have no ordering between them.
        Executors.newSingleThreadExecutor().submit(() -> {
            try {
                // Requests that need the default sign information to be loaded first
                switch (request_type) {
                // These types read defaultInfo fields, which are usable only once the basic
                // default information has loaded.
                case 1:
                case 10:
                case 21:
                    if (!basicDefInfo.isDone()) {
                        invokeOperationStatus(0, 4);
                        return;
                    }
                    break;
                // These types also need font data: validFontNums, fontList, or the fonts
                // themselves.
                case 5:
                case 11:
                case 12:
                case 15:
                case 16:
                case 17:
                    if (!basicDefInfo.isDone() || !fontDefInfo.isDone()) {
                        invokeOperationStatus(0, 4);
                        return;
                    }
                    break;
                }
                switch (request_type) {
                // -12345 is the sentinel for an unavailable reading. It is passed on unscaled so
                // the receiver can recognize it. Otherwise the reading is in hundredths of a volt,
                // so 1275 becomes 12.75.
                case 0:
                    int volts = getSignVolts();
                    if (volts == -12345) {
                        invokeBatteryVoltage(volts);
                        return;
                    }
                    invokeBatteryVoltage(volts / 100.0);
                    invokeConfigurationVariable("Power Source", getPowerSource());
                    return;
                case 1: {
                    String value = "";
                    String id = args[0].toString();
                    // Each setting answers to both its MULTI name and its Default name.
                    if (id.equals("MULTI Page On Time") || id.equals("Default Page On Time")) {
                        value = defaultInfo.defaultPageOnTime + "";
                    } else if (id.equals("MULTI Page Off Time") || id.equals("Default Page Off Time")) {
                        value = defaultInfo.defaultPageOffTime + "";
                    } else if (id.equals("MULTI Font") || id.equals("Default Font")) {
                        value = defaultInfo.defaultFont + "";
                    } else if (id.equals("MULTI Justification Line") || id.equals("Default Line Justification")) {
                        value = defaultInfo.defaultLineJustification + "";
                    } else if (id.equals("MULTI Justification Page") || id.equals("Default Page Justification")) {
                        value = defaultInfo.defaultPageJustification + "";
                    } else if (id.equals("Module Row Count")) {
                        // Fixed answers for features this sign type does not report.
                        value = "1";
                    } else if (id.equals("Modules Per Row")) {
                        value = "1";
                    } else if (id.equals("Compass Reading")) {
                        value = "N/A";
                    } else if (id.equals("Can Upgrade FPGA")) {
                        value = "false";
                    } else if (id.equals("EMS Data Available")) {
                        value = "false";
                    } else if (id.equals("Display Intensity Override")) {
                        value = "-1";
                    } else if (id.equals("Scrolling Enabled")) {
                        value = "true";
                    } else if (id.equals("Power Source")) {
                        value = getPowerSource() + "";
                    } else if (id.equals("Request Pixel Failure Data Available")) {
                        value = "false";
                        // Reported as available only when the pixel-failure table has at least one
                        // row.
                        if (getNumRowsPixFailTable() > 0) {
                            value = "true";
                        }
                    } else if (id.equals("Modules Can Do Pixel Failure Detection")) {
                        value = "false";
                        // -1 from getPixTestActiv means pixel testing is not supported.
                        if (getPixTestActiv() != -1) {
                            value = "true";
                        }
                    } else if (id.equals("Incremental Pixel Failure Detection Mode")) {
                        value = "off";
                    } else if (id.equals("Manufacturer")) {
                        value = ((NtcipQuirks) quirks).manufacturer;
                    } else if (id.equals("Model")) {
                        value = ((NtcipQuirks) quirks).model;
                    } else if (id.equals("Version")) {
                        value = ((NtcipQuirks) quirks).version;
                    } else if (id.equals("Sign Type")) {
                        value = getSignTypePrettyPrinted();
                    } else if (id.equals("Sign Access")) {
                        value = getSignAccess();
                    } else if (id.equals("Default Background Color")) {
                        value = get(ntcipObjs.defaultBackgroundColor).toString();
                    } else if (id.equals("Default Foreground Color")) {
                        value = get(ntcipObjs.defaultForegroundColor).toString();
                    } else if (id.equals("Default Flash On Time")) {
                        value = get(ntcipObjs.defaultFlashOnTime).toString();
                    } else if (id.equals("Default Flash Off Time")) {
                        value = get(ntcipObjs.defaultFlashOffTime).toString();
                    } else if (id.equals("Font Info")) {
                        try {
                            // This break leaves only the if/else chain inside case 1. Execution
                            // still reaches invokeConfigurationVariable with value "", right after
                            // status 4 has been reported.
                            if (!fontDefInfo.isDone()) {
                                invokeOperationStatus(0, 4);
                                break;
                            }
                            StringBuilder sb = new StringBuilder();
                            // Output looks like "3::::Name~5::::Other~". It assumes validFontNums
                            // and fontList are parallel arrays of equal length.
                            for (int i = 0; i < defaultInfo.validFontNums.length; i++) {
                                sb.append(defaultInfo.validFontNums[i] + "::::" + defaultInfo.fontList[i] + "~");
                            }
                            value = sb.toString();
                        } catch (Exception e) {
                            throw new IOException("Problem compiling font information. " + e);
                        }
                    } else if (id.equals("NTCIP Library Cache Update Time")) {
                        value = this.ntcip_library_last_updated_time + "";
                    }
                    else if (id.startsWith("NTCIP-default-change")) {
                        boolean result = false;
                        try {
                            String[] parts = id.split("::::");
                            if (parts[1].startsWith("Default Background Color")) {
                                result = set(ntcipObjs.defaultBackgroundColor, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Foreground Color")) {
                                result = set(ntcipObjs.defaultForegroundColor, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Flash On Time")) {
                                result = set(ntcipObjs.defaultFlashOnTime, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Flash Off Time")) {
                                result = set(ntcipObjs.defaultFlashOffTime, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Font")) {
                                // "Default Font" is matched by prefix, so the order of these
                                // startsWith checks matters if the names ever share prefixes.
                                result = set(ntcipObjs.defaultFont, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Line Justification")) {
                                result = set(ntcipObjs.defaultLineJustification, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Page Justification")) {
                                result = set(ntcipObjs.defaultPageJustification, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Page On Time")) {
                                result = set(ntcipObjs.defaultPageOnTime, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Page Off Time")) {
                                result = set(ntcipObjs.defaultPageOffTime, Integer.parseInt(parts[2]));
                            }
                        } catch (Exception e) {
                            logError(e.getMessage());
                        }
                        if (result) {
                            value = "success";
                        } else {
                            value = "failure";
                        }
                    } else {
                        // Unknown ids are answered with an empty value rather than an error.
                        value = "";
                    }

                    invokeConfigurationVariable(id, value);
                    logInfo("Responded to a request for " + id + " by invoking with: " + value);
                    return;
                }
                case 2: {
                    // The currently displayed message is the one at the location the message-table
                    // source points to. Column 2 of that entry holds its MULTI text.
                    MessageLocation loc = parseMsgTblSrcForMsgLoc(get(ntcipObjs.msgTableSource).toString());
                    MultiString string = new MultiString(get(ntcipObjs.messageTable(loc.memType, loc.msgNum)[2]).toString());
                    invokeNowPlaying(0, new Message(string, string.getTitle(), 255));
                    return;
                }
                case 3: {
                    String libraryName = args[0].toString();
                    String[] messageList = getLibraryList(libraryName);
                    // The cached library and the unnamed library are both reported under the name
                    // "Working". The null check comes after equals, so a null name would already
                    // have failed on toString.
                    if (libraryName.equals("NTCIP Cached") || libraryName.equals("") || libraryName == null) {
                        invokeMessageList("Working", messageList);
                    } else {
                        invokeMessageList(libraryName, messageList);
                    }
                    return;
                }
                case 4: {
                    String libraryName = args[0].toString();
                    String messageName = args[1].toString();
                    Message message = null;
                    String msg = "";
                    if (libraryName.equals("NTCIP Graphics")) {
                        // Keeps only the digits of the name, so "Graphic 12" gives 12. A name with
                        // no digits throws NumberFormatException, which the outer catch does not
                        // handle.
                        int graphicNum = Integer.parseInt(messageName.replaceAll("[^0-9]", ""));
                        Image img = constructBitmapImage(graphicNum);
                        if (img != null) {
                            message = new Message(new Image(img), messageName, 255);
                        }
                    }
                    // The blank message is read from memory type 7, slot 255.
                    if (messageName.equals("_blank")) {
                        msg = getMsgString(7, 255);
                    } else if (messages.containsKey(messageName)) {
                        msg = messages.get(messageName);
                    } else if (messageName.startsWith("NTCIP Library-")) {
                        // name has the form "NTCIP Library-<memType>-<slot>"
                        String s = messageName;
                        // For "NTCIP Library-3-12", memType is 3 and slot is 12. The parse needs
                        // exactly two dashes around the numbers, so a dash inside the prefix would
                        // break it.
                        int memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
                        int slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
                        msg = getMsgString(memType, slot);
                    }
                    // A MULTI text, when found, replaces any graphic message built above.
                    if (!msg.matches("")) {
                        MultiString string = new MultiString(msg);
                        message = new Message(string, messageName, 255);
                    }

                    boolean found = false;
                    // The message is sent twice, once under "Working" and once under the empty
                    // library name.
                    if (message != null) {
                        found = true;
                        invokeMessage("Working", message);
                        invokeMessage("", message);
                    } else {
                        invokeNoSuchMessage(libraryName, messageName);
                    }
                    return;
                }
                case 5: {
                    int status = 0;
                    // Loading in progress wins over disconnection: status 4 before 1, and 0 when
                    // ready and connected.
                    if (!basicDefInfo.isDone() || !fontDefInfo.isDone()) {
                        status = 4;
                    } else if (!isConnected()) {
                        status = 1;
                    }
                    invokeOperationStatus(0, status);
                    return;
                }
                case 6:
                    invokePosition(getPosition());
                    return;
                case 7:
                    // The upper bits of the light-output reading are used. For example, 0x1F0
                    // becomes 0x1F.
                    invokePhotocellReading(getStatIllumLightOut() >> 4);
                    return;
                case 8: {
                    int temp = getTemperature();
                    if (temp == -12345) {
                        invokeTemperature(-12345.0);
                        return;
                    }
                    // The sign reports whole degrees Celsius, converted here to Fahrenheit. For
                    // example, 20 °C gives 68.0 °F.
                    Double degreesC = (double) temp;
                    Double degreesF = degreesC * 1.8 + 32.0;
                    invokeTemperature(degreesF);
                    return;
                }
                case 9: {
                    long up = getSysUptime();
                    if (up == -12345L) {
                        invokeUptime(-12345L);
                        return;
                    }
                    // Uptime is read in hundredths of a second and reported in seconds, so 12345
                    // becomes 123. The sentinel passes through unchanged.
                    invokeUptime(up / 100);
                    return;
                }
                case 10: {
                    int boardIndex = 0;
                    int boardWidth = defaultInfo.signWidthPx;
                    int boardHeight = defaultInfo.signHeightPx;
                    // Fixed values for frame delay and color depth: one bit per pixel and per
                    // color.
                    int frameDelay = 100;
                    int bitsPerPixel = 1;
                    int bitsPerColor = 1;
                    invokeSignDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
                    return;
                }
                case 11: {
                    invokeFontList(defaultInfo.fontList);
                    return;
                }
                case 12: {
                    invokeDefaultMULTIFontNumber(defaultInfo.defaultFont);
                    return;
                }
                case 13: {
                    // The selected zone is the 26th entry of the zone IDs whose raw offset equals
                    // getStdTimeZone() times 1000 milliseconds. An offset with fewer than 26
                    // matching zones throws ArrayIndexOutOfBoundsException, which the outer catch
                    // does not handle.
                    invokeCurrentTime(getGlobalTime() * 1000L, TimeZone.getTimeZone(TimeZone.getAvailableIDs(getStdTimeZone() * 1000)[25]));
                    return;
                }
                case 14: {
                    String msgTableSource = getMessageTableSource();
                    MessageLocation msgLoc = parseMsgTblSrcForMsgLoc(msgTableSource);
                    int beaconStatus = getBeaconStatus(msgLoc.memType, msgLoc.msgNum);
                    // Only status 1 counts as beacons on; any other value reports off.
                    if (beaconStatus == 1) {
                        invokeFlashingBeaconsOn(true);
                    } else {
                        invokeFlashingBeaconsOn(false);
                    }
                    return;
                }
                case 15: {
                    // Font work is queued on fontReqThread rather than done in this executor.
                    fontReqThread.pendFontInfoRequest(
                        new Runnable() {
                            @Override
                            public void run() {
                                int[] fontNums = defaultInfo.validFontNums;
                                try {
                                    MessageDigest md = MessageDigest.getInstance("MD5");
                                    OidObject[] fontVersionOids = new OidObject[fontNums.length];
                                    OidObject[] fontNameOids = new OidObject[fontNums.length];
                                    // Column 6 of each font-table row is read as the version and
                                    // column 2 as the name.
                                    for (int i = 0; i < fontNums.length; i++) {
                                        fontVersionOids[i] = ntcipObjs.fontTable(fontNums[i])[6];
                                        fontNameOids[i] = ntcipObjs.fontTable(fontNums[i])[2];
                                    }
                                    Object[] fontVersionIds = ListConverter.ConvertObject.listToFixed(get(fontVersionOids));
                                    Object[] fontNames = ListConverter.ConvertObject.listToFixed(get(fontNameOids));
                                    // The digest folds in one MD5 per font, in validFontNums
                                    // order. A different order or set of fonts therefore gives a
                                    // different digest. Spaces are removed from names before
                                    // hashing.
                                    for (int j = 0; j < fontNums.length; j++) {
                                        md.update(Utilities.calculateMd5((int) fontVersionIds[j], fontNames[j].toString().replaceAll(" ", ""), ((NtcipQuirks) quirks).manufacturer, defaultInfo.signType));
                                    }
                                    invokeFontsDigest(md.digest());
                                } catch (NoSuchAlgorithmException | IOException e) {
                                    logError(e.getMessage());
                                    // A failed read may mean validFontNums is stale, so it is
                                    // refreshed, but only while a link exists.
                                    if (connected) {
                                        logInfo("Font digest information failed. We are retrieving correct font numbers now.");
                                        try {
                                            correctValidFontNums();
                                        } catch (IOException e1) {
                                            logInfo("Couldn't retrieve valid font numbers:");
                                        }
                                    }
                                }
                            }
                        }, "Font Digest");
                    return;
                }
                case 16: {
                    fontReqThread.pendFontInfoRequest(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int[] fontNumbers = defaultInfo.validFontNums;
                                    FontDescriptionBlock[] fonts = new FontDescriptionBlock[fontNumbers.length];
                                    for (int i = 0; i < fontNumbers.length; i++) {
                                        FontInfoPackage f = getFontInfo(fontNumbers[i]);
                                        // One missing font aborts the whole description after the
                                        // font numbers are refreshed. No partial list is sent.
                                        if (f != null) {
                                            byte[] md5 = Utilities.calculateMd5(f.versionId, f.name, ((NtcipQuirks) quirks).manufacturer, defaultInfo.signType);
                                            fonts[i] = new FontDescriptionBlock(f, md5);
                                        } else if (connected) {
                                            logInfo("We expected to receive valid font info for font " + fontNumbers[i] + " but did not. We need to retrieve valid font numbers.");
                                            correctValidFontNums();
                                            return;
                                        }
                                    }
                                    // fonts is never null here. Slots for fonts that returned null
                                    // while disconnected remain null.
                                    if (fonts != null) {
                                        InfoFontsDescriptionPacket desc = new InfoFontsDescriptionPacket(fonts);
                                        invokeFontsDescription(desc);
                                    }
                                } catch (IOException e) {
                                    logError(e.getMessage());
                                }
                            }
                        }, "Fonts Description");
                    return;
                }
                case 17: {
                    FontDescriptionBlock description = (FontDescriptionBlock) args[0];
                    fontReqThread.pendFontDownloadRequest(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    logInfo("Now requesting font " + description.ntcipNumber);
                                    long start = System.nanoTime();
                                    // The true argument is passed straight to assembleDisplayFont.
                                    // The elapsed time is logged in whole seconds, rounded down.
                                    DisplayFont displayFont = assembleDisplayFont(description.ntcipNumber, true);
                                    long time = (System.nanoTime() - start);
                                    logInfo("It took " + time / 1000000000 + " seconds to download font " + description.fontName + " on " + unitData.id);
                                    if (displayFont != null) {
                                        invokeFont(displayFont);
                                    }
                                } catch (Exception e) {
                                    String err = "Couldn't assemble the display font. Exception: " + e;
                                    logError(err);
                                } finally {
                                    // The font's name is always removed from the pending set, even
                                    // on failure, so the same font can be requested again.
                                    synchronized (fontReqThread.pendingFontDownloadRequests) {
                                        fontReqThread.pendingFontDownloadRequests.remove(description.fontName);
                                    }
                                }
                            }
                        }, description.fontName);
                    return;
                }
                case 18: {
                    int boardIndex = Integer.parseInt(args[0].toString());
                    String s = "";
                    try {
                        MessageLocation loc = parseMsgTblSrcForMsgLoc(get(ntcipObjs.msgTableSource).toString());
                        // The default message is the displayed entry converted to readable text.
                        // Any failure reports "_blank" instead.
                        s = new MultiString(get(ntcipObjs.messageTable(loc.memType, loc.msgNum)[2]).toString()).getPrettyText();
                        invokeDefaultMessage(boardIndex, s);
                        return;
                    } catch (Exception e) {
                        invokeDefaultMessage(boardIndex, "_blank");
                        logError("Request failed. " + e.getMessage());
                        return;
                    }
                }
                case 19: {
                    resetController();
                    return;
                }
                case 20: {
                    // alreadyVerifiedBaseUnitData is never set in this file, so the first branch
                    // runs on every request.
                    if (!alreadyVerifiedBaseUnitData) {
                        try {
                            ArrayList<Object> o = get(new OidObject[] { ntcipObjs.moduleMake, ntcipObjs.moduleModel, ntcipObjs.moduleVersion });
                            invokeBaseNtcipUnitData(o.get(0).toString(), o.get(1).toString(), o.get(2).toString());
                            // If the sign's make, model or version differ from the quirks in use,
                            // the connection is torn down so that defaults and quirks can be
                            // rebuilt.
                            if (!quirks.equals(new Object[] { o.get(0).toString(), o.get(1).toString(), o.get(2).toString() })) {
                                logInfo("The base unit info data is incorrect and we need to be completely remade to reset default and quirks information that has propogated.");
                                handleDisconnection();
                            } else {
                                logInfo("Base unit info data matches.");
                            }
                            return;
                        } catch (UnsupportedObjectException e) {
                            logError("Request failed. " + e.getMessage());
                            return;
                        }
                    } else {
                        logInfo("We just requested the make, model and version from the sign for quirks.");
                        invokeBaseNtcipUnitData(((NtcipQuirks) quirks).manufacturer, ((NtcipQuirks) quirks).model, ((NtcipQuirks) quirks).version);
                        return;
                    }
                }
                case 21: {
                    invokeMessageBoardType(getSignTypeConstant(false), defaultInfo.charCellHeightPx, defaultInfo.charCellWidthPx);
                    return;
                }
                }
            } catch (IOException e) {
                // Status 2 reports the failure. Errors other than IOException thrown by the task
                // go unreported, because submit keeps them in the discarded Future.
                e.printStackTrace();
                logError("request type " + request_type + " failed. " + e);
                invokeOperationStatus(0, 2);
            }
        });
    }

    @Override
    public UnitData getUnitData() {
        logInfo("***METHOD CALL***");
        return unitData;
    }

    public void setMessageBoardDisplayInfo(MessageBoardDisplayInfo mb) {
        mbDisplayInfo = mb;
    }
}
