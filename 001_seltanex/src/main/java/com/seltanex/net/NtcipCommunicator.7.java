package com.seltanex.net;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

public class NtcipCommunicator extends MessageBoardCommunicator {

    // Variables and declarations for keeping track of traffic between the driver and message board.
    private volatile long timeOfLastRequest = System.nanoTime() - timeout_window;
    /**
     * Both stamps start one timeout window in the past, so a new communicator does not look like
     * it has just had traffic.
     */
    private volatile long timeOfLastResponse = System.nanoTime() - timeout_window;

    // NTCIP object definitions instance to use for constructing object definitions of various types for communication
    NtcipObjectDefinitions ntcipObjs;

    // The message board display information for a given unit
    private MessageBoardDisplayInfo mbDisplayInfo;

    // This quirks instance contains information that is unique to certain signs/sign sizes. Default quirks include basic NTCIP operations
    // and will handle most NTCIP signs; some signs and sign sizes may require specific quirks.
    protected NtcipQuirks quirks = new NtcipQuirks();

    // The default information for this NtcipCommunicator instance, to include pre-defined basic information
    // for use across the life of the communicator.
    NtcipBoardDefaultInfo defaultInfo;

    // Object for synchronizing uploading message with uploading graphic
    private final Object uploadLock = new Object();

    // The basic metadata for NTCIP communication
    protected String signType;
    protected int charCellHeight;
    protected int signHeight;

    private CommunicatorPreferences preferences;

    public ConnectionLog connectionLog;

    public PrintWriter writer;

    // Completed once the initial get of basic NTCIP data has finished.
    CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<>();

    // Inner class to encapsulate font index and status together for font management convenience
    public class FontIndexAndStatus {
        int index;
        int status;

        public FontIndexAndStatus(int index, int status) {
            this.index = index;
            this.status = status;
        }
    }

    /**
     * Writes the message to a sign slot and returns a Message holding the MULTI text that was
     * sent.
     */
    private Sequence setMessage(Sequence message) throws IOException, ActionFailedException
    {
        int memType = 3;
        int slot = quirks.getDefaultChangeableSlot(); // Default
        String text = message.getMessageText();

        // A "_blank" title returns a BlankSequence right away, so memType 7 and slot 255 are set
        // but never sent to the sign.
        if (message.getTitle().equals("_blank")){

            memType = 7;
            slot = 255;

            return new BlankSequence();

        } else if (message.getTitle().startsWith("NTCIP Library-")) {

            String s = message.getTitle();
            // Titles have the form "NTCIP Library-<memType>-<slot>", e.g. "NTCIP Library-3-12"
            // gives memType 3 and slot 12. A title without two dashes or with non-numeric parts
            // throws here, before the lock is taken.
            memType = Integer.parseInt(s.substring(s.indexOf('-')+1, s.lastIndexOf('-')));
            slot = Integer.parseInt(s.substring(s.lastIndexOf('-')+1, s.length()));

        }

        synchronized (messages) {
            try {

                String title = message.getTitle();
                // Any other title is looked up under the default changeable slot's cache key, so a
                // free-text message reuses what is cached for that slot.
                if ( !message.getTitle().startsWith("NTCIP Library-") ){
                    title = "NTCIP Library-3-" + quirks.getDefaultChangeableSlot();
                }
                if (messages.containsKey(title)) {
                    // Use the cached message string from the "messages" table
                    text = messages.get(title);
                    // A cache hit sends the cached MULTI text to the memType and slot parsed from
                    // the title, or to the defaults.
                    defineAndActivateMessage(memType, slot, text, "NTCIP", 1);
                } else {
                    // A cache miss converts the plain text to MULTI for this display and always
                    // writes it to memType 3 in the default changeable slot, whatever the title
                    // said.
                    text = (new Message(new StaticString(message.getMessageText()), message.getTitle(), 1)).toMulti(mbDisplayInfo).toString();
                    defineAndActivateMessage(3, quirks.getDefaultChangeableSlot(), text, "NTCIP", 1);
                }
            } catch (Exception e) {
                logError(e.getMessage());
                e.printStackTrace();
            }
        }

        // When the text is empty the caller's own sequence comes back unchanged.
        if (!text.isEmpty()){
            return new Message(new MultiString(text), message.getTitle(), 1);
        }
        return message;
    }

    @Override
    public void setArrowPattern(int pattern) throws IOException, ActionFailedException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void requestCurrentTime() throws IOException {
        logInfo("***METHOD CALL***");
        requestIn(13);
    }

    @Override
    public void requestFlashingBeaconsStatus(int outOfDateLimit) throws IOException {
        logInfo("***METHOD CALL***: ("+outOfDateLimit+")");
        requestIn(14);
    }

    @Override
    public void setTime(long l, TimeZone timeZone) throws IOException {
        logInfo("***METHOD CALL***: ("+l + ", " + timeZone);

        if (set(ntcipObjs.globalTime, l)) {
            logInfo("The time on the unit was successfully set to " + l);
        } else {
            logInfo("Unable to set the unit time to " + l);
        }
        if (set(ntcipObjs.stdTimeZone, timeZone)) {
            logInfo("The timezone on the unit was successfully set to " + timeZone);
        } else {
            logInfo("Unable to set the unit timezone to " + timeZone);
        }

    }

    @Override
    public void requestFontsDigest() throws IOException {
        logInfo("***METHOD CALL***");
        requestIn(15);
    }

    @Override
    public void requestFontsDescription() {
        requestFontsDescription(true);
    }

    @Override
    public void requestFontsDescription(boolean ntcipOnly) {
        logInfo("***METHOD CALL***: ("+ntcipOnly+")");
        requestIn(16);
    }

    @Override
    public void requestFont(FontDescriptionBlock description) throws IOException {
        logInfo("***METHOD CALL***: ("+description.fontName+")");
        requestIn(17, description);
    }

    @Override
    public void requestPixelFailureReport() throws IOException {
    }

    @Override
    public void requestEnergyReport(boolean batteryVolts, boolean batteryWatts, boolean solarVolts, boolean solarWatts, int limit, int coalesceCount) throws IOException {
    }

    @Override
    public long getTimeOfLastTraffic() {
        // Both stamps come from System.nanoTime, so they are only meaningful relative to each
        // other or to another nanoTime reading, not as wall-clock times.
        return Math.max(timeOfLastResponse, timeOfLastRequest);
    }

    @Override
    public long getTimeofLastReceivedTraffic() {
        return timeOfLastResponse;
    }

    @Override
    public long getTimeOfLastSentTraffic() {
        return timeOfLastRequest;
    }

    @Override
    public void beginRequestBlock() {

    }

    @Override
    public void endRequestBlock() {

    }

    @Override
    public void requestOverrideMessage(int which) throws IOException {
        logInfo("***METHOD CALL***: ("+which+")");
        invokeOverrideMessage(which,"");
    }

    @Override
    public void requestDefaultMessage(int boardIndex) throws IOException {
        logInfo("***METHOD CALL***: ("+boardIndex+")");
        requestIn(18, boardIndex);
    }

    @Override
    public void requestScheduleList(int boardIndex) throws IOException {

    }

    @Override
    public void insertSchedule(int boardIndex, Schedule s) throws IOException {

    }

    @Override
    public void removeSchedule(int boardIndex, Schedule s) throws IOException {

    }

    @Override
    public void requestReconnection() throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public boolean usingScheduling() {
        logInfo("***METHOD CALL***");
        return false;
    }

    @Override
    public InfoFileManagementPacket manageFile(InfoFileManagementPacket p) throws IOException {
        logInfo("***METHOD CALL***");
        return null;
    }

    @Override
    public Sequence getMessage(String libraryName, String messageTitle) {
        logInfo("***METHOD CALL***: ("+libraryName+", "+messageTitle+")");
        int memType;
        int slot;
        if (libraryName == null || libraryName.isEmpty()){
            libraryName = "Working";
        }

        String msg = "";

        try {
            if (messageTitle.equals("_blank")){
                    msg = getMsgString(7, 255);

                    return new BlankSequence();

            } else {

                // Wait for any unfinished image upload
                try {
                    synchronized(uploadLock){
                        // Waits up to 10 seconds for notify on uploadLock. If no upload is
                        // running, it still blocks for the full timeout, and an interrupt ends the
                        // wait early without failing.
                        uploadLock.wait(10000);
                    }
                } catch (InterruptedException e1) {
                }

                if (libraryName.equals("NTCIP Graphics")){

                    // Every non-digit is stripped from the title, e.g. "Graphic 12" gives 12. A
                    // title with no digits throws NumberFormatException, which the IOException
                    // handler does not catch.
                    int graphicNum = Integer.parseInt(messageTitle.replaceAll("[^0-9]", ""));

                    Image img = constructBitmapImage(graphicNum);
                    if (img != null) {
                        Message messageFinal = new Message(new Image(img), messageTitle, 255);

                        // The graphic is activated on the sign as well as returned to the caller.
                        invokeMessage(libraryName, messageFinal);

                        return messageFinal;
                    } else {
                        return null;
                    }

                } else {

                    //Takes the library message title and parses the memtype and the slot parts of the name

                    if (messageTitle.startsWith("NTCIP Library-")) {

                        memType = Integer.parseInt(messageTitle.substring(messageTitle.indexOf('-')+1, messageTitle.lastIndexOf('-')));
                        slot = Integer.parseInt(messageTitle.substring(messageTitle.lastIndexOf('-')+1, messageTitle.length()));

                    } else {

                        memType = 3;
                        slot = quirks.getDefaultChangeableSlot();

                    }

                    // In case the message is in cache, get it and send it back
                    synchronized (messages) {
                        // The cache is keyed by the full title, so only "NTCIP Library-3-<n>"
                        // titles filled by getLibraryList hit. Any other title reads memType 3 in
                        // the default changeable slot from the sign.
                        if (messages.containsKey(messageTitle)) {
                            msg = messages.get(messageTitle);
                        } else {
                            //Otherwise, get it from the sign
                            msg = getMsgString(memType, slot);
                        }
                    }

                    // An empty pattern matches only the empty string, so this test means "msg is
                    // not empty".
                    if (!msg.matches("")) {

                        MultiString string = new MultiString(msg);

                        Message m = new Message(string, messageTitle, 255);
                        return m;
                    }

                }
            }

        } catch (IOException e) {
            logError(e.getMessage());
        }

        logInfo("Returned no sequence for: ("+libraryName+", "+messageTitle+")");
        return null;
    }

    @Override
    public void requestArrowPattern() throws IOException {
        logInfo("***METHOD CALL***");

    }

    @Override
    public void requestArrowBoardIntensityControl() throws IOException {
        logInfo("***METHOD CALL***");

    }

    @Override
    public void setFontList(String font_set) throws IOException {
    }

    @Override
    public void rebootUnit() throws IOException {
        logInfo("***METHOD CALL***");
        requestIn(19);
    }

    @Override
    public boolean setCommunicationPassword(byte[] secret) throws IOException {
        logInfo("***METHOD CALL***: ("+secret+")");
        // The secret bytes are decoded as UTF-8 and written as the SNMP community name.
        return setCommunityName(new String(secret, "UTF-8"));
    }

    @Override
    public void requestNtcipStatus() throws IOException {
        logInfo("***METHOD CALL***");
        invokeNtcipStatus(true);
    }

    @Override
    public void requestSources() throws IOException {
        logInfo("***METHOD CALL***");
        invokeConfigurationVariable("Power Source", getPowerSource());
    }

    @Override
    public LibrarianProtocol getLibrarian() {
        logInfo("***METHOD CALL***");
        return null;
    }

    /**
     * The message cache.
     * Message title -> MULTI string representation of the message.
     */
    private volatile HashMap<String,String> messages = new HashMap<String, String>(150);
    /** The time when the message library was last updated. */
    protected long ntcip_library_last_updated_time;



    @Override
    public void requestListOfLibraries() throws IOException {
        logInfo("***METHOD CALL***");

        String[] libraries = {"Working", "Fixed"};
        invokeListOfLibraries(libraries);
    }

    // Temporary list for library population display
    volatile ArrayList<String> tempList = new ArrayList<>();

    @Override
    public String[] getLibraryList(String libraryName) {
        logInfo("***METHOD CALL***: ("+libraryName+")");

        //Returns a list of string representations of Multi strings
        //containing message information from the sign (library entry format),

        String[] messageList = {};

        //If basic NTCIP information hasn't been completed, return and set an error
        //to reflect that the user can't retrieve messages from the library
        if (!basicDefInfo.isDone()) {
            invokeOperationStatus(0, 4);
            return messageList;
        }

        if (libraryName.equals("Working") || libraryName.equals("")){
            tempList = new ArrayList<String>();

            synchronized (messages) {
                // The cache is rebuilt from scratch, so it never holds stale slot text from an
                // earlier listing.
                messages.clear();
            }

            // The slot limit is the smaller of the quirks limit and what the sign reports.
            int max = Math.min(quirks.getMaxChangeMsgLimit(), defaultInfo.maxChangeMsgs);

            // Slots the user prefers to see, if any
            ArrayList<Integer> prefSlots = new ArrayList<>();

            try {
                if(preferences != null && preferences.getMessageSlotPreferences() != null) {
                    for (int i = 0; i < preferences.getMessageSlotPreferences().length; i++) {
                        prefSlots.add(preferences.getMessageSlotPreferences()[i]);
                    }
                    Collections.sort(prefSlots);

                    // Set the number to display to 1 more past whatever the maximum index preferred slot is.
                    max = prefSlots.get(prefSlots.size()-1) + 1;
                }
            } catch (Exception e) {
                logError(e.getMessage());
            }

            logInfo("The sign is reporting up to "+ defaultInfo.maxChangeMsgs +
                    ". After adjusting for user preferences, if appropriate, we will display "+max+" in the message center.");

            // Read each allowed changeable slot, starting at slot 1
            for (int i = 1; i < max; i++){

                if (quirks.getBlacklistedChangeableMsgs().contains(i)) continue;
                if (!prefSlots.isEmpty() && !prefSlots.contains(i)) continue;

                // Reads columns 2, 3 and 7 of each changeable message row in one request. Each
                // entry is "slot:::col2:::col3:::col7".
                OidObject[] messageObjects = {ntcipObjs.messageTable(3, i)[2],
                            ntcipObjs.messageTable(3, i)[3],
                            ntcipObjs.messageTable(3, i)[7]
                    };

                Object[] o;

                try {
                    o = ListConverter.ConvertObject.listToFixed(get(messageObjects));

                    String s = i+":::"+o[0].toString()+":::"+o[1].toString()+":::"+o[2].toString();
                    tempList.add(s);
                    synchronized(messages)
                    {
                        // Only the column 2 value is cached as the slot's MULTI text, under the
                        // key that getMessage and setMessage look up.
                        messages.put("NTCIP Library-3-"+i, o[0].toString());
                    }
                    logInfo("Temporarily storing the location of the message in slot "+i);
                } catch (IOException e) {
                    logError(e.getMessage());
                } catch (Exception e){
                    logError(e.getMessage());
                }
            }
            ntcip_library_last_updated_time = System.currentTimeMillis();
        } else if (libraryName.equals("Fixed")) {
            // Get permanent message information to meet the message library request

            int numPermMsgs = defaultInfo.numPermMsgs;
            // Assumes permMsgs holds at least numPermMsgs entries.
            messageList = new String[numPermMsgs];

            for (int i=0; i<(defaultInfo.numPermMsgs); i++){
                messageList[i] = defaultInfo.permMsgs[i].msgMulti;
            }

            return messageList;
        } else if (libraryName.equals("NTCIP Cached")){
            logInfo("Cached messages information (in String format): "+tempList);
            logInfo("Sending the cached messages.");
        }
        return ListConverter.ConvertString.listToFixed(tempList);
    }

    @Override
    public void requestSoftwareVersion() throws IOException {
        logInfo("***METHOD CALL***");

        invokeConfigurationVariable("Software Version", ((NtcipQuirks)quirks).version);
    }

    @Override
    public void upgradeUnit(byte[] data) throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void requestConnectionStatus() {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void verifyConnectionStatus() {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void confirmLibraryCache() throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void setUniqueID(long id) throws IOException {
        logInfo("***METHOD CALL***: ("+id+")");
    }

    @Override
    public void requestUnitID() throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void resetConnectionWatchdog(int timeout) throws IOException {
        logInfo("***METHOD CALL***: ("+timeout+")");
    }

    @Override
    public void debug() {
        debug = true;
    }

    @Override
    public void requestNtcipCommunityString() throws IOException {
        logInfo("***METHOD CALL***");
        invokeNtcipCommunityString(getCommunityName());
    }

    @Override
    public void setConnectionLog(ConnectionLog log) {
        connectionLog = log;
        writer = log.getPrintWriter();
    }

    @Override
    public void requestBaseNtcipUnitData() throws IOException {

        logInfo("MessageBoard requesting to verify base NTCIP unit data.");
        requestIn(20);
    }

    /**
     * Reads the module make, model and version from the sign.
     */

    public ArrayList<Object> getBaseNtcipUnitData() throws IOException{

        return get(new OidObject[] {ntcipObjs.moduleMake,ntcipObjs.moduleModel,ntcipObjs.moduleVersion});
    }

    @Override
    public void requestMessageBoardType() throws IOException {
        logInfo("***METHOD CALL***");
        requestIn(21);
    }

    @Override
    public void requestCharacterCells() throws IOException {
        logInfo("***METHOD CALL***");
    }

    protected int getCharCellHeight() throws IOException {
        try {
            return (Integer) get(ntcipObjs.characterHeight);
        } catch (UnsupportedObjectException e){
            // 7 and 5 are the fallbacks only when the sign rejects the object as unsupported.
            // Other request failures still propagate.
            return 7; // Fallback guess at the height when the sign does not support the object
        }
    }
    protected int getCharCellWidth() throws IOException {
        try {
            return (Integer) get(ntcipObjs.characterWidth);
        } catch (UnsupportedObjectException e){
            return 5; // Fallback guess at the width when the sign does not support the object
        }
    }

    /**
     * Set time on the sign, if the quirks allow it.
     */

    public boolean setTime(int time){

        if(quirks.isTimeSettable()){
            try {
                return set(ntcipObjs.globalTime, time);
            } catch (RequestFailedException e) {
                logError(e.getMessage());
            }
        }
        return false;
    }

    public boolean setTimeZone(TimeZone timeZone){

        // The raw offset is in milliseconds, so it is converted to seconds, e.g. UTC-5 gives
        // -18000. Daylight saving is not included.
        int timeOffset = timeZone.getRawOffset()/1000;

        try {
            return set(ntcipObjs.stdTimeZone, timeOffset);
        } catch (RequestFailedException e) {
            logError(e.getMessage());
        }

        return false;
    }

    public boolean setCommunityName(String community){
        try {
            return set(ntcipObjs.communityName, community);
        } catch (RequestFailedException e) {
            logError(e.getMessage());
        }
        return false;
    }

    public String[] getFontNames(ArrayList<Integer> validFontNums){

        // Look up the names of the given font numbers, with spaces removed.

        int[] fontNumbers = ListConverter.ConvertInteger.listToFixed(validFontNums);
        OidObject[] nameOids = new OidObject[fontNumbers.length];

        for (int i = 0; i < nameOids.length; i++) {
            nameOids[i] = ntcipObjs.fontTable(fontNumbers[i])[2];
        }

        String[] fontNames = new String[fontNumbers.length];

        try {
            ArrayList<Object> responses = get(nameOids);
            // Spaces are removed from the names, e.g. "Font 7" becomes "Font7". If fewer responses
            // than requested come back, the trailing entries stay null.
            for (int i = 0; i < responses.size(); i++) {
                fontNames[i] = responses.get(i).toString().replaceAll(" ", "");
            }

            return fontNames;

        } catch (RequestFailedException e) {
            logError("Request for all font names failed: " + e.getMessage());
            return new String[0];
        } catch (Exception e) {
            logError("An unexpected exception occurred when processing the response from a sign for font names: " + e.getMessage());
            return new String[0];
        }
    }

    public ArrayList<FontIndexAndStatus> getAllFontStatuses(boolean updating) throws IOException {

        // Generate a list of what status each font is in (numbers from 1-255)

        ArrayList<FontIndexAndStatus> fontIndexes = new ArrayList<>();
        ArrayList<Integer> badFonts = quirks.getBlacklistedFonts();

        ArrayList<OidObject> fontStatusOids = new ArrayList<>();
        // Blacklisted indices are left out of the request, so the list position no longer matches
        // the font number once any font is skipped.
        for (int i = 1; i <= 255; i++) {
            if (!badFonts.contains(i)) {
                fontStatusOids.add(ntcipObjs.fontTable(i)[7]);
            }
        }

        try {
            ArrayList<Object> fontStatuses;
            // The status of all possible font indices is requested, even those that do not have a defined font.
            // If the sign reports some of them as unsupported, an "unsupported" entry is added to the font status array.
            try {
                fontStatuses = get(ListConverter.ConvertOidObject.listToFixed(fontStatusOids));
            } catch (UnsupportedObjectException e) {
                fontStatuses = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(fontStatusOids), true);
                addUnsupportedOids(fontStatuses, updating);
            }

            for(int i = 0; i < fontStatuses.size(); i++){
                if(fontStatuses.get(i).toString().startsWith("This object is not supported by the sign: ") || fontStatuses.get(i).toString().startsWith("PDU error")){
                    // Unsupported or error entries are treated as status 1 so the int cast below
                    // cannot fail on a text entry.
                    fontStatuses.set(i, 1);
                }
                // The index is the list position plus one. That is the real font number only when
                // no font before it was blacklisted.
                FontIndexAndStatus fontObj = new FontIndexAndStatus(i+1, (int) fontStatuses.get(i));
                fontIndexes.add(fontObj);
            }

        } catch (RequestFailedException e) {
            logError(e.getMessage());
        }

        return fontIndexes;
    }

    /**
     * Returns the font numbers whose height fits the sign. The known list from the quirks is used
     * only when it is non-empty and trustQuirks is set. As a side effect, this refreshes fontList.
     */
    public int[] getValidFontNums(boolean trustQuirks, boolean updating) throws IOException {

        // Determine which fonts are usable on the sign with the given height.

        ArrayList<Integer> fontNumsList = new ArrayList<Integer>();
        ArrayList<Object> names = new ArrayList<>();

        if (!quirks.getKnownValidFontNums().isEmpty() && trustQuirks) {

            fontNumsList = quirks.getKnownValidFontNums();

        } else {

            // Statuses of all fonts of indices 1-255, not just valid ones
            ArrayList<FontIndexAndStatus> fonts = getAllFontStatuses(updating);

            ArrayList<Integer> goodFontStatus = new ArrayList<>();
            for (int i = 0; i < fonts.size(); i++){
                // Only statuses 4, 5, 6 and 11 count as usable fonts.
                if (fonts.get(i).status == 4
                        || fonts.get(i).status == 5
                        || fonts.get(i).status == 6
                        || fonts.get(i).status == 11){
                    goodFontStatus.add(fonts.get(i).index);
                }
            }

            ArrayList<OidObject> o = new ArrayList<>();
            for (int i = 0; i < goodFontStatus.size(); i++) {
                o.add(ntcipObjs.fontTable(goodFontStatus.get(i))[2]);
            }

            try {
                names = get(o);
            } catch (UnsupportedObjectException e) {
                names = getWithUnsupported(o, true);
                addUnsupportedOids(names, updating);
            }

            for (int i = 0; i < names.size(); i++) {

                // A font whose name is empty is treated as undefined and dropped.
                if (!names.get(i).toString().isEmpty()) {
                    // The font number is read back from the last component of the OID, not from
                    // the list position, so skipped indices cannot shift it.
                    fontNumsList.add(Integer.parseInt(o.get(i).oid.substring(o.get(i).oid.lastIndexOf('.') + 1)));
                }
            }
        }

        OidObject[] fontHeightOids = new OidObject[fontNumsList.size()];
        for (int i = 0; i < fontNumsList.size(); i++) {
            fontHeightOids[i] = ntcipObjs.fontTable(fontNumsList.get(i))[3];
        }

        ArrayList<Object> heights;
        try {
            heights = get(fontHeightOids);
        } catch (UnsupportedObjectException e) {
            heights = getWithUnsupported(fontHeightOids, true);
            addUnsupportedOids(heights, updating);
        }
        fontNumsList.clear();

        int maxHeight = 0;
        // Character-cell signs limit fonts to the cell height. All other types use the whole sign
        // height.
        if("charcell".equals(signType)){
            maxHeight = charCellHeight;
        }
        else{
            maxHeight = signHeight;
        }

        fontList.clear();
        for (int i = 0; i < heights.size(); i++) {
            // Assumes every height response is an Integer. An unsupported-object entry here would
            // throw ClassCastException.
            if (((Integer)heights.get(i)) <= maxHeight) {
                fontNumsList.add(Integer.parseInt(fontHeightOids[i].oid.substring(fontHeightOids[i].oid.lastIndexOf('.') + 1)));
            }
        }

        // fontList is replaced with the names of the fonts that passed the height filter, in the
        // same order as the returned numbers.
        fontList = ListConverter.ConvertString.fixedToList(getFontNames(fontNumsList));
        logInfo("LIST OF VALID FONT NUMBERS: " + fontNumsList.toString());

        int[] fontNums = new int[fontNumsList.size()];

        for (int i = 0; i < fontNumsList.size(); i++) {
            fontNums[i] = fontNumsList.get(i);
        }

        return fontNums;
    }
    // List of font names on the sign
    ArrayList<String> fontList = new ArrayList<>();
}
