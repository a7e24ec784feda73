package com.seltanex.stubs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the sign's local hardware services (the HAL daemons on the controller board),
 * each on its loopback port as the sign controller expects it:
 * <ul>
 * <li>3138 ADC: every second a 32-bit packet per channel, channel in the top byte, value in the
 *     low 24 bits (AdcReader): 0 battery millivolts, 1 temperature in millikelvin,
 *     2 and 3 photocells;</li>
 * <li>3139 switch closures: one byte with the state of the sign control switches (all open) when
 *     a client connects, then nothing until it changes (DigitalInputPins);</li>
 * <li>3140 radar gun: the speed of the vehicle the gun tracks, one decimal line four times a
 *     second while a speed is set, and one 0 line when it is cleared (RadarSource);</li>
 * <li>3426 watchdog: accepts the pings (BatterySource / Watchdog) and counts them;</li>
 * <li>3428 battery/EMS: accepts the EMS reader's connection and sends no EMS packets, so the
 *     battery voltage comes from the ADC;</li>
 * <li>61441 GPS: NMEA GGA/GSA lines once a second for a fixed position (PositionalDataGatherer).</li>
 * </ul>
 * The values can be changed while running (setters), so a test can make a sensor change.
 * <p>
 * Usage: java com.seltanex.stubs.HardwareServicesStandIn  (runs until killed); speeds for the
 * radar gun are read from standard input, one a line (0 = no vehicle).
 */
public class HardwareServicesStandIn
{
    public static final int ADC_PORT = 3138;
    public static final int SWITCH_PORT = 3139;
    public static final int RADAR_PORT = 3140;
    public static final int WATCHDOG_PORT = 3426;
    public static final int EMS_PORT = 3428;
    public static final int GPS_PORT = 61441;

    private volatile int batteryMillivolts = 12600;
    private volatile int temperatureMillikelvin = 298150;   // 25 C
    private volatile int[] photocells = { 2000, 2000 };
    private volatile int switchState = 0;
    private volatile int watchdogPings = 0;
    private volatile int radarSpeed = 0;

    private final List<ServerSocket> servers = new ArrayList<>();

    public void setBatteryMillivolts(int mv) { batteryMillivolts = mv; }
    public void setTemperatureMillikelvin(int mk) { temperatureMillikelvin = mk; }
    public void setPhotocells(int a, int b) { photocells = new int[] { a, b }; }
    public int getWatchdogPings() { return watchdogPings; }
    public void setRadarSpeed(int speed) { radarSpeed = speed; }

    /** Opens every service; each connection is served on its own thread. */
    public void start() throws IOException
    {
        serve(ADC_PORT, this::adc);
        serve(SWITCH_PORT, this::switches);
        serve(RADAR_PORT, this::radar);
        serve(WATCHDOG_PORT, this::watchdog);
        serve(EMS_PORT, this::ems);
        serve(GPS_PORT, this::gps);
    }

    public void stop()
    {
        for (ServerSocket s : servers)
        {
            try
            {
                s.close();
            }
            catch (IOException ex)
            {
                // closing anyway
            }
        }
    }

    private interface Service
    {
        void serve(Socket s) throws IOException, InterruptedException;
    }

    private void serve(int port, Service service) throws IOException
    {
        ServerSocket server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        server.setReuseAddress(true);
        servers.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed())
            {
                try
                {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try (Socket cs = s)
                        {
                            service.serve(cs);
                        }
                        catch (IOException | InterruptedException ex)
                        {
                            // client went away
                        }
                    }, "stand-in-" + port + "-client");
                    c.setDaemon(true);
                    c.start();
                }
                catch (IOException ex)
                {
                    // closed
                }
            }
        }, "stand-in-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void adc(Socket s) throws IOException, InterruptedException
    {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        while (true)
        {
            int[] pc = photocells;
            out.writeInt((0 << 24) | (batteryMillivolts & 0xFFFFFF));
            out.writeInt((1 << 24) | (temperatureMillikelvin & 0xFFFFFF));
            out.writeInt((2 << 24) | (pc[0] & 0xFFFFFF));
            out.writeInt((3 << 24) | (pc[1] & 0xFFFFFF));
            out.flush();
            Thread.sleep(1000);
        }
    }

    private void switches(Socket s) throws IOException, InterruptedException
    {
        OutputStream out = s.getOutputStream();
        int sent = -1;
        while (true)
        {
            if (switchState != sent)
            {
                sent = switchState;
                out.write(sent);
                out.flush();
            }
            Thread.sleep(200);
        }
    }

    private void radar(Socket s) throws IOException, InterruptedException
    {
        OutputStream out = s.getOutputStream();
        int sent = -1;
        while (true)
        {
            int speed = radarSpeed;
            if (speed != 0 || sent != 0)
            {
                out.write((speed + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                sent = speed;
            }
            Thread.sleep(250);
        }
    }

    private void watchdog(Socket s) throws IOException
    {
        InputStream in = s.getInputStream();
        while (in.read() >= 0)
            watchdogPings++;
    }

    private void ems(Socket s) throws IOException
    {
        InputStream in = s.getInputStream();
        while (in.read() >= 0)
        {
            // the EMS reader only listens; keep the connection open
        }
    }

    private void gps(Socket s) throws IOException, InterruptedException
    {
        OutputStream out = s.getOutputStream();
        while (true)
        {
            java.time.LocalTime t = java.time.LocalTime.now(java.time.ZoneOffset.UTC);
            String time = String.format("%02d%02d%02d.00", t.getHour(), t.getMinute(), t.getSecond());
            out.write(nmea("GPGSA,A,3,04,05,09,12,,,,,,,,,2.5,1.3,2.1").getBytes(StandardCharsets.US_ASCII));
            out.write(nmea("GPGGA," + time + ",4530.0000,N,12240.0000,W,1,08,0.9,50.0,M,-20.0,M,,").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(1000);
        }
    }

    /** @return the NMEA sentence with its checksum and line end. */
    static String nmea(String body)
    {
        int sum = 0;
        for (int i = 0; i < body.length(); i++)
            sum ^= body.charAt(i);
        return String.format("$%s*%02X\r\n", body, sum);
    }

    public static void main(String[] args) throws Exception
    {
        HardwareServicesStandIn h = new HardwareServicesStandIn();
        h.start();
        System.out.println("hardware services stand-in: ADC " + ADC_PORT + ", switches " + SWITCH_PORT + ", radar " + RADAR_PORT
                           + ", watchdog " + WATCHDOG_PORT + ", EMS " + EMS_PORT + ", GPS " + GPS_PORT
                           + " on 127.0.0.1; type radar speeds, one a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
        String line;
        while ((line = in.readLine()) != null)
        {
            try
            {
                h.setRadarSpeed(Integer.parseInt(line.trim()));
            }
            catch (NumberFormatException ex)
            {
                System.out.println("not a speed: " + line);
            }
        }
        Thread.currentThread().join();
    }
}
