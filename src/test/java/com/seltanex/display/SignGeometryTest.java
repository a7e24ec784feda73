package com.seltanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.info.InformationDaemon;

import org.junit.Test;

/**
 * The sign geometry set again after Forget Sign Geometry (on the touchscreen console, as its
 * Physical Parameters pane does), at the sign's next start: a JVM of its own, as the geometry is
 * set before the controller starts.
 */
public class SignGeometryTest
{
    /** The 3.1b string, found again as one row of its 24 modules, gets the geometry's 3 rows of 8. */
    @Test
    public void forgottenGeometrySetAgainGivesItsRows() throws Exception
    {
        SignControllerFixture.beforeStart = () -> {
            InformationDaemon.readConfigurationVariablesForTesting();
            assertEquals("success", InformationDaemon.command("Forget Sign Geometry", ""));
            String[] geometry = { "Module Type", "V3", "Sign 0 Width", "48", "Sign 0 Height", "27", "String 0 Sign", "0",
                                  "String 0 X", "0", "String 0 Y", "0", "String 0 Rows", "3", "String 0 Columns", "8",
                                  "String 0 Module Orientation", "horizontal", "String 0 IIB", "false", "Sign 1 Active", "false" };
            for (int i = 0; i < geometry.length; i += 2)
                InformationDaemon.setConfigurationForTesting(geometry[i], geometry[i + 1]);
            assertEquals("success", InformationDaemon.command("Set Sign Geometry", ""));
            return null;
        };
        DisplayController c = SignControllerFixture.start();
        assertEquals(144, DisplayController.readStringInfo()[0].width);
        assertEquals(3, c.displayDrivers[0].getRowCount());
        assertEquals(8, c.displayDrivers[0].getModulesPerRow());
        int shown = SignControllerFixture.panel.getFramesShown();
        Thread.sleep(3000);
        assertTrue(SignControllerFixture.panel.getFramesShown() > shown);
    }
}
