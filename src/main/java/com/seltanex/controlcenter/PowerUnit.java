/*
 * Serves as the base for a remote power unit shown in a list and on a map. It holds the unit's
 * configuration, position, battery voltage and history, and folds network replies into that state.
 * The constructor registers an inner Manager as the communicator's listener; its callbacks update
 * the fields and call repaint so that the subclass components redraw. connect (directly or through
 * connector), reactivation in update and a false-to-true server connection each run
 * makeInitialRequests, whose answers come back through the Manager. Sensor log requests register
 * one-shot handlers that the next report consumes.
 */
package com.seltanex.controlcenter;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public abstract class PowerUnit 
implements NetworkConnectClient, Comparable<PowerUnit>
{
	private static final String LOG_ID = "UNIT";
	
	public static final int COMPACT_MODE = 0;
	public static final int NORMAL_MODE = 1;
	public static final int DETAIL_MODE = 2;

	protected static  final int ARROW_HEIGHT = 20;
	protected static  final int ARROW_WIDTH  = 16;

	protected static  final int PIN_ARROW_HEIGHT = 11;
	protected static  final int PIN_ARROW_WIDTH  = 9;

	protected static final Color ORANGE = new Color(255, 128, 0);

	/**
	 * The alpha values make the list backgrounds slightly translucent.
	 */
	protected static final Color SELECTED_BACKGROUND   = new Color( 32,  32, 128, 0xD0);
	protected static final Color UNSELECTED_BACKGROUND = new Color( 32,  32,  32, 0xE0);

	protected static final Color SELECTED_COLOR   = new Color(  0,   0, 224);
	protected static final Color UNSELECTED_COLOR = new Color(  0,   0,   0);

	protected static final Dimension TINY = new Dimension(1, 1);
	public static final PowerUnit[] NULL_ARRAY = new PowerUnit[0];
	protected static final Color BLANK_PANEL_COLOR = new Color(80,80,80);
	
	public UnitData unitData;
	public MessageBoardCommunicator communicator;
	Manager manager;
	public GpsPosition position;
	/**
	 * Starting true means only a later change from false to true triggers makeInitialRequests in
	 * connectionStatus.
	 */
	public boolean unitConnectedToServer = true;
	public MsgUnitConnected connectionStatus;
	public JList containingList;
	protected int listDisplayMode = COMPACT_MODE;
	public GeoPosition geoPosition = new GeoPosition(0.0, 0.0);
	public MsgSetNotifications.NotificationGroup.Notification[] notifications;
	public String solarnetID;
	protected MapPage mapPage;
	protected double batteryVoltage;
	public double[] batteryHistory;
	
	private final ArrayList<PowerUnit> attachedUnits = new ArrayList<PowerUnit>();

	private final ArrayList<Consumer<SensorLogDataPoint[]>> sensorLogListeners = new ArrayList<>();

	/**
	 * Lets connect run as a task, such as on another thread; any exception is logged instead of
	 * being thrown.
	 */
	public final Runnable connector = new Runnable() {
		public void run() { try { connect(); } catch(Exception ex) { Log.error(LOG_ID, ex); } }
	};

	/** Constructor.
	  * @param mapPage the mapPage to which this unit belongs
	  * @param d the unit's configuration data
	  * @param comm the unit's communicator
	  **/
	public PowerUnit(MapPage mapPage, UnitData d, MessageBoardCommunicator comm) {
		this.mapPage = mapPage;
		unitData = d;
		solarnetID = unitData.solarnetID;
		communicator = comm;
		// The communicator must be assigned first, because the Manager constructor registers
		// itself with it.
		manager = new Manager(communicator);
	}
	
	public abstract JComponent getListComponent();
	public abstract JComponent getMapComponent();

	/**
	 * Returning early skips a needless revalidate when the mode is unchanged.
	 */
	public void setDisplayMode(int mode) {
		if(mode == listDisplayMode) return;
		listDisplayMode = mode;
		getListComponent().revalidate();
	}
	
	/**
	 * Sends nothing while disconnected. The last request requires communicator to be a
	 * SolartechCommunicator.
	 */
	public void makeInitialRequests() throws IOException {
		if(communicator.isConnected()) {
			communicator.requestUnitStatus();
			communicator.requestPosition();
			communicator.requestBatteryVoltage();
			communicator.requestProjectedRuntime();
			communicator.requestBatteryHistory(Long.MIN_VALUE);
			communicator.requestAntennaHistory();
			((SolartechCommunicator)communicator).sendSolarNetControlMessage(new MsgBatteryInfo());
		}
	}
	
	/** In derived classes this would be where a unit updates it's connection
	  * label and image. The boolean parameter is the same as unitConnectedToServer
	  **/
	public abstract void unitConnectedToServer(boolean connected);

	/** Implementations of the manager.
	  **/
	protected class Manager extends MessageBoardManager {
		public Manager(MessageBoardCommunicator comm) {
			super(comm, false);
			comm.addListener(this);
		}
		public void connectionChanged(boolean connected) { }

		public void connectionStatus(MsgUnitConnected msg) { 
			// The old unitConnectedToServer value is read before it is overwritten, so the initial
			// requests are sent only when the unit comes back.
			if(!unitConnectedToServer && msg.connected) {
				try { makeInitialRequests(); } catch(IOException ex) { Log.error(LOG_ID, ex); }
			}
			connectionStatus = msg;
			unitConnectedToServer = msg.connected;
			unitConnectedToServer(msg.connected);
			repaint();
		}
		public void batteryVoltage(double voltage) {
			batteryVoltage = voltage;
			repaint();
		}
		public void position(GpsPosition pos) {
			// This is checked before the assignment, so only the first fix recenters the map.
			boolean firstPosition = position == null;
			position = pos;
			geoPosition = new GeoPosition(position.lat, position.lon);
			positionInformationChanged();
			// Marker visibility is managed only for active units that belong to a map page.
			if(unitData.active && mapPage != null) {
				// Hides the marker when latitude is at or below -400, or when both coordinates lie
				// within 0.0001 of zero. For example, 0.00005/-0.00002 is hidden, but 45.0/0.0 is
				// shown because the latitude is not near zero.
				if(position.lat > -400 &&
					!(-0.0001 < position.lat && position.lat < 0.0001 &&
					  -0.0001 < position.lon && position.lon < 0.0001)) {
					getMapComponent().setVisible(true);
					// The recenter is deferred to the Swing event thread, after this update
					// finishes.
					if(firstPosition) SwingUtilities.invokeLater(mapPage::recenterMap);
				} else {
					getMapComponent().setVisible(false);
				}
			}
		}
		public void batteryHistory(double[] history) {
			batteryHistory = history;
			repaint();
		}
		public void energyData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage) {
			// Of the energy figures, only the battery voltage is kept.
			PowerUnit.this.batteryVoltage = batteryVoltage;
			repaint();
		}
		public void sensorLogs(InfoSensorLogPacket report) {
			// Copies and clears the listeners under the lock and calls them outside it, so each
			// handler receives one report and may add listeners without deadlock or concurrent
			// modification.
			final ArrayList<Consumer<SensorLogDataPoint[]>> listeners;
			synchronized(sensorLogListeners) {
				listeners = new ArrayList<>(sensorLogListeners);
				sensorLogListeners.clear();
			}
			for(final Consumer<SensorLogDataPoint[]> l : listeners) {
				l.accept(report.data);
			}
		}
		public void antennaHistory(MsgAntennaHistory msg) { }
	}
	
	/** Repaints the containing list, the list icon and the map icon.
	  **/
	public void repaint() {
		// The list reference may be unset, so it is repainted only when present.
		if(containingList != null) containingList.repaint();
		getListComponent().repaint();
		getMapComponent().repaint();
	}

	protected void positionInformationChanged() { }
	
	public MsgUnitConnected getLostConnectionMessage() {
		return connectionStatus;
	}
	
	public boolean update(MsgCreateUnit msg) { 
		// Reactivation means the unit was inactive and the message marks it active.
		final boolean reactivated = !unitData.active && msg.active;
		UnitData ud = new UnitData();
		// The message is copied into a fresh UnitData and compared with the current one before
		// unitData is overwritten; otherwise, the change could not be detected.
		msg.copyInto(ud);
		final boolean changed = reactivated || !ud.equals(unitData);
		msg.copyInto(unitData);
		// Going through the manager applies the same reconnect check and repaint as a live status
		// message.
		if(msg.connectionStatus != null) manager.connectionStatus(msg.connectionStatus);
		if(reactivated) {
			try { makeInitialRequests(); }
			catch(IOException ex) { Log.error(LOG_ID, ex); }
		}
		repaint();
		return changed;
	}
	public boolean isActive() { return unitData.active; }
	public boolean isDeleted() { return unitData.deleted; }
	
	public void connect() throws Exception {
		// Inactive or already connected units are left alone, so repeated calls do not reconnect.
		if(!communicator.isConnected() && unitData.active) {
			communicator.connect(this, null);
			makeInitialRequests();
		}
	}
	public void connectionClosed() { communicator.disconnect(); }

	public boolean isConnected() { return communicator.isConnected(); }
	public boolean isServerConnectedToUnit() { return unitConnectedToServer; }

	public void showConnectingStatus(String info) { repaint(); }
	public abstract void setPinMode(boolean pinMode);
	public abstract void setSelected(boolean selected);
	
	/**
	 * Orders units by id regardless of case, so "Unit7" and "unit7" compare as 0.
	 */
	public int compareTo(PowerUnit o) { return unitData.id.compareToIgnoreCase(o.unitData.id); }
	public abstract Set<String> getSupportedNotifications();
	public void acquireHostRuntime() { }
	public void addAttachedUnit(PowerUnit unit) { attachedUnits.add(unit); }
	public PowerUnit getHost() { return null; }
	public void removeAttachedUnit(PowerUnit unit) { attachedUnits.remove(unit); }
	public void requestConnectionInfoRefresh() {
		try { manager.communicator.requestConnectionStatus(); }
		catch(Exception | Error ex) { Log.warn(LOG_ID, ex); }
	}
	
	public String getUnitName() { return unitData.id; }
	
	public void requestReconnection() {
		try { communicator.requestReconnection(); } 
		catch(Exception ex) { Log.error(LOG_ID, ex); }
	}

	public void requestSensorLogs(final Consumer<SensorLogDataPoint[]> handler) {
		Log.info(LOG_ID, "requesting the sensor logs!");
		try {
			// The handler is registered before the request is sent, so a quick reply still finds
			// it; each handler is dropped after one report.
			synchronized(sensorLogListeners) {
				sensorLogListeners.add(handler);
			}
			manager.communicator.requestSensorLogs(-813934592L);
		}
		catch(Exception | Error ex) { Log.warn(LOG_ID, ex); }
	}

	public String toString() {
		return unitData.id;
	}

	public boolean isSolartechUnit() {
		// Any connection type other than exactly "ntcip", including null, counts as this kind, so
		// this method and isNtcipUnit always disagree.
		return !"ntcip".equals(unitData.connectionType);
	}

	public boolean isNtcipUnit() {
		return "ntcip".equals(unitData.connectionType);
	}

	public boolean isSolarCommDevice() {
		return !"".equals(unitData.solarcommID);
	}

	public void dispose() { }
}
