package com.seltanex.display;

import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Saveable;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Pings a local watchdog daemon on port 3426 about every 0.9 seconds while each monitored
 * component keeps checking in. When pinging stops, the daemon is expected to act on its own, and
 * byte 2 asks it to reboot.
 */
public class Watchdog extends Thread implements Runnable
{
    public static final int DRAW = 0;
    public static final int SCHEDULER = 1;
    public static final int SOLARNET = 2;

    private static final File HARDWARE_RECOVERY_REBOOT_TIMESTAMP_FILE = new File("/var/log/last_hardware_recovery_reboot");

    /**
     * Indexed by the DRAW, SCHEDULER and SOLARNET constants, in step with resetCount.
     */
    private static final String[] names =
    {
        "Display Driver",
        "Scheduler",
        "SolarNet Checkin"
    };

    private static final int INACTIVE = -2290;
    /**
     * Countdowns in watchdog ticks of about 0.9 seconds. Entries equal to INACTIVE are never
     * counted down, so SolarNet is unmonitored until it first checks in.
     */
    private static final int[] resetCount =
    {
        15 * 60,
        15 * 60,
        INACTIVE,
    };
    private static final int RESET_PERIOD = 5 * 60;

    private static final Object lock = new Object();

    private static volatile boolean operateNormally = true;
    private static volatile boolean rebootInsteadOfPing = false;
    private static Socket socket;

    private static final Saver saver = new Saver();

    private static final String LOG_ID = "WATCHDOG";

    static long watchdogStartupTime = System.nanoTime(); // A nanoTime
    /**
     * 20 minutes in nanoseconds; the long literals keep the product from overflowing int.
     */
    static final long WATCHDOG_STARTUP_WINDOW = 20 * 60L * 1000L * 1000L * 1000L; // Allow 20 minutes to startup

	/**
	 * Saves data, waiting up to 30 seconds, then tells the ping loop to stop pinging and send the
	 * reboot byte. This method returns without rebooting anything itself.
	 */
	public static void rebootMachine()
	{
		try
		{
			Log.info(LOG_ID,"rebootMachine()");

			DiskLog.log("rebootMachine()");
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}

		try
		{
			InformationDaemon.setConfiguration("Rebooting", Long.toString(System.currentTimeMillis()));
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}

		WaitLock lock = new WaitLock();

		Log.info(LOG_ID, "Watchdog.rebootMachine: saving data.");
		saver.saveData(lock);

		lock.waitUntilFinished(30000);

		System.out.println("Watchdog.rebootMachine: rebooting the machine.");
		rebootInsteadOfPing = true;
		// Keeps the ping loop from saving a second time, since the save was already done above.
		saveDataOnNoPing = false; // We just did this above.

		operateNormally = false;
	}
    public static void checkIn(int which)
    {
        synchronized (lock)
        {
            resetCount[which] = RESET_PERIOD;
        }
    }

    /**
     * Sets a custom countdown in ticks, for example 100 gives about 90 seconds before pinging
     * stops.
     */
    public static void checkIn(int which, int timeout)
    {
        synchronized (lock)
        {
            resetCount[which] = timeout;
        }
    }

    static
    {
        saver.start();
    }

    private DataOutputStream out = null;

    private static volatile boolean saveDataOnNoPing = true;

    @Override
    public void run()
    {
        // Ping the watchdog every 0.9 seconds unless a component stopped checking in.
        boolean savedDataAfterNoPing = false;

        while (true)
        {
            if (out == null) //if something bad has happened
			{
				try
				{
					socket = new Socket("127.0.0.1", 3426);
					out = new DataOutputStream(socket.getOutputStream());
					Log.info(LOG_ID, "Watchdog: connected to the watchdog daemon.");
				}
				catch (IOException ex)
				{
					Log.error(LOG_ID, ex);

					// If the daemon cannot be reached, the thread ends and nothing pings for the
					// rest of the run.
					return;
				}
            }

            boolean ping = true;

            synchronized (lock)
            {
				for (int i = 0; i < resetCount.length; i++)
				{
                    if (resetCount[i] != INACTIVE)
                    {
                        if (resetCount[i] > 0)
                        {
                            // The count stops at 0 and does not go negative, so a stalled
                            // component keeps the ping suppressed until it checks in again.
                            resetCount[i]--;
                        }

                        if (resetCount[i] <= 0)
                        {
							// Inside the startup window an expired countdown is ignored, which
							// gives components time to start.
							if (System.nanoTime() - watchdogStartupTime > WATCHDOG_STARTUP_WINDOW)
							{
								ping = false;
								System.out.println("Watchdog: the " + names[i] + " stopped pinging.");
								Log.info(LOG_ID, "Watchdog: the " + names[i] + " stopped pinging.");
								DiskLog.log(names[i] + " stopped pinging.");
							}
                        }
                    }
                }
            }

            if ((!operateNormally) || (!ping))
            {
				Log.info(LOG_ID, "Choosing not to ping. (operateNormally == "+operateNormally+", ping == "+ping+")");

				// Saves only once per stretch of no-ping ticks.
				if (saveDataOnNoPing && !savedDataAfterNoPing)
				{
					Log.info(LOG_ID, "Saving data.");
					savedDataAfterNoPing = true;
					saver.saveData(null);
				}

				if (rebootInsteadOfPing)
				{
					Log.info(LOG_ID, "Issuing reboot command");
					try
					{
						out.writeByte(2);
						return;
					}
					catch (IOException ex)
					{
						Log.error(LOG_ID, ex);
						out = null;
					}
				}
            }
			else
			{
				try
				{
					out.writeByte(1);
				}
				catch (IOException ex)
				{
					Log.error(LOG_ID, ex);
					out = null;
				}

				// Clearing this after a normal ping means the next no-ping stretch triggers
				// a save.
				savedDataAfterNoPing = false;
            }

			try
			{
				sleep(900);
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
        }
    }

	public static final void saveDataNow(WaitLock lock)
	{
		saver.saveData(lock);
	}

	/**
	* Reboots the machine to recover from a hardware problem. Does nothing during the
	* startup window or if the last such reboot was less than 24 hours ago. The reason
	* is recorded in the configuration before rebooting.
	*/
	public static final void rebootToFixHardwareProblem(String reason)
	{
		Log.info(LOG_ID,"rebootToFixHardwareProblem()");

		if (System.nanoTime() - watchdogStartupTime < WATCHDOG_STARTUP_WINDOW)
		{
			return;
		}
		else
		{
			// If HARDWARE_RECOVERY_REBOOT_TIMESTAMP_FILE exists and the timestamp contained in it says that it is less than 24 hours since the last reboot this was performed on then fail (do not reboot) else allow the reboot to occur.
			//
			// Failure to open or parse the timestamp file allows the reboot.
			if (HARDWARE_RECOVERY_REBOOT_TIMESTAMP_FILE.exists())
			{
				try
				{
					byte[] data = FileUtils.slurpData(HARDWARE_RECOVERY_REBOOT_TIMESTAMP_FILE);

					if (data.length >= 8)
					{
						long last_time = Utilities.parseLong(data, 0, true);

						// 24 * 60 * 60 * 1000 is 86,400,000, which still fits in an int. A
						// timestamp in the future also blocks the reboot.
						if (System.currentTimeMillis() - last_time < 24 * 60 * 60 * 1000)
						{
							// The timestamp is less than 24 hours old so it is NOT time to do MORE rebooting!!!!

							return;
						}
					}
				}
				catch (Exception | Error ex)
				{
					Log.error(LOG_ID, ex);
				}
			}

			// Write out the timestamp file so that in 24 hours we can do this again.
			try
			{
				byte[] timestamp = new byte[8];

				Utilities.storeLong(timestamp, 0, true, System.currentTimeMillis());

				FileUtils.writeFile(HARDWARE_RECOVERY_REBOOT_TIMESTAMP_FILE, timestamp);
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}

			DiskLog.log("rebooting in order to fix a hardware problem.");
			try
			{
				InformationDaemon.setConfiguration("Intentional Reboot", String.format("%s on %tc", reason, System.currentTimeMillis()));
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
			// The wait gives the log and configuration writes time to finish before the reboot
			// starts.
			Utilities.sleep(10 * 1000);
			rebootMachine();
		}
	}

    /**
     * Single worker thread that runs every Saveable. Requests made while a save is already running
     * are queued, so those callers are merged into one later pass that finishes all their locks.
     */
    private static final class Saver extends Thread
    {
        Object startLock = new Object();
        ArrayList<WaitLock> finishedLocks = new ArrayList<WaitLock>();

        public void saveData(WaitLock lock)
        {
            if (lock == null)
            {
                // A dummy lock lets a null caller still wake the worker, because the worker waits
                // while finishedLocks is empty.
                lock = new WaitLock();
            }

            synchronized (startLock)
            {
                this.finishedLocks.add(lock);

                startLock.notifyAll();
            }
        }

        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    ArrayList<WaitLock> current;
                    synchronized (startLock)
                    {
                        while (finishedLocks.isEmpty())
                        {
                            startLock.wait();
                        }
                        current = new ArrayList<WaitLock>(finishedLocks);
                        finishedLocks.clear();
                    }

                    for (Saveable s : DisplayController.dc.saveables)
                    {
                        try
                        {
                            s.saveData();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    for (WaitLock l : current)
                    {
                        l.finish();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
