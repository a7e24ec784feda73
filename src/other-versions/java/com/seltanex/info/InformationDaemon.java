/*
 * Runs the sign unit's information service: it listens on port 40001, hands each accepted
 * connection to one of two pooled protocol threads, and answers that protocol's packets through a
 * ClientHandler registered as its listener. Component records live in a two-level category/id map,
 * and their notes are saved by alternating between two data files chosen by a one-byte index file.
 * Configuration variables sit in a static map that is seeded with defaults and then overlaid by
 * one file per variable. Both remote writes and getConfiguration reads pass through
 * setConfiguration, which computes live values, drives hardware or falls back to the map, and
 * pushes changes to subscribed clients and listeners. The static methods dereference the instance
 * stored by the constructor, and two inner scheduled jobs count runtime hours and tilt the solar
 * panel.
 */
package com.seltanex.info;

import com.seltanex.controlconsole.Backlight;
import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.display.DigitalOutputPins;
import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.display.SignGeometry;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.display.Watchdog;
import com.seltanex.events.BatterySource;
import com.seltanex.events.PhotoCells;
import com.seltanex.events.RadarSource;
import com.seltanex.events.TemperatureSource;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.net.ConnectionListener;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;
import com.seltanex.protocols.info.InfoCategoryListRequestPacket;
import com.seltanex.protocols.info.InfoClearCategoryNotesPacket;
import com.seltanex.protocols.info.InfoClearNotesPacket;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationQueryPacket;
import com.seltanex.protocols.info.InfoComponentDeregistrationPacket;
import com.seltanex.protocols.info.InfoComponentInformationPacket;
import com.seltanex.protocols.info.InfoComponentListRequestPacket;
import com.seltanex.protocols.info.InfoComponentQueryPacket;
import com.seltanex.protocols.info.InfoConfigurationNotificationPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataRequestPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetFontPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoHistoricalBatteryVoltageRequestPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoRebootPacket;
import com.seltanex.protocols.info.InfoSensorLogRequestPacket;
import com.seltanex.protocols.info.InfoSetComponentNotesPacket;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.info.InfoTimeAdjustmentPacket;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.ConfigVariableListener;
import com.seltanex.util.DoubleMap;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.SchedulerProcess;
import com.seltanex.util.SolarTechPacket;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class defines a daemon that serves up various sign element
 * information to connected clients.
 */
public final class InformationDaemon implements ConnectionListener {

    /**
     * Category -> id -> ElementRecord, shared by every ClientHandler; filled at startup from the
     * current notes file and later by component information and notes packets.
     */
    private final DoubleMap elements = new DoubleMap();

    private static final String BASEDIR = "/var/information/";
    /**
     * The two notes files used in turn; the single byte in the index file names the one holding
     * the last complete save.
     */
    private static final String[] NAMES = { "info.data.0", "info.data.1" };
    private static final String PHOTOCELL_MIN = "/etc/photocell_min";
    private static final String PHOTOCELL_MAX = "/etc/photocell_max";

    private static final String LOG_ID = "INFOD";

    /**
     * Opened in "rws" mode, so each write of the index byte goes synchronously to storage; index
     * is the slot (0 or 1) into NAMES for the current file.
     */
    private RandomAccessFile indexFile;
    private int index = 0;

    private int serverSocketFD;

    /**
     * Every ClientHandler created, including those from getProtocolThread; the broadcast loops
     * walk this list and skip handlers that are not connected.
     */
    private final ArrayList<ClientHandler> clients = new ArrayList<ClientHandler>();

    /**
     * Defaults kept when the limit files are missing or unreadable; setPhotocellLimits overwrites
     * both.
     */
    private int photocellMin = 1500;
    private int photocellMax = 3750;

    private final DirectConnectionManager connectionManager;
    private final byte[] networkSecret;

    private ThreadPool threadPool;
    /**
     * With two protocol threads at most two clients are served at once; newConnection closes any
     * connection beyond that.
     */
    private static final int THREAD_COUNT = 2;
    private final ClientHandler[] clientHandlers = new ClientHandler[THREAD_COUNT];

    private final SolarPanelDebrisClearer debrisClearer;
    private final RuntimeRecorder runtimeRecorder;

    /**
     * Passed to toArray so the result has String[] as its runtime type and can be cast.
     */
    String[] NULL_STRING_ARRAY = new String[0];

    /**
     * Static and deduplicated by addConfigVariableListener; setConfiguration notifies each
     * listener of changed, broadcastable variables.
     */
    private static final Vector<ConfigVariableListener> configListeners
        = new Vector<ConfigVariableListener>();

    /**
     * Set by the constructor; every static method that reaches instance state goes through it, so
     * they must not run before the daemon is constructed.
     */
    static private InformationDaemon informationDaemon = null;
    /**
     * Static id -> value store for configuration variables, filled once by
     * readConfigurationVariables and read or written by setConfigurationReal.
     */
    private static final HashMap<String,String> configurationVariables = new HashMap<String,String>(64);

    /**
     * Loads persisted state in order: the index byte, the component notes from the selected file,
     * the photocell limits, then the runtime counters, the configuration variables and the
     * backlight flag. It schedules nothing; start must be called afterwards.
     */
    public InformationDaemon(DirectConnectionManager m, byte[] secret) {
        connectionManager = m;
        networkSecret = secret;
        informationDaemon = this;

        try {
            // In "rws" mode the index file is created if absent; an empty file leaves index at 0,
            // so the first load tries info.data.0.
            indexFile = new RandomAccessFile(BASEDIR+"/info.index","rws");
            if (indexFile.length()>0) {
                // saveNotes and clearNotes only ever write 0 or 1 here.
                index = indexFile.readUnsignedByte();
            }

            File f = new File(BASEDIR+NAMES[index]);
            // A file shorter than four bytes cannot hold the record count, so the map is left
            // empty.
            if (f.exists() && f.length()>=4) {
                DataInputStream in
                    = new DataInputStream(new BufferedInputStream
                                          (new FileInputStream(BASEDIR+NAMES[index])));
                // Layout is an int count followed by that many modified-UTF triples of category,
                // id and notes; url and description are not stored, so loaded records start with
                // empty ones.
                int count = in.readInt();
                for (int i = 0; i<count; i++) {
                    String category = in.readUTF();
                    String id = in.readUTF();
                    String notes = in.readUTF();
                    elements.put(category,id,new ElementRecord(category,id,notes));
                }
                in.close();
            }
        } catch (IOException ex) {
            // A read failure part way through keeps every record already put into the map; the
            // rest are skipped.
            ex.printStackTrace();
        }

        try {
            // readInt reports I/O errors as NumberFormatException, so one catch covers a missing
            // file and bad text; if the min read fails the max is not tried and both defaults
            // remain.
            photocellMin = readInt(PHOTOCELL_MIN);
            photocellMax = readInt(PHOTOCELL_MAX);
        } catch (NumberFormatException e) { }

        // Both jobs are only constructed here; start schedules them. The configuration map is
        // filled before start so it is ready before any client can query it.
        runtimeRecorder = new RuntimeRecorder();
        debrisClearer = new SolarPanelDebrisClearer();
        readConfigurationVariables();
        readBacklightConfig();
    }
    
    /**
     * Schedules the runtime and solar panel jobs, builds THREAD_COUNT protocol threads, each with
     * its own ClientHandler, then starts listening. The listener goes last so no connection
     * arrives before a thread can take it.
     */
    public void start() {
	runtimeRecorder.start();
	debrisClearer.start();

	threadPool = new ThreadPool(THREAD_COUNT);
	for (int i = 0; i < THREAD_COUNT; i++) {
	    InfoProtocol p = new InfoProtocol(connectionManager, networkSecret, true, true, false);
	    // The handler registers itself as the protocol's listener in its constructor, before
	    // p.start(), so no packet is received without a handler attached.
	    ClientHandler ch = clientHandlers[i] = new ClientHandler(p);
	    clients.add(ch);
	    // Puts the protocol in pool slot i; newConnection later asks the pool to attach a
	    // connection to a free slot.
	    threadPool.setThread(i, p);
	    p.start();
	}

	try {
	    // Registers this object as the ConnectionListener, so newConnection runs for each client
	    // that connects on port 40001.
	    connectionManager.listen(this, 40001, false, null);
	} catch (IOException ex) {
	    // A listen failure is only printed; the daemon keeps running without a listening port.
	    System.out.println("InformationDaemon.start: unable to listen on server port! "+ex);
	}
    }
    
    /**
     * <code>newConnection</code>: Called when a new connection arrives.
     */
    public void newConnection(ConnectionManagerConnection c) {
	// Once both pooled threads are busy, the new connection is closed at once rather than queued.
	if (threadPool.availableThreadCount() <= 0) {
	    // no more connections!
	    c.close();
	    return;
	}

	try {
	    // If attaching the connection to a thread fails, the connection is closed so it is not
	    // left dangling.
	    threadPool.assignThread(c);
	} catch (IOException ex) {
	    System.out.println("InformationDaemon.newConnection: Error! "+ex);
	    c.close();
	}
    }

    /**
     * Mutable component record: url and desc come from component information packets, notes from
     * notes packets, and only category, id and notes are written to disk by saveNotes.
     */
    class ElementRecord {
        String category;
        String id;
        String url;
        String desc;
        String notes;

        /**
         * Used when a record is loaded from disk or first created by a notes packet, so url and
         * description start empty.
         */
        public ElementRecord(String category, String id, String notes) {
            this.category = category;
            this.id = id;
            this.url = "";
            this.desc = "";
            this.notes = notes;
        }

        public ElementRecord(String category, String id, String url, String desc, String notes) {
            this.category = category;
            this.id = id;
            this.url = url;
            this.desc = desc;
            this.notes = notes;
        }

        public String getId() { return id; }
        public String getUrl() { return url; }
        public String getDescription() { return desc; }
        public String getNotes() { return notes; }

        public void setId(String id) { this.id = id; }
        public void setUrl(String url) { this.url = url; }
        public void setDescription(String desc) { this.desc = desc; }
        public void setNotes(String notes) { this.notes = notes; }
    }

    /**
     * Writes every record to the file not currently in use and only then flips the index byte, so
     * a failure while writing leaves the index on the last complete file. With index 0, tmpIndex
     * is (0+1)&1 = 1: info.data.1 is written, the byte becomes 1, and the next save writes
     * info.data.0.
     */
    private void saveNotes() throws IOException {
        // alternate between the two data files
        int tmpIndex = (index+1) & 1;
        // Seeking to 0 first keeps the index file at a single byte that is overwritten in place.
        indexFile.seek(0L);

        DataOutputStream out = new DataOutputStream
	    (new BufferedOutputStream
	     (new FileOutputStream(BASEDIR+NAMES[tmpIndex])));
        // The constructor reads back exactly this many category/id/notes triples.
        out.writeInt(elements.size());
        // The outer iterator yields category keys; the inner one yields that category's
        // ElementRecords.
        Iterator i = elements.iterator();
        while (i.hasNext()) {
            String category = (String) i.next();
            Iterator j = elements.iterator(category);
            while (j.hasNext()) {
                ElementRecord e = (ElementRecord) j.next();
                out.writeUTF(category);
                out.writeUTF(e.getId());
                out.writeUTF(e.getNotes());
            }
        }
        out.close();

        // Written after the data file is closed; together with "rws" mode this switches files only
        // after the new one is complete.
        indexFile.writeByte(tmpIndex);
        index = tmpIndex;
    }

    /**
     * Persists an empty record set (count 0) to the alternate file and flips the index the same
     * way saveNotes does; the in-memory records are not touched by this method.
     */
    private void clearNotes() throws IOException {
        // alternate between the two data files
        int tmpIndex = (index+1) & 1;
        indexFile.seek(0L);

        DataOutputStream out = new DataOutputStream
	    (new BufferedOutputStream
		    (new FileOutputStream(BASEDIR+NAMES[tmpIndex])));
        out.writeInt(0);
        out.close();

        indexFile.writeByte(tmpIndex);
        index = tmpIndex;
    }

    /**
     * Wraps a protocol created elsewhere in a handler and adds it to clients so configuration and
     * photocell broadcasts reach it as well.
     */
    public ClientHandler getProtocolThread(InfoProtocol p) {
        ClientHandler h = new ClientHandler(p);
        clients.add(h);
        return h;
    }

    /**
     * Duplicates, by equals, are ignored, so a listener is called only once per change.
     */
    public void addConfigVariableListener(ConfigVariableListener listener) {
        if (!configListeners.contains(listener)) {
            configListeners.add(listener);
        }
    }

    /**
     * Sends each alert variable whose current value is non-empty and differs from its baseline.
     * For example, "Flashing Beacons" reading "on" against the baseline "off" is sent, while "VLED
     * Errors" reading "" is skipped by the empty check.
     */
    public void sendAlertConfigVariables(InfoProtocol protocol) throws IOException {
        for (String s : alertVariables.keySet()) {
            String v = getConfiguration(s);
            if ( !"".equals(v) && !alertVariables.get(s).equals(v) ) {
                protocol.sendConfiguration(s, v);
            }
        }
    }
    
    /**
     * One handler per protocol thread, reused across connections: connectionOpened and
     * connectionClosed reset its per-client flags, and myElements lists the records this client
     * registered so they can be removed when it leaves.
     */
    class ClientHandler extends InfoPacketHandler {
	
	/**
	 * Set by the "Set Sign Panel Test Mode" command when this client turns test mode on;
	 * connectionClosed uses it to switch test mode off again.
	 */
	public boolean engagedTestMode = false;
        private final InfoProtocol protocol;
        /**
         * Both flags are volatile because the static broadcast methods read them from other
         * threads.
         */
        public volatile boolean connected = false;
        public volatile boolean wantsConfigurationNotifications = false;

        private final ArrayList<ElementRecord> myElements = new ArrayList<ElementRecord>();

        public ClientHandler(InfoProtocol protocol) {
            this.protocol = protocol;
            protocol.addListener(this);
        }

        /**
         * Upserts the record: a new one takes all fields from the packet, while an existing one
         * only gets a new url and description, so its saved notes are kept. Nothing is saved to
         * disk here.
         */
        public void componentInformationPacket(InfoComponentInformationPacket p) {
            ElementRecord er = (ElementRecord) elements.get(p.getCategory(),p.getId());
            if (er==null) {
                er = new ElementRecord(p.getCategory(), p.getId(),
                                       p.getUrl(), p.getDescription(), p.getNotes());
                elements.put(p.getCategory(),p.getId(),er);
            } else {
                er.setUrl(p.getUrl());
                er.setDescription(p.getDescription());
            }

            // Even a record that already existed, for example one loaded with notes, is tied to
            // this client and is removed from the map when the client disconnects.
            if (!myElements.contains(er)) {
                myElements.add(er);
            }
        }

        public void categoryListRequestPacket(InfoCategoryListRequestPacket p) {
            // Category names only, taken from the outer keys of the map.
            String[] cats = (String[]) (elements.keySet().toArray(NULL_STRING_ARRAY));
            try {
                protocol.sendCategoryList(cats);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        public void componentListRequestPacket(InfoComponentListRequestPacket p) {
            String cat = p.getCategory();
            // Ids of the components in the requested category.
            String[] comps = (String[]) (elements.keySet(cat).toArray(NULL_STRING_ARRAY));
            try {
                protocol.sendComponentList(cat,comps);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Replies with the record's url, description and notes, or with error 4 when no such
         * category/id pair is registered.
         */
        public void componentQueryPacket(InfoComponentQueryPacket p) {
            ElementRecord er = (ElementRecord) elements.get(p.getCategory(),p.getId());
            try {                
                if (er == null) {
                    protocol.error(4, "No such component: " + p.getCategory() + "/" + p.getId());
                    return;
                }
                protocol.sendComponentInfo(p.getCategory(),p.getId(),
                                           er.getUrl(),er.getDescription(),er.getNotes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Removes the record from the shared map only; the notes file is not rewritten until the
         * next save, and a handler's myElements may still hold the record.
         */
        public void componentDeregistrationPacket(InfoComponentDeregistrationPacket p) {
            elements.remove(p.getCategory(),p.getId());
        }

        /**
         * Creates the record if needed and sets its notes, then rewrites the whole notes file. The
         * record is not added to myElements, so it stays after this client disconnects.
         */
        public void setComponentNotesPacket(InfoSetComponentNotesPacket p) {
            ElementRecord er = (ElementRecord) elements.get(p.getCategory(),p.getId());
            if (er==null) {
                er = new ElementRecord(p.getCategory(), p.getId(), p.getNotes());
                elements.put(p.getCategory(),p.getId(),er);
            } else {
                er.setNotes(p.getNotes());
            }

            try {
                saveNotes();
            } catch (IOException ex) {
                ex.printStackTrace();
                System.out.println("FIXME: we should send an error message to the client.");
            }
        }

        /**
         * Blanks the notes of every record in the category, then saves all records.
         */
        public void clearCategoryNotesPacket(InfoClearCategoryNotesPacket p) {
            Iterator<ElementRecord> i = elements.values(p.getCategory()).iterator();
            while (i.hasNext()) {
                ((ElementRecord)i.next()).setNotes("");
            }
            try {
                saveNotes();
            } catch (IOException ex) {
                ex.printStackTrace();
                System.out.println("FIXME: we should send an error message to the client.");
            }
        }

        public void clearNotesPacket(InfoClearNotesPacket p) {
            try {
                clearNotes();
            } catch (IOException ex) {
                ex.printStackTrace();
                System.out.println("FIXME: we should send an error message to the client.");
            }
        }

        /**
         * The handler outlives connections, so the flags from a previous client are reset for each
         * new one.
         */
        public void connectionOpened() {
            connected = true;
            wantsConfigurationNotifications = false;
            engagedTestMode = false;
        }

        /**
         * Switches test mode off (-1) if this client turned it on, then removes every record the
         * client registered. command is called without a client, so engagedTestMode itself is
         * reset by the next connectionOpened.
         */
        public void connectionClosed() {
            connected = false;
            wantsConfigurationNotifications = false;
            
            if ( engagedTestMode ) {
                command("Set Sign Panel Test Mode", Integer.toString(-1));
            }
            
            for (ElementRecord er:myElements) {
                elements.remove(er.category,er.id);
            }
            myElements.clear();
        }

	/**
	 * Replies with epoch seconds and the JVM's default time zone id.
	 */
	public void getTimePacket(InfoGetTimePacket p) {
	    try {
		    protocol.setTime(System.currentTimeMillis() / 1000, TimeZone.getDefault().getID());
	    } catch (IOException ex) {
		    Log.error(LOG_ID, ex);
	    }
	}

        /**
         * Applies the client's time and zone through the static setTime; an I/O failure is logged
         * and reported as error 5.
         */
        public void setTimePacket(InfoSetTimePacket p) {
	    try {
		InformationDaemon.setTime(p.getTime(), p.getTimeZone());
	    } catch (IOException ex) {
		Log.error(LOG_ID, ex);
		try {
		    protocol.error(5, "Unable to set photocell limits:" + ex);
		} catch (Exception e) {
		    Log.warn(LOG_ID, e);
		}
	    }
        }

	/**
	 * Sets only the clock, with no time zone check and no disk-log entry, unlike setTimePacket.
	 */
	public void adjustTime(InfoTimeAdjustmentPacket p) {
	    setSystemTime(p.correctTime);
	}

	/**
	 * Replies with the limits held in memory, which were loaded at startup or last set through
	 * setPhotocellLimits.
	 */
	public void getPhotocellLimitsPacket(InfoGetPhotocellLimitsPacket p) {
	    try {
		protocol.setPhotocellLimits(photocellMin, photocellMax);
	    } catch (IOException ex) {
		Log.error(LOG_ID, ex);
		try {
		    protocol.error(5, "Unable to send the photocell limits:" + ex);
		} catch (Exception e) {
		    Log.warn(LOG_ID, e);
		}
	    }
	}

	/**
	 * The static setter clamps, persists and pushes the limits to every connected client, this one
	 * included.
	 */
	public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
	    try {
		InformationDaemon.setPhotocellLimits(p.getMin(), p.getMax());
	    } catch (IOException ex) {
		Log.error(LOG_ID, ex);
		try {
		    protocol.error(5, "Unable to set photocell limits:" + ex);
		} catch (Exception e) {
		    Log.warn(LOG_ID, e);
		}
	    }
	}

	/**
	 * A manual orientation holds for 18 hours before the automatic schedule resumes.
	 */
	public void setSolarPanelOrientationPacket(InfoSetSolarPanelOrientationPacket p) {
	    debrisClearer.setOrientation(p.getOrientation());
	}

	/**
	 * Sends the contents of the active font list file.
	 */
	public void fontListRequestPacket(InfoFontListRequestPacket p) {
	    String fonts = com.seltanex.util.FileUtils.slurpAnyway(new File("/usr/share/fonts/fontList.txt"));
	    try {
		protocol.sendFontList(fonts);
	    } catch (IOException ex) {
		Log.error(LOG_ID, ex);
		try {
		    protocol.error(5, "Unable to read the font list:" + ex);
		} catch (Exception e) {
		    Log.warn(LOG_ID, e);
		}
	    }
	}

	/**
	 * Replaces the active font list with the client's text and echoes it back as confirmation.
	 */
	public void fontListPacket(InfoFontListPacket p) {
	    String fonts = p.getText();
	    try {
		com.seltanex.util.FileUtils.writeFile("/usr/share/fonts/fontList.txt", fonts);
		protocol.sendFontList(fonts);
	    } catch (IOException ex) {
		Log.error(LOG_ID, ex);
		try {
		    protocol.error(5, "Unable to write the font list:" + ex);
		} catch (Exception e) {
		    Log.warn(LOG_ID, e);
		}
	    }
	}
	
	/**
	 * Stores the new communications secret and applies it to the connection manager before echoing
	 * the packet back as acknowledgement.
	 */
	public void setSecretPacket(InfoSetSecretPacket p) {
	    try {
		InformationDaemon.setCommSecret(p.getSecret());
		protocol.send(p);
	    } catch (IOException ex) {
		Log.error(LOG_ID, ex);
		try {
		    protocol.error(5, "Unable to set the protocol secret:" + ex);
		} catch (Exception e) {
		    Log.warn(LOG_ID, e);
		}
	    }
	}

	/**
	 * Replies with the MD5 digest the display controller's font manager computes over its fonts.
	 */
	public void fontsDigestRequestPacket(InfoFontsDigestRequestPacket p) {
	    try {
		byte[] hash = com.seltanex.display.DisplayController.dc.fontManager.getMD5Hash();
		protocol.sendFontsDigest(hash);
	    } catch (IOException ex) {
		Log.error(LOG_ID, ex);
		try {
		    protocol.error(5, "Unable to calculate the fonts digest:" + ex);
		} catch (Exception e) {
		    Log.warn(LOG_ID, e);
		}
	    }
	}
	
	public void fontsDescriptionRequestPacket(InfoFontsDescriptionRequestPacket p) {
	    try {
		protocol.sendFontsDescription(com.seltanex.display.DisplayController.dc.fontManager, p.requestIsForNtcipFonts());
	    } catch (IOException ex) {
		Log.error(LOG_ID, ex);
		try {
		    protocol.error(5, "Unable to calculate the fonts description:" + ex);
		} catch (Exception e) {
		    Log.warn(LOG_ID, e);
		}
	    }
	}

	/**
	 * Looks the font up by name and sends the bytes of its file. Anything after the last '/' is
	 * kept together with the slash itself, so "a/b.fnt" becomes "/b.fnt" before the lookup.
	 */
	public void getFontPacket(InfoGetFontPacket p) {
	    String fontName = p.fontName;
	    int fsi = fontName.lastIndexOf('/');
	    if (fsi != -1) {
		fontName = fontName.substring(fsi);
	    }
	    try {
		LocalDisplayFontManager fm = com.seltanex.display.DisplayController.dc.fontManager;
		DisplayFont font = fm.getFont(fontName);
		if (font != null) {
		    // The file is located through the font's own filename, not the requested string.
		    File f = new File("/usr/share/fonts/" + font.filename);
		    byte[] data = com.seltanex.util.FileUtils.slurpData(f);
		    protocol.sendFont(font.name, data.length, data);
		} else {
		    // An unknown font is reported as error 4, and a failed file read below as error 0.
		    protocol.error(4, "No such font: " + fontName);
		}
	    } catch (IOException ex) {
		ex.printStackTrace();
		try {
		    protocol.error(0, "Unable to read font " + fontName + ": " + ex);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}

	/**
	 * Reboots at once without replying.
	 */
	public void rebootPacket(InfoRebootPacket p) {
	    com.seltanex.display.Watchdog.rebootMachine();
	}
	
	/**
	 * Records whether the client wants change notifications, then sends the current alert
	 * variables whatever the flag's value.
	 */
	public void configurationNotificationPacket(InfoConfigurationNotificationPacket p) {
	    wantsConfigurationNotifications = p.wantsNotification();
            try {
                sendAlertConfigVariables(protocol);
            } catch (IOException ex) {
                Log.warn(LOG_ID, ex);
            }
	}
	
        /**
         * A query replies with the current value; a write is logged to the disk log when it
         * changes the value, then applied through setConfiguration with this handler, so the
         * broadcast skips the sender. The reply carries what setConfiguration returns, which for
         * computed variables can differ from the value sent, and is "" when the result is null.
         */
        public void configurationPacket(InfoConfigurationPacket p) {
            String id = p.getID();
            boolean isQuery = p.isQuery();
            String value = p.getValue();
            
            Log.info(LOG_ID, "InformationDaemon.configurationPacket: id == " + id + ", value == " + value + ", isQuery == " + isQuery);
            try {
                if ( isQuery ) {
                    // getConfiguration is evaluated twice here, so a computed variable runs its
                    // getter twice.
                    Log.info(LOG_ID, "Sending %s:%s", id, getConfiguration(id));
                    protocol.sendConfiguration(id, getConfiguration(id));
                } else {
                    try {
                        // The comparison calls getConfiguration, which runs the getter of a
                        // computed variable before the write.
                        if ((value != null) && !value.equals(getConfiguration(id))) {
	                    DiskLog.log("remote client changed configuration variable \"%s\" to \"%s\"", id, value);
                        }                        
                    } catch (Exception ex) {
                        Log.error(LOG_ID, ex);
                    }
                    protocol.sendConfiguration(id, setConfiguration(id, value, this));
                }
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
                try {
                    protocol.error(5, "Unable to save the configuration:" + ex);
                } catch (Exception e) {
                    Log.warn(LOG_ID, e);
                }
            }
        }

	/**
	 * Handle a filesystem request.
	 */
	public void fileManagementPacket(InfoFileManagementPacket p) {
	    // Dispatches by action code. Replies reuse the packet with a response code or data. Only
	    // absolute paths without "./" are accepted; a rejected path gets no reply at all.
	    final int action = p.getAction();
	    final String file = p.getFile();

	    // For example "/tmp/x" passes, while "tmp/x" fails the leading-slash test and
	    // "/var/../etc" fails because it contains "./".
	    if (file.indexOf("./") != -1 || !file.startsWith("/")) {
            System.out.println("Illegal file management attempt on "+file);
            return;
	    }

	    Log.info(LOG_ID, "fileManagementPacket: action == " + action + " file == " + file);

	    try {
		switch (action) {
		// Reply code 1 carries the file's contents.
		case 0: // retrieve a file
		    p.setAction(1);
		    p.setData(new File(file));
		    protocol.send(p);
		    System.out.println("Finished sending the file.");
		    break;
		case 1:
		// Codes 1 and 14 write the packet's data to the file without replying.
		case 14: // store a file
		    p.writeFile(new File(file));
		    break;
		case 2: // directory listing
		    {
			File f = new File(file);
			// listFiles returns null when the path is not a readable directory; that case is
			// answered with a single zero byte.
			File[] files = f.listFiles();
			if (files == null) {
			    byte[] d = { 0x00 }; // empty
			    p.setData(d);
			    protocol.send(p);
			} else {
			    // Files sort by their path names, so the listing comes out in lexicographic order.
			    Arrays.sort(files);
			    
			    // Buffer size is the path characters plus one slash per directory plus one newline
			    // per entry; for "/a/dir" (a directory) and "/a/x" that is 6+1+4+2 = 13 bytes,
			    // giving "/a/dir/\n/a/x\n".
			    int len = 0;
			    for (int i = 0; i<files.length; i++) {
				len += files[i].getPath().length();
				if (files[i].isDirectory()) {
				    len++; // extra char for "/" at end
				}
			    }
			    len += files.length; // space for \n's between each name
			    byte[] d = new byte[len];
			    
			    int pos = 0;
			    for (int i = 0; i<files.length; i++) {
				try {
				    byte[] b = files[i].getPath().getBytes("UTF-8");
				    System.arraycopy(b,0,d,pos,b.length);
				    pos += b.length;
				    if (files[i].isDirectory()) {
					d[pos++] = '/';
				    }
				    d[pos++] = '\n';
				} catch (UnsupportedEncodingException ex) {
				    // This should never happen.
				}
			    }
			    
			    p.setData(d);
			    protocol.send(p);
			}
		    }
		    break;
		// The delete result is ignored and no reply is sent.
		case 3: // delete a file
		    {
			File f = new File(file);
			f.delete();
		    }
		    break;
		// Replies with one byte: 1 if the file is executable, otherwise 0.
		case 4: // executable query
		    {
			byte[] d = new byte[1];
			File f = new File(file);
			if (f.canExecute()) {
			    d[0] = 0x01;
			} else {
			    d[0] = 0x00;
			}
			p.setData(d);
			protocol.send(p);
		    }
		    break;
		// A first data byte of 1 sets the executable bit and any other value clears it;
		// File.setExecutable(boolean) changes only the owner's permission.
		case 5: // set executable
		    {
			File f = new File(file);
			byte[] d = p.getData();
			if (d[0] == 0x01) {
			    f.setExecutable(true);
			} else {
			    f.setExecutable(false);
			}
		    }
		    break;
		// File.length is 0 for a missing file, so that case is reported as -1; the eight-byte
		// value goes back under reply code 7.
		case 6: // file size
		    {
			File f = new File(file);
			long len = f.length();
			if (len==0 && !f.exists()) {
			    len = -1L;
			}
			byte[] data = new byte[8];
			Utilities.storeLong(data,0,true,len);
			p.setAction(7);
			p.setData(data);
			protocol.send(p);
		    }			
		    break;
		// Reply code 9 carries the MD5 digest, or empty data when the file is missing or
		// unreadable.
		case 8: // MD5 checksum
		    p.setAction(9);
		    try {
			p.setData(FileUtils.getMD5(new File(file)));
		    } catch (FileNotFoundException ex) {
			// it's okay, just respond without data
			p.setData(new byte[0]);
			try {
			    protocol.send(p);
			} catch (IOException excp) {
			    Log.error(LOG_ID, excp);
			}
		    } catch (IOException ex) {
			ex.printStackTrace();
			p.setData(new byte[0]);
			try {
			    protocol.send(p);
			} catch (IOException excp) {
			    excp.printStackTrace();
			}
		    }
		    protocol.send(p);
		    break;
		// Code 10 comes back unchanged when the directories were created or already exist; code 11
		// means the path could not be made a directory.
		case 10: // make directories
		    {
			File f = new File(file);
			if (f.mkdirs()) {
			    protocol.send(p);
			} else if (f.isDirectory()) {
			    protocol.send(p); // success
			} else {
			    // couldn't create
			    p.setAction(11);
			    protocol.send(p);
			}
		    }
		    break;
		// These are the reply codes this handler itself sends, so receiving one does nothing.
		case 7:
		case 9:
		case 11:
		case 13: // responses, nothing to do
		    break;
		// The CRC is cast to int, keeping the low 32 bits, and sent as four bytes under code 13;
		// any failure is only logged and no reply is sent.
		case 12: // CRC32 checksum
		    try {
			long crc = FileUtils.getCRC32(new File(file));
			byte[] d = new byte[4];
			Utilities.storeInt(d, 0, true, (int) crc);
			p.setData(d);
			p.setAction(13);
			try {
			    protocol.send(p);
			} catch (Exception ex) {
			    Log.error(LOG_ID, ex);
			}
		    } catch (Exception ex) {
			Log.error(LOG_ID, ex);
		    }
		    break;
		default:
		    System.out.println("Got invalid file management action "+action);
		    break;
		}
	    } catch (Exception ex) {
		Log.warn(LOG_ID, ex);
	    } catch (Error ex) {
		Log.warn(LOG_ID, ex);		
	    }
	}
	
	/**
	 * Handle remote query of the information daemon.
	 */
	public void commandPacket(InfoCommandPacket p) {
	    // Passing this handler lets commands act on the caller, marking test mode or sending logs
	    // over its protocol; the result string replaces the parameter and the packet is echoed
	    // back.
	    String result = command(p.getCommand(), p.getParameter(), this);
	    p.setParameter(result);
	    try {
		protocol.send(p);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}

	/**
	 * Saves the received font under the name the font manager derives from the font name,
	 * replacing any old file, acknowledges by echoing the packet, and only then registers the file
	 * with the font manager.
	 */
	public void fontPacket(InfoFontPacket p) {
	    String fontName = p.getName();

	    try {
            final File f
                = new File("/usr/share/fonts/"
                           + LocalDisplayFontManager.translateFontNameToFilename(fontName));
            if (f.exists()) {
                f.delete();
            }

            p.writeData(f);
            protocol.send(p);

            com.seltanex.display.DisplayController.dc.fontManager.addUserFont(f);
	    } catch (IOException ex) {
            Log.warn(LOG_ID, ex);
	    }
	}

	/**
	 * Lets the battery monitor write the EMS data log straight to this client's protocol.
	 */
	public void emsDataLogRequestPacket(InfoEmsDataLogRequestPacket p) {
	    try {
		com.seltanex.display.DisplayController.dc.batteryMonitor.sendEmsDataLog(p, protocol);
	    } catch (Exception ex) {
		Log.warn(LOG_ID, ex);
	    }
	}

	public void sensorLogRequestPacket(InfoSensorLogRequestPacket p) {
	    try {
		Log.info(LOG_ID, "sensorLogRequestPacket(%s)", p);
		// A null result is logged but still passed on to sendSensorLog.
		SensorLogDataPoint[] data = com.seltanex.display.DisplayController.dc.sensorLog.getDataPoints(p.requestDate);
		if (data != null) {
		    Log.info(LOG_ID, "    assembled %d log records", data.length);
		} else {
		    Log.info(LOG_ID, "    assembled log data was null?!?");
		    
		}
		protocol.sendSensorLog(data);
		Log.info(LOG_ID, "    sent the assembled sensor logs.");
	    } catch (Exception ex) {
		Log.warn(LOG_ID, ex);
	    }
	}

	public void historicalBatteryVoltageRequestPacket(InfoHistoricalBatteryVoltageRequestPacket p) {
	    try {
		// Daily average voltage records starting from the requested date.
		AverageDailyVoltageRecord[] records = com.seltanex.display.DisplayController.dc.batteryMonitor.getHistoricalRecords(p.startDate);
		protocol.sendHistoricalBatteryVoltages(records);
	    } catch (Exception ex) {
		Log.warn(LOG_ID, ex);
	    }
	}

	public void emsCurrentDataRequestPacket(InfoEmsCurrentDataRequestPacket p) {
	    try {
		BatterySource b = com.seltanex.display.DisplayController.dc.batteryMonitor;
		// Sends a snapshot of the battery monitor's live readings.
		protocol.sendEmsCurrentData(b.getBatteryVoltage(), b.getAmpsConsumed(), b.getSolarVoltage(), b.getSolarCurrent(), b.getChargingAmps(), b.getVBatteryProblem(), b.getEmsOverheating());
	    } catch (Exception ex) {
		Log.warn(LOG_ID, ex);
	    }
	}
	
	public void radarBinaryPacket(InfoRadarBinaryPacket p) {
	    try {
		// Packets that are not queries are ignored.
		if ( p.query ) {
		    try {
			com.seltanex.display.DisplayController.dc.radarSource.
			    requestHRBinaryData(protocol, p.deleteAfterDownload);
		    } catch ( Exception e ) {
			// fall back to the request without the delete-after-download flag
			com.seltanex.display.DisplayController.dc.radarSource.
			    requestHRBinaryData(protocol);
		    }
		}
	    } catch (Exception ex) {
		Log.warn(LOG_ID, ex);
	    }
	}

        /**
         * Expands the packet's compact ids into variable names, reads each through
         * getConfiguration, so computed variables are evaluated live, and replies with all values
         * in one compact packet.
         */
        public void compactConfigurationQueryPacket(InfoCompactConfigurationQueryPacket p) {
            try {
                HashMap<String, String> results = new HashMap<String, String>();
                String[] keys = InfoCompactConfigurationPacket.getConfigKeys(p.ids);
                for ( String key : keys ) {
                    results.put( key, getConfiguration(key) );
                }

                Log.info(LOG_ID, "compactConfigurationQueryPacket: returning %s", results);
                protocol.sendCompactConfigurationPacket(results);
            } catch (Exception | Error ex) {
                Log.warn(LOG_ID, ex);
            }
        }

    }

    /**
     * Runs a command with no client. Commands that reply through the client's protocol, such as
     * "Send Logs", end up in their catch block and return the exception text.
     */
    public static String command(String command, String parameter) {
        return command(command, parameter, null);
    }

    /**
     * Dispatches on the exact, case-sensitive command name and returns a status string, usually
     * "success" or an error text; an unknown name returns a message quoting it. Several branches
     * do not catch parse errors, which then propagate to the caller.
     */
    public static String command(String command, String parameter, ClientHandler client) {
        // keep passwords and passphrases out of the log
        boolean hideParameter = "Set Administrator Password".equals(command)
            || "Set Communications Passphrase".equals(command)
            || "Set WIFI Parameters".equals(command);
        // The parameters of the three commands above are replaced by "[hidden]" in this log line.
        Log.info(LOG_ID, "command(%s, %s, %s", command, hideParameter ? "[hidden]" : parameter, client);
        
        // Deletes every per-variable file, clears the map and reloads it. Clearing first matters
        // because readConfigurationVariables returns early when the map is not empty. Clients and
        // listeners are not told of the reset.
        if ("Reset Configuration Variables".equals(command)) {
            File dir = new File("/etc/solartech/config/");
            File[] files = dir.listFiles();
            if (files!=null) {
                for (File f:files) {
                    f.delete();
                }
            }
            configurationVariables.clear();
            readConfigurationVariables();
            return "";
        } else if ("Forget Sign Parameters".equals(command)) {
            File f1 = new File("/etc/string_info_0.dat");
            File f2 = new File("/etc/string_info_1.dat");
	    if ( DisplayController.SIGN_GEOMETRY_FILE.exists() ) DisplayController.SIGN_GEOMETRY_FILE.delete();
	    if ( DisplayController.SIGN_GEOMETRY_FORCE_FILE.exists() ) DisplayController.SIGN_GEOMETRY_FORCE_FILE.delete();
            if ((f1.exists() && !f1.delete()) || (f2.exists() && !f2.delete())) {
                return "Unable to delete the saved sign configuration information.";
            } else {
                return "success";
            }
        } else if ("Assign Font NTCIP Number".equals(command)) {
            try {
                Pattern p = Pattern.compile("\"([^\"]+)\"\\s*(\\d+)");
                Matcher m = p.matcher(parameter);
                if (!m.matches()) {
		    return "improperly formatted parameter";
                }
                
		String font = m.group(1);
		String id   = m.group(2);
		String line = id + "\t" + font + "\t" + LocalDisplayFontManager.translateFontNameToFilename(font);

		if (!DisplayController.dc.fontManager.addNtcipRecord(line, null)) {
                    return "unable to assign NTCIP font";
		} else {
		    return "success";
		}
            } catch (IOException ex) {
                return "unable to assign NTCIP font: "+ex;
            } catch (ArrayIndexOutOfBoundsException ex) {
                return "improperly formatted parameter";
            }
        } else if ("Clear Font NTCIP Number".equals(command)) {
            try {
		// The number is parsed first, so non-numeric text gets the format message; both the number
		// and the raw text are passed on.
		int num = Integer.parseInt(parameter);
		if (!DisplayController.dc.fontManager.removeNtcipRecord(num, parameter)) {
                    return "unable to clear NTCIP number";
		} else {
		    return "success";
		}
            } catch (IOException ex) {
                return "unable to clear NTCIP number: "+ex;
            } catch (NumberFormatException ex) {
                return "improperly formatted NTCIP number as parameter";
            }
        } else if ("Set Sign Geometry".equals(command)) {
            // Each field comes from a configuration variable; a missing or non-numeric one makes
            // Integer.parseInt throw a NumberFormatException, which this branch does not catch.
            SignGeometry.DisplayString ds0 = new SignGeometry.DisplayString (
                0, // string number
                Integer.parseInt(getConfiguration("String 0 X")), // x
                Integer.parseInt(getConfiguration("String 0 Y")), // y
                SignGeometry.translateModuleType(getConfiguration("Module Type")), // module type
                "horizontal".equals(getConfiguration("String 0 Module Orientation")), // horizontal flag
                Integer.parseInt(getConfiguration("String 0 Rows")), // rows
                Integer.parseInt(getConfiguration("String 0 Columns")), // columns
                "true".equals(getConfiguration("String 0 IIB"))
                );

            SignGeometry.DisplayString ds1 = null;
            if ("true".equals(getConfiguration("Sign 1 Active"))) {
                ds1 = new SignGeometry.DisplayString (
                    1, // string number
                    Integer.parseInt(getConfiguration("String 1 X")), // x
                    Integer.parseInt(getConfiguration("String 1 Y")), // y
                    SignGeometry.translateModuleType(getConfiguration("Module Type")), // module type
                    "horizontal".equals(getConfiguration("String 1 Module Orientation")), // horizontal flag
                    Integer.parseInt(getConfiguration("String 1 Rows")), // rows
                    Integer.parseInt(getConfiguration("String 1 Columns")), // columns
                    "true".equals(getConfiguration("String 1 IIB"))
                    );
            }

            SignGeometry.DisplayString[] strings;
            // Both strings go into the one sign only when "Sign 1 Active" is "true" and "String 1
            // Sign" is "0"; otherwise the sign holds string 0 alone.
            if ("true".equals(getConfiguration("Sign 1 Active")) 
                && "0".equals(getConfiguration("String 1 Sign"))) {
                strings = new SignGeometry.DisplayString[] { ds0, ds1 };
            } else {
                strings = new SignGeometry.DisplayString[] { ds0 };
            }

            // The single sign's size comes from "Sign 0 Width" and "Sign 0 Height".
            SignGeometry.Sign s = new SignGeometry.Sign(
                Integer.parseInt(getConfiguration("Sign 0 Width")), // width
                Integer.parseInt(getConfiguration("Sign 0 Height")), // height
                strings
                );

            SignGeometry sg = new SignGeometry(new SignGeometry.Sign[] { s });

            try {
                FileOutputStream fos = new FileOutputStream(DisplayController.SIGN_GEOMETRY_FILE);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                sg.write(bos);
                // Flush, sync the file descriptor, close, then sync the directory, so the new file
                // and its directory entry are both on storage before "success" is returned.
                bos.flush();
		fos.getFD().sync();
                bos.close();
		com.seltanex.util.FileUtils.fsyncDirectory(DisplayController.SIGN_GEOMETRY_FILE);

                // The parameter "force" also writes the force marker file that the forget commands
                // delete.
                if ( "force".equals(parameter) ) {
                	com.seltanex.util.FileUtils.writeFile(DisplayController.SIGN_GEOMETRY_FORCE_FILE, "force");
                }
                
                return "success";
            } catch ( IOException ex ) {
                return "failure: " + ex;
            }
        } else if ("Forget Sign Geometry".equals(command)) {
            File f1 = new File("/etc/string_info_0.dat");
            File f2 = new File("/etc/string_info_1.dat");
	    if ( DisplayController.SIGN_GEOMETRY_FILE.exists() ) DisplayController.SIGN_GEOMETRY_FILE.delete();
	    if ( DisplayController.SIGN_GEOMETRY_FORCE_FILE.exists() ) DisplayController.SIGN_GEOMETRY_FORCE_FILE.delete();
	    if ( f1.exists() ) f1.delete();
	    if ( f2.exists() ) f2.delete();
            return "success";
        } else if ("Set Sign Panel Test Mode".equals(command)) {
            try {
                // The integer is passed to every display driver; -1 counts as off, and any other
                // value marks the calling client as having engaged test mode.
                int test_mode = Integer.parseInt(parameter);
		for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
		    driver.setTestMode(test_mode);
		}
		if ( client != null ) {
		    client.engagedTestMode = test_mode != -1;
		}
		return "success";
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return "failure";
            }
        } else if ("Test Sign Panel".equals(command)) {
            try {
                // The pattern number goes to every display driver; any failure is printed and
                // returns "failure".
                int pattern = Integer.parseInt(parameter);
		for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
		    driver.testModules(pattern);
		}
		return "success";
            } catch (Exception ex) {
                ex.printStackTrace();
                return "failure";
            }
        } else if ("Install Add-On Keyboard".equals(command)) {
            // The parameter is the path of a zip file on the unit. Each entry's directory part is
            // stripped, ".cki" files go to the keyboards directory and ".png" files to the images
            // directory, and others are skipped; e.g. "kb/de.cki" becomes
            // "/usr/share/keyboards/de.cki". The zip is then deleted and the keyboard reloaded.
            File zf = new File(parameter);
            try {
                ZipFile zip = new ZipFile(zf);
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.lastIndexOf('/')!=-1) {
                        name = name.substring(name.lastIndexOf('/')+1);
                    }
                    String dir = null;
                    if ( name.endsWith(".cki") ) dir = "/usr/share/keyboards/";
                    if ( name.endsWith(".png") ) dir = "/usr/share/images/";
                    if ( dir != null ) {
                        InputStream in = zip.getInputStream(entry);
                        com.seltanex.util.FileUtils.writeFile(dir+name, in);
                        in.close();
                    }
                }
                zf.delete();
                ScreenKeyboard.reinitialize();
                return "Success!";
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex.toString();
            }
        } else if ("Send Logs".equals(command)) {
            try {
                // The parameter is "start::::tags::::level". For "0::::::::2" the start becomes 1,
                // because of the Math.max, the empty tag field gives a one-element array holding
                // "", so tag_set stays null, and the level is 2.
                String[] params = parameter.split("::::");
                long start_time = Math.max(1, Long.parseLong(params[0]));
                String[] tags = params[1].split(",");
                HashSet<String> tag_set = null;
                if ( tags.length > 0 && tags[0].length() > 0 ) tag_set = new HashSet<String>(Arrays.asList(tags));

		int filter_level = Integer.parseInt(params[2]);
		
                byte[] log_data = Log.getLogs(start_time, tag_set, filter_level);
                client.protocol.sendDebugLog(log_data);
                return "success";
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
                return ex.toString();
            }
        } else if ("Send Forensic Logs".equals(command)) {
            try {
		// An optional integer limit; an empty parameter or one that fails to parse leaves the
		// limit at 0, and a parse failure is logged.
		int limit = 0;
		if ( parameter.length() > 0 ) {
		    try {
			limit = Integer.parseInt(parameter);
		    } catch ( Exception e ) {
			Log.warn(LOG_ID, e);
		    }
		}

                byte[] log_data = DiskLog.getLogs(limit);
                client.protocol.sendDebugLog(log_data);
                return "success";
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
                return ex.toString();
            }
        } else if ("Set Administrator Password".equals(command)) {
            try {
                // Updates the stored credential with the admin role and the given password.
                AuthCredential.updateUser("", parameter, new String[] { "admin" }, new String[] { }, new String[] { } );
                return "success";
            } catch (Exception ex) {
		Log.error(LOG_ID, ex);
                return ex.toString();
            }
        } else if ("Set WIFI Parameters".equals(command)) {
            try {
                if (!"disabled".equals(parameter)) {
                    // write wifi parameters to /etc/rc.wifi
                    String[] parts = parameter.split("\t");

                    // The parameter is the SSID, then optionally a tab and the passphrase, or the
                    // word "disabled". Each value is escaped by shellQuoteEscape so it reads back
                    // literally inside the double-quoted shell assignments; the "WiFi SSID" and
                    // "WiFi Passphrase" variables parse this same file.
                    String ssid = parts[0];
                    String passphrase = (parts.length >= 2) ? parts[1] : "";

                    StringBuilder sb = new StringBuilder();
                    sb.append("#! /bin/sh\n");
                    sb.append("SSID=\""); sb.append(shellQuoteEscape(ssid)); sb.append("\"\n");
                    sb.append("PASSPHRASE=\""); sb.append(shellQuoteEscape(passphrase)); sb.append("\"\n");
                    sb.append(". /etc/rc.real_wifi\n");

                    com.seltanex.util.FileUtils.writeFile(new File("/etc/rc.wifi"), sb.toString());
                } else {
                    // Disabling leaves a comment-only script and removes the two parameter files
                    // if present.
                    com.seltanex.util.FileUtils.writeFile(new File("/etc/rc.wifi"), "# WIFI is disabled\n");
                    File f = new File("/etc/rc.wifi_parameters");
                    if ( f.exists() ) f.delete();
                    f = new File("/etc/wpa_supplicant.conf");
                    if ( f.exists() ) f.delete();
                }

                return "success";
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
                return ex.toString();
            }
        } else if ("Set Communications Passphrase".equals(command)) {
            try {
                // The passphrase's UTF-8 bytes become the communications secret; setCommSecret
                // replaces an empty one with the default secret.
                setCommSecret(parameter.getBytes("UTF-8"));
                return "success";
            } catch ( Exception ex ) {
		Log.error(LOG_ID, ex);
                return ex.toString();
            }
        } else if ("Configure Network".equals(command)) {
            PrintWriter conf = null;
            
            try {
                // The parameter is mode, address, gateway and netmask separated by tabs, and
                // missing trailing fields are written as empty. Only opening the file can raise
                // the IOException here, because PrintWriter records write errors instead of
                // throwing; the finally block flushes and closes after the return value is chosen.
                String[] params = parameter.split("\t");
                String mode = params[0];
                String address = (params.length >= 2) ? params[1] : "";
                String gateway = (params.length >= 3) ? params[2] : "";
                String netmask = (params.length >= 4) ? params[3] : "";
                
                conf = new PrintWriter(new BufferedWriter(new FileWriter("/etc/network.conf",false)));
                conf.println("# Can be one of 'dhcp', 'static', or 'disabled'");
                conf.println("IPV4_MODE="+mode);
                conf.println("");
                conf.println("# These are only used when IPV4_MODE is 'static'");
                conf.println("IPV4_ADDRESS="+address);
                conf.println("IPV4_GATEWAY="+gateway);
                conf.println("IPV4_NETMASK="+netmask);
                conf.println("");
                return "success";
            } catch ( IOException ex ) {
		Log.error(LOG_ID, ex);
                return ex.toString();
            } finally {
                try {
                    if ( conf != null ) {
                        conf.flush();
                        conf.close();
                    }
                } catch ( Exception ex ) {
		    Log.error(LOG_ID, ex);
		    }
            }
        } else if ("Reprogram Display Modules".equals(command)) {
            // Five tab-separated fields: driver index, string, module type, LED color and a
            // horizontal flag, e.g. "0\t1\t3\t2\ttrue". Parse errors and a bad driver index are
            // not caught here, and parseBoolean treats anything other than "true", in any case, as
            // false.
            String[] params = parameter.split("\t");
            int displayDriverNumber = Integer.parseInt(params[0]);
            int stringNumber        = Integer.parseInt(params[1]);
            int moduleType          = Integer.parseInt(params[2]);
            int ledColor            = Integer.parseInt(params[3]);
            boolean horizontal      = Boolean.parseBoolean(params[4]);
            
            Log.info(LOG_ID, "Reprogram Display Modules(displayDriver=%d, string=%d, moduleTYpe=%d, ledColor=%d, horizontal=%b)", 
                                              displayDriverNumber, stringNumber, moduleType, ledColor, horizontal);
            if ( DisplayController.dc.displayDrivers[displayDriverNumber].reprogramModules(stringNumber, moduleType, ledColor, horizontal) ) {
                return "success";
            } else {
                return "failure";
            }
        } else if ("Clear Debug Logs".equals(command)) {
            Log.clearLogs();
            return "success";
        } else if ("Forget Internal Cellular Modem".equals(command)) {
            try {
                // File.delete does not throw for a missing file, so this normally reports success.
                new File("/st/vars/janus.model").delete();
                new File("/st/vars/janus.provisioned").delete();
                return "success";
            } catch ( Exception | Error ex ) {
                Log.error(LOG_ID, ex);
                return ex.toString();
            }
        } else if ( "Set Fontset".equals( command )) {
            try {
                String language = parameter;
                // Copies "<language>_fontList.txt" over the active list, after checking that its
                // canonical path stays inside the fonts directory; "english" passes, while "../x"
                // resolves outside the directory and returns the exception text.
                File src = new File( "/usr/share/fonts/"+language+"_fontList.txt" );
                String fontDir = new File( "/usr/share/fonts/" ).getCanonicalPath() + File.separator;
                if ( !src.getCanonicalPath().startsWith( fontDir ) ) {
                    throw new IOException( "Invalid fontset: " + language );
                }
                File dest = new File( "/usr/share/fonts/fontList.txt" );
                com.seltanex.util.FileUtils.copyFile( src , dest );
                return "success";
            } catch ( Exception | Error ex ) {
                Log.error( LOG_ID , ex );
                return ex.toString();
            }
        } else if ("Forget Radar Parameters".equals(command)) {
	    File file = new File("/var/radar/last_known_baud");
	    boolean success = true;
	    if (file.exists()) {
		// delete() is evaluated before the && so both files are tried even when the first deletion
		// fails.
		success = file.delete() && success;
	    }

	    file = new File("/var/radar/last_known_model");
	    if (file.exists()) {
		success = file.delete() && success;
	    }

	    if (success) {
		return "success";
	    } else {
		return "failure";
	    }
	} else if ("Dump All Stacks".equals(command)) {
		// Each thread's formatted stack is written with blank lines between them; a write failure
		// is only logged and "success" is still returned.
		try (OutputStream out = new FileOutputStream("/tmp/solarnet_stacks.txt")) {
			for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
				out.write(com.seltanex.util.Utilities.formatStackTrace(s).getBytes());
				out.write("\n\n\n\n".getBytes());
			}
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}
		
		return "success";
	} else {
            return "unknown command \""+command+"\"";
        }
    }
    
    /**
     * Module width in pixels by module type; the two V6 types swap width and height between
     * landscape and portrait, and an unknown type gives 1. For example "V6 19mm" in landscape is
     * 32 wide and, from moduleHeight, 24 high.
     */
    public int moduleWidth(String moduleType, boolean landscape) {
    	if ( "V3".equals(moduleType) ||
		"V3 Gen2".equals(moduleType) || 
		"V4".equals(moduleType) || 
		"V4 Gen2".equals(moduleType) ||
		"V5".equals(moduleType) || 
		"V3 CC".equals(moduleType) || 
		"V4 CC".equals(moduleType) )  {
    		return 6;
    	} else if ( "V5 Gen2".equals(moduleType)) {
    		return 12;
    	} else if ( "V3 HD".equals(moduleType) ) {
    		return 8;
    	} else if ( "V4 HD".equals(moduleType) ) {
    		return 8;
    	} else if ( "V6 38mm".equals(moduleType) ) {
    		if ( landscape ) return 16;
    		else return 12;
    	} else if ( "V6 19mm".equals(moduleType) ) {
    		if ( landscape ) return 32;
    		else return 24;
    	} else {
    		return 1;
    	}
    }

    /**
     * Module height in pixels, matching moduleWidth for each type.
     */
    public int moduleHeight(String moduleType, boolean landscape) {
    	if ( "V3".equals(moduleType) ||
		"V3 Gen2".equals(moduleType) ||
		"V4".equals(moduleType) || 
		"V4 Gen2".equals(moduleType) ||  
		"V5".equals(moduleType) || 
		"V3 CC".equals(moduleType) || 
		"V4 CC".equals(moduleType) )  {
    		return 9;
    	} else if ( "V5 Gen2".equals(moduleType)) {
    		return 9;
    	} else if ( "V3 HD".equals(moduleType) ) {
    		return 10;
    	} else if ( "V4 HD".equals(moduleType) ) {
    		return 10;
    	} else if ( "V6 38mm".equals(moduleType) ) {
    		if ( landscape ) return 12;
    		else return 16;
    	} else if ( "V6 19mm".equals(moduleType) ) {
    		if ( landscape ) return 24;
    		else return 32;
    	} else {
    		return 1;
    	}
    }

    
    /**
     * Both accessors read the instance stored by the constructor.
     */
    static public int getPhotocellMin() {
	return informationDaemon.photocellMin;
    }
    static public int getPhotocellMax() {
	return informationDaemon.photocellMax;
    }
    /**
     * Clamps min to at least 0 and max to at most 4096, so (-5, 5000) becomes (0, 4096). It then
     * writes both limit files, which the constructor reads back, and pushes the limits to every
     * connected client.
     */
    static public void setPhotocellLimits(int min, int max) throws IOException {
	informationDaemon.photocellMin = (min>=0)?min:0;
	informationDaemon.photocellMax = (max < 4096)?max:4096;
	
	informationDaemon.writeInt(PHOTOCELL_MIN, informationDaemon.photocellMin);
	informationDaemon.writeInt(PHOTOCELL_MAX, informationDaemon.photocellMax);
	for (ClientHandler h : informationDaemon.clients) {
	    try {
		if (h.connected) {
		    h.protocol.setPhotocellLimits(informationDaemon.photocellMin, informationDaemon.photocellMax);
		}
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
    }

    static public long getCurrentTime() {
	return System.currentTimeMillis() / 1000;
    }

    static public String getTimeZone() {
	return TimeZone.getDefault().getID();
    }

    /**
     * The zone changes only when it is non-empty and differs from the zone file; it is accepted if
     * it starts with "GMT" or is a JVM-known id, and then becomes the JVM default and is saved. A
     * rejected zone is logged to both logs but the clock is still set.
     */
    static public void setTime(long time, String timeZone) throws IOException {
	if (timeZone != null && !"".equals(timeZone)) {
	    String current = FileUtils.slurpAnyway("/etc/timezone");
	    if (!timeZone.equals(current)) {
		String[] available = TimeZone.getAvailableIDs();
		boolean valid = false;
		if (timeZone.startsWith("GMT")) {
		    valid = true;
		}
		for (int i = 0; !valid && i < available.length; i++) {
		    if (timeZone.equals(available[i])) {
			valid = true;
		    }
		}
		if (valid) {
		    TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
		    FileUtils.writeFile("/etc/timezone", timeZone);
		} else {
		    Log.error(LOG_ID, "Attempt to set an invalid timezone (%s).", timeZone);
		    DiskLog.log("Attempt to set invalid timezone (%s)", timeZone);
		}
	    }
	}
	// The old clock reading is captured first so the disk log can record the change from the old
	// time to the new one, in milliseconds.
	long start_time = System.currentTimeMillis();
	setSystemTime(time);
	try {
	    DiskLog.log("Changed system time from %tc to %tc", start_time, time * 1000L);
	} catch ( Exception ex ) {
	    Log.error(LOG_ID, ex);
	}
    }

    /**
     * Puts the value straight into the map, with no file write and no broadcast.
     */
    public static void setConfigurationForTesting(String id, String value) {
	configurationVariables.put(id, value);
    }

   /**
    * A null handler means every subscribed client gets the change notification.
    */
   public static String setConfiguration(String id, String value) throws IOException {
	return setConfiguration(id, value, null);
    }

   /**
    * Stores or computes the value through setConfigurationReal, mapping a null result to "". The
    * change is then broadcast when the value is non-null, differs from the map's earlier entry and
    * is not excluded. For computed variables the map has no earlier entry, so any non-null write
    * counts as a change.
    */
   private static String setConfiguration(String id, String value, ClientHandler handler) throws IOException {
       String potential_original_value = configurationVariables.get(id);
       String ret = setConfigurationReal(id, value);
       if ( ret == null ) {
           ret = "";
       }
       
       // If the variable is being configured with a value that differs from before, tell everyone.
       if ( value != null && !value.equals(potential_original_value) && !nonBroadcastVariables.contains(id) ) {
           // The shared packet is locked so concurrent setters cannot mix one variable's id with
           // another's value. Clients receive the returned value, while listeners below get the
           // raw value that was passed in.
           synchronized (configPacket) {
               configPacket.setID(id);
               configPacket.setValue(ret);
               for ( ClientHandler h : informationDaemon.clients ) {
                   if ( h != handler && 
                            h.connected && 
                            h.wantsConfigurationNotifications ) {
                        try {
                            h.protocol.send(configPacket);
                        } catch ( Exception ex ) {
                            Log.warn(LOG_ID, ex);
                        }
                   }
               }
           }

           try {
               // Each listener is called inside its own try, so one that throws does not stop the
               // others.
               for ( ConfigVariableListener l : configListeners ) {
                   try {
                       l.configVariable( id , value );
                   } catch ( Exception | Error ex ) {
                       Log.error(LOG_ID, ex);
                   }
               }
           } catch ( Exception | Error ex ) {
               Log.warn(LOG_ID, ex);
           }
       }

       return ret;
   }

    /**
     * Sends each subscribed client one compact packet, then sends separately each variable the
     * compact format does not support for that client's protocol.
     */
    public static void sendConfigurationVariablesToListeners(HashMap<String, String> vars) {
        for ( ClientHandler h : informationDaemon.clients ) {
            if ( h != null && h.connected && h.wantsConfigurationNotifications ) {
                try {
                    h.protocol.sendCompactConfigurationPacket(vars);

                    for ( String id : vars.keySet() ) {
                        if ( !InfoCompactConfigurationPacket.isConfigVariableSupported(id, h.protocol) ) {
                            h.protocol.sendConfiguration( id, vars.get(id) );
                        }
                    }
                } catch (Exception ex) {
                    Log.warn(LOG_ID, ex);
                }
            }
        }
    }

    /**
     * Reused for every broadcast under its own lock, never sent from two threads at once.
     */
    private static InfoConfigurationPacket configPacket = new InfoConfigurationPacket();
    /**
     * Cache of the unit ID variable; filled on the first query from its file, or when the ID is
     * set.
     */
    private static String solarnetID = null;
    /**
     * Latch that lets the power failure sequence run only once until a later non-"1" value clears
     * it.
     */
    private static volatile boolean voltageInHasFailed = false;

    /**
     * Changes to these ids are neither sent to clients nor passed to listeners.
     */
    private static final Set<String> nonBroadcastVariables = new HashSet<String>(Arrays.asList( new String[] {
                "Modem Information", "Cellular Status", "Modem Signal Strength", "Modem Signal Quality",
                "Modem Signal Updated", "Serial Number", "VLED Errors", "Power Source", "Sign String 0 Bitrate",
                "Sign String 1 Bitrate", "Unconfigured Modules", "VIN Failure", "WAN RSRQ" 
            }));
    /**
     * These ids are kept only in the map, never written to files; setConfigurationReal handles
     * them before any other branch.
     */
    private static final Set<String> nonPersistantVariables = new HashSet<String>(Arrays.asList( new String[] {
                "Modem Information", "Modem Signal Strength", "Modem Signal Quality", "Modem Signal Updated",
                "Provisioning Status", "Provisioning Result", "Provisioning File", "Power Source", "MAC Address", 
		"Reset Filename", "Touchscreen Stalled", "Sign String 0 Bitrate", "Sign String 1 Bitrate", 
                "Intentional Reboot", "WAN RSRQ" 
            }));
    private static final HashMap<String, String> alertVariables = new HashMap<String, String>();

    static {
        // variables sent to clients on request when they differ from these values
        alertVariables.put("Flashing Beacons", "off");
        // Baselines for sendAlertConfigVariables: a variable is reported only when its current
        // value is non-empty and differs from the one listed here.
        alertVariables.put("Power Saving Mode", "true");
        alertVariables.put("VLED Errors", "");
        alertVariables.put("Unconfigured Modules", "");
        alertVariables.put("Photocell Broken", "false");
        alertVariables.put("PFD Broken", "false");
        alertVariables.put("Touchscreen Stalled", "false");
        alertVariables.put("Intentional Reboot", "");
        alertVariables.put("Display Intensity Override", "");
        // Same string as the default curve in insertDefaultConfigurationValues, so the curve is
        // only reported once it has been changed.
        alertVariables.put("Intensity Curve", "11,19,38,84,138,220,328,410,461,512,563,614,666,717,768,819");
        alertVariables.put("Photocell Limits Override", "false");
    }

    /**
     * A null value means a query. Each branch either returns a live value or applies the new value
     * and returns the result. Ids no branch handles fall through to the map, where writes are also
     * persisted to a per-variable file.
     */
    private static String setConfigurationReal(String id, String value) throws IOException {
        final boolean isQuery = (value==null);

        // Because this test comes first, every id in the non-persistent set is answered from the
        // map even if a later branch also names it.
        if ( nonPersistantVariables.contains(id) ) {
        	if ( !isQuery ) configurationVariables.put(id, value);
        	return configurationVariables.get(id);
        }

        else if ("VIN Failure".equals(id)) {
            // "1" reports a power input failure: the first such report records "Lost Power" as
            // milliseconds, a colon and the voltage, logs the event, sends all pending data, waits
            // for the watchdog to save data, and then sends a two-byte datagram to a local port.
            // Any other value clears the latch.
            if ("1".equals(value)) {
                if ( !voltageInHasFailed ) {
                    voltageInHasFailed = true;
                    double voltage = BatterySource.currentVoltage;
                    // Goes through setConfiguration, so "Lost Power" is broadcast like any other
                    // change.
                    setConfiguration("Lost Power", Long.toString(System.currentTimeMillis()) + ":" + voltage + "V");
                    DiskLog.log("Received a notification of power source failure. (Last battery voltage = %.2fV", voltage);
                    Log.info(LOG_ID, "Received a notification of power source failure. (Last battery voltage = %.2fV", voltage);
                    UnitDataTransmissionScheduler.sendAllDataNow();
		    // The wait lock holds this thread until the watchdog has finished saving, before the
		    // hardware is told to shut down.
		    WaitLock lock = new WaitLock();
		    Watchdog.saveDataNow(lock);
		    lock.waitUntilFinished();

                    // Attempt to shut the hardware down.
                    InetAddress localhost = InetAddress.getByName("127.0.0.1");
                    // Bound to an ephemeral port on the loopback address; any send failure is
                    // ignored.
                    try (DatagramSocket s = new DatagramSocket(0, localhost);) {
                        byte[] shutdown_packet = new byte[] { 1, 15 };
                        DatagramPacket p = new DatagramPacket( shutdown_packet, shutdown_packet.length , localhost, 65280 ); 
                        s.send(p);
                    } catch ( Exception | Error e ) {
                        // ignore
                    }
                }
	    }
            else { 
                DiskLog.log("Received a notification of power source recovery.");
                voltageInHasFailed = false;
            }
	    return value;
	}

        else if ("Software Version".equals(id)) {
            String version;
            // Read-only: the trimmed contents of the version file, or "???" if it cannot be read;
            // writes are ignored.
            try {
                version = FileUtils.slurp("/etc/solartech/version").trim();
            } catch (IOException ex) {
                version = "???";
            }
            return version;
        }
	
	else if ("SolarNet Unit ID".equals(id)) {
	    // A write updates both the cache and the ID file; the first query without a cached value
	    // reads the file once.
	    if (!isQuery) {
		solarnetID = value;
		FileUtils.writeFile(new File("/etc/solarnet_id"),value);
	    }
	    if (solarnetID != null) {
		return solarnetID;
	    } else {
		return (solarnetID = FileUtils.slurpAnyway("/etc/solarnet_id"));
	    }
	}
	
	else if ("Librarian Revision".equals(id)) {
	    // Read-only revision, returned as hexadecimal.
	    return Integer.toHexString(DisplayController.getCurrentLibrarianRevision());
	}
	
	else if ("Reboot Timeout".equals(id)) {
	    // A write passes the parsed number to the watchdog check-in; the variable always reads
	    // back as "on".
	    if (!isQuery) {
		try {
            Watchdog.checkIn(2,Integer.parseInt(value));
        } catch ( Exception | Error ex ) {
            Log.error(LOG_ID, ex);
        }
	    }
	    return "on";
	}

	else if ("Battery Voltage Offset".equals(id)) {
	    // A write persists the offset and applies it to the battery source; an unparsable value is
	    // logged and the current offset is returned.
	    try {
            if ( !isQuery ) {
                setBatteryVoltageOffset(Double.parseDouble(value));
            }
        } catch ( NumberFormatException ex ) {
            Log.error(LOG_ID, ex);
        }
	    return Double.toString(getBatteryVoltageOffset());
	} 
	
	else if ("Temperature Offset".equals(id)) {
	    try {
            if ( !isQuery ) {
                setTemperatureOffset(Double.parseDouble(value));
            }
        } catch ( NumberFormatException ex ) {
            ex.printStackTrace();
        }

	    return Double.toString(getTemperatureOffset());
	}
	
	else if ("Photocell Offset".equals(id)) {
	    // A write sets the photocell correction factor and persists it; until one has been stored
	    // the value reads as "1.0".
	    if ( !isQuery ) {
		try {
		    DisplayController.dc.photoCells.correctionFactor =
			Double.parseDouble(value);

		    setConfigurationVariable(id, value);
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }

	    if (configurationVariables.containsKey("Photocell Offset")) {
		return configurationVariables.get("Photocell Offset");
	    }
	    return "1.0";
	} 
	
	else if ("Current Photocell Limits".equals(id)) {
	    return DisplayController.dc.photoCells.getMinReading()+ " - " + DisplayController.dc.photoCells.getMaxReading();
	} 
	
	else if ("Display Intensity Override".equals(id)) {
	    // An empty value clears the override to -1 and a bad number is logged and ignored; the
	    // reply is the integer in effect, so "" reads back as "-1".
	    if(!isQuery) {
		if("".equals(value)) {
		    DisplayController.dc.photoCells.displayIntensityOverride = -1;
		} else {
		    try {
			DisplayController.dc.photoCells.displayIntensityOverride = Integer.parseInt(value);
		    } catch ( Exception ex ) {
			Log.warn("INFODAEMON", ex);
		    }
		}
	    }
	    
            return Integer.toString(DisplayController.dc.photoCells.displayIntensityOverride);
	} 

	else if ("Battery Voltage Raw Reading".equals(id)) {
	    return Double.toString(BatterySource.rawVoltage);
	}

	else if ("Temperature Raw Reading".equals(id)) {
	    return Double.toString(TemperatureSource.currentTempF);
	}
	
	else if ("Battery Voltage".equals(id)) {
	    // Readings outside 10 to 16 volts are logged as suspect but still returned.
	    if ( BatterySource.currentVoltage > 16 || BatterySource.currentVoltage < 10) {
	    	Log.error(LOG_ID, "The current voltage we are returning seems very wrong: %f", BatterySource.currentVoltage);
	    }
	    return Double.toString(BatterySource.currentVoltage);
	}
	
	else if ("Temperature".equals(id)) {
	    // The raw temperature plus the configured offset, while "Temperature Raw Reading" returns
	    // it without the offset.
	    return Double.toString(TemperatureSource.currentTempF + TemperatureSource.temperatureOffset);
	} 
	
	else if ("Radar Gun Units".equals(id)) {
	    // setRadarGunUnits only stores MPH or KPH, but any write marks the gun as needing
	    // configuration again.
	    if (!isQuery) {
		setRadarGunUnits(value);
	    }
	    return getRadarGunUnits();
	} 
	
	else if ("Tuning Fork Test Mode".equals(id)) {
	    if (!isQuery) {
		RadarSource.tuningForkTestMode = "true".equals(value);
	    }
	    return RadarSource.tuningForkTestMode?"true":"false";
	} 
	
	else if ("MULTI Off Time".equals(id)) {
            System.out.println( "InformationDaemon.ClientHandler.configurationPacket: implement " + id );
	    return "";
	} 
	
	else if ("Serial Modem Config".equals(id)) {
	    if (!isQuery) {
		// Reads and writes go directly to the modem config file; this variable is not kept in the
		// map.
		setSerialModemConfig(value);
	    }
	    return getSerialModemConfig();
	} 
	
	else if ("Radar Gun Is Configurable".equals(id)) {
	    if (RadarSource.gunIsConfigurable) {
		return "YES";
	    } else {
		return "NO";
	    }
	} 
	
	else if ("Display Language".equals(id)) {
	    if(!isQuery) {
		// Persisted and pushed to the display controller's language field together.
		setConfigurationVariable(id, value);
		com.seltanex.display.DisplayController.displayLanguage = value;
	    }

	    return configurationVariables.get(id);
	}
	
	else if ("Intensity Curve".equals(id)) {
	    // The curve is parsed and applied before it is persisted, so a value that fails to parse
	    // is never saved; the reply is whatever was stored before.
	    if ( !isQuery ) {
            try {
                setIntensityCurve(value);
                setConfigurationVariable(id,value);
            } catch (Exception e) {
                e.printStackTrace();
            }
	    }
	    
	    return configurationVariables.get(id);
	} 
	
	else if ("Uptime".equals(id)) {
		return getSystemUptime();
	}
	
	else if ("Lifetime Runtime".equals(id)) {
	    // Read-only count of runtime hours, incremented hourly by RuntimeRecorder.
	    return Integer.toString(informationDaemon.runtimeRecorder.runtime);
	} 
	
	else if ("Current Runtime".equals(id)) {
	    // writeTimes alternates files, so calling it twice puts the new value in both. The
	    // constructor takes the larger of the pair, so a lowered value such as 0 must be in both
	    // files or the older, larger one would come back at the next start.
	    if (!isQuery) {
		try {
		    if ("0".equals(value)) {
			informationDaemon.runtimeRecorder.setCurrentRuntime(0);
		    } else {
			informationDaemon.runtimeRecorder.setCurrentRuntime(Integer.parseInt(value));
		    }
		    informationDaemon.runtimeRecorder.writeTimes();
		    informationDaemon.runtimeRecorder.writeTimes();
		} catch (NumberFormatException e) { }
	    }
	    return Integer.toString(informationDaemon.runtimeRecorder.currentRuntime);
	} 
	
	else if ("Free Memory".equals(id)) {
	    // Free heap of this JVM, not of the system.
	    return Long.toString(Runtime.getRuntime().freeMemory());
	} 
	
	else if ("Free System Memory".equals(id)) {
	    try {
		String sysMem = com.seltanex.util.FileUtils.slurpProcFile("/proc/meminfo");
		int idx = sysMem.indexOf("MemFree:");
		int idx2 = sysMem.indexOf('\n',idx);
		
		// Takes the text after the 8-character "MemFree:" label up to the end of that line,
		// trimmed; "MemFree:   1234 kB" gives "1234 kB".
		return sysMem.substring(idx+8,idx2).trim();
	    } catch (Exception ex) {
		return ex.toString();
	    }
	} 

	else if ("Process Status".equals(id)) {
	    try {
		return com.seltanex.util.FileUtils.slurpProcFile("/proc/self/status");
	    } catch (Exception ex) {
		ex.printStackTrace();
		return ex.toString();
	    }
	} 

	else if ("Thread Count".equals(id)) {
	    try {
		return Integer.toString(Thread.activeCount());
	    } catch (Exception ex) {
		ex.printStackTrace();
		return ex.toString();
	    }
	} 

	else if ("Memory Usage By Program".equals(id)) {
	    try {
		// Builds a report of one line per distinct command name, sorted, each with its Mem, Slack
		// and Shared lines and its open descriptor count; only the first process found for each
		// name is measured.
		File proc = new File("/proc");
		String[] files = proc.list();
		HashMap<String,String> map = new HashMap<String,String>();
        	Pattern procPIDdirPattern = Pattern.compile("^\\d+$");
		
		for (String filename:files) {
            Matcher m = procPIDdirPattern.matcher(filename);
            // Only all-digit entries under /proc are process directories.
            if (m.matches()) {
                try {
                    String cmdline = com.seltanex.util.FileUtils.slurpProcFile("/proc/"+filename+"/cmdline");
                    // Arguments in cmdline are separated by NUL characters, so cutting at the
                    // first NUL leaves just the program path.
                    int idx = cmdline.indexOf(0);
                    if (idx != -1) {
                        cmdline = cmdline.substring(0,idx);
                    }
		    if (!map.containsKey(cmdline)) {
			String status = com.seltanex.util.FileUtils.slurpProcFile("/proc/"+filename+"/status");
			idx = status.indexOf("Mem:");
			if (idx != -1) {
			    int idx2 = status.indexOf('\n',idx);
			    String mem = status.substring(idx,idx2);
			    
			    idx = status.indexOf("Slack:");
			    idx2 = status.indexOf('\n',idx);
			    String slack = status.substring(idx,idx2);
			    
			    idx = status.indexOf("Shared:");
			    idx2 = status.indexOf('\n',idx);
			    String shared = status.substring(idx,idx2);
			    
			    int count = new File("/proc/"+filename+"/fd/").list().length;

			    map.put(cmdline,mem+"\t"+slack+"\t"+shared+"\n\t\t\tfd count: "+count);
			}
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
		    }
		}
		
		StringBuffer buf = new StringBuffer();
		String[] keys = map.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		for (String key:keys) {
		    buf.append(key);
		    buf.append("\t\t");
		    buf.append(map.get(key));
		    buf.append("\n");
		}
		return buf.toString();
	    } catch (Exception ex) {
	    	StackTraceElement[] trace = ex.getStackTrace();
		// On failure, returns the exception together with its first stack frame's class, method,
		// file and line.
		return ex+ " at "+ trace[0].getClassName() + "." + trace[0].getMethodName() + " at " + trace[0].getFileName() + ":" + trace[0].getLineNumber();
	    }
	} 

	else if ("System Load Average".equals(id)) {
	    try {
		return com.seltanex.util.FileUtils.slurpProcFile("/proc/loadavg");
	    } catch (Exception ex) {
	    Log.error(LOG_ID, ex);
		return ex.toString();
	    }
	} 
	
	else if ("Thread Stacks".equals(id)) {
		return "Stack Traces are not supported on this version of TRAFIX.";
	} 
		
	else if ("Software Distribution".equals(id)) {
		// Picks one of two fixed distribution names from a static flag.
		if ( SolartechVsAgile.solartech ) return "Road Safety";
		else return "Agile Displays";
	}
	
	else if ("Battery History".equals(id)) {
	    return DisplayController.dc.batteryMonitor.getHistoricalData(-1);
	} 
	
	else if ("Recent Battery History".equals(id)) {
	    return DisplayController.dc.batteryMonitor.getHistoricalData(3);
	} 
	
	else if ("Battery Last 24".equals(id)) {
	    return DisplayController.dc.batteryMonitor.getLastDayData();
	} 
	
	else if ("Projected Runtime".equals(id)) {
	    int rt = -1;
	    // Tries projection windows from 14 days down to 1 and keeps the first non-negative
	    // estimate; above 90 the reply is the infinity sign. If 14 days gives -1 and 13 gives 40,
	    // the reply is "40 days".
	    for (int days = 14; days > 0 && rt == -1; days--) {
		int est = DisplayController.dc.batteryMonitor.projectRuntime(days);
		if (est >= 0) { rt = est; }
	    }
	    if (rt < 0) {
		return "Insufficient Information";
	    } else if (rt > 90) {
		return "\u221e";
	    } else {
		return Integer.toString(rt)+" days";
	    }
	} 
	
	else if (id.startsWith("Battery Life ")) {
	    try {
		// The number lies between the 13-character "Battery Life " prefix and the last four
		// characters of the id, clamped to 0..90. The three negative results map to fixed codes,
		// and any exception becomes "NA" followed by the exception text.
		int days = Math.max(0,Math.min(90,Integer.parseInt(id.substring(13,id.length()-4))));
		int bl = DisplayController.dc.batteryMonitor.projectRuntime(days);
		if (bl == -1) {
		    return "NA";
		} else if (bl == -2) {
		    return "DC";
		} else if (bl == -3) {
		    return "ID";
		} else if (bl > 90) {
		    return "\u221e";
		} else {
		    return Integer.toString(bl)+" days";
		}
	    } catch (Exception ex) {
		return "NA ("+ex+")";
	    }
	} 
	
	else if ("Raw Photocell Reading".equals(id)) {
	    return Integer.toString(PhotoCells.ambientLightLevel);
	} 
	
	else if ("Photocell History".equals(id)) {
	    return DisplayController.dc.photoCells.getHistoricalData();
	} 
	
	else if ("Frames Per Second".equals(id)) {
	    // These readings all come from the first display driver, and the two module counts from
	    // its first board driver.
	    return Double.toString(DisplayController.dc.displayDrivers[0].getFramesPerSecond());
	} 
	
	else if ("Module Row Count".equals(id)) {
	    return Integer.toString(DisplayController.dc.displayDrivers[0].drivers[0].getRowCount());
	} 
	
	else if ("Modules Per Row".equals(id)) {
	    return Integer.toString(DisplayController.dc.displayDrivers[0].drivers[0].getModulesPerRow());
	} 
	
	else if ("Solar Panel Orientation".equals(id)) {
	    return Integer.toString(informationDaemon.debrisClearer.getOrientation());
	}
	
	else if ("Current Time Zone Offset".equals(id)) {
	    // Current offset of the default zone in seconds; six hours behind UTC gives -21600.
	    return Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        } else if ( "Scheduler 0 Uses Schedules".equals(id) ) {
            return DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules() ? "true" : "false";
        } else if ( "Sign Geometry Override".equals(id) ) {
		return DisplayController.SIGN_GEOMETRY_FILE.exists() ? "yes" : "no";
        } else if ( "Compass Data".equals(id) ) {
            return DisplayController.dc.positionalDataGatherer.readCompassData();
        } else if ( "Compass Reading".equals(id) ) {
            try {
                String cd = DisplayController.dc.positionalDataGatherer.readCompassData();
                if ( "".equals(cd) ) return "";
                // Keeps the whole degrees before the first '.', adds "Compass Correction" (default
                // 90) and wraps; "350.2" gives (360+350+90)%360 = 80, while a heading of 361 means
                // "No Heading".
                cd = cd.substring(0, cd.indexOf('.'));
                int compass = Integer.parseInt( cd );
                int offset = Integer.parseInt( configurationVariables.get("Compass Correction") );
                
                if ( compass == 361 ) return "No Heading";
                else return Integer.toString(( 360 + compass + offset ) % 360);
            } catch ( NumberFormatException ex ) {
                System.out.println( "Number Format Exception!" );
                return "0";
            }
        } else if ( "Location".equals(id) ) {
            GpsPosition officialPosition = DisplayController.dc.positionalDataGatherer.getOfficialPosition();
            if ( officialPosition != null ) {
                return officialPosition.toInfoVariableFormat();
            } else {
                return "";
            }
        } else if ( "GPS Data".equals(id) ) {
            String data = PositionalDataGatherer.readGpsData();
            // Data containing either marker digit string is reported as "No Fix" instead of being
            // returned raw.
            if ( data.indexOf("90000001") != -1 || data.indexOf("180000001") != -1 ) return "No Fix";
            return data;

        } else if ( "PFD Filter".equals(id) ) {
            if ( !isQuery ) {
                // "test" is kept in memory only, other values are persisted; filtering is on
                // unless the value is "test" or "off".
                if ( !"test".equals( value ) ) {
                    setConfigurationVariable(id, value);
                } else {
                    setConfigurationForTesting(id, value);
                }
                DisplayDriver.filterPFD = !"test".equals( value ) && !"off".equals( value );
            }

            return configurationVariables.get( id );
        } else if ( "PFD Filter Window".equals(id) ) {
            if ( !isQuery ) {
                // A non-numeric window throws from Long.parseLong before anything is stored.
                DisplayDriver.pixelFailureFilterWindow = Long.parseLong(value);
                setConfigurationVariable(id, value);
            }

            return configurationVariables.get( id );
        } else if ( "Use Backlight Levels".equals(id) ) {
            if ( !isQuery ) {
                // Kept in its own file, which readBacklightConfig reads at startup.
                Backlight.useBacklightLevels = "true".equals(value);
                com.seltanex.util.FileUtils.writeFile("/etc/solartech/use_backlight_levels",Backlight.useBacklightLevels ? "true" : "false");
            }

            return Backlight.useBacklightLevels ? "true" : "false";
        } else if ( "Power Saving Mode".equals(id)) {
            if ( !isQuery ) {
                // Only "true" turns on power saving and engages it; "on", "very on" and "max" set
                // the blanking level to 0, 3 and 6, and any other value sets -1, which "Adaptive
                // Blanking Engaged" reports as false.
                BatterySource.usePowerSaving = "true".equals(value);
                
                if ( "true".equals(value) ) {
                    BatterySource.engagePowerSaving();
                } else if ( "on".equals(value) ) {
                    DisplayController.dc.specialEffects.powerSaveLevel = 0;
                } else if ( "very on".equals(value) ) {
                    DisplayController.dc.specialEffects.powerSaveLevel = 3;                    
                } else if ( "max".equals(value) ) {
                    DisplayController.dc.specialEffects.powerSaveLevel = 6;
                } else {
                    DisplayController.dc.specialEffects.powerSaveLevel = -1;
                }

                setConfigurationVariable(id, value);
            }

            return configurationVariables.get( id );
        } else if ( "Adaptive Blanking Level".equals(id) ) {
            return Integer.toString(DisplayController.dc.specialEffects.powerSaveLevel);
        } else if ( "Batteries are in Good Shape".equals(id) ) {
            return BatterySource.batteriesAreInGoodShape() ? "true" : "false";
        } else if ( "Adaptive Blanking Engaged".equals(id) ) {
            return (DisplayController.dc.specialEffects.powerSaveLevel == -1 ? "false" : "true");
        } else if ( "Flashing Beacons".equals(id) ) {
            if ( !isQuery ) {
                // The reply is read from the pins, not from the stored text.
                DigitalOutputPins.setFlashingBeacons( "on".equals(value) );
                setConfigurationVariable(id, value);
            }
            return ( DigitalOutputPins.getFlashingBeacons() ? "on" : "off" );
        } 
        else if ( "Provisioning Status".equals(id) || "Provisioning Result".equals(id) || "Provisioning File".equals(id) ) {
            if ( !isQuery ) configurationVariables.put(id, value);
            return configurationVariables.get( id );
        } else if ( "AC Charging Detection Raw Reading".equals( id ) ) {
            return Integer.toString(BatterySource.acDetector.lastReading);
        } else if ( "Can Upgrade FPGA" .equals( id ) ) {
			String result = "no";
			// The first byte of the version device must be at least the character '0'; an empty
			// read returns -1 and gives "no".
			try ( FileInputStream in = new FileInputStream("/dev/cpld_version"); ) {
				int val = in.read();
				if ( val >= '0' ) result = "yes";
			} catch ( IOException ex ) {
				Log.error(LOG_ID,ex);
			}
			return result;
        } else if ( "CPLD Version" .equals( id ) ) {
			try ( FileInputStream in = new FileInputStream("/dev/cpld_version"); ) {
			    // The first byte in hexadecimal; at end of file read() gives -1, so the masked
			    // value is "ff".
			    return Integer.toHexString(in.read() & 0xFF);
			} catch ( IOException ex ) {
				Log.error(LOG_ID,ex);
			}
			return "[Unknown]";
		}
		else if ( "Battery Health".equals(id) ) {
			long tm = com.seltanex.display.DisplayController.dc.batteryMonitor.batteryHealthHighTime;
			if (tm > 0) {
			    double high = com.seltanex.display.DisplayController.dc.batteryMonitor.batteryHealthHigh;
			    double low = com.seltanex.display.DisplayController.dc.batteryMonitor.batteryHealthLow;
			    // Elapsed days rounded up: adding 86399000 ms before dividing by a day makes one
			    // hour become 1 day and 25 hours become 2. The reply is high:low:days.
			    return String.format("%f:%f:%d", high, low, (System.currentTimeMillis() - tm + 86399000)/86400000);
			} else {
			    return "good";
			}
		}
		else if ( "Battery Day/Night Voltage Swing".equals(id) ) {
		    double val = com.seltanex.display.DisplayController.dc.batteryMonitor.daytimeNighttimeSwing;
		    // This marker value means no swing has been measured, and is answered with an empty
		    // string.
		    if (val != -2290) {
			return Double.toString(val);
		    } else {
			return "";
		    }
		} 
		else if ( "EMS Data Available".equals( id ) ) {
		    return DisplayController.dc.batteryMonitor.haveEmsData() ? "true" : "false";
		} 
		else if ( "mv/Wh".equals( id ) ) {
		    return DisplayController.dc.batteryMonitor.getMvpwhRecord();
		} 
		else if ( "Daily Solar Generation".equals( id ) ) {
		    return DisplayController.dc.batteryMonitor.getDailySolarGeneration();
		} 
		else if ( "Daily Power Consumption".equals( id ) ) {
		    return DisplayController.dc.batteryMonitor.getDailyPowerConsumption();
		} 
		else if ( "Photocell Limits Override".equals( id ) ) {
            if ( !isQuery ) {
                // "true" turns automatic photocell limits off; any other value leaves them on.
                DisplayController.dc.photoCells.automaticLimits = !"true".equals(value);
                setConfigurationVariable(id, value);
            }
            return configurationVariables.get( id );
        } 
        else if ( "Modules Can Do Pixel Failure Detection".equals( id ) ) {
            return DisplayController.dc.pixelFailureDetectionSupported() ? "true" : "false";
        } 
        else if ( "Pixel Failure Data Available".equals( id ) ) {
            boolean haveData = false;
            for ( DisplayDriver d : DisplayController.dc.displayDrivers ) {
                // True when any display driver has pixel failure data.
                haveData = haveData || d.pixelFailureDataAvailable;
            }
            return haveData ? "true" : "false";
	    } 
        else if ( "Incremental Pixel Failure Detection Mode".equals( id ) ) {
            if ( !isQuery ) {
                for ( DisplayDriver dd :  DisplayController.dc.displayDrivers ) {
                    // "off" disables incremental detection, "always" enables it with its second
                    // flag, and any other value enables it without that flag.
                    dd.setIncrementalPixelFailureMode(!"off".equals(value), "always".equals(value));
                }
                setConfigurationVariable(id, value);
            }
            return configurationVariables.get( id );
        } 
        else if ( "PFD Clock Count".equals( id ) ) {
            if ( !isQuery ) {
                try {
                    for ( DisplayDriver dd :  DisplayController.dc.displayDrivers ) {
                        // Capped at 255 and applied to the first board driver of every display
                        // driver; the reply reads the first driver back, falling back to the
                        // stored text if that lookup throws.
                        dd.drivers[0].pixelFailureTestClocksCount = Math.min(255, Integer.parseInt(value));
                    }
                    setConfigurationVariable(id, value);
                } catch ( Exception ex ) {
                    Log.warn(LOG_ID, ex);
                }
            }
            try {
                return Integer.toString( DisplayController.dc.displayDrivers[0].drivers[0].pixelFailureTestClocksCount );
            } catch ( Exception ex ) {
                return configurationVariables.get(id);
            }
        } 
        else if ( "IPFD Clock Count".equals( id ) ) {
            if ( !isQuery ) {
                try {
                    for ( DisplayDriver dd :  DisplayController.dc.displayDrivers ) {
                        dd.drivers[0].incrementalPFDClocksCount = Math.min(255, Integer.parseInt(value));
                    }
                    setConfigurationVariable(id, value);
                } catch ( Exception ex ) {
                    Log.warn(LOG_ID, ex);
                }
            }
            try {
                return Integer.toString( DisplayController.dc.displayDrivers[0].drivers[0].incrementalPFDClocksCount );
            } catch ( Exception ex ) {
                return configurationVariables.get(id);
            }
        } else if ( "MAC Address".equals(id) ) {
            return getMACAddress();
        } 
        else if ( "Reset Command".equals( id ) ) {
            System.out.println("!!!!! Config variable set: Reset Command:" + value);
            // The flash drive is unmounted before the commands run. Each line of the value is a
            // command name, a tab and its parameter; a line without a tab throws and is logged,
            // and the remaining lines still run.
            DisplayController.unmountFlashDrive();

            if ( !"".equals(value) ) {
                String[] commands = value.split("\n");

                for ( String command : commands ) {
                    String parts[] = command.split("\t" , 2);
                    try {
                        Log.info(LOG_ID, "Reset command: " + parts[0] + "(" + parts[1] + ")");
                        command(parts[0], parts[1]);
                    } catch ( Exception ex ) {
                        Log.error(LOG_ID, ex);
                    }
                }
            }

            return "";
	    } 
        else if ( "Reset Error".equals( id ) ) {
            if ( !"".equals(value) ) {
                // A non-empty value is logged as a reset file error and the flash drive is
                // unmounted.
                Log.warn(LOG_ID, "Error with the reset file: " + value);
                DisplayController.unmountFlashDrive();
            }
            return "";
	    } 
        else if ( "WiFi SSID".equals(id) ) {
            try {
                String rc_file = com.seltanex.util.FileUtils.slurpAnyway(new File("/etc/rc.wifi"));

                if ( !rc_file.contains("SSID=") ) return "";

                int start_index = rc_file.indexOf("SSID=");
                int stop_index = rc_file.indexOf("\"\n", start_index);
                // Skips the 6 characters of SSID=" and reads up to the closing quote and newline,
                // then drops each backslash escape; SSID="my\$net" reads back as my$net.
                return rc_file.substring(start_index+6, stop_index).replaceAll("\\\\(.)", "$1");
            } catch ( Exception ex ) {
                return "";
            }
	    } 
        else if ( "WiFi Passphrase".equals( id ) ) {
            try {
                String rc_file = com.seltanex.util.FileUtils.slurpAnyway(new File("/etc/rc.wifi"));

                if ( !rc_file.contains("PASSPHRASE=\"") ) return "";

                int start_index = rc_file.indexOf("PASSPHRASE=\"");
                int stop_index = rc_file.indexOf("\"\n", start_index);
                // 12 is the length of PASSPHRASE=", the same quoting as the SSID line.
                return rc_file.substring(start_index+12, stop_index).replaceAll("\\\\(.)", "$1");
            } catch ( Exception ex ) {
                return "";
            }
	    } 
        else if ( "GPS Read Count".equals(id) ) {
            return DisplayController.dc.positionalDataGatherer.getPositionsCount() + " fixes out of " 
                    + DisplayController.dc.positionalDataGatherer.getLinesReadCount() + " lines";
        } 
        else if ( "GPS Last Line Read".equals(id) ) {
            return DisplayController.dc.positionalDataGatherer.getLastLine();
        } 
        else if ( "GPS Satellite Data".equals(id) ) {
             return DisplayController.dc.positionalDataGatherer.getSatelliteSignalInfo().toString();
        } 
        else if ( "GPS Debug".equals(id) ) {
            if ( !"".equals(value) ) {
                DisplayController.dc.positionalDataGatherer.setGpsDebug("true".equals(value));
            } 

            return DisplayController.dc.positionalDataGatherer.getSatelliteSignalInfo().toString()
                    + DisplayController.dc.positionalDataGatherer.getLastLine()+"\n"
                    + DisplayController.dc.positionalDataGatherer.getOfficialPosition();
        } 
        else if ( "Reboot Reason".equals(id) ) {
            return com.seltanex.util.FileUtils.slurpNthLine( new File("/tmp/reboot_info.txt"), 1 );
        } 
        else if ( "MB_TYPE".equals(id ) ) {
            // Checked in this order, and the first matching type wins; "fullmatrix" is the
            // fallback.
            if ( DisplayController.isSpeedLimitTrailer() ) return "speedtrailer";
            else if ( DisplayController.isCharacterCell() ) return "charcell";
            else if ( DisplayController.isRadarSpeedTrailer() ) return "radartrailer";
            else return "fullmatrix";
        }
        else if ( "VLED Corrections".equals(id) ) {
	    	return Integer.toString(DisplayController.dc.displayDrivers[0].getNumberOfAttemptedVLEDCorrections());
	    }
        else if ( "VLED Recovery Off Time".equals(id) ) {
		try {
		    // An empty or null value leaves the setting unchanged; a bad number is logged.
		    if ( value != null && !"".equals(value) ) {
			DisplayDriver.vledRecoveryOffSeconds = Integer.parseInt( value );
		    }
		} catch ( Exception ex ) {
		    Log.warn(LOG_ID, ex);
		}
						
		return Integer.toString(DisplayDriver.vledRecoveryOffSeconds);
	    }
	    else if ( "Data Transmission Debug".equals(id) ) {
		UnitDataTransmissionScheduler.debug = "true".equals(value);
		return UnitDataTransmissionScheduler.debug ? "true" : "false";
	    }
            else if ( "Sign Panel Power State".equals(id) ) {
                // Null when there is no display controller or radar source; setConfiguration then
                // replies with "".
                return DisplayController.dc != null && DisplayController.dc.radarSource != null ? Integer.toString(DisplayController.dc.radarSource.getSignPanelPowerState()) : null;
	    }
            else if ( "Time of Last Radar Run".equals(id) ) {
                return Long.toString(DisplayController.dc.radarSource.getTimeOfLastRun());
	    }
            else if ( "Time of Last Gun Comm".equals(id) ) {
                return Long.toString(DisplayController.dc.radarSource.getTimeOfLastGunComm());
	    }
            else if ( "String Driver Packet Debug Level".equals(id) ) {
            	// An empty value leaves the level as it is and only reads it back.
            	if ( !"".equals(value) ) DisplayController.dc.displayDrivers[0].setPacketDebugLevel(Integer.parseInt(value));
                return Integer.toString(DisplayController.dc.displayDrivers[0].getPacketDebug());
            }
            else if ( "String Driver Packet Debug Level 2nd Panel".equals(id) ) {
            	if ( !"".equals(value) ) DisplayController.dc.displayDrivers[1].setPacketDebugLevel(Integer.parseInt(value));
                return Integer.toString(DisplayController.dc.displayDrivers[1].getPacketDebug());
            }
            else if ( "Photocell Reading History".equals(id) ) {
                return Arrays.toString(DisplayController.dc.photoCells.getHourlyAverages());
            }
            else if ( "Ethernet IP Address".equals(id) ) {
                return getIPAddress();
            }
            else if ( "Character Cells".equals(id) ) {
                Rectangle[][] rects = DisplayController.dc.displayDrivers[0].getCharacterCells();
                if ( rects != null ) {
                    return Utilities.formatRectangles(rects);
                } else {
                    return "";
                }
            }
            else if ( "Debug Radar".equals(id) ) {
                // Only a non-null value changes the setting; a bad number is logged.
                if ( value != null ) {
                    try {
                        RadarSource.debugSerial = Integer.parseInt(value);
                    } catch ( Exception | Error ex ) {
                        Log.error(LOG_ID, ex);
                    }
                }
                
                return Integer.toString(RadarSource.debugSerial);
            }
            else {
                // A query for an unknown id reads the map, where absent becomes "" in
                // setConfiguration; a write stores and persists any id and echoes the value back.
                if ( isQuery ) {
                	return configurationVariables.get(id);
                }
                setConfigurationVariable(id, value); // set the config variable regardless, allowing arbitrary setting of variables
                return value;
            }
    }

    /**
     * Skips unchanged values. Rejects ids containing '/' because the id becomes a file name in the
     * config directory. The map is updated before the file write, so a failed write leaves memory
     * and disk different.
     */
    private static void setConfigurationVariable(String id, String value) throws IOException {
	if (configurationVariables.containsKey(id) && value != null && value.equals(configurationVariables.get(id))) { return; }
        if (id.indexOf("/") != -1) {
            throw new IllegalArgumentException("Configuration Variable IDs are not permitted to contain / characters");
        }
        
        configurationVariables.put(id,value);
        com.seltanex.util.FileUtils.writeFile("/etc/solartech/config/"+id,value);
    }

    /**
     * Queries pass a null value, so setConfiguration never broadcasts them; any failure is logged
     * and null returned.
     */
    public static String getConfiguration(String id) {
        try {
            return setConfiguration(id, null);
        } catch (Exception|Error ex) {
            Log.error(LOG_ID, "Error when getting variable \"" + id + "\": ", ex);
            return null;
        }
    }

    /**
     * Expects exactly 16 comma-separated integers; with fewer commas indexOf returns -1 and
     * substring throws, and with more, the last parse fails. The default curve gives {11, 19, ...,
     * 819}, which goes to every display driver.
     */
    public static void setIntensityCurve(String value) {
        int n1 = 0;
        int n2 = 0;
        int[] curve = new int[16];
        for (int i=0; i<15; i++) {
            n2 = value.indexOf(',', n1);
            curve[i] = Integer.parseInt(value.substring(n1, n2));
            n1 = n2+1;
        }
        curve[15] = Integer.parseInt(value.substring(n1));
        
        for ( DisplayDriver d : DisplayController.dc.displayDrivers ) {
            d.setIntensityCurve(curve);
        }
    }

    public static String getSerialModemConfig() throws IOException {
        return com.seltanex.util.FileUtils.slurp("/etc/solartech/modem_config");
    }
    
    public static void setSerialModemConfig(String config) throws IOException {
        com.seltanex.util.FileUtils.writeFile("/etc/solartech/modem_config",config);
    }
    
    /**
     * Units default to "MPH" when the units file cannot be read.
     */
    public static String getRadarGunUnits() throws IOException {
        File f = new File("/etc/solartech/radar_gun_units");
        if (f.canRead()) {
            return com.seltanex.util.FileUtils.slurp("/etc/solartech/radar_gun_units");
        } else {
            return "MPH";
        }
    }

    
    public static void setRadarGunUnits(String units) throws IOException {
        if ("MPH".equals(units)||"KPH".equals(units)) {
            com.seltanex.util.FileUtils.writeFile("/etc/solartech/radar_gun_units",units);
        }
        RadarSource.gunIsConfigured = false;
    }
    
    /**
     * Static entry point; like a client's orientation packet it starts the 18-hour override.
     */
    public static void setSolarPanelPosition(int orientation) {
        informationDaemon.debrisClearer.setOrientation(orientation);
    }
    
    private native void setSolarPanelOrientation(int orientation);

    /**
     * Persisted first, then applied to the live battery reading offset.
     */
    public static void setBatteryVoltageOffset(double offset) throws IOException {
        setConfigurationVariable("Battery Voltage Offset",Double.toString(offset));
        BatterySource.batteryVoltageOffset = offset;
    }

    /**
     * A readable offset file takes priority and is deleted after one read, returning 0 if its text
     * is not a number. Otherwise the stored variable is used: 0.3 when absent and 0 when
     * unparsable.
     */
    public static double getBatteryVoltageOffset() throws IOException {
        File f = new File("/etc/solartech/battery_voltage_offset");
        if (f.canRead()) {
            try {
                double d = Double.parseDouble(com.seltanex.util.FileUtils.slurp("/etc/solartech/battery_voltage_offset"));
                f.delete();
                return d;
            } catch ( NumberFormatException ex ) {
                f.delete();
                return 0;
            }
        } else {
            String var = configurationVariables.get("Battery Voltage Offset");
            if (var==null) {
                return 0.3;
            } else {
                try {
                    return Double.parseDouble(var);
                } catch ( NumberFormatException ex ) {
                    return 0;
                }
            }
        }
    }


    public static void setTemperatureOffset(double offset) throws IOException {
        setConfigurationVariable("Temperature Offset",Double.toString(offset));
        TemperatureSource.temperatureOffset = offset;
    }

    /**
     * The defaults seed "-15.0", so 0.0 is returned only when the map was not seeded.
     */
    public static double getTemperatureOffset() {
        String s = configurationVariables.get("Temperature Offset");
        if (s == null) {
            return 0.0;
        } else {
	    try {
		return Double.parseDouble(s);
	    } catch ( NumberFormatException ex ) {
		return 0;
	    }
        }
    }

    

    /**
     * Sets both pixel pitches and the physical height and width, which are the pitch times the
     * first display driver's pixel dimensions. A V5 board 27 pixels high and 48 wide gives a pitch
     * of 38, a height of 1026 and a width of 1824. An unrecognised type sets nothing, and each set
     * may be broadcast as a change.
     */
    public static void calculatePhysicalParameters() {
        /*
         * We're going to calculate the physical width and height for
         * the string in millimeters based on the module type and pixel
         * count.
         */

        int width = DisplayController.dc.displayDrivers[0].boardWidth;
        int height = DisplayController.dc.displayDrivers[0].boardHeight;
        try {
            String type = configurationVariables.get("Module Type");
            if ( "V3".equals(type) || "V3 Gen2".equals(type) || "V3 CC".equals(type) || "V4 CC".equals(type) ) {
                setConfiguration("Vertical Pixel Pitch",Integer.toString(66));
                setConfiguration("Horizontal Pixel Pitch",Integer.toString(66));
                setConfiguration("Physical Sign Height",Integer.toString(66*height));
                setConfiguration("Physical Sign Width",Integer.toString(66*width));
            } else if ( "V4".equals(type) || "V4 Gen2".equals(type) ) {
                setConfiguration("Vertical Pixel Pitch",Integer.toString(45));
                setConfiguration("Horizontal Pixel Pitch",Integer.toString(45));
                setConfiguration("Physical Sign Height",Integer.toString(45*height));
                setConfiguration("Physical Sign Width",Integer.toString(45*width));
            } else if ( "V5".equals(type) || "V5 Gen2".equals(type) ) {
                setConfiguration("Vertical Pixel Pitch",Integer.toString(38));
                setConfiguration("Horizontal Pixel Pitch",Integer.toString(38));
                setConfiguration("Physical Sign Height",Integer.toString(38*height));
                setConfiguration("Physical Sign Width",Integer.toString(38*width));
            } else if ( "V3 HD".equals(type) ) {
                setConfiguration("Vertical Pixel Pitch",Integer.toString(60));
                setConfiguration("Horizontal Pixel Pitch",Integer.toString(60));
                setConfiguration("Physical Sign Height",Integer.toString(60*height));
                setConfiguration("Physical Sign Width",Integer.toString(60*width));
            } else if ( "V4 HD".equals(type) ) {
                setConfiguration("Vertical Pixel Pitch",Integer.toString(45));
                setConfiguration("Horizontal Pixel Pitch",Integer.toString(45));
                setConfiguration("Physical Sign Height",Integer.toString(45*height));
                setConfiguration("Physical Sign Width",Integer.toString(45*width));
            } else if ( "V6 19mm".equals(type) ) {
                setConfiguration("Vertical Pixel Pitch",Integer.toString(19));
                setConfiguration("Horizontal Pixel Pitch",Integer.toString(19));
                setConfiguration("Physical Sign Height",Integer.toString(19*height));
                setConfiguration("Physical Sign Width",Integer.toString(19*width));
            } else if ( "V6 38mm".equals(type) ) {
                setConfiguration("Vertical Pixel Pitch",Integer.toString(38));
                setConfiguration("Horizontal Pixel Pitch",Integer.toString(38));
                setConfiguration("Physical Sign Height",Integer.toString(38*height));
                setConfiguration("Physical Sign Width",Integer.toString(38*width));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 0 when the variable is missing, empty or not an integer.
     */
    public static int getMaximumMessagePageCount() {
        String mmpc = configurationVariables.get("Maximum Message Page Count");
        if ( mmpc == null || "".equals(mmpc) ) return 0;
        try {
            return Integer.parseInt(mmpc);
        } catch ( Exception ex ) {
            return 0;
        }
    }

    /**
     * The flag is true only when the file holds exactly "true", the text the "Use Backlight
     * Levels" branch writes.
     */
    public void readBacklightConfig() {
        Backlight.useBacklightLevels = com.seltanex.util.FileUtils.slurpAnyway(new File("/etc/solartech/use_backlight_levels")).equals("true");
    }

    
    /**
     * Defaults only: readConfigurationVariables inserts them first, so any per-variable file with
     * the same name replaces them.
     */
    public static void insertDefaultConfigurationValues(Map<String, String> map) {
        map.put("MULTI Flash On","10");
        map.put("MULTI Flash Off","5");
        map.put("MULTI Font","250");
        map.put("MULTI Justification Line","3");
        map.put("MULTI Justification Page","3");
        map.put("MULTI Page On Time","20");
        map.put("MULTI Page Off Time","5");
        map.put("MULTI ","-1");
        map.put("Display Language","english");
        map.put("NTCIP Interface Status","inactive");
        map.put("NTCIP Interface Control","disabled");
        map.put("Physical Border Height","76");
        map.put("Physical Border Width","76");
        map.put("Intensity Curve","11,19,38,84,138,220,328,410,461,512,563,614,666,717,768,819");
        map.put("Compass Correction","90");
        map.put("Compass Reading","0");
        map.put("Power Saving Mode","true");
        map.put("Scrolling Enabled", SolartechVsAgile.solartech ? "false" : "true" );
        map.put("Temperature Offset", "-15.0" );
        map.put("NTCIP Me More Gently", "true" );
        map.put("Controller Inside Sign Housing", "true" );
        map.put("Location Delta", "50.0" );
        map.put("Display No GPS Communication Error", "true" );
        map.put("HR Cache Validity Seconds", "3600" );
	map.put("SLT Normal Speed", "65");
	map.put("SLT Workzone Speed", "45");
	map.put("SLT Active Workzone Speed", "30");
	map.put("SLT Flash Blank", "off");
	map.put("SLT Flash Normal", "off");	
	map.put("SLT Flash Inactive", "on");
	map.put("SLT Flash Active", "on");	
	map.put("PFD Filter", "on");
	map.put("PFD Filter Window", "64800");
    }

    public static void readConfigurationVariablesForTesting() {
	readConfigurationVariables();
    }

    /**
     * Runs only while the map is empty, so a test value put in beforehand makes it skip
     * everything. It loads defaults, then each file as id -> contents, then fixed modem and
     * power-source placeholders that win over any file, and finally drives the beacon pins from
     * the loaded value.
     */
    private static void readConfigurationVariables() {
        System.out.println("InformationDaemon.readConfiguration()");
        if (configurationVariables.size()>0) { return; }

	insertDefaultConfigurationValues(configurationVariables);

	// now grab the real values from disk 
        File f = new File("/etc/solartech/config/");
        String[] files = f.list();
        if (files!=null) {
            for (int i=0; i<files.length; i++) {
                try {
                	configurationVariables.put(files[i],
                                                           com.seltanex.util.FileUtils.slurp("/etc/solartech/config/"+files[i]));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    	configurationVariables.put("Modem Information", "N/A");
    	configurationVariables.put("Modem Signal Rate", "86400");
    	configurationVariables.put("Modem Signal Strength", "N/A");
    	configurationVariables.put("Modem Signal Quality", "N/A");
    	configurationVariables.put("Modem Signal Updated", "N/A");
        configurationVariables.put("Power Source", "battery");

        DigitalOutputPins.setFlashingBeacons("on".equals(configurationVariables.get("Flashing Beacons")));
    }

    /**
     * Logs first, replaces a null or empty secret with the default, rewrites the secret file, and
     * then updates both the display controller's copy and the connection manager.
     */
    public static void setCommSecret(byte[] secret) throws IOException {
        DiskLog.log("changing comm secret");
        if (secret == null || secret.length == 0) {
            secret = DirectConnectionManager.DEFAULT_SECRET;
        }

        File f = new File("/etc/solartech/comm_secret");
        if (f.exists()) { f.delete(); }
        
        com.seltanex.util.FileUtils.writeFile(f, secret);

        // force change of comm secret so that it takes effect immediately.
        
        DisplayController.dc.networkSecret = secret;
        DisplayController.dc.connectionManager.setCommSecret(secret);
    }

    /**
     * With the RTC device present, the time in seconds is written as eight bytes, least
     * significant first; 0x01020304 is written as 04 03 02 01 00 00 00 00. Otherwise milliseconds
     * are sent to a local service on port 3137. Either path falls back to the native setter when
     * it fails.
     */
    private static void setSystemTime(long time) {
	File device = new File("/dev/sti_rtc");

	if (device.exists()) {
		// write the time in seconds to the RTC device, least significant byte first
		try {
		    FileOutputStream out = new FileOutputStream(device);
		    byte[] buffer = new byte[8];
		    for (int i = 0; i < 8; i++) {
			// i << 3 is i * 8, so each pass shifts the next byte down into the low eight bits.
			buffer[i] = (byte) ((time >> (i << 3)) & 0xff);
		    }
		    out.write(buffer);
		    out.close();
		} catch (IOException ex) {
		    Log.error(LOG_ID, "InformationDaemon.setSystemTime: kernel driver failed, going with directly banging on the hardware.");
		    informationDaemon.setNativeTime(time);
		}
	} else {
		try (Socket s = new Socket("127.0.0.1",3137);) {
                long time_ms = time * 1000;
		    OutputStream out = s.getOutputStream();
		    byte[] buffer = new byte[8];
		    // The eight bytes are escaped by the packet helper before being written to the socket.
		    com.seltanex.util.Utilities.storeLong(buffer, 0, true, time_ms);
		    out.write(SolarTechPacket.escape(buffer,false));
		} catch (Exception ex) {
		    Log.error(LOG_ID,
		    	"InformationDaemon.setSystemTime: HAL failed, going with directly banging on the hardware.");
		    informationDaemon.setNativeTime(time);
		}
	}
    }

    private native void setNativeTime(long time);

    public static native String getSystemUptime();

    public static native String getMACAddress();

    public static native String getIPAddress();

    /**
     * Parses the first line as an int; an empty file gives a null line, which parseInt also
     * rejects, and I/O errors are turned into NumberFormatException.
     */
    private int readInt(String filename) throws NumberFormatException {
        try {
            BufferedReader in = new BufferedReader(new FileReader(filename));
            String line = in.readLine();
            in.close();
            return Integer.parseInt(line);
        } catch ( IOException ex ) {
            throw new NumberFormatException("Unable to read "+filename+": "+ex);
        }
    }

    /**
     * Overwrites the file with the number and a line break, the format readInt expects.
     */
    private void writeInt(String filename, int value) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(filename));
        out.println(Integer.toString(value));
        out.close();
    }

    /**
     * Runs once a minute. A manual orientation holds for 18 hours. Otherwise, in daylight during
     * the 12 and 16 o'clock hours, it tilts the panel to cleaning, returns it to normal on the
     * next run, then waits 21 runs before starting again. Outside that, darkness moves the panel
     * to the cleaning position and bright light back to normal.
     */
    public class SolarPanelDebrisClearer implements Runnable {
        int orientation = 0;
        long overrideUntil = 0;
        public volatile boolean running = true;

        private static final int ORIENTATION_NORMAL = 0;
        private static final int ORIENTATION_CLEANING = 1;

        /**
         * Cycle position: NORMAL, then RAISE one run later, then WAIT until dumpCounter runs out.
         */
        private int dumpState = NORMAL;
        private int dumpCounter = 0;

        private static final int NORMAL = 0;
        private static final int RAISE  = 1;
        private static final int WAIT   = 2;


	/**
	 * Between 250 and 1000 neither rule below fires, so the panel keeps its orientation.
	 */
	private static final int PHOTOCELL_LOWER_LEVEL = 250;
	private static final int PHOTOCELL_RAISE_LEVEL = 1000;

        
        public void setOrientation(int orientation) {
            System.out.println("InformationDaemon.SolarPanelDebrisClearer.setOrientation("+orientation+")");
            this.orientation = orientation;
            // 18 hours is 64,800,000 ms; run does nothing until this time has passed.
            overrideUntil = System.currentTimeMillis() + 18 * 60 * 60 * 1000;
            set(orientation);
        }
        
        public int getOrientation() {
            return orientation;
        }
        
        private void set(int orient) {
            orientation = orient;
	    // Drives the digital output pins when they are in use, otherwise the native orientation
	    // call.
	    if (com.seltanex.display.DigitalOutputPins.useDOP) {
		    com.seltanex.display.DigitalOutputPins.setSnowDumper(orient);
	    } else {
		    InformationDaemon.this.setSolarPanelOrientation(orient);
	    }
        }

	public void start() {
	    // Scheduled every 60,000 ms, so each state step below takes one minute.
	    SchedulerProcess schedulerProcess = new SchedulerProcess(60000, 0, true, this, "Snow Dumper");
	    DisplayController.processScheduler.addProcess(schedulerProcess);
	}

	Calendar snowDumpingCalendar = Calendar.getInstance();
	
        public void run() {
            Calendar c = snowDumpingCalendar;

            if (overrideUntil < System.currentTimeMillis()) {
		c.setTimeInMillis(System.currentTimeMillis());
		// Uses the default time zone's hour; dark readings in these hours skip the cycle and fall
		// through to the light rules below.
		if ((c.get(Calendar.HOUR_OF_DAY) == 12 || c.get(Calendar.HOUR_OF_DAY) == 16) &&
		    (PhotoCells.ambientLightLevel >= PHOTOCELL_LOWER_LEVEL)
		    ) {
		    switch (dumpState) {
		    // Each case returns, so the light-level rules below do not run during the cycle.
		    case NORMAL:
			set(ORIENTATION_CLEANING);
			dumpState = RAISE;
			return;
		    case RAISE:
			dumpState = WAIT;
			set(ORIENTATION_NORMAL);
			dumpCounter = 0;
			return;
		    case WAIT:
			// The post-increment checks the values 0 through 20, so WAIT lasts 21 runs; in a full
			// hour a cycle restarts about every 23 minutes.
			if (dumpCounter++ >= 20) {
			    dumpState = NORMAL;
			}
			return;
		    }
		}

		if (PhotoCells.ambientLightLevel < PHOTOCELL_LOWER_LEVEL) {
		    set(ORIENTATION_CLEANING);
		}
		if (PhotoCells.ambientLightLevel > PHOTOCELL_RAISE_LEVEL) {
		    set(ORIENTATION_NORMAL);
		}
		
            }
        }
    }

    /**
     * Counts hours of lifetime runtime and of resettable current runtime, each stored in two
     * alternating files. The constructor keeps the larger of each pair and points the next write
     * at the other file. With runtime.0 holding 100 and runtime.1 holding 101, runtime is 101 and
     * the next write goes to runtime.0.
     */
    public class RuntimeRecorder implements Runnable {
        public volatile int runtime = 0;
        public volatile int currentRuntime = 0;
        private int which1 = 0;
        private int which2 = 0;
	/**
	 * Guards the hourly increment and setCurrentRuntime against each other.
	 */
	public Object lock = new Object();

        public RuntimeRecorder() {
            int r1 = 0;
            int r2 = 0;
            File f = new File("/etc/solartech/runtime.0.dat");
            if (f.exists()) {
                try {
                    r1 = Integer.parseInt(com.seltanex.util.FileUtils.slurp(f));
                } catch (Exception e) {}
            }
            f = new File("/etc/solartech/runtime.1.dat");
            if (f.exists()) {
                try {
                    r2 = Integer.parseInt(com.seltanex.util.FileUtils.slurp(f));
                } catch (Exception e) {}
            }

            // On a tie, or when both files are missing or unreadable, file 1's value is used and
            // the next write goes to file 0.
            if (r1 > r2) {
                runtime = r1;
                which1 = 1;
            } else {
                runtime = r2;
                which1 = 0;
            }

            r2 = 0;
            r1 = 0;
            f = new File("/etc/solartech/current_runtime.0.dat");
            if (f.exists()) {
                try {
                    r1 = Integer.parseInt(com.seltanex.util.FileUtils.slurp(f));
                } catch (Exception e) {}
            }
            f = new File("/etc/solartech/current_runtime.1.dat");
            if (f.exists()) {
                try {
                    r2 = Integer.parseInt(com.seltanex.util.FileUtils.slurp(f));
                } catch (Exception e) {}
            }

            if (r1 > r2) {
                currentRuntime = r1;
                which2 = 1;
            } else {
                currentRuntime = r2;
                which2 = 0;
            }

        }
        
        public void start() {
	    // Scheduled every 3,600,000 ms, so each run adds one hour to both counters.
	    SchedulerProcess schedulerProcess = new SchedulerProcess(3600000, 0, true, this, "Runtime Counter");
	    DisplayController.processScheduler.addProcess(schedulerProcess);
	}
	
	public void run() {
		synchronized (lock) {
		    runtime++;
		    currentRuntime++;
		    
		    writeTimes();
		}
	    }
        
        public void setCurrentRuntime(int runtime) {
		synchronized (lock) {
		    currentRuntime = runtime;
		}
	    }

	/**
	 * The slot flips only after a successful write, so a failed write is retried on the same file
	 * next time.
	 */
	public void writeTimes() {
	    try {
		com.seltanex.util.FileUtils.writeFile("/etc/solartech/runtime."+which1+".dat", Integer.toString(runtime));
		which1 = 1&(which1+1);
	    } catch (Exception ex) {
	    	Log.error(LOG_ID, ex);
		}
	    
	    try {
		com.seltanex.util.FileUtils.writeFile("/etc/solartech/current_runtime."+which2+".dat", Integer.toString(currentRuntime));
		which2 = 1&(which2+1);
	    } catch (Exception ex) {
	    Log.error(LOG_ID, ex);
		}
	}
    }

    /**
     * Backslashes are escaped first so the escapes added for quote, dollar and backtick are not
     * doubled; a"b$c becomes a\"b\$c.
     */
    private static String shellQuoteEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    /**
     * Sleeps for the given milliseconds; an interruption just ends the sleep early.
     */
    private static final void sleeep(long delay) {
	try {
	    Thread.sleep(delay);
	} catch (InterruptedException e) {}
    }
}
