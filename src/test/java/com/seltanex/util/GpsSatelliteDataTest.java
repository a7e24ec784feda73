package com.seltanex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Satellites in view, from the GSV lines of a GPS receiver. */
public class GpsSatelliteDataTest
{
    /** A set of GSV messages is gathered; the first message of the next set starts over; missing SNRs are -1. */
    @Test
    public void gsvMessagesMakeOneSatelliteList()
    {
        GpsSatelliteData d = new GpsSatelliteData(36);
        d.updateFromNmeaLine("$GPGSV,2,1,05,04,45,120,40,05,30,200,35,09,10,300,,12,70,045,44*7A");
        d.updateFromNmeaLine("$GPGSV,2,2,05,17,05,010,20*4F");
        assertEquals("Satellites in view: 5\n"
                     + "PRN 4 elev 45 azim 120 SNR 40\n"
                     + "PRN 5 elev 30 azim 200 SNR 35\n"
                     + "PRN 9 elev 10 azim 300 SNR -1\n"
                     + "PRN 12 elev 70 azim 45 SNR 44\n"
                     + "PRN 17 elev 5 azim 10 SNR 20\n", d.toString());

        d.updateFromNmeaLine("$GPGSV,1,1,01,22,50,090,38*70");
        assertEquals("Satellites in view: 1\nPRN 22 elev 50 azim 90 SNR 38\n", d.toString());
    }
}
