package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;

/**
 * The nightly SmartZone billing loop (BillingManager.mainLoop) run as it runs in the server, with
 * the interchange database on an in-memory MongoDB. The local clock is set through the default
 * time zone, so 22:00 comes a moment after the start.
 */
public class BillingManagerTest
{
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** Makes the local time read the given time of day now. */
	private static void setLocalTime(long msOfDay)
	{
		long offset = Math.floorMod(msOfDay - System.currentTimeMillis() % DAY, DAY);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset >= DAY / 2 ? offset - DAY : offset), "billing-test"));
	}

	private static void startLoop()
	{
		Thread t = new Thread(new BillingManager()::mainLoop, "billing-test");
		t.setDaemon(true);
		t.start();
	}

	/** A SmartZone organization on plan PRO, with one user per flag (true: a SmartZone user). */
	private static Organization organization(Datastore ds, String name, Organization master, boolean... smartzoneUsers)
	{
		Organization o = new Organization();
		o.id = new ObjectId();
		o.name = name;
		o.masterOrganization = (master == null ? o : master).id.toString();
		o.smartzoneEnabled = true;
		o.smartzonePlan = "PRO";
		SolarNetServer.organizations.put(o.id.toString(), o);
		for (boolean smartzone : smartzoneUsers) {
			UserAccount user = new UserAccount();
			user.organizationID = o.id.toString();
			user.smartzoneUser = smartzone;
			ds.save(user);
		}
		return o;
	}

	private static long billedUsers(String organization)
	{
		return SolarTrakMonitor.interchangeMorphiaDS.createQuery(InterchangeSubscription.class).filter("organization =", organization)
				.filter("plan =", "SZ-PRO-USERS").filter("test =", false).get().quantity;
	}

	@Test
	public void billsOnceAt22AndOnceAtAStartAfter22ThenWaits() throws Exception
	{
		MongoServer mongo = new MongoServer(new MemoryBackend());
		InetSocketAddress at = mongo.bind();
		SolarTrakMonitor.interchangeMorphiaDS = new Morphia().createDatastore(new MongoClient(at.getHostString(), at.getPort()), "interchange");
		SolarNetServer.solarnetCollaborator = new SolarNetCollaborator();
		Datastore ds = new Morphia().createDatastore(new MongoClient(at.getHostString(), at.getPort()), "solarnet");
		for (String name : new String[] { "morphiaDS", "smartzoneMorphiaDS" }) {
			Field f = SolarNetServer.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, ds);
		}
		// the counts of a master organization take in its own users and its sub-organizations'
		organization(ds, "Solo Works", null, true, true);
		organization(ds, "Road Crew", organization(ds, "Paving Co", null, true), true, true, false);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			// the leader, waiting when the clock reaches 22:00
			System.setOut(new PrintStream(log, true, "UTF-8"));
			SolarNetServer.solarnetCollaborator.weAreTheLeader = true;
			setLocalTime(22 * 60 * 60 * 1000L - 1500);
			startLoop();
			Thread.sleep(4000);
			assertEquals(1, log.toString("UTF-8").split("Doing a billing loop\\.", -1).length - 1);
			assertEquals(2, billedUsers("Solo Works"));
			assertEquals(3, billedUsers("Paving Co"));

			// a node that is not the leader, started after 22:00: one completion record (and its test copy)
			SolarNetServer.solarnetCollaborator.weAreTheLeader = false;
			InterchangeBillingComplete.deleteAll("smartzone");
			startLoop();
			Thread.sleep(2000);
			assertEquals(2, SolarTrakMonitor.interchangeMorphiaDS.getCount(InterchangeBillingComplete.class));
		} finally {
			System.setOut(out);
			String text = log.toString("UTF-8");
			out.print(text.substring(0, Math.min(text.length(), 20000)));
		}
	}
}
