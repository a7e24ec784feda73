/*
 * Stands in for a connection to a message sign: it never talks to hardware, and request methods
 * that answer do so at once by calling the inherited invoke callbacks with fixed or randomly
 * generated values. Many other calls only log that they were made. The constructor seeds per-unit
 * state (displayed text, battery voltage, runtime, photocell, uptime, temperature and GPS
 * position), which later request methods report back as stored. Logging goes to the attached
 * connection log once setConnectionLog has supplied one; otherwise it goes to standard output, and
 * only when the inherited debug flag is on and a marker file exists.
 */
package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import org.snmp4j.smi.Integer32;

/**
 * Both the GPS choice and the displayed text depend on substrings of the unit id, so ids should be
 * picked with those checks in mind: "SameGps" shares one position and "Mock" selects random
 * message text.
 */
public class MockCommunicator extends MessageBoardCommunicator {
    private final static String LOG_ID = "MockCommunicator";
    /**
     * Set in the constructor before getPosition runs, because getPosition reads it to decide
     * whether to return the shared pos instead of a random point.
     */
    private boolean copyGpsPosition = false;
    /**
     * The fixed position handed out to every unit whose id contains "SameGps". It is a field
     * initializer, so it already exists when the constructor calls getPosition.
     */
    GpsPosition pos = new GpsPosition(40.950000,-76.950000,0);

    public ConnectionLog connectionLog;
    public PrintWriter writer;
    
    protected UnitData unitData;
    /**
     * The text that requestCurrentlyDisplayingMessage, getMessage, requestMessage and
     * requestDefaultMessage all report; none of the set-message methods change it.
     */
    String nowPlaying;
    /**
     * Zero means not yet chosen; requestBatteryVoltage regenerates a value in 12 to 13.5 whenever
     * this is not positive.
     */
    double voltage = 0;
    long runtime = 120L;
    /**
     * Negative until the first requestProjectedRuntime call stores a random value, which is then
     * reused on later calls.
     */
    private double projectedRuntime = -1;
    int photocell;
    long uptime;
    double temperature;
    GpsPosition position;
    /**
     * True when the unit id lacks "Mock". The only effect is a fixed displayed text instead of a
     * random entry from messages.
     */
    boolean mockProductionUnit = false;

    boolean connected = false;

    boolean asynchronousBatteryVoltage = false;
    boolean asynchronousDisplayNotification = false;
    boolean supportsBatteryHistory = true;

    /**
     * This is the file that is checked to see if we are on a developer's workstation.
     * If it exists, then we will print out all of the messages for the unit.
     */
    private final static File CASEYS_CONDITIONAL_TEST_FILE = new File("/home/testuser/conditional_test_file.txt");

    

    /**
     * Order matters here: unitData and copyGpsPosition must be set before getPosition, since it
     * reads unitData.id and the flag. The messages and pos field initializers have already run, so
     * getRandomMessageString and the shared position are usable. connectionLog is still null at
     * this point, so any logging from getPosition can only reach standard output.
     */
    public MockCommunicator(VpnPiercerOrganization org, UnitData d, CommunicatorPreferences preferences) {
        this.unitData = d;
        // Substring test, so an id like "MockSameGps2" sets both this flag and, via the next
        // check, the random-text path.
        if (d.id.contains("SameGps"))
        {
            copyGpsPosition = true;
        }
        if (!d.id.contains("Mock"))
        {
            mockProductionUnit = true;
        }
        if (mockProductionUnit)
        {
            nowPlaying = "SmartZone";
            Random r = new Random();
            // Gives a voltage in [12, 13.5), since nextDouble is in [0, 1); for example 0.4 gives
            // 12.6.
            this.voltage = 12d + 1.5d * r.nextDouble();
            this.runtime = 120l;
            this.photocell = 0;
            this.uptime = 0l;
            this.temperature = 98.6D;
            this.position = getPosition();
        }
        else
        {
            nowPlaying = getRandomMessageString();
            Random r = new Random();
            this.voltage = 12d + 1.5d * r.nextDouble();
            this.runtime = 120l;
            this.photocell = 0;
            this.uptime = 0l;
            this.temperature = 98.6D;
            this.position = getPosition();
        }
                
        // The flag is set, but isConnected ignores it and always returns true.
        connected = true;
        invokeStatusDescription("Normal",0,null);
    }


    @Override
    public boolean isConnected() {
        return true;
    }
    
    @Override
    public void connect(NetworkConnectClient client, PasswordFetcher f) throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void disconnect() {
        logInfo("***METHOD CALL***");
    }

    /**
     * Answers a single configuration value by exact name match, with some names having an alias
     * (for example "MULTI Font" or "Default Font" both give "1"). Anything unmatched, including a
     * misspelled name, is answered with an empty string rather than an error, so the caller always
     * gets exactly one invokeConfigurationVariable callback per request. A null id throws
     * NullPointerException on the first equals call.
     */
    @Override
    public void requestConfigurationVariable(String id) throws IOException {
        logInfo("***METHOD CALL*** id is " + id);
        String value = "";
        if (id.equals("MULTI Page On Time") ||
            id.equals("Default Page On Time")) {
            value = "30";
        } else if (id.equals("MULTI Page Off Time") || 
                   id.equals("Default Page Off Time")) {
            value = "0";
        } else if (id.equals("MULTI Font") ||
                   id.equals("Default Font")) {
            value = "1";
        } else if (id.equals("MULTI Justification Line") ||
                   id.equals("Default Line Justification")){
            value = "3"; //Center by default.
        } else if (id.equals("MULTI Justification Page") ||
                   id.equals("Default Page Justification")) {
            value = "3"; //Center by default.
        } else if (id.equals("Module Row Count")) {
            value = "1"; //One row by default.
        } else if (id.equals("Modules Per Row")) {
            value = "1"; //One cabinet by default.
        } else if (id.equals("Compass Reading")) {
            value = "N/A";
        } else if(id.equals("Can Upgrade FPGA")) {
            value = "false";
        } else if(id.equals("EMS Data Available")) {
            value = "false";
        } else if(id.equals("Display Intensity Override")) {
            value = "-1";
        } else if(id.equals("Scrolling Enabled")) {
            value = "true";
        } else if (id.equals("Power Source")) {
            value = "Virtual";
        } else if(id.equals("Request Pixel Failure Data Available")) {
            value = "false";
        } else if(id.equals("Modules Can Do Pixel Failure Detection")) {
            value = "false";
        } else if(id.equals("Incremental Pixel Failure Detection Mode")) {
            value = "off";
        }
        // general info fields 
        else if (id.equals("Manufacturer")) {
            value = "SolarTech";
        }
        else if (id.equals("Model")) {
            value = "TRAFIX";
        }
        else if (id.equals("Version")) {
            value = "TRAFIX3";
        }
        else if (id.equals("Sign Type")) {
            value = "Changeable Message Sign";
        }
        else if (id.equals("Sign Access")) {
            value = "Unknown";
        }
        else if (id.equals("Default Background Color")) {
            value = "0"; // Black background
        }
        else if (id.equals("Default Foreground Color")) {
            value = "9";
        }
        else if (id.equals("Default Flash On Time")) {
            value = "0";
        }
        else if (id.equals("Default Flash Off Time")) {
            value = "0";
        }
        else if (id.equals("Font Info")) {
            // Ten font numbers separated by "::::", so splitting on that separator yields the
            // entries 1 through 10.
            value = "1::::2::::3::::4::::5::::6::::7::::8::::9::::10";    
        }
        else if (id.equals("NTCIP Library Cache Update Time")) {
            value = "";
        }
        else if (id.startsWith("NTCIP-default-change")) {
            value = "success";
        }
        else {
            value = "";
        }

        // The callback fires before the log line, so a listener sees the value even if logging is
        // slow.
        invokeConfigurationVariable(id, value);
        logInfo("Responded to a request for "+id+" by invoking with: "+value);
    }

    @Override
    public void requestPhotocellLevel() throws IOException {
        logInfo("***METHOD CALL***");
        invokePhotocellReading(photocell);
    }

    @Override
    public void requestRuntime() throws IOException {
        logInfo("***METHOD CALL***");
        invokeRuntime(runtime);
    }

    @Override
    public void requestListOfLibraries() throws IOException {
        logInfo("***METHOD CALL***");
        String[] libraries = { "Working", "Fixed" };        
        invokeListOfLibraries(libraries);
    }

    @Override
    public void requestSources() throws IOException {
        logInfo("***METHOD CALL***");
        // Answers through the configuration callback rather than a dedicated one, and uses a
        // different value from requestBatteryVoltage, which reports "Virtual".
        invokeConfigurationVariable("Power Source", "Test");
    }

    @Override
    public UnitData getUnitData() {
        logInfo("***METHOD CALL***");
        return this.unitData;
    }

    @Override
    public void requestLibraryList(String libraryName) throws IOException {
        logInfo("***METHOD CALL***"+": ("+libraryName+")");
        // Every library gets the same six titles, whatever name is asked for.
        String[] messageList = { "message1", "message2", "message3", "message4", "message5", "message6" };
        // The cached, empty and missing library names are answered as the working library.
        if (libraryName==null||libraryName.equals("NTCIP Cached")||libraryName.equals("")) {
            invokeMessageList("Working", messageList);
        } else {
            invokeMessageList(libraryName, messageList);
        }
    }
    
    @Override
    public void dispose() {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void requestBaseNtcipUnitData() {
        logInfo("MessageBoard requesting to verify base NTCIP unit data.");
        invokeBaseNtcipUnitData("SolarTech", "TRAFIX", "TRAFIX3");
    }
    
    @Override
    public void requestSoftwareVersion() {
        logInfo("***METHOD CALL***");
        invokeConfigurationVariable("Software Version", "TRAFIX3");
    }
    
    @Override
    public void requestUnitID() {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void requestMessageBoardType() {
        logInfo("***METHOD CALL***");
        invokeMessageBoardType("fullmatrix", 0, 0);
    }
    
    @Override
    public void requestCharacterCells() {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void confirmLibraryCache() {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void resetConnectionWatchdog(int interval_seconds) {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void requestPosition() {
        logInfo("***METHOD CALL***");
        // Reports the position chosen once in the constructor; it is not re-read from the file
        // here.
        invokePosition(position);
    }

    @Override
    public void requestDisplayParameters() {
        logInfo("***METHOD CALL***");
        int boardIndex = 0;
        int boardWidth = 48;
        int boardHeight = 27;
        int frameDelay = 100;
        int bitsPerPixel = 1;
        int bitsPerColor = 1;
        // A fixed 48 by 27 pixel single-colour board with a 100 ms frame delay, reported as board
        // 0 whatever board the caller uses.
        invokeSignDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
    }

    @Override
    public void requestCurrentlyDisplayingMessage(int boardIndex) {
        logInfo("***METHOD CALL***");
        // Always reports board 0, even though the caller passes a board index, with the stored
        // text used as both the MULTI content and the title.
        invokeNowPlaying(0, new Message(new MultiString(nowPlaying), nowPlaying, 255));
    }

    @Override
    public void requestBatteryVoltage() {
        logInfo("***METHOD CALL***");
        
        // The constructor already set a positive value, so this branch only runs if voltage was
        // later set to zero or below.
        if (this.voltage <= 0)
        {
            Random r = new Random();
            this.voltage = 12d + 1.5d * r.nextDouble();
        }
        invokeBatteryVoltage(voltage);
        invokeConfigurationVariable("Power Source", "Virtual");
        // The voltage is repeated as the first energy figure, and the remaining three figures are
        // zero.
        invokeEnergyData(voltage, 0.0D, 0.0D, 0.0D);
        
    }

    @Override
    public void requestBatteryHistory(long age) throws IOException {
        logInfo("***METHOD CALL***");
        
        // The same four readings are returned whatever age is asked for.
        double[] voltages = {12.80D, 12.73D, 12.82D, 12.70D};
        invokeBatteryHistory(voltages);
        
    }

    @Override
    public void requestOperatingStatus(int boardIndex) throws IOException {
        logInfo("***METHOD CALL***"+": ("+boardIndex+")");
        invokeOperationStatus(0, 0);
    }

    @Override
    public void requestTemperature() throws IOException {
        logInfo("***METHOD CALL***");
        invokeTemperature(temperature);
    }

    @Override
    public void requestUptime() throws IOException {
        logInfo("***METHOD CALL***");
        invokeUptime(uptime);
    }

    @Override
    public void requestMULTIFont() throws IOException {
        logInfo("***METHOD CALL***");
        invokeDefaultMULTIFontNumber(1);
    }

    @Override
    public void requestNtcipCommunityString() throws IOException {
        logInfo("***METHOD CALL***");
        invokeNtcipCommunityString("");
    }

    @Override
    public void requestOverrideMessage(int boardIndex) throws IOException {
        logInfo("***METHOD CALL***"+": ("+boardIndex+")");
        invokeOverrideMessage(boardIndex,"");
    }

    /**
     * Builds a position from one line of the manual positions file, split into id, latitude and
     * longitude. Tokens after the third are ignored.
     */
    public GpsPosition position(String[] in)
    {
        String unitID = in[0];
        
        // Parse failures and missing tokens throw out of this method uncaught; only a failure
        // while building the GpsPosition is turned into a null return. getPosition catches the
        // rest per line.
        double lat = Double.parseDouble(in[1]);
        double lng = Double.parseDouble(in[2]);
        GpsPosition pos = null;
        try
        {
            pos = new GpsPosition(new GpsPosition(lat, lng, 0D));
        }
        catch (Exception e)
        {
            logInfo("Couldn't update the GPS position for " + unitID);
        }
        return pos;
    }
    
    /**
     * Chooses the unit's starting position in this order: the first usable line of the manual
     * positions file naming this unit, then the shared fixed position when the unit id contains "SameGps", then a
     * random point, and finally 0,0 if building the random point throws. The whole body sits in a
     * catch of Throwable that rethrows through sneakyThrow, so a checked exception leaves
     * unchanged and undeclared.
     */
    public GpsPosition getPosition() {
        try
        {
            // Reads "smartzone_demo_units/manual_gps_positions" relative to the working directory.
            // Lines starting with "#" and empty lines are skipped. The first line that names this
            // unit's id and parses to a non-null position wins and the rest of the file is ignored. A line that throws is
            // logged and skipped, so one bad entry does not stop the scan.
            try (BufferedReader br = new BufferedReader(new FileReader("smartzone_demo_units/manual_gps_positions"))) {
                String line;
                GpsPosition pos = null;
                while ((line = br.readLine()) != null) 
                {
                    try
                    {
                        if (line.startsWith("#") || line.isEmpty())
                        {
                            continue;
                        }
                        // Splits on single spaces, so two spaces in a row create an empty token
                        // and the latitude parse then fails for that line.
                        String[] parts = line.split(" ");
                        if (!parts[0].equals(unitData.id))
                        {
                            continue;
                        }
                        pos = position(parts);
                        if (pos != null)
                        {
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        logInfo("Error processing " + line + ": " + e.getMessage());
                    }
                }
                if (pos != null)
                {
                    return pos;
                }
            }
            catch (Exception e)
            {
                logInfo("Error reading the manual GPS position file.");
            }
            if (copyGpsPosition)
            {
                return this.pos;
            }
            try
            {
                // Latitude is drawn from [40.95, 42) and floored to six decimals, so 41.2345678
                // becomes 41.234567.
                double lat = BigDecimal.valueOf(ThreadLocalRandom.current().nextDouble(40.95, 42)).setScale(6, RoundingMode.FLOOR).doubleValue();
                // FLOOR rounds toward negative infinity, so for these negative longitudes
                // -76.1234567 becomes -76.123457 rather than being cut to -76.123456.
                double lng = BigDecimal.valueOf(ThreadLocalRandom.current().nextDouble(-77, -75.95)).setScale(6, RoundingMode.FLOOR).doubleValue();
                
                return new GpsPosition(new GpsPosition(lat, lng, 0D));
            }
            catch (Exception e)
            {
                Log.error(LOG_ID, e);
            }
            // Reached only if the random block throws; it falls back to 0,0.
            return new GpsPosition(new GpsPosition(0D, 0D, 0D));
        }
        catch (Throwable t) 
        {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's need for
            // a return path.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Candidate display texts for units whose id contains "Mock". Three of the eleven entries are
     * "[Blank]", so about 3 in 11 such units start with that text.
     */
    String[] messages = {
        "CAUTION",
        "BICYCLES CAN USE FULL LANE ON ANY STREET ANYWHERE IT'S THE LAW",
        "ROAD WORK AHEAD USE CAUTION",
        "THEME PARK PKG FULL USE LOT NEXT LEFT",
        "CAUTION CAUTION CAUTION",
        "A \"Double Quote\" message ",
        "RIGHT LANE CLOSED MERGE INTO LEFT LANE",
        "[Blank]",
        "[Blank]",
        "[Blank]",
        "Example Message with \"Double Quote\" Character"
    };
    
    private String getRandomMessageString()
    {
        StringBuilder sb = new StringBuilder();
        // nextInt's upper bound is exclusive, so any index from 0 to messages.length - 1 can be
        // picked, and the array must not be empty.
        sb.append(messages[ThreadLocalRandom.current().nextInt(0, messages.length)]);
        return sb.toString();
    }
    
    /**
     * Produces a lowercase word whose length runs from minLength up to maxLength - 1, because the
     * upper bound is exclusive; for example (3, 6) gives 3 to 5 letters. If minLength is not below
     * maxLength, nextInt throws, the error is logged, and "nope" is returned.
     */
    String generateRandomWord(int minLength, int maxLength)
    {
        try
        {
            Random r = new Random();
            int wordLength = ThreadLocalRandom.current().nextInt(minLength, maxLength);
            StringBuilder sb = new StringBuilder(wordLength);
            for(int i = 0; i < wordLength; i++)
            { // For each letter in the word
                char tmp = (char) ('a' + r.nextInt(26)); // Generate a letter between a and z
                sb.append(tmp); // Add it to the String
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            Log.error(LOG_ID, e);
        }
        return "nope";
    }
    
    @Override
    public Sequence getMessage(String fromLibrary, String title) {
        logInfo("***METHOD CALL***");
        // Both arguments are ignored; the stored text is returned with its display value fixed at
        // 255.
        return new Message(new MultiString(nowPlaying), nowPlaying, 255);
    }
    
    @Override
    public void requestMessage(String fromLibrary, String title) {
        logInfo("***METHOD CALL***");
        // Reports the same message twice, once under "Working" and once under an empty library
        // name, whatever library and title were asked for.
        invokeMessage("Working", new Message(new MultiString(nowPlaying), nowPlaying, 255));
        invokeMessage("", new Message(new MultiString(nowPlaying), nowPlaying, 255));        
    }


    @Override
    public long getTimeOfLastTraffic() {
        logInfo("***METHOD CALL***");
        // Always looks 5000 ns (five microseconds) old on the nanoTime clock. That clock is not
        // wall time, so these values only make sense compared with other nanoTime readings.
        return System.nanoTime() - 5000l;
    }

    @Override
    public long getTimeofLastReceivedTraffic() {
        logInfo("***METHOD CALL***");
        return System.nanoTime() - 5000l;
    }

    @Override
    public long getTimeOfLastSentTraffic() {
        logInfo("***METHOD CALL***");
        return System.nanoTime() - 5000l;
    }

    @Override
    public void setMessageCache(MessageCache messageCache) {
        logInfo("***METHOD CALL***");
    }

    @Override
    protected void setCapabilityFlags() {
        logInfo("***METHOD CALL***");
    }

    
    @Override
    public void getInitialData() throws IOException 
    {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void requestPhotocellLimits() throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void requestLifetimeRuntime() throws IOException {
        logInfo("***METHOD CALL***");
        invokeLifetimeRuntime(0L);
    }

    @Override
    public void requestProjectedRuntime() throws IOException {
        logInfo("***METHOD CALL***");
        // Chosen once in [50, 130); for example Math.random() of 0.5 gives 90. After that the same
        // value is reported on every call.
        if (projectedRuntime <= 0)
        {
            projectedRuntime = 50 + 80 * Math.random();
        }
        invokeProjectedRuntime(projectedRuntime);
    }

    @Override
    public void requestFontList(int howRecent) throws IOException {
        logInfo("***METHOD CALL***");
        invokeFontList(new String[]{"Font1", "Font2"});
    }
    
    @Override
    public void putMessage(String libraryName, Sequence m) throws IOException, ActionFailedException, TextDoesNotFitOnDisplayException {
        logInfo("***METHOD CALL***");
        // Echoes the stored message back as if it had been read from the sign; nothing is kept, so
        // later getMessage calls still return nowPlaying.
        invokeMessage(libraryName,m);
    }

    @Override
    public void deleteMessage(String fromLibrary, String title) throws IOException {
        logInfo("***METHOD CALL***");
        invokeMessageDeleted(fromLibrary, title);
    }

    @Override
    public void setDefaultMessage(int boardIndex, Sequence message) throws IOException, ActionFailedException {
        logInfo("***METHOD CALL***");
        // The default callback receives only the title, while the now-playing callback receives
        // the full sequence; a null message throws NullPointerException on getTitle.
        invokeDefaultMessage(boardIndex, message.getTitle());
        invokeNowPlaying(boardIndex, message);
    }

    @Override
    public void setTemporaryMessage(int boardIndex, Sequence message, int duration) throws IOException, ActionFailedException {
        logInfo("***METHOD CALL***");
        // Reports the temporary message with an empty string in its second slot, then marks it as
        // now playing. The duration is passed through and nothing ever expires it.
        invokeTemporaryMessage(boardIndex, "", message.getTitle(), duration);
        invokeNowPlaying(boardIndex,message);
    }

    @Override 
    public void setOverrideMessage(int boardIndex, Sequence message) throws IOException, ActionFailedException {
        logInfo("***METHOD CALL***");
        invokeOverrideMessage(boardIndex,message.getTitle());
        invokeNowPlaying(boardIndex,message);
    }
    
    @Override
    public void setArrowPattern(int arrowNumber) throws IOException, ActionFailedException {
        logInfo("***METHOD CALL***");        
    }
    
    @Override
    public void requestCurrentTime() throws IOException {
        logInfo("***METHOD CALL***");
        // Uses the first zone ID the JVM lists rather than the local default zone, so the reported
        // zone depends on the runtime's ID ordering.
        invokeCurrentTime(System.currentTimeMillis(), TimeZone.getTimeZone(TimeZone.getAvailableIDs()[0]));
    }

    @Override
    public void requestFlashingBeaconsStatus(int boardIndex) throws IOException {
        logInfo("***METHOD CALL***");
        invokeFlashingBeaconsOn(true);
    }

    @Override
    public void setTime(long newTime, TimeZone timeZone) throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void requestFontsDigest() throws IOException {
        logInfo("***METHOD CALL***");
        // The digest, font description, font and pixel report callbacks are all given null, so
        // listeners must cope with a null payload.
        invokeFontsDigest(null);
    }

    @Override
    public void requestFontsDescription(boolean onlyValid) throws IOException {
        logInfo("***METHOD CALL***");
        invokeFontsDescription(null);
    }

    @Override
    public void requestFontsDescription() throws IOException {
        logInfo("***METHOD CALL***");
        invokeFontsDescription(null);
    }

    @Override
    public void requestFont(FontDescriptionBlock font) throws IOException {
        logInfo("***METHOD CALL***");
        invokeFont(null);
    }

    @Override
    public void requestPixelFailureReport() throws IOException {
        logInfo("***METHOD CALL***");
        invokePixelFailureReport(null);
    }

    @Override
    public void requestEnergyReport(boolean voltWatt, boolean voltOVer, boolean solarWatt, boolean solarOver, int maxSamples, int coalesce) throws IOException {
        logInfo("***METHOD CALL***");
    }

    
    @Override
    public void beginRequestBlock() {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void endRequestBlock() {
        logInfo("***METHOD CALL***");
    }


    @Override
    public void requestDefaultMessage(int boardIndex) throws IOException {
        logInfo("***METHOD CALL***");
        // Reports the readable text of nowPlaying rather than its raw MULTI form, always for board
        // 0.
        String s = (new MultiString(nowPlaying).getPrettyText());
        invokeDefaultMessage(0, s);
    }


    @Override
    public void requestScheduleList(int boardIndex) throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void insertSchedule(int boardIndex, Schedule s) throws IOException {
        logInfo("***METHOD CALL***");
    }

    @Override
    public void removeSchedule(int boardIndex, Schedule s) throws IOException {
        logInfo("***METHOD CALL***");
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
    public InfoFileManagementPacket manageFile(InfoFileManagementPacket request) throws IOException
    {
        logInfo("***METHOD CALL***");
        return null;
    }

    @Override
    public String[] getLibraryList(String library) {
        logInfo("***METHOD CALL***");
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
    public void setFontList(String string) throws IOException {
        logInfo("***METHOD CALL***");
    }


    @Override
    public void rebootUnit() throws IOException {
        logInfo("***METHOD CALL***");
    }


    @Override
    public boolean setCommunicationPassword(byte[] newPassword) throws IOException {
        logInfo("***METHOD CALL***");
        return false;
    }


    @Override
    public void requestNtcipStatus() throws IOException {
        logInfo("***METHOD CALL***");
        invokeNtcipStatus(true);
    }


    @Override
    public LibrarianProtocol getLibrarian() {
        logInfo("***METHOD CALL***");
        return null;
    }


    @Override
    public void upgradeUnit(byte[] data) throws IOException {
        logInfo("***METHOD CALL***");
    }


    @Override
    public void requestConnectionStatus() {
        logInfo("***METHOD CALL***");
        invokeConnectionStatus(null);
    }


    @Override
    public void verifyConnectionStatus() {
        logInfo("***METHOD CALL***");
    }


    @Override
    public void setUniqueID(long newID) throws IOException {
        logInfo("***METHOD CALL***");
    }


    /**
     * A null log is ignored, so an earlier log and writer stay in place and cannot be cleared
     * through this method.
     */
    @Override
    public void setConnectionLog(ConnectionLog log) {
        if (log != null) {
            connectionLog = log;
            writer = log.getPrintWriter();
        }
    }

    /**
     * Log an informational message regarding this connection.
     * 
     * @param text text description of an event involving this connection
     */
    public void logInfo(String text) {
        // Use the existing connection log if we have one.
        if (connectionLog != null) {
            connectionLog.log("%1s", text);

            // Otherwise, if the developer test file exists, print the message out.
        } else if (debug && CASEYS_CONDITIONAL_TEST_FILE.exists()) {
            // The marker file is checked on every call, so creating or deleting it switches
            // console output on or off without a restart.
            System.out.println(text);
        }
    }

    /**
     * Log exceptions that are thrown by various methods.
     * 
     * @param text text description of the exception
     * @param e the exception to be logged
     */
    public void logException(String text, Throwable e) {
        // Use the existing connection log if we have one.
        if (connectionLog != null) {
            connectionLog.log("EXCEPTION %1s: %2s", text, e);
            connectionLog.log("Stack trace: %1s", Utilities.formatStackTrace(e.getStackTrace()));

            // Otherwise, if the developer test file exists, print the exception, and the stack trace out.
        } else if (debug && CASEYS_CONDITIONAL_TEST_FILE.exists()) {
            System.out.println("ERROR: " + text);
            System.out.println(Utilities.formatStackTrace(e.getStackTrace()));
        }
    }

    /**
     * Log events that need to be logged.
     * 
     * @param text the text to be logged
     */
    public void logError(String text) {
        // Use the existing connection log if we have one.
        if (connectionLog != null) {
            connectionLog.log("ERROR: %1s", text);

            // Otherwise, if the developer test file exists, print the message out.
        } else if (debug && CASEYS_CONDITIONAL_TEST_FILE.exists()) {
            System.out.println("ERROR: " + text);
        } 
    }

    /**
     * Log packets for debugging.
     * 
     * @param type indicates if the packet was sent (REQUEST) or received (RESPONSE)
     * @param text the string representation of the packet to be logged
     */
    public void logPacket(int type, String text) {
        String typestring;

        // Type 1 is labelled RESPONSE; every other value, including 0 and negatives, is labelled
        // REQUEST.
        switch (type) {
            case 1: typestring = "RESPONSE";
                break;
            default: typestring = "REQUEST";
        }

        // The SNMP4J Integer32 is always 0 here, so every logged packet shows PACKET[0].
        Integer32 reqId = new Integer32();
        reqId.setValue(0);
        

        // Use the existing connection log if we have one.
        if (connectionLog != null) {
            connectionLog.log("  %1s PACKET[%2s]: %3s", typestring, reqId, text);

            // Otherwise, if the developer test file exists, print the packet out.
        } else if (debug && CASEYS_CONDITIONAL_TEST_FILE.exists()) {
            System.out.println("  " + typestring + " PACKET[" + reqId + "]: " + text);
        } 
    }

    /**
     * Rethrows any throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased at runtime, so this cast checks nothing and the original throwable,
        // checked or not, propagates as it is; callers write "throw sneakyThrow(t)" only to
        // satisfy the compiler.
        throw (T) thrown;
    }

}
