/*
 * Moves incoming unit messages from a separate MongoDB "interchange" database into the main
 * server's datastore and then applies them to assets. The constructor connects to the interchange
 * database. launchCopier starts a thread that copies and deletes messages, but only while this
 * server holds the copy lease. run() repeatedly fetches copied messages that are still unprocessed
 * and hands each one to a thread pool that calls processMessage, which updates or creates the
 * asset. A companion thread emails operators when the unprocessed backlog grows old. The volatile
 * running flag stops all three loops, and the static interchange datastore is shared by all
 * instances.
 */
package com.seltanex.solarnet;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoDatabase;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.DeleteOptions;
import org.mongodb.morphia.InsertOptions;
import org.mongodb.morphia.Morphia;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.query.UpdateOperations;

/**
 * Runs as a thread whose run() is the processing loop. The copier and the health monitor run on
 * threads of their own.
 */
public class SolarTrakMonitor extends Thread {

    private final static String LOG_ID = "ST_MONITOR";
    /**
     * Each non-empty line names one server, either as a bare host or as host::::port.
     */
    private static final File INTERCHANGE_SERVER_LIST_FILE = new File("mongo_interchange_servers.txt");
    /**
     * All three loops check this flag at the top of each pass, so clearing it stops them only
     * after the current pass finishes.
     */
    public volatile boolean running = true;
    /**
     * These static fields are overwritten on every new connection, so every instance sees the most
     * recent one.
     */
    private static MongoDatabase connectionDB;
    public static Datastore interchangeMorphiaDS;

    private static MongoClient mongo;

    private Thread stThread;

    /**
     * Pool threads use this lock so that re-checking for a new serial and creating its asset
     * happen as one step.
     */
    private final Object assetCreationLock = new Object();

    private static final String DB_NAME = "interchange";

    /**
     * When set, processMessage logs each step it takes.
     */
    public volatile static boolean debug = false;

    /**
     * Maps each serial to the System.nanoTime of its last runtime-verification request, so
     * requests are limited to one per hour per unit.
     */
    HashMap<String, Long> assetIdToLastRequestedRuntimeRevalidation = new HashMap<>();

    /**
     * The constructor blocks until the connection is built, including the getDatabase retry loop
     * below.
     */
    public SolarTrakMonitor() { makeDatabaseConnection(); }

    /**
     * Builds the server list, options and credentials, then the client, the database handle and
     * the Morphia datastore, and finally closes whatever client was there before.
     */
    private void makeDatabaseConnection() {

	// The previous client is kept here so the finally block can close it once the static field has
	// been replaced.
	MongoClient old_mongo = SolarTrakMonitor.mongo;

	try {
	    ArrayList<ServerAddress> server_addresses = new ArrayList<>();
	    if (INTERCHANGE_SERVER_LIST_FILE.exists()) {
		Log.info(LOG_ID, "Getting server list from %s", INTERCHANGE_SERVER_LIST_FILE);
		try {
		    // The catch below is outside this loop, so one bad line (for example a non-numeric
		    // port) stops the reading, but the servers already added are kept.
		    for (String line : FileUtils.slurpAsLines(INTERCHANGE_SERVER_LIST_FILE)) {
			if (!line.isEmpty()) {
			    Log.info(LOG_ID, "Adding server %s", line);
			    if (line.contains("::::")) {
				String[] parts = line.split("::::");
				server_addresses.add(new ServerAddress(parts[0], Integer.parseInt(parts[1])));
			    }
			    else {
				server_addresses.add(new ServerAddress(line));
			    }
			}
		    }
		}
		catch (Exception|Error ex) {
		    Log.error(LOG_ID, ex);
		}
		
		// This also covers the case where reading failed before any server was added.
		if (server_addresses.isEmpty()) {
		    Log.error(LOG_ID, "The list file was empty! Going with localhost as a backup.");
		    server_addresses.add(new ServerAddress("localhost")); 
		}
	    }
	    else {
		Log.info(LOG_ID, "No server list file found, going with localhost.");
		server_addresses.add(new ServerAddress("localhost")); 
	    }
	    
	    MongoClientOptions.Builder builder = MongoClientOptions.builder();
	    // The timeouts are in milliseconds: 180000 is 3 minutes to connect, and 300000 is 5
	    // minutes for server selection and for waiting on a pooled connection.
	    builder.connectTimeout(180000);
	    builder.serverSelectionTimeout(300000);
	    builder.maxWaitTime(300000);
	    // With 12 connections per host and a multiplier of 256, up to 12 × 256 = 3072 threads may
	    // wait for a connection.
	    builder.connectionsPerHost(12);
	    builder.threadsAllowedToBlockForConnectionMultiplier(256);
	    builder.writeConcern(WriteConcern.W2);
	    MongoClientOptions options = builder.build();

	    ArrayList<MongoCredential> credentials = new ArrayList<MongoCredential>();
	    try {
		// The password file content is trimmed so a trailing newline is not part of the password.
		// If the read fails, the error is logged and the client is built with no credentials.
		credentials.add(MongoCredential.createCredential("solarnet", "interchange", FileUtils.slurp("solarnet_mongo_password.txt").trim().toCharArray()));
	    }
	    catch (Exception|Error ex) {
	    	Log.error(LOG_ID, ex);
	    }

	    mongo = new MongoClient(server_addresses, credentials, options);
	    mongo.setReadPreference(ReadPreference.primary());
	    // This sets the client's default write concern after construction, on top of the W2 given
	    // in the options.
	    mongo.setWriteConcern(SolarNetServer.SOLARNET_MAX_WRITE_CONCERN);
	    // Retries every 5 s for as long as getDatabase throws, so the constructor does not return
	    // until it succeeds.
	    while (true) {
		try {
		    connectionDB = mongo.getDatabase(DB_NAME);
		    break;
		}
		catch (Exception|Error ex) {
		    Log.error(LOG_ID, "error connection to mongo: ", ex);
		    Utilities.sleep(5000);
		}
	    }


	    // Both entity classes are mapped before the datastore is created on the same client and
	    // database.
	    Morphia morphia = new Morphia();
	    morphia.map(new Class[] { InterchangeMessage.class });
	    morphia.map(new Class[] { UnitReportMessage.class });
	    interchangeMorphiaDS = morphia.createDatastore(mongo, DB_NAME);
	}
	catch(Exception ex) {
	    Log.error(LOG_ID, ex);
	}
	finally {
	    if(old_mongo != null) {
		try {
		    old_mongo.close();
		}
		catch (Exception|Error ex) {
		    Log.error(LOG_ID, ex);
		}

	    }
	}
    }
    
    
    /**
     * The copier runs on its own new thread, independent of run().
     */
    public void launchCopier() {
	new Thread(this::copyThread).start();
    }
    
    protected void copyThread() {
	Thread.currentThread().setName("SolarTrak Copier");
        
	Log.info(LOG_ID, "Solar Trak Monitor copying messages...");
	   	    
	// The query has no filter, so each pass fetches every document in the interchange collection.
	// The query and its options are reused on every pass.
	Query<InterchangeMessage> query = interchangeMorphiaDS.find(InterchangeMessage.class);
        FindOptions findopt = new FindOptions();
	findopt.readPreference(ReadPreference.primary());
	findopt.maxAwaitTime(15, TimeUnit.MINUTES);
	// Documents are fetched in batches of up to 4096 per round trip.
	findopt.batchSize(4096);
	
	while (running) {
	    boolean encountered_exception = false;
	    
	    // The lease is checked or renewed on every pass, and this is what keeps a holder's lease
	    // alive. A server without the lease polls every 15 s.
	    if (!SolarTrakCopyAuthority.aquireAuthority()) {
		// Some other server has the authority.  So we just wait around
		// until they aren't the authority anymore, and then we try
		// again.
		Utilities.sleep(15 * 1000);
		continue;
	    }
	    
	    try {
		for (InterchangeMessage message : query.fetch(findopt)) {
		    try {
			if (message == null) {
			    Log.error(LOG_ID, "fetched a null interchange message?!?!?");
			    continue;
			}
			if (message.id == null) {
			    Log.info(LOG_ID, "WTF?!?!?!? A null ID? %s", message);
			    continue;
			}

			// The receive time and the unprocessed flag are what run() and the health monitor
			// select and sort on. The original id is kept as a string.
			message.solarnet_dateReceived = System.currentTimeMillis();
			message.solarnet_processed = false;
			message.solarnet_uniqueID = message.id.toString();

			// Copy into the SolarNet database
			ObjectId old_id = message.id;
			// Clearing the id makes the save insert a new document with a new id in the main
			// datastore. The id is restored afterwards so the delete targets the original
			// interchange document.
			message.id = null;
			InsertOptions iopt = new InsertOptions();
			iopt.writeConcern(WriteConcern.W1);
			SolarNetServer.getMorphiaDS().save(message, iopt); // Save the message
			message.id = old_id;

			DeleteOptions dopt = new DeleteOptions();
			dopt.writeConcern(WriteConcern.ACKNOWLEDGED);
			// If the save throws, this line is skipped and the message stays in the interchange
			// database, so the next pass copies it again.
			interchangeMorphiaDS.delete(message, dopt); // Only delete the message if the previous step succeeds.
		    }
		    catch (MongoException ex) {
			Log.error(LOG_ID, "Encountered a mongo exception: ", ex);
			encountered_exception = true;
		    }
		    catch (Exception|Error ex) {
			Log.error(LOG_ID, "Error encountered while processing an interchange message: ", ex);	    
			encountered_exception = true;
		    }
		}		
	    }
	    catch (MongoException ex) {
		Log.warn(LOG_ID, "Got a duplicate key exception: %s", ex.toString());
	    }
	    catch (Exception ex) {
		Log.error(LOG_ID, ex);
	    }
	    
	    try {
		// The pause is 2 s after any per-message failure and 500 ms otherwise.
		if (encountered_exception) {
		    sleep(2000);
		}
		else {
		    sleep(500);
		}
	    }
	    catch (Exception ex) {
		Log.error(LOG_ID, ex);
	    }
	}
    }

    /**
     * Acts as a single lease document with the id "copy" in the main datastore. Its fields are
     * stored under "t" and "a", which the string filters below refer to.
     */
    @Entity(noClassnameStored = true)
    public static final class SolarTrakCopyAuthority {

	/**
	 * Lease length in ms. A holder must call aquireAuthority again within 60 s to keep the lease.
	 */
	public static final long PERIOD = 60000L;

	@Id
	public String id = "copy";

	@Property("t")
	public long timestamp;

	@Property("a")
	public String authoritativeServer = "";
	
	/** Tries to acquire the copy authority.
	 * 
	 *  Adds a new document to the collection if necessary, or tries to
	 *  take over the authority if its timestamp has timed out.  If another
	 *  server holds a recent authority, then it does nothing.
	 * 
	 * @return Whether this server is now the authority.
	 */
	public static boolean aquireAuthority() {

	    try {
		// The query has no filter and depends on the collection holding only the "copy" document,
		// since get() returns the first match.
		Query<SolarTrakCopyAuthority> query = SolarNetServer.getMorphiaDS().createQuery(SolarTrakCopyAuthority.class);
		FindOptions findopt = new FindOptions();
		findopt.readPreference(ReadPreference.primary());
		SolarTrakCopyAuthority authority = query.get(findopt);

		if (authority == null) {
		    // For some reason, the thing doesn't exist, so we create it, and we're the authority.
		    authority = new SolarTrakCopyAuthority();
		    authority.timestamp = System.currentTimeMillis();
		    authority.authoritativeServer = SolarNetServer.solarnetCollaborator.myHostname;
		    SolarNetServer.getMorphiaDS().save(authority);
		    Log.info(LOG_ID, "Creating the authority object");
		    return true;
		}
		else {
		    // A server that holds the authority must call this again within PERIOD (60 s) to keep
		    // it. Each accepted call by the holder rewrites "t", so the lease is renewed.
		    if ((System.currentTimeMillis() - authority.timestamp) < PERIOD) {
			// If this timestamp has not timed out, then the current authority is still the authority.
			if (!SolarNetServer.solarnetCollaborator.myHostname.equals(authority.authoritativeServer)) {
			    return false;
			}
			// The conditional update matches only if both the stored time and the holder are
			// unchanged since the read. If another server took over in between, the updated count
			// is 0 and the result is false.
			Query<SolarTrakCopyAuthority> renew_query = SolarNetServer.getMorphiaDS().createQuery(SolarTrakCopyAuthority.class);
			renew_query.filter("_id =", "copy");
			renew_query.filter("t =", authority.timestamp);
			renew_query.filter("a =", SolarNetServer.solarnetCollaborator.myHostname);
			UpdateOperations<SolarTrakCopyAuthority> renew_operations = SolarNetServer.getMorphiaDS().createUpdateOperations(SolarTrakCopyAuthority.class);
			renew_operations.set("t", System.currentTimeMillis());
			return SolarNetServer.getMorphiaDS().update(renew_query, renew_operations).getUpdatedCount() > 0;
		    }
		    else {
			// The authority has timed out!  So, to aquire the task, we try updating the timestamp on the authority object. 
			// If it all goes well, we should be the next authority.
			Query<SolarTrakCopyAuthority> update_query = SolarNetServer.getMorphiaDS().createQuery(SolarTrakCopyAuthority.class);

			// Filtering on the old timestamp makes this a compare-and-set: once the first server's
			// update changes "t", a competing server's filter no longer matches.
			update_query.filter("_id =", "copy");
			update_query.filter("t =", authority.timestamp);

			UpdateOperations<SolarTrakCopyAuthority> update_operations = SolarNetServer.getMorphiaDS().createUpdateOperations(SolarTrakCopyAuthority.class);
			update_operations.set("t", System.currentTimeMillis());
			update_operations.set("a", SolarNetServer.solarnetCollaborator.myHostname);

			// The update count is ignored here; the fresh read below decides who won.
			SolarNetServer.getMorphiaDS().update(update_query, update_operations);
			Query<SolarTrakCopyAuthority> refreshed_query = SolarNetServer.getMorphiaDS().createQuery(SolarTrakCopyAuthority.class);
			// The findopt from the first read is reused, and it is already set to read from the
			// primary.
			findopt.readPreference(ReadPreference.primary());
			authority = refreshed_query.get(findopt);

			// If another server updated it faster than us, then check who the authority is.
			// If we got it right away, then the authority will be us.
			return SolarNetServer.solarnetCollaborator.myHostname.equals(authority.authoritativeServer);		
		    }			
		}
	    }
	    catch (Exception|Error ex) {
		Log.error(LOG_ID, "error while trying to aquire the copy authority: ", ex);
		return false;
	    }
	}	
    }

    /**
     * Every 30 s, and only on the authoritative server, scans the unprocessed copied messages
     * oldest-received first and emails on a stall or on recovery.
     */
    protected void processingHealthMonitor() {
	Thread.currentThread().setName("SolarTrak Interchange Processing Health Monitor");
	ArrayList<InterchangeMessage> out_of_date = new ArrayList<>();
	HashSet<String> short_term_units = new HashSet<>();
	HashSet<String> long_term_units = new HashSet<>();
	Query<InterchangeMessage> query = SolarNetServer.getMorphiaDS().find(InterchangeMessage.class);
	query.filter("solarnet_processed", false);
	query.order("solarnet_dateReceived");
	FindOptions findopts = new FindOptions();
	findopts.readPreference(ReadPreference.primary());
	
	// This is 15 minutes in nanoseconds: 15 × 60 × 10^9 = 9 × 10^11.
	long NOTIFICATION_WINDOW = 15 * 60 * 1000000000L;
	// Starting one window in the past means the first alert is not held back, because at least 30
	// s will have passed by the first check.
	long last_notified = System.nanoTime() - NOTIFICATION_WINDOW;
	int last_notified_multiplier = 1;
	
	while (running) {
	    try {
		Utilities.sleep(30000);
		
		if (!SolarNetServer.getSolarTechOrganization().weAreTheAuthoritativeServer) {
		    continue;
		}

		for (InterchangeMessage message : query.fetch(findopts)) {
		    // A message counts as short-term late after 10 minutes (600,000 ms), and as long-term
		    // late after 30 minutes (1,800,000 ms).
		    if (System.currentTimeMillis() - message.solarnet_dateReceived > 10 * 60 * 1000) {
			out_of_date.add(message);
			short_term_units.add(message.serial);
		    }
		}

		if (!out_of_date.isEmpty()) {
		    int long_count = 0;
		    for (InterchangeMessage m : out_of_date) {
			if (System.currentTimeMillis() - m.solarnet_dateReceived > 30 * 60 * 1000) {
			    long_term_units.add(m.serial);
			    long_count++;
			}
		    }
		    // An alert needs more than 500 messages older than 10 minutes, or more than 5 older
		    // than 30 minutes.
		    if (out_of_date.size() > 500 || long_count > 5) {
			// After the first alert the multiplier becomes 4, so further alerts wait 4 × 15 = 60
			// minutes. last_notified moves only when a send succeeds, but the multiplier changes
			// even if the send fails.
			if ((System.nanoTime() - last_notified) > (NOTIFICATION_WINDOW * last_notified_multiplier)) {
			    Properties props = new Properties();
			    // Mail is sent through an SMTP server on localhost at port 25.
			    props.put("mail.smtp.host", "localhost");
			    props.put("mail.smtp.port", "25");

			    Session session = Session.getInstance(props);
			    Message message = new MimeMessage(session);
			    try {
				message.setFrom(new InternetAddress("notifications@mail.example"));
				message.setRecipient(Message.RecipientType.TO, new InternetAddress("operator@mail.example"));
				message.setSubject("Interchange Processing stalled");
				message.setText(String.format("There are %d unprocessed interchange messages from %d units at least 30 minutes old.\n"
					+ "There are %d unprocessed interchange messages from %d units at least 10 minutes old.\n"
					+ "Old units: %s", long_count, long_term_units.size(), out_of_date.size(), short_term_units.size(), long_term_units));
				Transport.send(message);
				last_notified = System.nanoTime();
			    }
			    catch (Exception ex) {
				Log.error(LOG_ID, ex);
			    }
			    last_notified_multiplier = 4;
			}
		    }
		}
		else {
		    // A recovery email is sent only if a stall alert was sent first (multiplier above 1),
		    // and resetting the multiplier makes it a one-time message.
		    if (last_notified_multiplier > 1) {
			last_notified_multiplier = 1;
			Properties props = new Properties();
			props.put("mail.smtp.host", "localhost");
			props.put("mail.smtp.port", "25");

			Session session = Session.getInstance(props);
			Message message = new MimeMessage(session);
			try {
			    message.setFrom(new InternetAddress("notifications@mail.example"));
			    message.setRecipient(Message.RecipientType.TO, new InternetAddress("operator@mail.example"));
			    message.setSubject("Interchange Processing unstalled");
			    message.setText(String.format("Interchange Processing has unstalled. There are only %d messages which are out of date short-term.", short_term_units.size()));
			    Transport.send(message);
			    last_notified = System.nanoTime();
			}
			catch (Exception ex) {
			    Log.error(LOG_ID, ex);
			}
		    }
		}
	    }
	    catch(Exception|Error ex) {
		Log.error(LOG_ID, ex);

	    }
	    finally {
		// Clearing in the finally block means each scan starts empty, even after an exception.
		out_of_date.clear();
		short_term_units.clear();
		long_term_units.clear();
	    }
	}
    }
    
    @Override
    public void run() {
	Thread.currentThread().setName("SolarTrak Monitor");
	stThread = Thread.currentThread();
		
	// Holds the messages a pool worker is still handling, so a message that is still unprocessed
	// is not submitted again when a later fetch returns it. Membership depends on
	// InterchangeMessage's equals and hashCode.
	HashSet<InterchangeMessage> processing = new HashSet<>();
	Query<InterchangeMessage> query = null;
        FindOptions findopts = new FindOptions();
	findopts.readPreference(ReadPreference.primary());
	findopts.maxAwaitTime(15, TimeUnit.MINUTES);
	
	// Create a periodic watchdog to make sure that the interchange processor is still working.
	new Thread(this::processingHealthMonitor, "SolarTrak Copier Health Monitor").start();    

	Log.info(LOG_ID, "Solar Trak Monitor starting to read messages...");
	
	while (running) {
	    // While the server is dormant, nothing is fetched and the flag is polled every 2 s.
	    if (SolarNetServer.dormant) {
		Utilities.sleep(2000);
		continue;
	    }

	    try {
		// The query is built lazily and rebuilt after any exception, because the catch below sets
		// it back to null.
		if (query == null) {
		    query = SolarNetServer.getMorphiaDS().find(InterchangeMessage.class);
		    query.filter("solarnet_processed", false);
		    // Sorts by the message's own timestamp field, unlike the health monitor, which sorts
		    // by receive time.
		    query.order("timestamp");
		}
				
		for (InterchangeMessage message : query.fetch(findopts)) {
		    // The lock is needed because pool threads remove entries from this set concurrently.
		    synchronized (processing) {
			if (processing.contains(message)) {
			    continue;
			}
			processing.add(message);								
		    }
		    SolarNetServer.solarTrakMonitorThreadPool.execute(new Runnable() {
			@Override
			public void run() {
			    try {
				long start = System.nanoTime();
				boolean success;
				// Only a successful message is marked processed and saved. A false result leaves
				// it unprocessed, so a later pass fetches it again.
				if (success = processMessage(message)) {
				    long stop = System.nanoTime();
				    message.solarnet_processed = true;
				    message.solarnet_dateProcessed = System.currentTimeMillis();
				    SolarNetServer.getMorphiaDS().save(message);
				    // 3,000,000,000 ns is 3 s, the threshold for logging a slow message.
				    if ((stop - start) > 3000000000L) {
					Log.info(LOG_ID, "Message took %.3f seconds to process: %s", ((stop - start) / 1000000000.0), message);
				    }
				}
				else {
				    long stop = System.nanoTime();
				    if ((stop - start) > 3000000000L) {
					Log.info(LOG_ID, "Message took %.3f seconds to not process: %s", ((stop - start) / 1000000000.0), message);
				    }
				}
			    }
			    catch (Exception|Error ex) {
				Log.warn(LOG_ID, "Error processing message " + message + ":\n", ex);
			    }
			    finally {
				// The message is removed whatever the outcome, so a failed or declined message can
				// be resubmitted.
				synchronized (processing) {
				    processing.remove(message);
				}
			    }			    
			}
		    });
		}
	    }
	    catch (Exception ex) {
		Log.error(LOG_ID, ex);
		query = null;
	    }
		    
	    try {
		// The loop does not wait for the submitted tasks; it just pauses 1 s between fetches.
		sleep(1000);
	    }
	    catch (Exception ex) {
		Log.error(LOG_ID, ex);		
	    }
	}
    }

    /**
     * Returns true when the message has been applied or can be dropped, and false when it must
     * stay unprocessed: the unit belongs elsewhere or could not be created.
     */
    private boolean processMessage(InterchangeMessage message) {
	final int MAX_BENCHMARK_STEPS = 10;
	// Slots 0 to 8 mark the steps and slot 9 is set in the finally block. Slots for steps skipped
	// by an early return stay 0.
	long[] benchmark_times = new long[MAX_BENCHMARK_STEPS];
	benchmark_times[0] = System.nanoTime();
	if (debug) { Log.info(LOG_ID, "Processing message for unit %s (%s)...", message.serial, message.id.toString()); }
	Asset asset = SolarNetServer.getAssetBySolarCommID(message.serial);
	benchmark_times[1] = System.nanoTime();
	if (asset == null) {
	    // A disconnect for an unknown unit needs no work, so it is treated as handled.
	    if (message.disconnect) {
		Log.warn(LOG_ID, "Got a disconnect message for %s, which we didn't know about anyway.", message.serial);
		return true;
	    }
	    // Without local control of the organization this server does not create the asset, and the
	    // message stays for another server.
	    if (!SolarNetServer.solarnetCollaborator.isOrganizationLocal(SolarNetServer.getSolarTechOrganization())) {
		// If we don't know about this unit, and we aren't in charge of the SolarTech account, then we aren't necessarily going
		// to be the owner of the new asset.
		return false;
	    }
	    
	    synchronized (assetCreationLock) {		
		// The lookup is repeated under the lock so that two threads holding messages for the same
		// new serial create it only once.
		asset = SolarNetServer.getAssetBySolarCommID(message.serial);
		if (asset == null) {
		    Log.info(LOG_ID, "Discovered new unit with the serial number %s (%s)", message.serial, message);
		    asset = newSolarTrakUnit(message);
		    if (asset == null) {
			Log.warn(LOG_ID, "Somehow creating the unit %s failed!", message.serial);
			return false;
		    }
		}
	    }
	}
	benchmark_times[2] = System.nanoTime();
	try {
	    if (SolarNetServer.solarnetCollaborator.isUnitAuthoritative(asset)) {
		try {
		    asset.authoritativeAddress(message.address);

		    if(debug) { Log.info(LOG_ID, "Processing message for unit %s: %s", asset.getName(), message); }

		    if(message.disconnect) {
			if(debug) { Log.info(LOG_ID, "Got disconnect (de-activate) message for %s", message.serial); }
			asset.setActive(false);
			asset.setAddress("");
			return true;
		    }
		    // A unit counts as in communication unless commloss is set or an arrow board payload
		    // is present but invalid. For example, commloss false with a null payload gives true.
		    asset.solartrakInCommunication(!(message.commloss || (message.arrowboard != null && !message.arrowboard.valid)));
		    asset.wanState(message.wan_state);
		    if(debug) { Log.info(LOG_ID, "    processed in-communication."); }
		    benchmark_times[3] = System.nanoTime();
		    // On commloss, only the communication state is applied; position, battery and the rest
		    // are skipped.
		    if (message.commloss) {
			return true;
		    }
		    asset.solartrakPosition(message.getPosition());	
		    benchmark_times[4] = System.nanoTime();
		    if(debug) { Log.info(LOG_ID, "    processed position."); }
		    // Update battery
		    if (message.arrowboard != null && message.arrowboard.valid && message.arrowboard.battery_voltage > 0) {
			asset.solartrakBattery(message.arrowboard.battery_voltage);
		    }
		    else if (message.voltage > 0) {
			asset.solartrakBattery(message.voltage);
		    }
		    benchmark_times[5] = System.nanoTime();
		    asset.antennaData(message.timestamp, message.sats, message.gps_strength, message.wan_rssi);
		    benchmark_times[6] = System.nanoTime();
		    if(debug) { Log.info(LOG_ID, "    processed  battery."); }
		    // Only the first matching type branch runs, so an ArrowBoard is never handled by the
		    // later branches.
		    if (asset instanceof ArrowBoard) {
			if(debug) { Log.info(LOG_ID, "Processing message for unit %s (%s)...", message.serial, message.id.toString()); }
			if (message.arrowboard != null && message.arrowboard.valid) {
			    if(debug) { Log.info(LOG_ID, "    %s: pattern == %d", message.serial, message.arrowboard.arrow); }
			    ArrowBoard ab = (ArrowBoard) asset;
			    ab.solartrakData(message.arrowboard.arrow, message.arrowboard.intensity, message.arrowboard.power);
			    benchmark_times[7] = System.nanoTime();
			    ab.solartrakConfig(message.arrowboard.lamps);
			    benchmark_times[8] = System.nanoTime();
			    if (message.arrowboard.has_ems) {
				// Each current is power divided by voltage; for example, 120 / 12 gives 10.
				ab.solartrakEmsData(message.arrowboard.battery_voltage, 
					message.arrowboard.battery_wattage / message.arrowboard.battery_voltage, 
					message.arrowboard.solar_voltage, 
					message.arrowboard.solar_wattage / message.arrowboard.solar_voltage);
			    }
			}
			else if (message.arrowboard == null) {
			    Log.info(LOG_ID, "    message.arrowboard is null");
			}
			else {
			    Log.info(LOG_ID, "    arrowboard message is not valid.");
			}
		    }
		    else if (asset instanceof MessageBoard) {
			benchmark_times[7] = System.nanoTime();
			// Don't need to do anything. It has no special information.
			benchmark_times[8] = System.nanoTime();
		    }
		    else if (asset instanceof SolarTrakUnit) {
			benchmark_times[7] = System.nanoTime();
			((SolarTrakUnit)asset).verifyInfo(message);
			benchmark_times[8] = System.nanoTime();
		    }
		    else {
			Log.error(LOG_ID, "Found a message for the unknown asset type " + asset.getClass().getName());
			benchmark_times[7] = System.nanoTime();
			benchmark_times[8] = System.nanoTime();
		    }
		    // Update Asset status based on known status codes
		    if(message.solartrak_statuses != null && !message.solartrak_statuses.isEmpty()) {
			asset.solartrakStatus(message.solartrak_statuses);
		    }
		    // Update Asset current engine hours
		    if(message.solartrak_engine_hours > 0) {
			asset.solartrakEngineHours(message.solartrak_engine_hours);
		    }

		    // Finished without a problem.
		    return true;
		}
		finally {
		    if(debug) { Log.info(LOG_ID, "    finished processing message for %s", asset.getName()); }
		}
	    }
	    else {
		if(debug) { Log.info(LOG_ID, "    we are not in charge of %s", asset.getLoggingID()); }
		benchmark_times[3] = System.nanoTime();
		benchmark_times[4] = System.nanoTime();
		benchmark_times[5] = System.nanoTime();
		benchmark_times[6] = System.nanoTime();
		benchmark_times[7] = System.nanoTime();
		benchmark_times[8] = System.nanoTime();
		try {
		    // The age limit is 20 minutes (1,200,000 ms). A repeat request for the same serial
		    // needs 1 hour (3.6 × 10^12 ns) since the last one.
		    if (System.currentTimeMillis() - message.solarnet_dateReceived > 20 * 60 * 1000) {
			if (!assetIdToLastRequestedRuntimeRevalidation.containsKey(message.serial) || System.nanoTime() - assetIdToLastRequestedRuntimeRevalidation.get(message.serial) > 60 * 60 * 1000000000L) {
			    assetIdToLastRequestedRuntimeRevalidation.put(message.serial, System.nanoTime());
			    Log.info(LOG_ID, "There's an old (%,ds) interchange message for %s (%s), asking it to verify its runtime data.", (System.currentTimeMillis() - message.solarnet_dateReceived) / 1000, message.serial, (asset != null) ? asset.getLoggingID() : "null");
			    // Asks the owning side to re-check this unit's runtime data, because its messages
			    // are going unprocessed here.
			    asset.verifyRuntimeData(true);
			}
		    }
		}
		catch (Exception|Error ex) {
		    Log.error(LOG_ID, ex);
		}		
		// Returning false leaves the message unprocessed for the server that owns the unit.
		return false;
	    }
	}
	finally {
	    benchmark_times[MAX_BENCHMARK_STEPS - 1] = System.nanoTime();
	    // Timings are logged when the whole call took over 1 s (10^9 ns).
	    if ((benchmark_times[MAX_BENCHMARK_STEPS - 1] - benchmark_times[0]) > 1000000000L) {
		Log.info(LOG_ID, "%s %s took too long:\n%s", asset.getAssetType(), asset.getLoggingID(), Utilities.formatBenchmarkTimings(benchmark_times));
	    }
	}
    }    

    /**
     * Picks the asset type from the first message in this order: message board flag, arrow board
     * flag, a serial starting with "TS-", then generic. For example, serial "TS-17" with both
     * flags false becomes a sensor, but with the message board flag set it becomes a message
     * board.
     */
    private Asset newSolarTrakUnit(InterchangeMessage msg) {
	if (msg.messageboard) {
	    Log.info(LOG_ID, "New SolarTrak Unit %s is a message board.", msg.serial);
	    Asset mb = MessageBoard.createUnit(msg);
	    return mb;
	}
	else if(msg.is_arrowboard) {
	    Log.info(LOG_ID, "New SolarTrak Unit %s is an arrow board.", msg.serial);	    
	    return ArrowBoard.createUnit(msg);
	}
	else if (msg.serial.startsWith("TS-")) {
	    Log.info(LOG_ID, "New SolarTrak unit %s is a traffic sensor", msg.serial);
	    return SolarCommSensor.createUnit(msg);
	}
	else {
	    Log.info(LOG_ID, "New SolarTrak Unit %s is a generic solartrak unit.", msg.serial);
	    return SolarTrakUnit.createUnit(msg);	    
	}
    }
    
    /**
     * Returns the interchange datastore from the most recent connection.
     */
    public static Datastore getInterchangeMorphiaDS() { return interchangeMorphiaDS; }
}
