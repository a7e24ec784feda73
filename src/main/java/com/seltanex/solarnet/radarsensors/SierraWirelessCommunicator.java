package com.seltanex.solarnet.radarsensors;

import com.seltanex.info.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * A radar reached through a Sierra Wireless cellular modem: the modem forwards a TCP port
 * (radarPort at modemIP) to the radar's serial line. The radar protocol is chosen by the radar
 * make; read and write give the protocol raw access to the forwarded port.
 */
public class SierraWirelessCommunicator extends ModemCommunicator
{
    private static final String LOG_ID = "SIERRA_WIRELESS";

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public SierraWirelessCommunicator(String modemMake, String modemModel, String modemIP, int radarPort, String radarMake, String radarModel)
    {
        this.modemMake = modemMake;
        this.modemModel = modemModel;
        this.modemIP = modemIP;
        this.radarPort = radarPort;
        this.radarMake = radarMake;
        this.radarModel = radarModel;

        if (RadarSensorProtocol.MAKE_HOUSTON_RADAR.equals(radarMake))
            rsProtocol = new HoustonRadarProtocol(this);
        else
            Log.warn(LOG_ID, "No protocol for %s %s radars at %s:%d; the modem link is kept without data collection.", radarMake, radarModel, modemIP, radarPort);
    }

    @Override
    public void start()
    {
        Log.info(LOG_ID, "Starting %s %s radar through the %s modem at %s:%d", radarMake, radarModel, modemMake, modemIP, radarPort);
        if (rsProtocol != null)
            rsProtocol.start();
    }

    private synchronized void ensureConnection() throws IOException
    {
        if (socket == null || socket.isClosed())
        {
            socket = new Socket(modemIP, radarPort);
            socket.setSoTimeout(30000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
    }

    private synchronized void closeConnection()
    {
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException ignore)
        {
        }
        socket = null;
    }

    /** The bytes available from the radar (waits for at least one); an empty array at end of stream. */
    @Override
    public byte[] read() throws IOException
    {
        ensureConnection();
        byte[] buf = new byte[1024];
        int n;
        try
        {
            n = in.read(buf);
        }
        catch (IOException ex)
        {
            closeConnection();
            throw ex;
        }
        if (n < 0)
        {
            closeConnection();
            return new byte[0];
        }
        return Arrays.copyOf(buf, n);
    }

    @Override
    public void write(byte[] data) throws IOException
    {
        ensureConnection();
        try
        {
            out.write(data);
            out.flush();
        }
        catch (IOException ex)
        {
            closeConnection();
            throw ex;
        }
    }
}
