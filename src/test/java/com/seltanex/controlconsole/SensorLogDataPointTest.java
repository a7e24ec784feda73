package com.seltanex.controlconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The sensor log printed as CSV (SensorLogDataPoint --csv FILE), from a log file as SensorLog saves it. */
public class SensorLogDataPointTest
{
    @Test
    public void csvListsEveryPointOldestFirstAndEnds() throws Exception
    {
        File log = File.createTempFile("sensors", ".log");
        int oldest = 2; // the slot written next, the one before it holds the newest point
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(log))) {
            out.writeInt(1);          // revision
            out.writeShort(oldest);
            for (int i = 0; i < 4096; i++) {
                SensorLogDataPoint p = new SensorLogDataPoint(0);
                p.temperature = i == oldest ? 10 : i == oldest - 1 ? 20 : 0;
                p.write(out);
            }
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SensorLogDataPoint.main(new String[] { "--csv", log.getPath() });
        } finally {
            System.setOut(stdout);
            log.delete();
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        assertEquals("the heading and one line a point, nothing after", 1 + 4096, lines.length);
        assertTrue(lines[1], lines[1].endsWith(",10"));
        assertTrue(lines[4096], lines[4096].endsWith(",20"));
    }
}
