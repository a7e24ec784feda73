package com.seltanex.rstdisplay.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the RST/SLT trailer's 20x4 HD44780 character LCD and its GPIO lines (the
 * /sys/class/gpio/gpio70..76/value files and the backlight timer file that
 * com.seltanex.rstdisplay.LCDDriver writes).
 *
 * It makes the GPIO files as plain files under a directory; start the program with
 * -Dseltanex.lcd.root=DIR so LCDDriver writes there. Each value file then holds, in order, every
 * level LCDDriver put on that line. The stand-in replays them like the controller chip does:
 * each falling edge of E (gpio72) latches one nibble from DB4..DB7 (gpio73..76); LCDDriver writes
 * each DB line exactly once per latch, so the k-th write of each DB line belongs to the k-th
 * latch. RS (gpio70) is written once per command (0) and once before each run of characters (1);
 * each character run ends with LCDDriver's "goTo(-1,-1)" command byte 0xFF. The chip starts in
 * 8-bit mode (one nibble per command) until the 0x2 function set switches it to 4 bits.
 *
 * lines() gives the four screen lines; main(DIR) keeps DIR/lcd.txt up to date (the four lines,
 * then "backlight on|off") so a run can read the screen.
 */
public class LcdStandIn
{
    public static final int ROWS = 4;
    public static final int COLUMNS = 20;

    private static final int RS = 70, E = 72, DB4 = 73, DB5 = 74, DB6 = 75, DB7 = 76;
    private static final String BACKLIGHT = "sys/devices/ocp.3/48046000.timer/run";

    private final File root;

    /** Creates the GPIO files under root (the directory given to -Dseltanex.lcd.root). */
    public LcdStandIn(File root) throws IOException
    {
        this.root = root;
        File gpio = new File(root, "sys/class/gpio");
        for (int pin = 70; pin <= 76; pin++)
        {
            File d = new File(gpio, "gpio" + pin);
            d.mkdirs();
            new FileOutputStream(new File(d, "value")).close();
            new FileOutputStream(new File(d, "direction")).close();
        }
        new FileOutputStream(new File(gpio, "export")).close();
        File bl = new File(root, BACKLIGHT);
        bl.getParentFile().mkdirs();
        new FileOutputStream(bl).close();
    }

    private byte[] levels(int pin) throws IOException
    {
        return Files.readAllBytes(new File(root, "sys/class/gpio/gpio" + pin + "/value").toPath());
    }

    private static int count(byte[] b, char c)
    {
        int n = 0;
        for (byte x : b)
            if (x == c)
                n++;
        return n;
    }

    /** The four lines now on the screen, each 20 characters. */
    public synchronized String[] lines() throws IOException
    {
        byte[] e = levels(E), rs = levels(RS);
        byte[][] db = { levels(DB4), levels(DB5), levels(DB6), levels(DB7) };
        int latches = count(e, '0');
        for (byte[] d : db)
            latches = Math.min(latches, d.length);
        int[] nibble = new int[latches];
        for (int k = 0; k < latches; k++)
            for (int bit = 0; bit < 4; bit++)
                if (db[bit][k] == '1')
                    nibble[k] |= 1 << bit;

        char[] ddram = new char[128];
        java.util.Arrays.fill(ddram, ' ');
        int address = 0;
        boolean fourBit = false;
        int li = 0;
        for (int ri = 0; ri < rs.length && li < latches; ri++)
        {
            if (rs[ri] == '0')
            {
                int cmd;
                if (!fourBit)
                    cmd = nibble[li++] << 4;
                else
                {
                    if (li + 1 >= latches)
                        break;
                    cmd = nibble[li] << 4 | nibble[li + 1];
                    li += 2;
                }
                if (cmd == 0x01)
                {
                    java.util.Arrays.fill(ddram, ' ');
                    address = 0;
                }
                else if ((cmd & 0x80) != 0)
                    address = cmd & 0x7F;
                else if ((cmd & 0xE0) == 0x20)
                    fourBit = (cmd & 0x10) == 0;
                else if ((cmd & 0xFE) == 0x02)
                    address = 0;
            }
            else if (rs[ri] == '1')
            {
                while (fourBit && li + 1 < latches)
                {
                    int b = nibble[li] << 4 | nibble[li + 1];
                    if (b == 0xFF)
                        break;
                    ddram[address] = (char) b;
                    address = (address + 1) & 0x7F;
                    li += 2;
                }
            }
        }
        int[] start = { 0x00, 0x40, 0x14, 0x54 };
        String[] out = new String[ROWS];
        for (int r = 0; r < ROWS; r++)
            out[r] = new String(ddram, start[r], COLUMNS);
        return out;
    }

    /** Whether the backlight is on (the last level written to the backlight file). */
    public boolean backlight() throws IOException
    {
        byte[] b = Files.readAllBytes(new File(root, BACKLIGHT).toPath());
        for (int i = b.length - 1; i >= 0; i--)
            if (b[i] == '0' || b[i] == '1')
                return b[i] == '1';
        return false;
    }

    /** The screen as text: the four lines (trailing blanks dropped), one per line. */
    public String screen() throws IOException
    {
        StringBuilder s = new StringBuilder();
        for (String l : lines())
            s.append(l.replaceAll("\\s+$", "")).append('\n');
        return s.toString();
    }

    /** True once some line of the screen contains the text, checked until the timeout. */
    public boolean waitFor(String text, long timeoutMillis) throws IOException, InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        do
        {
            if (screen().contains(text))
                return true;
            Thread.sleep(50);
        }
        while (System.currentTimeMillis() < end);
        return false;
    }

    /** Usage: LcdStandIn DIR — creates the GPIO files and keeps DIR/lcd.txt showing the screen. */
    public static void main(String[] args) throws Exception
    {
        File root = new File(args.length > 0 ? args[0] : "lcd");
        LcdStandIn lcd = new LcdStandIn(root);
        File out = new File(root, "lcd.txt");
        System.out.println("LCD stand-in: start the program with -Dseltanex.lcd.root=" + root.getAbsolutePath()
                + "; the screen is in " + out);
        String last = null;
        while (true)
        {
            String now = lcd.screen() + "backlight " + (lcd.backlight() ? "on" : "off") + "\n";
            if (!now.equals(last))
            {
                File tmp = new File(root, "lcd.txt.tmp");
                try (PrintWriter w = new PrintWriter(tmp, StandardCharsets.US_ASCII.name()))
                {
                    w.print(now);
                }
                tmp.renameTo(out);
                last = now;
            }
            Thread.sleep(200);
        }
    }
}
