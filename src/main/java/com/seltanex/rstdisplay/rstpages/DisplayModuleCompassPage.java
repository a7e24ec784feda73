/*
 * Drives installing or removing the compass calibration. reset shows whether calibration is
 * installed and offers either removal or a north-facing install. Install clears the page and runs
 * calibration on a background thread, which appends each progress string as a row and ends with a
 * success or failure row; choosing that row rebuilds the page. While that thread runs,
 * installIsRunning makes reset return at once so the progress rows are not wiped.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.StringConsumer;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class DisplayModuleCompassPage extends CharCellPage {
    
    private static final String LOG_ID = "DisplayModuleCompassPage";

    private boolean compassIsCalibrated = false;

    private DisplayItem startInstall;
    private DisplayItem startRemove;

    private DisplayItem continueOption;
    /**
     * Volatile so that when the calibration thread writes the flag, reset on another thread sees
     * it.
     */
    private volatile boolean installIsRunning;
    
    public DisplayModuleCompassPage(RSTSLTInterface iface, RSTHandler handler) {
	ui = iface;
	this.handler = handler;
	skipSuccessPage = true;
	reset();
    }
    
    @Override
    public int action(DisplayItem action) {
        if(action == startInstall)
        {
            Log.info(LOG_ID, "startInstall");
            // Set before the thread starts so that a reset arriving during calibration leaves the
            // page alone.
            installIsRunning = true;
            
            clear();
                
            addOption("COMPASS INSTALL", 1, true);

            // start the calibration on a separate thread
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        Log.info(LOG_ID, "compass install calibration thread started");
                        boolean calibrationSuccess =
                                DisplayController.dc.displayDrivers[ 0 ].compassInstallCalibration("N", new StringConsumer()
                                {
                                    @Override
                                    public void accept(String t)
                                    {
                                        // Each progress message becomes a new row and the cursor
                                        // moves down to follow it.
                                        addOption(t, 1, false);
                                        ui.down();
                                    }
                                });

                        // Not reached if calibration throws; in that case the flag is still
                        // cleared in finally and no continue row is added.
                        continueOption =
                                addOption(calibrationSuccess ? "INSTALL SUCCESS" : "INSTALL FAILED", 1, false).addAction();

                        ui.down();
                    }
                    catch (Exception e) {
                        Log.error(LOG_ID, "compass install thread run error ", e);
                    }
                    finally {
                        installIsRunning = false;
                    }
                }
            });

            t.start();
        }
        else if(action == startRemove) {
            boolean success = false;
            try {
                DisplayController.dc.positionalDataGatherer.compassGatherer.clearCalibration();
                success = true;
            }
            catch (Exception e) {
                Log.error(LOG_ID, "clearing compass calibration ", e);
            }

            if(!success) {
                // On failure the page stays as it is, shows the message and returns -1; on success
                // the page is rebuilt to show the new state.
                setActionResponseForReal("REMOVE FAILED");
                return -1;
            } else {
                reset();
            }

        }
        else if (action == continueOption) {
            reset();
        }

        return id;
    }
    
    private void clear() {
        while (options.size() > 0) {
		removeOption(options.get(0));
        }
        // startRemove is not cleared here; reset assigns it in both branches.
        startInstall = null;
        continueOption = null;
    }

    public void reset() {

        // while a calibration is running no need to refresh the page
        if(installIsRunning) {
            return;
        }

        // reset status and state
        compassIsCalibrated = DisplayController.dc.positionalDataGatherer.compassGatherer.isInstallCalibrated();

        // clear the options and regenerate page
        clear();
        if (compassIsCalibrated) {
            addOption("COMPASS IS INSTALLED", 1, true);
            startInstall = null;
            startRemove = addOption("REMOVE COMPASS", 2, false).addAction();
        }
        else {
            addOption("COMPASS NOT INSTALLED", 1, true);
            startInstall = addOption("START INSTALL (FACING NORTH)", 2, false).addAction();
            startRemove = null;
        }
    }

}
