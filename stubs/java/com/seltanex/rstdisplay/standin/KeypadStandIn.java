package com.seltanex.rstdisplay.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * STAND-IN for the trailer's keypad as the HAL key service presents it: a TCP service on
 * 127.0.0.1:3249 that sends one byte per key press to its client (RSTSLTInterface.run): bit 1 up,
 * 2 down, 4 select, 8 home, 16 back, followed by a 0 byte when the key is let go (which ends
 * RSTSLTInterface's hold-to-repeat while editing).
 *
 * press(key) feeds a key; main() reads key names (up, down, select, home, back), one per line,
 * from standard input and feeds them.
 */
public class KeypadStandIn implements AutoCloseable
{
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int SELECT = 4;
    public static final int HOME = 8;
    public static final int BACK = 16;

    public static final int PORT = 3249;

    private final ServerSocket server;
    private Socket client;

    public KeypadStandIn() throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 1);
    }

    /** Waits for the keypad reader to connect (RSTSLTInterface.run). */
    public synchronized void awaitClient(int timeoutMillis) throws IOException
    {
        if (client != null && !client.isClosed())
            return;
        server.setSoTimeout(timeoutMillis);
        client = server.accept();
    }

    /** Presses and lets go of a key (UP, DOWN, SELECT, HOME or BACK). */
    public synchronized void press(int key) throws IOException
    {
        awaitClient(10000);
        OutputStream out = client.getOutputStream();
        out.write(key);
        out.flush();
        try
        {
            Thread.sleep(30);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        out.write(0);
        out.flush();
    }

    public static int keyCode(String name)
    {
        switch (name.trim().toLowerCase())
        {
            case "up": return UP;
            case "down": return DOWN;
            case "select": return SELECT;
            case "home": return HOME;
            case "back": return BACK;
            default: throw new IllegalArgumentException("unknown key " + name);
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (client != null)
            client.close();
        server.close();
    }

    /** Usage: KeypadStandIn, then type up/down/select/home/back lines on standard input. */
    public static void main(String[] args) throws Exception
    {
        try (KeypadStandIn keypad = new KeypadStandIn())
        {
            System.out.println("Keypad stand-in on 127.0.0.1:" + PORT + "; type up, down, select, home or back");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null)
            {
                if (line.trim().isEmpty())
                    continue;
                keypad.press(keyCode(line));
            }
        }
    }
}
