/*
 * Reads external analog input 1 through the display controller's ADC reader, caches the raw value
 * for ten seconds, and turns it into either a supply-present flag or a voltage estimate.
 */
package com.seltanex.events;

import com.seltanex.display.DisplayController;
import com.seltanex.info.Log;

public class AcDetector {
    private static final String LOG_ID = "AC_DETECTOR";

    long lastReadingTime = 0;
    public volatile int lastReading = 0;
    
    public AcDetector() {
    }
    
    private final int readData() {
        // Throttle the get to every 10 seconds
        long now = System.currentTimeMillis();
        
        // Within ten seconds of the last successful read the cached value is returned;
        // lastReadingTime starts at 0, so the first call reads the input.
        if(lastReadingTime + 10000L > now) {
            return lastReading;
        }
        
        try {
            // On an exception the timestamp is not advanced, so the next call tries again while
            // this one returns the previous reading.
            int rawData = lastReading = DisplayController.dc.adcReader.getExternalAnalogInput(1);
            lastReadingTime = now;
            return rawData;
        }
        catch(Exception ex) {
            Log.error(LOG_ID, ex);
        }
        return lastReading;
    }
    
    public boolean acSupply() {
        int rawData = readData();
        if(rawData > 1048576/10) {
            return true;
        }
        else {
            return false;
        }
    }

    public double acVoltage() {
        int rawData = readData();
        // For example, a raw value of 104857 gives about 50.0, and adding 11 below makes about
        // 61.0.
        double voltage = (500.0 * (double)rawData)/(1024*1024);
        voltage += 11;
        return voltage;
    }
}
