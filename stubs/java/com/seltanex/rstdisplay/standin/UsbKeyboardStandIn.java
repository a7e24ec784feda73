package com.seltanex.rstdisplay.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * STAND-IN for the USB keyboard that can be plugged into the RST/SLT controller, as its Linux
 * input device (/dev/input/event0, read by com.seltanex.rstdisplay.KeyboardReader).
 *
 * It makes a named pipe; start the program with -Dseltanex.keyboard.device=PIPE. Each key is
 * written as the device does on the controller (32-bit ARM, little-endian input_event records:
 * 8 bytes of time, u16 type, u16 code, s32 value): the key's USB HID usage as an EV_MSC/MSC_SCAN
 * event, the EV_KEY press (value 1), a EV_SYN, then the same for the release (value 0). The EV_KEY
 * code carries the usage too (the reader only looks at it for the shift/ctrl/caps releases, which
 * this stand-in does not send).
 *
 * type(text) types letters, digits and space; enter(), escape(), backspace() and arrow(usage)
 * press those keys. main(PIPE) reads lines from standard input and types them, with {enter},
 * {esc}, {bs}, {up}, {down}, {left}, {right} for those keys.
 */
public class UsbKeyboardStandIn implements AutoCloseable
{
    public static final int ENTER = 0x28, ESCAPE = 0x29, BACKSPACE = 0x2A, SPACE = 0x2C;
    public static final int RIGHT = 0x4F, LEFT = 0x50, DOWN = 0x51, UP = 0x52;

    private static final int EV_SYN = 0, EV_KEY = 1, EV_MSC = 4, MSC_SCAN = 4;

    private final File pipe;
    private OutputStream out;

    /** Makes the named pipe (mkfifo) that the keyboard reader opens as its device. */
    public UsbKeyboardStandIn(File pipe) throws IOException, InterruptedException
    {
        this.pipe = pipe;
        pipe.delete();
        Process p = new ProcessBuilder("mkfifo", pipe.getPath()).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("mkfifo " + pipe + " failed");
    }

    /** The USB HID usage of a letter, digit or space. */
    public static int usage(char c)
    {
        c = Character.toUpperCase(c);
        if (c >= 'A' && c <= 'Z')
            return 0x04 + (c - 'A');
        if (c >= '1' && c <= '9')
            return 0x1E + (c - '1');
        if (c == '0')
            return 0x27;
        if (c == ' ')
            return SPACE;
        throw new IllegalArgumentException("no key for " + c);
    }

    private void event(ByteBuffer b, int type, int code, int value)
    {
        b.putLong(0L);
        b.putShort((short)type);
        b.putShort((short)code);
        b.putInt(value);
    }

    /** Presses and lets go of the key with this HID usage. Blocks until the reader has the device open. */
    public synchronized void key(int usage) throws IOException
    {
        if (out == null)
            out = new FileOutputStream(pipe);
        ByteBuffer b = ByteBuffer.allocate(6 * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int value = 1; value >= 0; value--)
        {
            event(b, EV_MSC, MSC_SCAN, 0x70000 | usage);
            event(b, EV_KEY, usage, value);
            event(b, EV_SYN, 0, 0);
        }
        out.write(b.array());
        out.flush();
    }

    public void type(String text) throws IOException
    {
        for (char c : text.toCharArray())
            key(usage(c));
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (out != null)
            out.close();
        pipe.delete();
    }

    /** Usage: UsbKeyboardStandIn PIPE, then type lines (with {enter} {esc} {bs} {up} {down} {left} {right}). */
    public static void main(String[] args) throws Exception
    {
        try (UsbKeyboardStandIn kb = new UsbKeyboardStandIn(new File(args.length > 0 ? args[0] : "keyboard")))
        {
            System.out.println("USB keyboard stand-in: start the program with -Dseltanex.keyboard.device=" + kb.pipe.getAbsolutePath());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] parts = line.split("(?=\\{)|(?<=\\})");
                for (String part : parts)
                {
                    switch (part)
                    {
                        case "{enter}": kb.key(ENTER); break;
                        case "{esc}": kb.key(ESCAPE); break;
                        case "{bs}": kb.key(BACKSPACE); break;
                        case "{up}": kb.key(UP); break;
                        case "{down}": kb.key(DOWN); break;
                        case "{left}": kb.key(LEFT); break;
                        case "{right}": kb.key(RIGHT); break;
                        default: kb.type(part);
                    }
                }
            }
        }
    }
}
