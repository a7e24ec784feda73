package com.seltanex.events;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;

import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.InfoProtocol;

/**
 * The radar gun of a radar speed trailer.  Speed readings arrive one per line
 * (a decimal speed in the configured units) from the local radar gun service;
 * they are published as the "Radar" text and event source.  The sign panel is
 * powered while a vehicle is being measured.  The high resolution (HR) analyzer
 * data kept under /var/radar is sent to clients that ask for it.
 */
public class RadarSource extends DataSource {

    private static final String LOG_ID = "RADAR";
    private static final String SOURCE_ID = "Radar";

    /** Local hardware service (like the ADC on 3138 and the switches on 3139) that relays the radar gun's readings. */
    static final int RADAR_PORT = 3140;

    /** Where the HR analyzer data lives. */
    static File radarDirectory = new File("/var/radar");

    /** True when the attached gun accepts configuration commands. */
    public static volatile boolean gunIsConfigurable = false;
    /** Cleared when the units change so that the gun is configured again. */
    public static volatile boolean gunIsConfigured = false;
    /** True when the last configuration written to the gun was acknowledged. */
    public static volatile boolean lastWriteWasSuccessful = false;
    /** In tuning fork test mode every reading is shown, even below the minimum speed. */
    public static volatile boolean tuningForkTestMode = false;
    /** Non-zero prints the raw gun traffic. */
    public static volatile int debugSerial = 0;

    /** 0 = sign panel off, 1 = on. */
    private volatile int signPanelPowerState = 0;
    private volatile long timeOfLastRun = 0;
    private volatile long timeOfLastGunComm = 0;

    private final EventsEventPacket eventPacket = new EventsEventPacket(SOURCE_ID, -1, 0, 0, 1010);
    private final EventsTextDataPacket textPacket = new EventsTextDataPacket(SOURCE_ID, -1, "");

    private final EventsEventDescriptionPacket EVENT_INFO_PACKET =
        new EventsEventDescriptionPacket(SOURCE_ID, "The radar gun's speed readings.", this);
    private final EventsTextSourceInformationPacket INFO_PACKET =
        new EventsTextSourceInformationPacket(SOURCE_ID, "The radar gun's speed reading", 1, 3, false, this);

    public RadarSource(SourceDaemon2 sourceDaemon) {
        super(sourceDaemon);
        setName("RadarSource");
        setDaemon(true);
    }

    public int getSignPanelPowerState() {
        return signPanelPowerState;
    }

    public long getTimeOfLastRun() {
        return timeOfLastRun;
    }

    public long getTimeOfLastGunComm() {
        return timeOfLastGunComm;
    }

    public void requestHRBinaryData(InfoProtocol protocol) throws IOException {
        requestHRBinaryData(protocol, false);
    }

    /**
     * Sends the HR analyzer data (both units, both slots) to the client as one binary blob,
     * optionally deleting the files afterwards.
     */
    public void requestHRBinaryData(InfoProtocol protocol, boolean deleteAfterDownload) throws IOException {
        String[] names = { "hr_analyzer_mph_0.csv", "hr_analyzer_mph_1.csv",
                           "hr_analyzer_kph_0.csv", "hr_analyzer_kph_1.csv" };
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (String n : names) {
            File f = new File(radarDirectory, n);
            if (f.exists())
                out.write(Files.readAllBytes(f.toPath()));
        }
        protocol.sendRadarBinary(out.toByteArray());
        if (deleteAfterDownload) {
            for (String n : names)
                new File(radarDirectory, n).delete();
        }
    }

    @Override
    public void run() {
        makeSourceDaemonConnection();
        while (true) {
            try (Socket s = new Socket("127.0.0.1", RADAR_PORT);
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (debugSerial != 0)
                        Log.info(LOG_ID, "gun: " + line);
                    timeOfLastGunComm = System.currentTimeMillis();
                    int speed;
                    try {
                        speed = Integer.parseInt(line.trim());
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                    reading(speed);
                }
            } catch (IOException ex) {
                Log.warn(LOG_ID, "radar gun service unavailable: " + ex);
            }
            signPanelPowerState = 0;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private void reading(int speed) {
        long now = System.currentTimeMillis();
        if (speed > 0 || tuningForkTestMode) {
            signPanelPowerState = 1;
            timeOfLastRun = now;
        } else {
            signPanelPowerState = 0;
        }
        synchronized (textPacket) {
            if (textPacket.getSubscriptionID() != -1) {
                textPacket.setData(speed > 0 ? Integer.toString(Math.min(speed, 999)) : "");
                sendData(textPacket);
            }
        }
        eventPacket.setEventValue(speed);
        eventPacket.setTimeStamp(now);
        sendData(eventPacket);
    }

    @Override
    public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler packetHandler) {
        packetHandler.textSourceInformationPacket(INFO_PACKET);
        packetHandler.descriptionPacket(EVENT_INFO_PACKET);
    }

    @Override
    public void subscriptionPacket(EventsFilterPacket subscriptionRequest) {
        eventPacket.setSubscriptionID(subscriptionRequest.getSubscriptionID());
    }

    @Override
    public void subscriptionPacket(EventsDataSourceSubscriptionPacket subscriptionRequest) {
        synchronized (textPacket) {
            textPacket.setSubscriptionID(subscriptionRequest.getSubscriptionID(SOURCE_ID, ""));
        }
    }

    @Override
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket subscription) {
        synchronized (textPacket) {
            if (subscription.getSubscriptionID() == textPacket.getSubscriptionID())
                textPacket.setSubscriptionID(-1);
        }
    }

    @Override
    public synchronized EventsPacket getDataPacket(Argument argument) {
        return textPacket;
    }

    @Override
    public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket p) {
    }
}
