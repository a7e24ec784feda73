/*
 * Keeps per-organization traffic-service sensor settings and schedules calls to the traffic
 * services that supply their route data. Incoming control messages are passed to a shared I/O
 * pool. There processTrafficMessage applies sensor updates, deletes, settings and fetch requests,
 * and replies with the same message object. A background thread, started when the manager is
 * built, wakes each minute. It works out each active sensor's next read time from its newest
 * stored reading and its sampling interval, then submits every due sensor's provider client to a
 * four-thread pool. Scheduled and on-demand calls both finish in
 * ServiceResponseCompletionListener, which saves a reading whose timestamp drives the next
 * schedule.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensorSource;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.solarnet.messages.MsgTrafficServiceConfiguration;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.trafficservice.server.CompletionListener;
import com.seltanex.trafficservice.server.TrafficServiceClient;
import com.seltanex.trafficservice.server.TrafficServiceClientFactory;
import com.seltanex.util.Benchmarks;
import com.seltanex.util.DateUtil;
import com.seltanex.util.ThreadpoolThreadFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* The Client Thread periodically looks through all TrafficServiceSensors to see which ones are ready for new data. It executes
 * the service call in a separate thread so that multiple service calls can be happening at the same time.
 * 
 */

public class TrafficServiceClientManager
{
	private static final String LOG_ID = "TrafficServiceClientManager";
	
	/**
	 * Turns on the benchmark timing table, the wait log and the per-call "ready" log in the
	 * polling thread.
	 */
	private static boolean debug = true;
	
	/**
	 * Sleep between polling passes; the first pass runs as soon as the thread starts, so a new
	 * sensor may wait up to this long before its first scheduled call.
	 */
	private static final long WAIT_TIME_MILLIS = 60000; // wake up and check for new Traffic Service Instances

	/**
	 * Static, so one pool of four threads serves every manager instance; this caps scheduled
	 * service calls at four running at once, while on-demand calls go to
	 * SolarNetServer.ioThreadPool instead.
	 */
	private static final ExecutorService serviceCallerThreadPool =  Executors.newFixedThreadPool(4, new ThreadpoolThreadFactory("TrafficServiceClient"));
	
	/**
	 * Pairs a due sensor with the organization id it was stored under, so the completion listener
	 * saves the reading for that organization.
	 */
	private class SensorInfo
	{
		public String organizationId;
		public TrafficServiceSensorPayload sensor;
		
		public SensorInfo(String organizationId, TrafficServiceSensorPayload sensor)
		{
			this.organizationId = organizationId;
			this.sensor = sensor;
		}
	}

	/**
	 * Returns at once; the catch only covers a failed submission, because exceptions thrown inside
	 * processTrafficMessage surface on the pool thread, not here.
	 */
	public void handleMessage(ClientConnection clientConnection, Organization org, MsgTrafficServiceSensor msg)
	{
		try
		{
			SolarNetServer.ioThreadPool.submit(() -> processTrafficMessage(clientConnection, org, msg));
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	public void shutdown()
	{
		clientThread.shutdown();
	}

	/**
	 * Built as a field initializer, so the polling thread starts as soon as a manager is
	 * constructed; shutdown must be called to stop it.
	 */
	private ClientThread clientThread = new ClientThread();
	
	// Stores each service response as a reading and forwards it to the requesting client, if any.
	
	private class ServiceResponseCompletionListener implements CompletionListener
	{
		private final String organizationId;
		private final ClientConnection clientConnection;

		/**
		 * Used by the scheduled polling path, where no client is waiting; the null connection
		 * makes operationCompleted store the reading without replying.
		 */
		public ServiceResponseCompletionListener(String organizationId)
		{
			this.organizationId = organizationId;
			clientConnection = null;
		}

		public ServiceResponseCompletionListener(String organizationId, ClientConnection clientConnection)
		{
			this.organizationId = organizationId;
			this.clientConnection = clientConnection;
		}

		@Override
		public void operationCompleted(Object resultData)
		{
			try
			{
				// The provider client must deliver a MsgTrafficServiceSensor; any other type
				// raises ClassCastException, which is only logged, so no reading is saved.
				MsgTrafficServiceSensor msg = (MsgTrafficServiceSensor)resultData;
				TransientTrafficAwareRouteServiceReading entity = new TransientTrafficAwareRouteServiceReading();
				
				entity.organizationId = organizationId;
				entity.sensorId = msg.servicePayload.id;
				// Completion time, not request time, is stored; callTrafficServices later uses it
				// as the last read time when computing the next read.
				entity.date = System.currentTimeMillis();
				entity.distance= msg.servicePayload.responseData.distance;
				entity.travelTime = msg.servicePayload.responseData.travelTime;
				entity.averageSpeed = msg.servicePayload.responseData.averageSpeed;
				entity.baseTravelTime = msg.servicePayload.responseData.baseTravelTime;
				entity.baseAverageSpeed = msg.servicePayload.responseData.baseAverageSpeed;
				entity.save();
				
				if(clientConnection != null)
					clientConnection.sendSolarnetControlMessage(msg);
			}
			catch(Exception e)
			{
				Log.error(LOG_ID, "error in completion callback ", e);
			}

		}

	}
	
	private class ClientThread
	{
		/**
		 * Volatile so the write in shutdown, made on the caller's thread, is seen by the loop on
		 * the runner thread.
		 */
		private volatile boolean threadIsRunning;
		
		private Thread myRunner =  new Thread(new Runnable()			
		{
			@Override
			public void run()
			{
				while(threadIsRunning)
				{
					try
					{
						callTrafficServices();
					}
					catch(Exception e)
					{
						Log.error(LOG_ID, "client thread get samples", e);
					}
	
					try
					{
						if(debug)
							Log.info(LOG_ID, "ClientThread waiting " + WAIT_TIME_MILLIS);
						// An interrupt from shutdown cuts this sleep short; the exception is
						// swallowed and the loop condition, already false, ends the thread.
						Thread.sleep(WAIT_TIME_MILLIS);
					}
					catch(InterruptedException e)
					{
					}
				}
				Log.info(LOG_ID, "Worker thread stopped.");
			}
		}, "TrafficServiceClientManagerThread");

		public void shutdown()
		{
			// The flag is cleared before the interrupt, so the woken loop sees false and exits
			// instead of starting another pass.
			threadIsRunning = false;
			myRunner.interrupt();
		}
		
		public ClientThread()
		{
			threadIsRunning = true;
			myRunner.start();
		}
	}
	
	/**
	 * Each section below is driven by its own field of msg and writes its results back into msg. A
	 * single reply is sent at the end, so one message can carry several requests and get one
	 * combined answer.
	 */
	private void processTrafficMessage(ClientConnection clientConnection, Organization org, MsgTrafficServiceSensor msg)
	{
		MsgTrafficServiceSensor responseMessage = null;
		
		if(msg.updates != null && msg.updates.length > 0)
		{
			// Collects sensor ids stored under any other organization, so an update cannot take
			// over a sensor that another organization owns.
			Set<String> otherOrganizationSensorIds = new HashSet<>();
			TrafficServiceSensorPayloadDBContainer.getAllInstancesIterator().forEachRemaining(dbo -> {
				if(dbo.message != null && dbo.message.id != null && !org.id.toString().equals(dbo.organizationID))
					otherOrganizationSensorIds.add(dbo.message.id);
			});
			
			for (TrafficServiceSensorPayload m : msg.updates)
			{
				// Updates with a null id are not filtered and pass straight to storage.
				if(m.id != null && otherOrganizationSensorIds.contains(m.id))
					continue;
				
				try
				{
					TrafficServiceSensorPayloadDBContainer.storeTrafficServiceInstance(org.id.toString(), m);
					updateSensorName(m.id, m.sensorName);
				}
				catch(Exception | Error ex)
				{
					Log.warn(LOG_ID, ex);
				}
			}
			
			// Renames scenario rule sources that point at an updated sensor, using the form
			// "sensorName units", which matches updateSensorName. A scenario is stored only when
			// at least one name really changed, so unchanged scenarios cause no writes.
			MsgScenarioList.ScenarioMsg[] scenarios = ScenarioMessageDBContainer.getScenarios(org.id.toString());
			if(scenarios != null)
			for(MsgScenarioList.ScenarioMsg s: scenarios)
			{
				int updatedCount = 0;
				if( s.rules != null )
				for(MsgScenarioList.ScenarioRule r: s.rules)
				{
					if( r.sources != null )
					for(MsgScenarioList.ScenarioCondition sc: r.sources)
					{
						if(sc.source != null)
						{
							for(TrafficServiceSensorPayload tsp: msg.updates)
							{
								if(tsp.id.equals(sc.source.sourceID))
								{
									String newName = tsp.sensorName + " " + MsgItsDataSources.ItsSource.getUnits(sc.source.type);
									if(!newName.equals(sc.source.name))
									{
										sc.source.name = newName;
										updatedCount++;
									}
								}
							}
						}
					}
				}

				if(updatedCount > 0)
				{
					ScenarioMessageDBContainer.storeScenario(org.id.toString(), s);
				}
			}
			
			// "S" is set whenever updates were present, even if every store attempt failed and was
			// only logged.
			msg.resultStatus = "S";
			responseMessage = msg;
		}
		
		if(msg.deletes != null && msg.deletes.length > 0)
		{
			// Deletes are limited to ids this organization owns; unknown or foreign ids are
			// skipped silently.
			Set<String> organizationSensorIds = new HashSet<>();
			for(TrafficServiceSensorPayload tssp : TrafficServiceSensorPayloadDBContainer.getTrafficServiceInstances(org.id.toString()))
			{
				if(tssp != null && tssp.id != null)
					organizationSensorIds.add(tssp.id);
			}
			
			for(String id : msg.deletes)
			{
				if(id == null || !organizationSensorIds.contains(id))
					continue;
				
				try
				{
					TrafficServiceSensorPayloadDBContainer.markTrafficServiceInstanceRemoved(id);
					removeAssociatedDataSources(id);
					// Status and reply are set only after a delete succeeds; if every delete is
					// skipped or fails, this section leaves no reply.
					msg.resultStatus = "S";
					responseMessage = msg;
				}
				catch(Exception | Error ex)
				{
					Log.warn(LOG_ID, ex);
				}
			}
		}
		
		// Saving settings requires a live connection whose account may create organizations;
		// otherwise the settings in msg are ignored.
		if(msg.organizationSettings != null && clientConnection != null && clientConnection.account.canCreateOrganizations)
		{
			if(msg.organizationSettings.changeHistory != null)
			{
				for(MsgTrafficServiceConfiguration.ChangeHistory hist : msg.organizationSettings.changeHistory)
				{
					if(hist != null)
					{
						// The server overwrites each change entry's time and user, so values sent
						// by the client are not kept.
						hist.time = System.currentTimeMillis();
						hist.user = clientConnection.account.fullname;
					}
				}
			}
			// The target organization comes from the connection, not from org or the message.
			msg.organizationSettings.organizationId = clientConnection.organization.id.toString();
			TrafficServiceConfigurationDBContainer.storeTrafficServiceConfiguration(msg.organizationSettings);
		}
		
		if(msg.fetchInstances)
		{
			List<TrafficServiceSensorPayload> instanceList = new ArrayList<>();
			for(TrafficServiceSensorPayload tssp : TrafficServiceSensorPayloadDBContainer.getTrafficServiceInstances(org.id.toString()))
			{
				// Instances whose provider has no client in the factory are left out of the reply;
				// the rest get that client's info attached.
				TrafficServiceClient cli = TrafficServiceClientFactory.getInstance(tssp.serviceProviderId);
				if(cli != null)
				{
					tssp.clientInfo = cli.getClientInfo();
					instanceList.add(tssp);
				}
			}
			
			msg.instances = instanceList.toArray(new TrafficServiceSensorPayload[0]);
			responseMessage = msg;
		}

		if(msg.fetchProviders)
		{
			// The map is reset even when no configuration exists, so the reply then carries an
			// empty provider map rather than null.
			msg.providerMap = new HashMap<>();
			
			MsgTrafficServiceConfiguration config = TrafficServiceConfigurationDBContainer.getTrafficServiceConfigurationForOrganization(org.id.toString());
			
			if(config != null)
			{
				for(String providerId : config.serviceProviderIds)
				{
					TrafficServiceClient cli = TrafficServiceClientFactory.getInstance(providerId);
					if(cli != null)
					{
						TrafficServiceClientInfo info = cli.getClientInfo();
						msg.providerMap.put(providerId, info);
					}
				}
			}
			
			responseMessage = msg;
		}
		if(msg.callService)
		{
			TrafficServiceClient client = TrafficServiceClientFactory.getInstance(msg.servicePayload.serviceProviderId);
			if(client != null)
			{
				// Runs asynchronously; the service result reaches the requester through the
				// listener, not through the reply sent at the end of this method.
				client.setupRouteClient(new ServiceResponseCompletionListener(org.id.toString(), clientConnection), msg.servicePayload);

				try
				{
					SolarNetServer.ioThreadPool.submit(client); // call the service; results are delivered to the completion listener
				}
				catch(Exception ex)
				{
					Log.error("call", ex);
				}
			}
		}
		
		// Unlike fetchProviders, this lists every provider the factory knows, not only those
		// configured for the organization.
		if(	msg.fetchOrganizationSettings
				&& clientConnection != null && clientConnection.account.canCreateOrganizations)
		{
			msg.organizationSettings = TrafficServiceConfigurationDBContainer.getTrafficServiceConfigurationForOrganization(clientConnection.organization.id.toString());
			msg.providerMap = new HashMap<>();
			TrafficServiceClientFactory.getProviderMap().forEach((id,info) -> msg.providerMap.put(id, info.clientInfo));
			responseMessage = msg;
		}
		
		// Nothing is sent when no section set a reply, for example a message that only asked for
		// callService.
		if(responseMessage != null)
			clientConnection.sendSolarnetControlMessage(responseMessage);
	}

	// ITS source reading types kept for each traffic service sensor
	private static int[] trafficServiceSensorReadingTypes = new int[] 
	{
		18, 
		20, 
		17, 
		19, 
		16
	};

	/**
	 * Each traffic sensor has one sensor per reading type, with ids like "<uuid>::18". Only
	 * PhysicalSensorSource instances are renamed and saved; missing ids are skipped.
	 */
	private void updateSensorName(String trafficSensorUuid, String name)
	{
		int[] arr = trafficServiceSensorReadingTypes;
		for(int i=0,l=arr.length; i< l; i++)
		{
			int readingType = arr[i];
			
			String sensorId = trafficSensorUuid + "::" + readingType;
			
			SmartzoneSensor instance = SmartzoneSensor.getSensor(sensorId);
			if(instance != null && instance instanceof PhysicalSensorSource)
			{
				PhysicalSensorSource s = (PhysicalSensorSource)instance;
				s.source.name = name + " " + MsgItsDataSources.ItsSource.getUnits(readingType);
				s.save();
			}
		}
	}
	
	/**
	 * Removes the per-reading-type sensors built from the same "<uuid>::<type>" ids as
	 * updateSensorName.
	 */
	private void removeAssociatedDataSources(String trafficSensorUuid)
	{
		int[] arr = trafficServiceSensorReadingTypes;
		for(int i=0,l=arr.length; i< l; i++)
		{
			int readingType = arr[i];
			
			String sensorId = trafficSensorUuid + "::" + readingType;
			
			SmartzoneSensor instance = SmartzoneSensor.getSensor(sensorId);
			if(instance != null && instance instanceof PhysicalSensorSource)
			{
				SmartzoneSensor.removeSensor(sensorId);
			}
		}	
	}
	
	/**
	 * Returns the epoch millis at which the sensor should next be read, or -1 when the interval in
	 * effect is missing or not positive.
	 */
	private long calculateNextReadTime(long lastReadTime, TrafficServiceSensorPayload sensor)
	{
		boolean isOffHours = false;
		
		if(sensor.offHourSamplingStartHourZulu != null && sensor.offHourSamplingEndHourZulu != null
				&& sensor.minutesBetweenOffHourSamples != null && sensor.minutesBetweenOffHourSamples > 0)
		{
			int offHourStartLocal = DateUtil.zuluToLocalHour(sensor.offHourSamplingStartHourZulu);
			int offHourEndLocal = DateUtil.zuluToLocalHour(sensor.offHourSamplingEndHourZulu);
			int currentHourLocal = DateUtil.currentHourLocal();
			
			if(offHourEndLocal < offHourStartLocal)
			{ // wrap around. Example = start at 23, end at 7, current time is 03 = off-hours but current time is 11 is not because it is on the wrong side of midnight.
				if(currentHourLocal >= offHourStartLocal || currentHourLocal <= offHourEndLocal)
					isOffHours = true;
			}
			else
			{
				// Non-wrapping window, both ends inclusive: start 9 and end 17 makes hours 9
				// through 17 off-hours, so hour 17 uses the off-hour interval.
				if(currentHourLocal >= offHourStartLocal && currentHourLocal <= offHourEndLocal)
					isOffHours = true;
			}
		}
		
		Integer currentMinutesBetweenSamples = (isOffHours) ? sensor.minutesBetweenOffHourSamples : sensor.minutesBetweenSamples;
		
		if(currentMinutesBetweenSamples == null || currentMinutesBetweenSamples <= 0)
			return -1; // no sample time set yet, return a negative cause that's easy to sort
		
		// Example: last read at 1,000,000 ms with a 5-minute interval gives 1,000,000 + 300,000 =
		// 1,300,000.
		return lastReadTime + (currentMinutesBetweenSamples * 60 * 1000);
	}
	
	/**
	 * One polling pass. It selects the sensors this server should read, matches each with its
	 * newest reading, orders them by next read time and submits the due ones.
	 */
	private void callTrafficServices()
	{		
		Benchmarks bench = null;
		if(debug)
			bench = new Benchmarks();

		Iterator<TrafficServiceSensorPayloadDBContainer> sensorIterator = TrafficServiceSensorPayloadDBContainer.getAllInstancesIterator();
		
		if(bench != null)
			bench.mark("query sensors");
		
		Map<String, SensorInfo> candidateSensorsById =  new HashMap<String, SensorInfo>();

		sensorIterator.forEachRemaining(dbo -> 
		{
			TrafficServiceSensorPayload sensor = dbo.message;
			
			// Removed and inactive sensors are dropped before any organization lookup.
			if(sensor.isRemoved || !sensor.active)
				return;
			
			Organization org = SolarNetServer.getOrganizationById(dbo.organizationID);
			
			// The sanity log fires when the organization is local or unassigned but not
			// authoritative; only the log is affected, and the sensor is still handled.
			boolean shouldHandleOrganization = org.isAuthoritativeForUnits() 
					|| SolarNetServer.solarnetCollaborator.isOrganizationLocal(org) 
					|| org.assignedServer == null;

			if(org.isAuthoritativeForUnits() != shouldHandleOrganization)
			{
				Log.error(LOG_ID, "SANITY FAIL authoritative="
						+ org.isAuthoritativeForUnits()
						+ "  local="
						+ SolarNetServer.solarnetCollaborator.isOrganizationLocal(org)
						+ "  server="
						+ org.assignedServer
						+ "  " + org.name + "  " + org.id.toString()
						);			
			}
			
			if(!shouldHandleOrganization)
				return;

			long timeNow = System.currentTimeMillis();
			
			// A sensor is a candidate only when both dates parse and the current time lies within
			// them, inclusive; a missing date excludes it.
			Date startTime = DateUtil.parseStartYMDToLocal(sensor.startDateYMD); 
			Date endTime = DateUtil.parseEndYMDToLocal(sensor.endDateYMD);
			
			// check if the sensor is within its scheduled date range
			if((startTime != null && endTime != null) 
				&& (startTime.getTime() <= timeNow && endTime.getTime() >= timeNow))
			{
				candidateSensorsById.put(sensor.id, new SensorInfo(dbo.organizationID, sensor));
			}
		});
		
		if(bench != null)
			bench.mark("find candidate sensors (" + candidateSensorsById.size() + ")");

		// TreeMap keeps buckets in ascending time order, so the dispatch loop below can stop at
		// the first bucket that is not yet due.
		Map<Long,List<SensorInfo>> sensorsByNextReadTime = new TreeMap<>();  // sorts by key
		
		if(candidateSensorsById.size() > 0)
		{
			Iterator<TransientTrafficAwareRouteServiceReading> readingIterator = TransientTrafficAwareRouteServiceReading.getAllByDescTimeIterator();
			
			if(bench != null)
				bench.mark("query readings");
	
			// 60 * 100000 = 6,000,000 ms, which is 100 minutes.
			long cutoffTime = System.currentTimeMillis() - (60 * 100000); // 100 minutes ago
			
			while(candidateSensorsById.size() > 0 && readingIterator.hasNext())
			{
				TransientTrafficAwareRouteServiceReading reading = readingIterator.next();
				
				// Readings arrive newest first and each match removes the sensor from the
				// candidates, so only a sensor's newest reading sets its schedule.
				SensorInfo foundSensor = candidateSensorsById.remove(reading.sensorId);
				
				if(foundSensor != null)
				{
					Long nextRead = calculateNextReadTime(reading.date, foundSensor.sensor);
					List<SensorInfo> bucket = sensorsByNextReadTime.get(nextRead);
					if(bucket == null)
					{
						bucket = new ArrayList<>();
						sensorsByNextReadTime.put(nextRead, bucket);
					}
					bucket.add(foundSensor);
				}
				
				// The check comes after matching, so the first reading older than the cutoff is
				// still used before the scan stops. Sensors with only older readings stay in the
				// candidates and fall to the no-reading path.
				if(reading.date < cutoffTime)
					break;
			}
			
			if(bench != null)
				bench.mark("match readings with sensors");
	
		}
		
		// Add left over candidate sensors (no readings)
		// We use zero as last read time so that they will have the lowest value of time until next read thereby prioritizing each new sensor
		
		candidateSensorsById.values().forEach(sensorInfo -> {
			// With last read time 0 and a 5-minute interval the key is 300,000 ms after the epoch,
			// far in the past, so the sensor counts as due now. An unset interval gives -1, which
			// also sorts first.
			Long nextRead = calculateNextReadTime(0, sensorInfo.sensor);
			List<SensorInfo> bucket = sensorsByNextReadTime.get(nextRead);
			if(bucket == null)
			{
				bucket = new ArrayList<>();
				sensorsByNextReadTime.put(nextRead, bucket);
			}
			bucket.add(sensorInfo);
		});

		if(bench != null)
			bench.mark("add sensors with no readings (" + candidateSensorsById.size() + ")");
		
		if(bench != null)
		{
			StringWriter mess = new StringWriter();
			PrintWriter pw = new PrintWriter(mess);
			pw.println("Traffic Service Sensor read timings");
			pw.println(bench.format());
			pw.println();
			pw.println("time until next read    sensor");
			pw.println("---------------------   --------------------");
			sensorsByNextReadTime.forEach((t,l) -> {
				l.forEach(si -> {
					// Shows milliseconds until the next read, negative when already due, or -1 for
					// sensors without an interval.
					pw.format("%21d   %s", t >= 0 ? t - System.currentTimeMillis() : -1, si.sensor.getName() + " " + si.sensor.id);
					pw.println();
				});
			});
			pw.close();
			Log.info(LOG_ID, "Checking traffic service read schedules\n" + mess.toString());
		}
		
		// Determine if ready to read traffic service
		
		long cutoffTime = System.currentTimeMillis() + (30 * 1000); // read up to 30 seconds early
		for(Map.Entry<Long, List<SensorInfo>> e: sensorsByNextReadTime.entrySet())
		{
			// Keys up to 30 seconds in the future count as due; -1 keys sort first and always pass
			// this check.
			if(e.getKey() > cutoffTime)
				break;

			e.getValue().forEach(sensorInfo -> {

				if(debug)
					Log.debug(LOG_ID, "READY TO CALL TRAFFIC SERVICE " + sensorInfo.sensor.sensorName + " " + sensorInfo.sensor.id);
				
				// Each due sensor is bound to a fresh listener carrying its organization id, and
				// the provider client is submitted to the four-thread pool.
				TrafficServiceClient client = TrafficServiceClientFactory.getInstance(sensorInfo.sensor.serviceProviderId);
				client.setupRouteClient(new ServiceResponseCompletionListener(sensorInfo.organizationId), sensorInfo.sensor);

				try
				{
					serviceCallerThreadPool.submit(client);
				}
				catch(Exception ex)
				{
					Log.error(LOG_ID, "submitting service call to thread pool", ex);
				}
			});
		}
	}
}
