/*
 * Turns one analog input into an AC-present flag and a voltage estimate, caching the reading for
 * ten seconds so that both queries share it.
 */
package com.seltanex.events;

import com.seltanex.display.DisplayController;
import com.seltanex.info.Log;

public class AcDetector {

    private static final String LOG_ID = "AC_DETECTOR";

    long lastReadingTime = 0;
    public volatile int lastReading = 0;

    /**
     * Only read the A/D every 10 seconds; in between, the last reading is returned.
     *
     * @return the raw A/D reading
     */
    private final int readData()
    {
        long now = System.currentTimeMillis();

        // lastReadingTime starts at 0, so the first call reads the input; a failed read leaves it
        // unchanged, so the next call tries again.
        if (lastReadingTime + 10000 > now)
        {
            return lastReading;
        }

        try
        {
            int rawData =
                    lastReading =
                    DisplayController.dc.adcReader.getExternalAnalogInput(1);

            lastReadingTime = now;

            return rawData;
        }
        catch (Exception ex)
        {
            Log.error(LOG_ID, ex);

            return lastReading;
        }
    }

    public boolean acSupply()
    {
        int rawData = readData();

        // Any raw value above 0x19999 counts as AC present.
        return rawData > 0x19999;
    }

    public double acVoltage()
    {
        int rawData = readData();

        // Linear scale: a raw 0 gives 11.0, and 0x80000 gives 250 + 11 = 261.0.
        return (500.0 * rawData) / 0x100000 + 11.0;
    }
}
