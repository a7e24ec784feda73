package com.seltanex.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the LED sign panel at the other end of a sign string's serial link: a string of
 * 3.1b modules (6x9 pixels each) as StringDriver31b drives it.  The native SerialLink stand-in
 * (stubs/native/seltanex.c) connects "serial port" N to 127.0.0.1:(base + N).
 * <p>
 * What the panel understands (StringDriver31b):
 * <ul>
 * <li>'w' address d0..d9: pixel data of module (address - 128), modules numbered row by row
 *     from the top left;</li>
 * <li>'r' level: show the data written so far at intensity level 0-9; answered with 'r' and
 *     the level (the driver's error thread checks both);</li>
 * <li>'s' address: end of a clear command; 'q' x: null command;</li>
 * <li>25 x: end of a module test command: show the data written so far at full intensity;</li>
 * <li>'P' 'P': module count query, answered with 'p' and (31 - count).</li>
 * </ul>
 * Each time the panel shows a frame it writes it to its state file: a header line
 * "frame N intensity L" followed by one line per pixel row, '#' for a lit pixel and '.' for a
 * dark one.  A run or a test reads that file to see what the sign shows.
 * <p>
 * Usage: java com.seltanex.stubs.PanelStandIn [port-number [modules-per-row [rows [state-file [base-port]]]]]
 * (defaults: 0, 8, 3, /tmp/seltanex-panel-0.txt, 3300).
 */
public class PanelStandIn extends Thread
{
    public static final int MODULE_WIDTH = 6;
    public static final int MODULE_HEIGHT = 9;

    private final ServerSocket server;
    private final int modulesPerRow;
    private final int rows;
    private final File stateFile;

    /** Pixel data written since the last show, 10 bytes per module. */
    private final byte[][] moduleData;
    private volatile int framesShown = 0;

    public PanelStandIn(int tcpPort, int modulesPerRow, int rows, File stateFile) throws IOException
    {
        super("PanelStandIn-" + tcpPort);
        setDaemon(true);
        this.server = new ServerSocket(tcpPort, 4, InetAddress.getLoopbackAddress());
        this.modulesPerRow = modulesPerRow;
        this.rows = rows;
        this.stateFile = stateFile;
        this.moduleData = new byte[modulesPerRow * rows][10];
        for (byte[] m : moduleData)
            java.util.Arrays.fill(m, (byte)0xc0);
    }

    public int getFramesShown()
    {
        return framesShown;
    }

    public void close() throws IOException
    {
        server.close();
    }

    @Override
    public void run()
    {
        while (!server.isClosed())
        {
            try (Socket s = server.accept())
            {
                serve(s.getInputStream(), s.getOutputStream());
            }
            catch (IOException ex)
            {
                if (!server.isClosed())
                    System.err.println("PanelStandIn: " + ex);
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException
    {
        int c;
        while ((c = in.read()) >= 0)
        {
            switch (c)
            {
            case 'w':
            {
                int address = in.read();
                byte[] d = new byte[10];
                for (int i = 0; i < 10; i++)
                {
                    int b = in.read();
                    if (b < 0)
                        return;
                    d[i] = (byte)b;
                }
                int module = (address & 0xff) - 128;
                if (module >= 0 && module < moduleData.length)
                    synchronized (moduleData)
                    {
                        moduleData[module] = d;
                    }
                break;
            }
            case 'r':
            {
                int level = in.read();
                if (level < 0)
                    return;
                show(level);
                out.write(new byte[] { 'r', (byte)level });
                out.flush();
                break;
            }
            case 's':
            case 'q':
                in.read();
                break;
            case 25:
                if (in.read() < 0)
                    return;
                show(9);
                break;
            case 'P':
                if (in.read() == 'P')
                {
                    out.write(new byte[] { 'p', (byte)(31 - moduleData.length) });
                    out.flush();
                }
                break;
            default:
                // ignore noise
            }
        }
    }

    /** @return the pixels shown, [row][column], true for a lit pixel. */
    boolean[][] decode()
    {
        boolean[][] px = new boolean[rows * MODULE_HEIGHT][modulesPerRow * MODULE_WIDTH];
        synchronized (moduleData)
        {
            for (int m = 0; m < moduleData.length; m++)
            {
                byte[] d = moduleData[m];
                int y0 = (m / modulesPerRow) * MODULE_HEIGHT;
                int x0 = (m % modulesPerRow) * MODULE_WIDTH;
                // bytes 0-5: column c, bit r = row r (rows 0-5)
                for (int col = 0; col < 6; col++)
                    for (int row = 0; row < 6; row++)
                        px[y0 + row][x0 + col] = (d[col] & (1 << row)) != 0;
                // byte 6: bottom row, bit c = column c
                for (int col = 0; col < 6; col++)
                    px[y0 + 8][x0 + col] = (d[6] & (1 << col)) != 0;
                // bytes 7 and 8: rows 6 and 7 in pairs, columns 2..0 and 5..3
                for (int k = 0; k < 3; k++)
                {
                    px[y0 + 6][x0 + 2 - k] = (d[7] & (1 << (2 * k))) != 0;
                    px[y0 + 7][x0 + 2 - k] = (d[7] & (1 << (2 * k + 1))) != 0;
                    px[y0 + 6][x0 + 5 - k] = (d[8] & (1 << (2 * k))) != 0;
                    px[y0 + 7][x0 + 5 - k] = (d[8] & (1 << (2 * k + 1))) != 0;
                }
            }
        }
        return px;
    }

    private void show(int level) throws IOException
    {
        framesShown++;
        boolean[][] px = decode();
        StringBuilder sb = new StringBuilder();
        sb.append("frame ").append(framesShown).append(" intensity ").append(level).append('\n');
        for (boolean[] row : px)
        {
            for (boolean p : row)
                sb.append(p ? '#' : '.');
            sb.append('\n');
        }
        File tmp = new File(stateFile.getPath() + ".tmp");
        try (FileOutputStream f = new FileOutputStream(tmp))
        {
            f.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        }
        tmp.renameTo(stateFile);
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int perRow = args.length > 1 ? Integer.parseInt(args[1]) : 8;
        int rows = args.length > 2 ? Integer.parseInt(args[2]) : 3;
        File state = new File(args.length > 3 ? args[3] : "/tmp/seltanex-panel-" + port + ".txt");
        int base = args.length > 4 ? Integer.parseInt(args[4]) : 3300;
        PanelStandIn p = new PanelStandIn(base + port, perRow, rows, state);
        System.out.println("panel stand-in for string " + port + " on 127.0.0.1:" + (base + port) + ", " + perRow + "x" + rows
                           + " modules, state in " + state);
        p.run();
    }
}
