/*
 * Models a camera asset that borrows position, connection state, battery, status and runtime data
 * from its host asset when it has one, and otherwise falls back to the inherited Asset behaviour.
 * Static loaders read CameraInfo records through Morphia. insertIntoRuntimeStructures then
 * registers each camera in the server's units and cameras maps, resolves its host and adds it to
 * an organization. createOrModify turns a control message into a new or updated camera and then
 * notifies the collaborator.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.util.GpsPosition;

import java.io.IOException;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

public final class Camera extends Asset {

	/**
	 * Persisted record for this camera; reloadPersistentData replaces it and assetInfo together so
	 * both keep pointing at the same object.
	 */
	CameraInfo info;

	/**
	 * Runtime host resolved by looking up info.hostAsset in SolarNetServer.units; stays null when
	 * there is no host ID or the host was not yet in that map at lookup time.
	 */
	Asset hostAsset;
	
	
	public Camera(CameraInfo info) {
		super(info);
		this.info = info;
	}


	@Override
	public GpsPosition getPosition() {
		if (hostAsset != null)
			return hostAsset.getPosition();
		else
			return super.getPosition();
	}
	

	/**
	 * Incoming positions go to the inherited processing with a fixed second argument of 1.
	 */
	@Override public void solartrakPosition(GpsPosition gpsPosition) {
		processGpsPosition(gpsPosition, 1);
	}
	
	
	@Override
	public String getMongoID() {
		// Depends on info.id having been assigned by a save; createOrModify saves a new record
		// before constructing the camera for this reason.
		return info.id.toString();
	}

	@Override
	public int getAssetTypeID() {
		return 4;
	}

	@Override
	protected void evaluateConnectionStatus() {
		// do nothing, inherited from host Unit
	}
	
	@Override
	public void solartrakBattery(double batteryVoltage) {
		processInstantaneousBatteryReading(batteryVoltage);
	}

	@Override
	public void solartrakInCommunication(boolean isCommunicating) {
		// do nothing for cameras
	}

	@Override
	public boolean isConnected() {
		// A camera without a resolved host counts as connected; with one, it reports whatever the
		// host reports.
		if (hostAsset == null)
			return true;
		else
			return hostAsset.isConnected();
	}

	@Override
	public boolean readyToAnswerQueries() {
		return true;
	}

	@Override
	public void waitUntilReadyToAnswerQueries() {}

	@Override
	public double getBatteryVoltage(boolean fetchDataIfNecessary) {
		if (hostAsset == null)
			return super.getBatteryVoltage(fetchDataIfNecessary);
		else
			return hostAsset.getBatteryVoltage(fetchDataIfNecessary);
	}

	@Override
	public int getOperationalStatus() {
		if (hostAsset == null)
			return super.getOperationalStatus();
		else
			return hostAsset.getOperationalStatus();
	}

	@Override
	public double[] getBatteryHistory() {
		if (hostAsset == null)
			return super.getBatteryHistory();
		else
			return hostAsset.getBatteryHistory();
	}

	@Override
	public double getProjectedRuntime(boolean fetchDataIfNecessary) {
		if (hostAsset == null)
			return super.getProjectedRuntime(fetchDataIfNecessary);
		else
			return hostAsset.getProjectedRuntime(fetchDataIfNecessary);
	}

	@Override
	public void keepAlive() {
		// getKeepAliveRunnable supplies no runnable, so keep-alive work is only this call.
		verifyRuntimeData(false);
	}

	@Override
	public Runnable getKeepAliveRunnable() {
		return null;
	}

	@Override
	public void start() {}

	@Override
	public void debug() {}

	@Override
	public void requestConfigurationVariable(String variable) throws IOException {}

	@Override
	protected void verifyUnitLocation() {}

	@Override
	public String getAssetType() {
		return "Camera";
	}

	@Override
	protected boolean isUnitOnSolarnet() {
		return false;
	}

	@Override
	public void reloadPersistentData() {
		
		// Reads from the primary with the cursor timeout disabled, so the reload sees the latest
		// write rather than a lagging secondary.
		Query<CameraInfo> query = SolarNetServer.getMorphiaDS().find(CameraInfo.class).filter("_id =",  info.id);
		query.disableCursorTimeout();
		query.queryPrimaryOnly();
		
		// If the record no longer exists, get returns null and both fields become null.
		assetInfo = info = query.get();

		notifyListenersOfUnitChange();
	}
	
	
	
	@Override
	public void setActive(boolean active) {
		info.active = active;
		info.save();
		notifyCollaboratorOfChange();
	}

	
	public static void loadUnits() {

		Query<CameraInfo> query = SolarNetServer.getMorphiaDS().find(CameraInfo.class);
		query.disableCursorTimeout();
		query.queryPrimaryOnly();

		Iterable<?> list = query.fetch();
		
		for (Object o : list) {
			CameraInfo info = (CameraInfo) o;
			
			try {
				Camera c = new Camera(info);
				insertIntoRuntimeStructures(c);
				
			} catch (Exception | Error ex) {
				Log.error("ASSET", ex);
			}
		}
	}

	
	public static void loadUnit(Organization organization, String unitID) {

		// new ObjectId throws IllegalArgumentException when unitID is not a valid ObjectId hex
		// string.
		Query<CameraInfo> query = SolarNetServer.getMorphiaDS().find(CameraInfo.class).filter("_id =", new ObjectId(unitID));
		query.disableCursorTimeout();
		query.queryPrimaryOnly();
		
		CameraInfo info = query.get();
		
		Camera c = new Camera(info);
		insertIntoRuntimeStructures(c);
	}

	
	public static Asset createOrModify(MsgCreateUnit msg) {
		Camera c = null;

		boolean insert_into_runtime_structures = false;

		boolean creation = false;

		// A null message id means create; otherwise the existing camera is taken from the cameras
		// map.
		if (msg.id == null) {
			creation = true;

			CameraInfo info = new CameraInfo();
			
			info.save();
			
			c = new Camera(info);

			insert_into_runtime_structures = true;

		} else {
			c = SolarNetServer.cameras.get(msg.id);
		}

		// Examples: stored null and msg "h1" gives true; stored "h1" and msg null gives true;
		// stored "h1" and msg "h1" gives false.
		boolean host_changed = (c.info.hostAsset == null && msg.hostID != null) || (c.info.hostAsset != null && !c.info.hostAsset.equals(msg.hostID));
		
		c.info.hostAsset = msg.hostID;
		
		c.copyInChanges(msg, creation, false, null);
		
		// New cameras resolve their host inside insertIntoRuntimeStructures; existing ones
		// re-resolve only when the host ID changed.
		if (insert_into_runtime_structures) {
			insertIntoRuntimeStructures(c);
		} else if (host_changed) {
			// Fix-up host asset reference if the host asset has changed.
			c.hostAsset = SolarNetServer.units.get(c.info.hostAsset);
		}

		c.notifyCollaboratorOfChange();

		return c;
	}

	private static void insertIntoRuntimeStructures(Camera c) {
		// Both maps are keyed by the string form of the ObjectId.
		SolarNetServer.units.put(c.info.id.toString(), c);
		SolarNetServer.cameras.put(c.info.id.toString(), c);

		if (c.info.hostAsset != null) {
			// Resolution succeeds only if the host is already registered, so cameras loaded before
			// their host keep a null hostAsset.
			Asset a = SolarNetServer.units.get(c.info.hostAsset);
			if (a != null) {
				c.hostAsset = a;
			}
		}

		// An organization ID not found in the map leaves the camera in no organization; a null ID
		// puts it under the SolarTech organization.
		if (c.info.organizationID != null) {
			Organization org = SolarNetServer.organizations.get(c.info.organizationID);
			if (org != null) {
				org.addAsset(c);
			}
		} else {
			// add it to solartech administration for now
			SolarNetServer.getSolarTechOrganization().addAsset(c);
		}
	}

	
	@Override
	protected int getConnectednessRecordConnectionType() {
		return 4;
	}
	

	@Override
	protected int getSecondsSinceLastTrafficFromUnit() {
		return -1;
	}


	@Override
	public String getHostID() {
		return info.hostAsset;
	}

	
	/**
	 * hostAsset holds the host's ID string, used as the key into SolarNetServer.units.
	 */
	public static final class CameraInfo extends AssetInfo {

		@Id ObjectId id;

		public String hostAsset;
	}

	
}
