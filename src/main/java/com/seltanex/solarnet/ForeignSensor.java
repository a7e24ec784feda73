package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.util.GpsPosition;

import java.io.IOException;

import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

/**
 * A sensor of another make that is read through its maker's web API (SmatsAPIRequester polls it
 * and passes position, battery, temperature, uptime and online state in). It has no connection of
 * its own to keep up.
 */
public final class ForeignSensor extends Asset
{
	private static final String LOG_ID = "FOREIGN_SENSOR";

	ForeignSensorInfo info;

	private volatile double temperature = Double.NaN;
	private volatile long uptime = -1;

	private long lastCommunicationFromUnit = System.nanoTime() - 86_400_000_000_000l; // one day ago

	public ForeignSensor(ForeignSensorInfo info)
	{
		super(info);
		this.info = info;
	}

	public ForeignSensorInfo getForeignSensorInfo()
	{
		return info;
	}

	//-------------------------------------------------------------------------------------------------------------
	// Data from the API

	public void foreignSensorPosition(GpsPosition position)
	{
		processGpsPosition(position, 1);
		recordUnitTraffic();
		calculateUnitStatus();
	}

	public void foreignSensorBatteryVoltage(double battery)
	{
		saveAssetDataChange(d -> { d.batteryVoltage = battery; d.batteryVoltageTime = System.currentTimeMillis(); });
		processInstantaneousBatteryReading(battery);
		sendToListeners(l -> l.batteryVoltage(battery));
		evaluateConditions(false);
	}

	public void foreignSensorTemperature(double tempF)
	{
		temperature = tempF;
		sendToListeners(l -> l.temperature(tempF));
	}

	public void foreignSensorUptime(long uptime)
	{
		this.uptime = uptime;
		sendToListeners(l -> l.uptime(uptime));
	}

	public void foreignSensorInCommunication(boolean b)
	{
		if (b)
			lastCommunicationFromUnit = System.nanoTime();
		if (info.inCommunication != b)
		{
			info.inCommunication = b;
			info.save();
			notifyCollaboratorOfChange();
		}
		calculateUnitStatus();
		notifyListenersOfConnectionStatus(b);
	}

	public double getTemperature()
	{
		return temperature;
	}

	public long getUptime()
	{
		return uptime;
	}

	//-------------------------------------------------------------------------------------------------------------
	// Asset

	@Override
	public void solartrakPosition(GpsPosition p)
	{
		foreignSensorPosition(p);
	}

	@Override
	public void solartrakBattery(double v)
	{
		foreignSensorBatteryVoltage(v);
	}

	@Override
	public String getMongoID()
	{
		return info.id;
	}

	@Override
	public int getAssetTypeID()
	{
		return 7;
	}

	@Override
	public MsgCreateUnit getCreateMessage()
	{
		MsgCreateUnit m = super.getCreateMessage();
		m.foreignSensorApi = info.foreignSensorApi;
		m.foreignSensorId = info.foreignSensorId;
		m.foreignSensorUsername = info.foreignSensorUsername;
		m.foreignSensorClientId = info.foreignSensorClientId;
		m.foreignSensorClientSecret = info.foreignSensorClientSecret;
		m.foreignSensorWebPageUrl = info.foreignSensorWebPageUrl;
		return m;
	}

	@Override
	public boolean isConnected()
	{
		return info.inCommunication;
	}

	@Override
	public void keepAlive()
	{
		// the API is polled by SmatsAPIRequester; nothing to keep alive
	}

	@Override
	public void reloadPersistentData()
	{
		Query<ForeignSensorInfo> query = SolarNetServer.getMorphiaDS().find(ForeignSensorInfo.class).filter("_id =", info.id);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.primary());
		ForeignSensorInfo loaded = query.get(options);
		if (loaded != null)
		{
			info = loaded;
			assetInfo = loaded;
		}
		notifyListenersOfUnitChange();
	}

	@Override
	public void setActive(boolean active)
	{
		info.active = active;
		info.save();
		notifyCollaboratorOfChange();
	}

	@Override
	protected void verifyUnitLocation() {}

	@Override
	protected void evaluateConnectionStatus() {}

	@Override
	public boolean readyToAnswerQueries()
	{
		return true;
	}

	@Override
	public void waitUntilReadyToAnswerQueries() {}

	@Override
	public void start() {}

	@Override
	public Runnable getKeepAliveRunnable()
	{
		return null;
	}

	@Override
	public void debug()
	{
		Log.info(LOG_ID, "%s: api=%s, id=%s, inCommunication=%b", getLoggingID(), info.foreignSensorApi, info.foreignSensorId, info.inCommunication);
	}

	@Override
	public void requestConfigurationVariable(String name) throws IOException {}

	@Override
	public String getAssetType()
	{
		return "ForeignSensor";
	}

	@Override
	protected boolean isUnitOnSolarnet()
	{
		return false;
	}

	@Override
	protected int getSecondsSinceLastTrafficFromUnit()
	{
		return (int) ((System.nanoTime() - lastCommunicationFromUnit) / 1_000_000_000L);
	}

	@Override
	protected int getConnectednessRecordConnectionType()
	{
		return 7;
	}

	//-------------------------------------------------------------------------------------------------------------
	// Creation and loading

	public static Asset createOrModify(MsgCreateUnit msg)
	{
		boolean creation = false;
		ForeignSensor fs;
		if (msg.id == null || "".equals(msg.id))
		{
			creation = true;
			ForeignSensorInfo info = new ForeignSensorInfo();
			info.id = Long.toHexString(System.currentTimeMillis()) + Long.toHexString(Thread.currentThread().getId()) + SolarNetServer.solarnetCollaborator.myHostname;
			fs = new ForeignSensor(info);
		}
		else
		{
			fs = SolarNetServer.foreignSensors.get(msg.id);
			if (fs == null)
			{
				Log.warn(LOG_ID, "Got a createOrModify for a non-existent foreign sensor (%s)", msg.id);
				return null;
			}
		}

		final ForeignSensor sensor = fs;
		fs.copyInChanges(msg, creation, false, () -> {
			if (msg.foreignSensorApi != null) sensor.info.foreignSensorApi = msg.foreignSensorApi;
			if (msg.foreignSensorId != null) sensor.info.foreignSensorId = msg.foreignSensorId;
			if (msg.foreignSensorUsername != null) sensor.info.foreignSensorUsername = msg.foreignSensorUsername;
			if (msg.foreignSensorClientId != null) sensor.info.foreignSensorClientId = msg.foreignSensorClientId;
			if (msg.foreignSensorClientSecret != null) sensor.info.foreignSensorClientSecret = msg.foreignSensorClientSecret;
			if (msg.foreignSensorWebPageUrl != null) sensor.info.foreignSensorWebPageUrl = msg.foreignSensorWebPageUrl;
		});

		if (creation)
		{
			SolarNetServer.units.put(fs.info.id, fs);
			SolarNetServer.foreignSensors.put(fs.info.id, fs);
			SolarNetServer.solarnetCollaborator.weCreatedAUnit(fs);
		}
		else
		{
			fs.notifyCollaboratorOfChange();
		}
		return fs;
	}

	public static void loadUnits()
	{
		Organization solartech = SolarNetServer.getSolarTechOrganization();

		Query<ForeignSensorInfo> query = SolarNetServer.getMorphiaDS().find(ForeignSensorInfo.class);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.primary());
		options.noCursorTimeout(true);
		for (ForeignSensorInfo info : query.fetch(options))
		{
			try
			{
				Log.info(LOG_ID, "Loading %s (%s)", info.name, info.id);
				ForeignSensor fs = new ForeignSensor(info);
				SolarNetServer.units.put(info.id, fs);
				SolarNetServer.foreignSensors.put(info.id, fs);
				Organization org = info.organizationID != null ? SolarNetServer.organizations.get(info.organizationID) : null;
				if (org != null)
					org.addAsset(fs);
				else if (solartech != null)
					solartech.addAsset(fs);
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
}
