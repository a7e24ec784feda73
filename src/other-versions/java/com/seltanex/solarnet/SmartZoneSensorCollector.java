/*
 * Receives UDP datagrams from roadside radar sensors, decodes them into doppler or sidefire
 * reading objects and saves them. start() registers this object for the doppler and sidefire ports
 * with the server's connection manager, and with each organization's connection manager on its own
 * thread, optionally filtered by a whitelist file. packet() picks a decoder by port. Each decoder
 * reads variable-length integers through readVariableInt from one ByteBuffer whose position
 * advances with every field, then maps the sending host to a unit ID before saving.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.net.DatagramReceiver;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * This class collects values from sensors that may be connected to a sign,
 * received as UDP datagrams, and saves them as readings.
 */

public class SmartZoneSensorCollector implements DatagramReceiver {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String LOG_ID = "SmartZoneSensorCollector";

    /**
     * packet() compares the arriving port against these to choose a decoder; start() registers the
     * doppler and sidefire ports.
     */
    private static final int DOPPLER_RADAR_PORT   = 22290;
    private static final int TEMPERATURE_PORT     = 22291;
    private static final int SIDEFIRE_RADAR_PORT  = 22292;

    private final boolean debug = true;
    /**
     * Gates the per-field logging in processSidefireRadarPacket; because it is a constant true,
     * that logging always runs.
     */
    private final boolean sidefire_debug = true;

    public SmartZoneSensorCollector() {
    }


    public void start() {
        // Each registration has its own try, so a failure on one port still lets the other port be
        // registered.
        try {
            SolarNetServer.getConnectionManager().registerForIncomingDatagrams(
                    this, null, DOPPLER_RADAR_PORT);
            Log.info(LOG_ID, "Registered for doppler UDP packets on port %d",
                    DOPPLER_RADAR_PORT);
        } catch (IOException ex) {
            Log.error(LOG_ID, ex);
        }

        try {
            SolarNetServer.getConnectionManager().registerForIncomingDatagrams(
                    this, null, SIDEFIRE_RADAR_PORT);
            Log.info(LOG_ID, "Registered for sidefire UDP packets on port %d",
                    SIDEFIRE_RADAR_PORT);
        } catch (IOException ex) {
            Log.error(LOG_ID, ex);
        }

        // If the whitelist file exists, only organizations listed in it get registered.
        try {
            // A null set means no filtering; once the file exists, only organizations whose name
            // matches a trimmed line are registered.
            HashSet<String> whitelist = null;
            if (new File("smartzone_sensor_organization_whitelist.txt").exists()) {
                whitelist = new HashSet<String>();
                // Trimming each line lets CRLF line endings and stray spaces still match; a blank
                // line adds an empty string to the set.
                for (String line : FileUtils.slurp("smartzone_sensor_organization_whitelist.txt").split("\n")) {
                    whitelist.add(line.trim());
                }
            }
            // The lambda can only capture effectively final locals, and whitelist is reassigned
            // above, so it is copied here.
            HashSet<String> final_whitelist = whitelist;
            for (Organization org : SolarNetServer.getOrganizations()) {
                // One thread per organization keeps one slow registration from delaying the
                // others, and start() returns without waiting for them; their IOExceptions are
                // logged inside the thread.
                new Thread(() -> {
                    if (final_whitelist != null && !final_whitelist.contains(org.name)) {
                        System.out.println("SmartZoneSensorCollector.start: Skipping " + org.name + " because it's not on the whitelist.");

                        return;
                    }

                    try {
                        org.getConnectionManager().registerForIncomingDatagrams(
                                this, null, DOPPLER_RADAR_PORT);
                        Log.info(LOG_ID, "Registered for UDP packets on port %d",
                                DOPPLER_RADAR_PORT);
                    } catch (IOException ex) {
                        Log.error(LOG_ID, ex);
                    }
                    try {
                        org.getConnectionManager().registerForIncomingDatagrams(
                                this, null, SIDEFIRE_RADAR_PORT);
                        Log.info(LOG_ID, "Registered for sidefire UDP packets on port %d",
                                SIDEFIRE_RADAR_PORT);
                    } catch (IOException ex) {
                        Log.error(LOG_ID, ex);
                    }
                }).start();
            }
        } catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }


    @Override
    public void packet(String host, int port, byte[] data) {
        Log.info(LOG_ID, "packet(%s, %d, %s)", host, port, (Object)Utilities.arrayToString(data));
        // The wrapped buffer starts at position 0, and each decoder advances it as it reads
        // fields.
        ByteBuffer wrapped_data = ByteBuffer.wrap(data);

        // The ports are distinct, so at most one branch runs, and datagrams on any other port are
        // dropped after logging.
        if (port == DOPPLER_RADAR_PORT) {
            processDopplerRadarPacket(host, wrapped_data);
        }
        if (port == TEMPERATURE_PORT) {
            processTemperaturePacket(host, wrapped_data);
        }
        if (port == SIDEFIRE_RADAR_PORT) {
            processSidefireRadarPacket(host, wrapped_data);
        }
    }


    private void processDopplerRadarPacket(String host, ByteBuffer data) {
        ArrayList<TransientDopplerRadarReading> lanes = new ArrayList<>();
        // Each record is four varints in a fixed order, and records repeat until the buffer is
        // empty. For example, bytes 0x32 0x28 0x3C 0x05 give average 50, bottom 40, top 60, count
        // 5. A truncated record makes readVariableInt throw BufferUnderflowException out of
        // packet(), before anything is saved.
        while (data.hasRemaining()) {
            int average = readVariableInt(data);
            int bottom_quartile = readVariableInt(data);
            int top_quartile = readVariableInt(data);
            int vehicle_count = readVariableInt(data);

            TransientDopplerRadarReading r = new TransientDopplerRadarReading();
            r.date = System.currentTimeMillis();
            r.average = average;
            r.bottomQuartile = bottom_quartile;
            r.topQuartile = top_quartile;
            r.count = vehicle_count;
            lanes.add(r);
        }

        Log.info(LOG_ID, "packet reports: %s", lanes);

        // An unknown sender still gets its readings saved, keyed by the raw host string instead of
        // a unit ID.
        Asset unit = SolarNetServer.findUnitByAddress(host);
        String unitID;
        if (unit != null) {
            unitID = unit.getMongoID();
        } else {
            unitID = host;
        }

        for (TransientDopplerRadarReading r : lanes) {
            r.unitID = unitID;
        }

        // Readings are saved only after the whole packet has parsed and every lane has its unit
        // ID.
        for (TransientDopplerRadarReading r : lanes) {
            r.save();
        }
    }

    private void processTemperaturePacket(String host, ByteBuffer data) {

    }

    // The packet starts with a byte holding a configuration-changed flag in the
    // upper bits and the lane count in the lower 4 bits. Each lane then has
    // variable integers for average speed, 85th percentile speed, volume,
    // occupancy (hundredths) and gap (tenths), a flags byte (bits 0-3: class 1-4
    // counts present, bit 4: lane data), followed by the present class counts.
    private void processSidefireRadarPacket(String host, ByteBuffer data) {
        // The header byte appears only once, so this flag keeps it from being read again for the
        // lanes that follow.
        boolean start_of_packet = true;
        int laneNumber = 1;
        TransientSidefireRadarReading r = new TransientSidefireRadarReading();
        r.date = System.currentTimeMillis();
        ArrayList<TransientSidefireRadarReading.Lane> lanes = new ArrayList<>();

        while (data.hasRemaining()) {
            if (start_of_packet) {
                byte flags_and_lane_count = data.get();
                boolean configuration_changed = (flags_and_lane_count >> 4) == 1;
                if (sidefire_debug && configuration_changed) {
                    Log.info(LOG_ID, "The configuration has changed!");
                }
                // For a header of 0x13, the low nibble gives 3 lanes and the shift gives 1, so the
                // change is flagged. The count is only logged; the loop ends when the buffer runs
                // out, not after lane_count lanes.
                int lane_count = flags_and_lane_count & 0x0F;
                Log.info(LOG_ID, "lane_count: " + lane_count);
            }
            start_of_packet = false;

            if (sidefire_debug) Log.info(LOG_ID, "data for lane: " + laneNumber);
            int average = readVariableInt(data);
            if (sidefire_debug) Log.info(LOG_ID, "average: " + average);

            int eighty_five_speed = readVariableInt(data);
            if (sidefire_debug) Log.info(LOG_ID, "eighty_five_speed: " + eighty_five_speed);

            int volume = readVariableInt(data);
            if (sidefire_debug) Log.info(LOG_ID, "volume: " + volume);

            // Locale.ROOT keeps the decimal separator as '.', so parseDouble accepts the formatted
            // text. A raw value of 1234 hundredths becomes 12.34.
            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
            float raw = readVariableInt(data);
            if (sidefire_debug) Log.info(LOG_ID, "raw: " + raw);
            double average_occupancy = Double.parseDouble(df.format(raw / 100F));
            if (sidefire_debug) Log.info(LOG_ID, "average_occupancy: " + average_occupancy);

            df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
            // The gap arrives in tenths, so a value of 57 becomes 5.7.
            double gap = Double.parseDouble(df.format(readVariableInt(data) / 10F));
            if (sidefire_debug) Log.info(LOG_ID, "gap: " + gap);

            //check which class counts are in the reading
            byte class_flags_and_lane_vs_approach = (byte) data.get();
            int value = (int) class_flags_and_lane_vs_approach;
            if (sidefire_debug) Log.info(LOG_ID, "class flags and lane/approach flag: " + value);

            boolean class1_count_present = isSet(class_flags_and_lane_vs_approach, 0);
            if (sidefire_debug) Log.info(LOG_ID, "class1 count exists: " + class1_count_present);

            boolean class2_count_present = isSet(class_flags_and_lane_vs_approach, 1);
            if (sidefire_debug) Log.info(LOG_ID, "class2 count exists: " + class2_count_present);

            boolean class3_count_present = isSet(class_flags_and_lane_vs_approach, 2);
            if (sidefire_debug) Log.info(LOG_ID, "class3 count exists: " + class3_count_present);

            boolean class4_count_present = isSet(class_flags_and_lane_vs_approach, 3);
            if (sidefire_debug) Log.info(LOG_ID, "class4 count exists: " + class4_count_present);

            boolean is_lane = isSet(class_flags_and_lane_vs_approach, 4);
            if (sidefire_debug) Log.info(LOG_ID, "is this data for a lane? " + is_lane);


            // A value of -1 marks a class count the sensor did not send.
            int class1_count = -1;
            int class2_count = -1;
            int class3_count = -1;
            int class4_count = -1;

            // Only the flagged counts are present, always in class order, so these flags decide
            // how many varints to consume. Misreading a flag would shift every field after it.
            if (class1_count_present) {
                class1_count = readVariableInt(data);
                if (sidefire_debug) Log.info(LOG_ID, "class1 count " + class1_count);
            }
            if (class2_count_present) {
                class2_count = readVariableInt(data);
                if (sidefire_debug) Log.info(LOG_ID, "class2 count " + class2_count);
            }
            if (class3_count_present) {
                class3_count = readVariableInt(data);
                if (sidefire_debug) Log.info(LOG_ID, "class3 count " + class3_count);
            }
            if (class4_count_present) {
                class4_count = readVariableInt(data);
                if (sidefire_debug) Log.info(LOG_ID, "class4 count " + class4_count);
            }

            // Lanes are numbered 1, 2, 3… in the order they appear in the packet.
            TransientSidefireRadarReading.Lane lane = new TransientSidefireRadarReading.Lane(laneNumber++, average, eighty_five_speed, 
                volume, average_occupancy, gap, class1_count, class2_count, class3_count, class4_count);
            lanes.add(lane);
        }
        r.lanes = lanes;
        Log.info(LOG_ID, "packet reports: %s", lanes);

        // Starting from an empty string lets the error message print even when the lookup itself
        // throws.
        String unitID = "";
        // Lookup and save failures are logged instead of propagated; parse failures in the loop
        // above are not caught here.
        try {
            Asset unit = SolarNetServer.findUnitByAddress(host);
            if (unit != null) {
                unitID = unit.getMongoID();
            } else {
                unitID = host;
            }
            r.unitID = unitID;
            r.save();
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Exception assigning unitID " + unitID + " to the reading.", e);
        }
    }


    public boolean isSet(byte arr, int bit)
    {
        // Taking the bit modulo 8 keeps the shift inside the byte. Shifting the sign-extended int
        // by 0–7 still exposes the original bits. For example, 0x15 has bits 0, 2 and 4 set.
        int bitPosition = bit % 8; // calculates the position of the bit within the 8-bit block
        return ((arr >> bitPosition) & 1) == 1; // shifts the 8-bit block to the right by bit positions, then uses a bitwise-AND to check whether the resulting bit is a 0 or 1.
    }


    // Read a variable length integer from the buffer: 7 bits per byte, lowest
    // bits first, with the high bit set on every byte but the last.
    private int readVariableInt(ByteBuffer buffer) {
        int ret = 0;
        int shift = 0;
        // Starting with the continuation bit set forces at least one byte to be read.
        int current_byte = 0x80;
        while ((current_byte & 0x80) == 0x80) {
            // get() returns a signed byte, and sign extension keeps 0x80 set for continuation
            // bytes, so the loop test still works. An exhausted buffer throws
            // BufferUnderflowException.
            current_byte = buffer.get();
            // The 0x7F mask drops the continuation and sign bits before the 7 data bits are
            // placed. For example, 0xAC 0x02 gives 0x2C | (2 << 7) = 300.
            ret = ret | (current_byte & 0x7F) << shift;
            shift += 7;
        }
        return ret;
    }


}
