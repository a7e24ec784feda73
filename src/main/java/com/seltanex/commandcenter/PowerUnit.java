/*
 * Tracks a power unit's connection, power-loss, battery and position state and shows it in a list
 * pane and on two map pages. The state arrives through a message board communicator. The inner
 * Manager registers itself as a listener on that communicator and receives messages on the
 * networking threads. It writes the shared fields, some of them volatile, and posts repaints and
 * map updates to the Swing event thread. connect, usually run through the connector Runnable,
 * opens the communicator and then calls makeInitialRequests to ask for status, position, battery,
 * runtime and histories; the same requests are sent again when a reconnection or a reactivation is
 * seen. Subclasses supply the list component, the supported notifications and the connection
 * callbacks, while selection changes spread to the host, to attached units and to the map pages.
 */
package com.seltanex.commandcenter;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

@SuppressWarnings("hiding")
public abstract class PowerUnit implements NetworkConnectClient, Comparable<PowerUnit> {
    private static final String LOG_ID = "UNIT"; 

    /**
     * Debug flag for the map units.
     */
    private final boolean debug = false;

    /**
     * Display mode values compared by plain int equality in setDisplayMode; listDisplayMode starts
     * at 0, which is COMPACT_MODE.
     */
    public static final int COMPACT_MODE = 0;
    public static final int NORMAL_MODE = 1;
    public static final int DETAIL_MODE = 2;

    /** The list display modes under the names the pages use. */
    public static final class UnitUIDisplayMode {
        public static final int COMPACT = COMPACT_MODE;
        public static final int NORMAL = NORMAL_MODE;
        public static final int DETAIL = DETAIL_MODE;

        private UnitUIDisplayMode() {
        }
    }

    public static final int ARROW_HEIGHT = 20;
    public static final int ARROW_WIDTH = 16;
    protected static final int PIN_ARROW_HEIGHT = 11;
    protected static final int PIN_ARROW_WIDTH = 9;
    public static final int CORNER_RADIUS = 15;
    protected static final Color ORANGE = new Color(255, 128, 0);
    public static final Color SELECTED_BACKGROUND = new Color(32, 32, 128, 208);
    public static final Color UNSELECTED_BACKGROUND = new Color(32, 32, 32, 224);
    public static final Color SELECTED_COLOR = new Color(0, 0, 224);
    public static final Color UNSELECTED_COLOR = new Color(0, 0, 0);
    public static final Dimension TINY = new Dimension(1, 1);
    
    /**
     * A shared zero-length array that callers can use instead of allocating a new empty one.
     */
    public static final PowerUnit[] NULL_ARRAY = new PowerUnit[0];
    
    protected static final Color BLANK_PANEL_COLOR = new Color(0x70, 0x70, 0x70);
    
    public static final Cursor MAP_COMPONENT_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR); 
    /**
     * Built once when the class loads, from an image resource, with its hotspot at the image's
     * top-left corner.
     */
    public static final Cursor CAMERA_THUMBNAIL_CURSOR = 
        Toolkit.getDefaultToolkit().createCustomCursor(EasyIcon.getIcon("images/mag_cursor.png").getImage(), new Point(0,0), "large view");
    
    public UnitData unitData;
    public MessageBoardCommunicator communicator;
    Manager manager;
    
    public GpsPosition position; 
    
    /**
     * Starts true, so a first connected status is not treated as a reconnection; only a change
     * from false to true triggers makeInitialRequests. Networking threads write it, so it is
     * volatile.
     */
    public volatile boolean unitConnectedToServer = true;
    public MsgUnitConnected connectionStatus;
    public MsgLostPower lostPowerStatus;
    /**
     * Set by Manager.lostPower and cleared when a connected status arrives; unitLostPower() reads
     * it.
     */
    public volatile boolean lostPowerState = false;
    
    public interface SpeedLimitReferenceProvider {
		int getSpeedLimit();
	}
    
    protected final MapComponentSupport mapComponentSupport = new MapComponentSupport();
    
    /**
     * May stay null, so repaint checks it before use.
     */
    public JList containingList; 
    protected int listDisplayMode = 0;
    
    /**
     * Holds (0,0) until the first position arrives; after that the position handler keeps it in
     * step with position.
     */
    public GeoPosition geoPosition = new GeoPosition(0,0);

    public MsgSetNotifications.NotificationGroup.Notification[] notifications;
    
    public String solarnetID;
    
    protected MapPage mapPage;
    protected SmartZoneMapPage smartZoneMapPage;
    
    protected double batteryVoltage;
    /**
     * Stays null until the first battery history message arrives.
     */
    public double[] batteryHistory;
    
    private boolean selected;
    /**
     * Changed by addAttachedUnit and removeAttachedUnit on the calling thread, with no locking.
     */
    private final ArrayList<PowerUnit> attachedUnits = new ArrayList<>();
    /**
     * Guarded by synchronizing on the list itself, both where handlers are added and where they
     * are drained in Manager.sensorLogs.
     */
    private final ArrayList<Consumer<SensorLogDataPoint[]>> sensorLogListeners = new ArrayList<>();
    
    /**
     * Wraps connect so it can run as a plain task; any exception is logged under LOG_ID and not
     * passed on.
     */
    public final Runnable connector = new Runnable() {
        @Override
        public void run() {
            try {
                PowerUnit.this.connect();
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
            }
        }
    };
    
    /**
     * Creating the Manager registers it as a listener on comm, so messages can arrive as soon as
     * the constructor returns; d must be non-null because its solarnetID is read here.
     */
    public PowerUnit(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, UnitData d, MessageBoardCommunicator comm) {
        this.mapPage = mapPage;
        this.smartZoneMapPage = smartZoneMapPage;
        this.unitData = d;
        this.solarnetID = unitData.solarnetID;
        
        this.communicator = comm;
        manager = new Manager(comm);
    }
    
    /*
     * Get the component that appears in the List Pane
     */
    public abstract JComponent getListComponent();
    
    /**
     * Returns null by default, meaning no map component; the position and selection code check for
     * null before using it.
     */
    public AbstractMapComponent getMapComponent() { 
        return null;
    }
    
    public boolean hasSmartZoneMapComponent() {
    	return false;
    }
    
    public AbstractMapComponent getSmartZoneMapComponent() {
    	return null;
    }
    
    /**
     * Does nothing when the mode is unchanged; otherwise it revalidates the list component so its
     * layout is recomputed for the new mode.
     */
    public void setDisplayMode(int i) {
        if (i == listDisplayMode) {
            return;
        }
        
        listDisplayMode = i;
        
        getListComponent().revalidate();
    }
    
    /**
     * The last message is sent by casting communicator to SolartechCommunicator, so a communicator
     * of another type makes this throw ClassCastException after the earlier requests are already
     * sent.
     */
    public void makeInitialRequests() throws IOException {
        communicator.requestUnitStatus();
        communicator.requestPosition();
        communicator.requestBatteryVoltage();
        communicator.requestProjectedRuntime();
        communicator.requestBatteryHistory(Long.MIN_VALUE);
        communicator.requestAntennaHistory();
        ((SolartechCommunicator)communicator).sendSolarNetControlMessage(new MsgBatteryInfo());
    }

    /**
     * Called by Manager.connectionStatus on the networking thread, after both connection flags are
     * updated.
     */
    public abstract void unitConnectedToServer(boolean connected);
    // This method is called asynchronously by the networking threads in the Manager -- it ought to wait to repaint until
    //  receiving the event thread (unless there are thread syncronization issues).
    public abstract void unitLostPower(double voltage, boolean powerLossRegistered);
    
    /**
     * Receives the communicator's callbacks on networking threads and maps each message onto the
     * outer unit's fields.
     */
    protected class Manager extends MessageBoardManager {
        public Manager(MessageBoardCommunicator comm) {
            super(comm, false);
            comm.addListener(this);
        }
        
        public void connectionChanged(boolean connected) {}
        
        /**
         * Example: if the previous flag is false and msg.connected is true, reconnected is true
         * and the initial requests are sent; if both are true, nothing is requested. The subclass
         * callback and the repaint run in either case.
         */
        public void connectionStatus(MsgUnitConnected msg) {
            connectionStatus = msg;
            
            if (lostPowerState && msg.connected){
                lostPowerState = false;
            }
            // Reconnection is detected by comparing against the previous flag; the flag is updated
            // before the requests, whose unit details are asked only of a connected unit.
            boolean reconnected = !unitConnectedToServer && msg.connected;
            unitConnectedToServer = msg.connected;
            if (reconnected){
                try {
                    // Display requested data from server when reconnected.
                    makeInitialRequests();
                } catch (IOException ex) {
                    Log.error(LOG_ID, ex);
                }
            }
            PowerUnit.this.unitConnectedToServer(msg.connected);
            SwingUtilities.invokeLater(PowerUnit.this::repaint);
        }
        
        /**
         * Only a report with lostPower set logs the event and notifies the subclass; a report with
         * lostPower cleared just resets lostPowerState.
         */
        public void lostPower(MsgLostPower msg) {
            lostPowerStatus = msg;

            lostPowerState = msg.lostPower;

            if (lostPowerState){
                Log.info(LOG_ID, "Unit Lost Power, id: " + unitData.id + "  Voltage: " + msg.voltage + "  Time: " + msg.time + " Disconnect?: " + msg.lostPower);
                // Marking the unit disconnected means a later connected status counts as a
                // reconnection, which sends the initial requests again.
                unitConnectedToServer = false;
                
                PowerUnit.this.unitLostPower(msg.voltage, msg.lostPower);
            }
        }
        
        /**
         * The repaint is posted to the event thread because this runs on a networking thread.
         */
        public void batteryVoltage(double voltage) {
            batteryVoltage = voltage;
            SwingUtilities.invokeLater(PowerUnit.this::repaint);
        }
        
        /**
         * Re-posts itself to the event thread, so every position field and map change below
         * happens there.
         */
        public void position(GpsPosition pos) {
            if( !SwingUtilities.isEventDispatchThread() ){
                SwingUtilities.invokeLater(()->{this.position(pos);}); 
                return;
                }
            
            // True only while no position has been stored yet, so the map is recentered once, on
            // the first position.
            boolean firstPosition = (PowerUnit.this.position == null); 
            
            PowerUnit.this.position = pos;
            PowerUnit.this.geoPosition = new GeoPosition(position.lat, position.lon); 
            positionInformationChanged();
        
            if (unitData.active) { // If the unit is inactive, don't add it to the map. 
                // A position is shown only if its latitude is above -400 and it is not within
                // 0.0001 of (0,0) on both axes. Example: lat 0.00005, lon 0.00003 hides the
                // component; lat 0.00005, lon 12.5 shows it.
                if (PowerUnit.this.position.lat > -400. && !(-0.0001 < position.lat && position.lat < 0.0001 && -0.0001 < position.lon && position.lon < 0.0001)) {
                    if (getMapComponent() != null) { 
                        getMapComponent().setVisible(true);

                        if (firstPosition) {
                        	mapPage.recenterMap();
                        }
                    } 
                } else if (getMapComponent() != null) {
                    getMapComponent().setVisible(false);
                }
            }
            
            // The smart zone map is updated whether or not the unit is active, unlike the main map
            // above.
            if (getSmartZoneMapComponent() != null) {
            	smartZoneMapPage.scheduleMapUpdate(firstPosition);
            }
        }
        
        public void batteryHistory(double[] history) {
            batteryHistory = history;
            SwingUtilities.invokeLater(PowerUnit.this::repaint);
        }
        
        /**
         * Antenna history is ignored here.
         */
        public void antennaHistory(MsgAntennaHistory msg) {}

        /**
         * Only the battery voltage is kept; the other three readings are dropped.
         */
        public void energyData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage){
            PowerUnit.this.batteryVoltage = batteryVoltage;
            SwingUtilities.invokeLater(PowerUnit.this::repaint);
        }

        @Override
        public void sensorLogs(InfoSensorLogPacket report) {
        	// Listeners are copied and cleared under the lock and called outside it, so each handler
        	// receives one report and may register further listeners without deadlock or concurrent
        	// modification.
        	ArrayList<Consumer<SensorLogDataPoint[]>> listeners;
        	synchronized (sensorLogListeners) {
            	listeners = new ArrayList<>(sensorLogListeners);
            	sensorLogListeners.clear();
            }
        	
        	for (Consumer<SensorLogDataPoint[]> l: listeners) {
        		l.accept(report.data);
        	}
        }
    }
    
    /**
     * Repaints the list entry and the map components, on the event thread.
     */
    public void repaint(){
        // Re-posts itself when called off the event thread, so Swing components are only touched
        // there.
        if( !SwingUtilities.isEventDispatchThread() ){
                SwingUtilities.invokeLater(()->{this.repaint();}); 
                return;
        }
        
        if( containingList != null ){
            containingList.repaint();
        }
        getListComponent().repaint(); 
            
            mapComponentSupport.repaint(); 
    }
    
    /**
     * Hook run on the event thread after each position update and before map visibility is set;
     * empty by default.
     */
    protected void positionInformationChanged() {
    }
    
    public MsgUnitConnected getLostConnectionMessage(){
        return this.connectionStatus;
    }
    
    public MsgLostPower getLostPowerMessage(){
        return this.lostPowerStatus;
    }
    
    /* 
     * Here we want to actually check that whatever went offline, went offline
     * because of a loss of power.
     */
    public boolean unitLostPower(){
        // Returns true when power is lost and the unit is disconnected, and false when no power
        // loss is flagged. Otherwise it compares timestamps. Example: power loss at 100000 ms and
        // lost connection at 190000 ms gives a gap of 90000, under 120000, so true; at 250000 ms
        // the gap is 150000, so false. Any Error or Exception, such as a missing connection status
        // while power is lost, returns false.
        try{
            MsgLostPower powerLoss = this.getLostPowerMessage();
            MsgUnitConnected connectionLoss = this.getLostConnectionMessage();

            if (lostPowerState && !connectionLoss.connected){
                // We have lost power and can't connect.
                return true;
            } else if (!lostPowerState){
                // We didn't lose power
                return false;                            
            } else {

                if (connectionLoss.lostConnectionTime == 0){
                    // Stamps the current time on the first check only, so later calls compare
                    // against the same moment.
                    connectionLoss.lostConnectionTime = System.currentTimeMillis();
                }

                // If our powerloss and connectionLoss object weren't created, leave.
                if (powerLoss == null || connectionLoss == null){
                    return false;
                }

                // Normal cases. New Package arrive before new connection
                if (powerLoss.time >= connectionLoss.lostConnectionTime){
                    return true;                    
                } else {
                    // Two minutes or more between the power loss package and the lost connection
                    // means the connection loss isn't counted as a power loss.
                    if (connectionLoss.lostConnectionTime - powerLoss.time < 120000) {                    
                        return true;
                    } else {
                        return false;
                    }              
                }
            }
        } catch (Error | Exception e){
            return false;
        }
    }

    /**
     * Returns true when the unit was reactivated or when the copied data differs from the current
     * data under UnitData.equals.
     */
    public boolean update(MsgCreateUnit msg) {
    	boolean reactivated = !unitData.active && msg.active; 
    	
    	// The message is copied into a fresh UnitData for the comparison, before the same message
    	// overwrites unitData.
    	UnitData ud = new UnitData(); 
    	msg.copyInto(ud);
    	
        boolean changed = reactivated || !ud.equals(unitData);
        
        // Updates the existing UnitData object in place instead of replacing the reference.
        msg.copyInto(unitData);

        if (msg.connectionStatus != null){
            // Passing the status through the Manager applies the same reconnection logic as a live
            // status message, including its initial requests.
            manager.connectionStatus(msg.connectionStatus);
        }
        
        if (reactivated) {
        	try {
                // Display requested data from server when reconnected.
                makeInitialRequests();
            } catch (IOException ex) {
                Log.error(LOG_ID, ex);
            }
        }
        
        repaint();
        
        return changed;
    }
    
    public boolean isActive() {
        return unitData.active;
    }
    
    public boolean isDeleted() {
        return unitData.deleted;
    }
   
    /**
     * Connects only when the communicator is not already connected and the unit is active, passing
     * this as the client; the initial requests follow right after connecting.
     */
    public void connect() throws Exception {
        if (!communicator.isConnected() && unitData.active) {
            Log.debug(LOG_ID, "%s connecting.", unitData.id );
            communicator.connect(this, null);
            makeInitialRequests();
        }
    }
    
    public void connectionClosed() {
        communicator.disconnect();
    }
    
    public boolean isConnected() {
        return communicator.isConnected();
    }

    
    public boolean isServerConnectedToUnit(){
        return this.unitConnectedToServer;
    }

    
    /**
     * The status text is ignored; only a repaint is posted.
     */
    @Override
    public void showConnectingStatus(String info) {
        SwingUtilities.invokeLater(this::repaint);
    }

    /**
     * The equality guard ends the recursion: the host or an attached unit calls back into this
     * unit's setSelected, finds the value already set, and returns.
     */
    public void setSelected(boolean s) {
        if (selected == s) {
            return;
        }
        
        selected = s;
        
        if (getHost() != null) {
        	getHost().setSelected(s);
        }
        
        for (PowerUnit attachedUnit: getAttachedUnits()) {
        	attachedUnit.setSelected(s);
        }
        
        // The map pages are updated later on the event thread.
        
        SwingUtilities.invokeLater(() -> {
        	if (getMapComponent() != null) { 
                if (isSelected()) {
                	mapPage.selectUnit(this);
                	
                } else {
                	mapPage.unselectUnit(this);
                	
                }
                mapPage.mapKit.getMainMap().repaint();
            }	
        });
        
        SwingUtilities.invokeLater(() -> {
        	if (hasSmartZoneMapComponent()) { 
                if (isSelected()) {
                	smartZoneMapPage.selectUnit(this);
                	
                } else {
                	smartZoneMapPage.unselectUnit(this);
                	
                }
                smartZoneMapPage.mapKit.getMainMap().repaint();
            }	
        });
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Units sort by id ignoring case, so "A7" and "a7" compare as equal.
     */
    public int compareTo(PowerUnit o) {
        return unitData.id.compareToIgnoreCase(o.unitData.id);
    }

    public abstract Set<String> getSupportedNotifications();
    
    public void acquireHostRuntime() {
    }
    
    /**
     * The unit is added to the list right away on the calling thread, while the map components are
     * updated later on the event thread; adding the same unit twice stores it twice.
     */
    public final void addAttachedUnit(PowerUnit unit) {
    	attachedUnits.add(unit);
    	
    	// The map components are updated later on the event thread.
    	
    	SwingUtilities.invokeLater(() -> {
    		AbstractMapComponent mc = getMapComponent();
    		
    		if (mc != null) { 
    			mc.addAttachedUnit(unit);
    		}
    	});
    	
    	SwingUtilities.invokeLater(() -> {
    		AbstractMapComponent smc = getSmartZoneMapComponent();
    		
    		if (smc != null) { 
    			smc.addAttachedUnit(unit);
    		}
    	});
    	
    }

    public PowerUnit getHost() {
        return null;
    }

    public final void removeAttachedUnit(PowerUnit unit) {
        // Removes only the first matching entry.
        attachedUnits.remove(unit);
        
        // The map components are updated later on the event thread.
        
        SwingUtilities.invokeLater(() -> {
        	AbstractMapComponent mc = getMapComponent();
        	
        	if (mc != null) { 
        		mc.removeAttachedUnit(unit);
        	}	
        });
        
        SwingUtilities.invokeLater(() -> {
        	AbstractMapComponent smc = getSmartZoneMapComponent();
        	
        	if (smc != null) { 
        		smc.removeAttachedUnit(unit);
        	}	
        });
    }
    
    /**
     * Returns the live list, not a copy, so a caller's changes alter this unit's attached units.
     */
    public List<PowerUnit> getAttachedUnits() {
        return attachedUnits;
    }
    

    /**
     * If the map component is out of date or could be out of date 
     * you can request the connection info again. 
     */
    public void requestConnectionInfoRefresh(){
        // The reply comes back through Manager.connectionStatus; any failure, including an Error,
        // is only logged as a warning.
        try{
            this.manager.communicator.requestConnectionStatus();
        } catch (Exception | Error ex){
            Log.warn(LOG_ID, ex);
        }
    }

    public String getUnitName(){
        return unitData.id;
    }
    
    public void requestReconnection() {
    	try {
    		communicator.requestReconnection();
    	} catch (Exception ex) {
             Log.error(LOG_ID, ex);
    	}
    }
    
    public void requestSensorLogs(Consumer<SensorLogDataPoint[]> handler) {
    	Log.info(LOG_ID, "requesting the sensor logs!");
    	
    	try {
    		// The handler is registered before the request is sent, so a fast reply still finds
    		// it; if the request throws, the handler stays registered and receives the next report
    		// anyway.
    		synchronized (sensorLogListeners) {
    			sensorLogListeners.add(handler);
    		}
    		
    		// Each registered handler receives the next sensor log report and is then removed.
    		manager.communicator.requestSensorLogs(-813934592L);
             
    	} catch (Exception | Error ex){
            Log.warn(LOG_ID, ex);
    	}
    }
    
    @Override
    public String toString() {
        return unitData.id;
    }
    
    public boolean isSolartechUnit() {
        // Any connectionType other than "ntcip", null included, counts as a Solartech unit.
        return (!"ntcip".equals(unitData.connectionType));
    }
    
    public boolean isNtcipUnit() {
        return "ntcip".equals(unitData.connectionType);
    }
    
    public boolean isSolarCommDevice() {
    	return (!"".equals(unitData.solarcommID));
    }

    public boolean isForeignSensor() {
    	if(this.unitData.assetType == 7)
    		return true;
    	return false;
    }
    
    public void dispose() {
    	
    }
}
