package com.seltanex.solarnet;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.File;
import java.util.ArrayList;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

/** Interface to the info object containing information about new releases.
    The main method records the latest software version for a given hardware revision. */

@Entity
public class UpdateInfo
{	private static final String LOG_ID = "UpdateInfo";
    
    @Id
    String id = "info"; // There is a single info object in the collection, with an id of "info".
    
    
    /**
	 * Strings representing the latest release version for each hardware type,
	 * e.g. "TRAFIX-1.10.4".
	 */
    public String[] traffix; // Represents the latest version for each hardware type, indexed by hardware revision (index 0 is unused)

    
    public static void main(String args[]) {
    	boolean use_production_servers = true;
    	
    	// Each validation failure exits with its own code, 1 to 4.
    	if (args.length < 3 || args.length > 4) {
    		System.out.println("usage: UpdateInfo password_file hardware_version version [test]");
    		System.exit(1);
    	}
    	
    	if (!new File(args[0]).canRead()) {
    		System.out.println("Unable to read the mongo password file.");
    		System.exit(2);
    	}
    	int hardware_revision = Integer.parseInt(args[1]);
    	// Accepts only 1..3, the slots of the traffix array. A non-numeric argument makes parseInt
    	// throw NumberFormatException outside the try, ending the run with a stack trace.
    	if (hardware_revision < 1 || hardware_revision > 3) {
    		System.out.println("Invalid hardware revision " + hardware_revision);
    		System.exit(3);
    	}
    	String version = args[2];
    	if (version.isEmpty()) {
    		System.out.println("You must specify a valid software version.");
    		System.exit(4);
    	}
    	
    	if (args.length == 4) {
    		// Any fourth argument other than "test" keeps the production servers.
    		use_production_servers = !"test".equals(args[3]);
    	}

    	try {
			String db_name = "SolarNet";
			
			ArrayList<ServerAddress> server_addresses = new ArrayList<ServerAddress>();
			if (use_production_servers) {
				server_addresses.add(new ServerAddress("mongo-1.cluster.example"));
				server_addresses.add(new ServerAddress("mongo-2.cluster.example"));
				server_addresses.add(new ServerAddress("mongo-3.cluster.example"));
			} else {
				System.out.println("Uploading information to test server");
				server_addresses.add(new ServerAddress("localhost"));
			}
			
			MongoClientOptions.Builder builder = MongoClientOptions.builder();
			builder.connectionsPerHost(48);
			builder.threadsAllowedToBlockForConnectionMultiplier(256);
			MongoClientOptions options = builder.build();
			
			ArrayList<MongoCredential> credentials = new ArrayList<MongoCredential>();
			// If the password file cannot be read, the error is only logged and the client below
			// is built with an empty credential list.
			try {
				// We have a password file.
				credentials.add(MongoCredential.createCredential("solarnet", db_name, FileUtils.slurp(args[0]).toCharArray()));
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}
			MongoClient mongo = new MongoClient(server_addresses, credentials, options);
			
			mongo.setReadPreference(ReadPreference.nearest());
			mongo.setWriteConcern(WriteConcern.MAJORITY);
			
			// Retries every 5 seconds with no upper bound, so the tool waits until the servers
			// answer rather than exiting.
			while (true) {
				try {
					mongo.getDatabase(db_name);
					break;
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, "error connection to mongo: ", ex);
					Utilities.sleep(5000);
				}
			}
			
			Morphia morphia = new Morphia();
			morphia.map(UpdateInfo.class);
			
			Datastore morphiaDS = morphia.createDatastore(mongo, db_name);
			morphiaDS.ensureCaps();
			morphiaDS.ensureIndexes();
			
			Query<UpdateInfo> query = morphiaDS.createQuery(UpdateInfo.class).filter("_id = ", "info");
			// Reads from the primary so the array being overwritten is the latest majority-written
			// copy, not a lagging secondary's.
			query.queryPrimaryOnly();
			
			UpdateInfo info = query.get();
			
			// A new object keeps the field default id "info", so saving it creates the single info
			// document the query looks for.
			if (info == null) {
				System.out.println("WARNING: unable to find info object, creating new...");
				info = new UpdateInfo();
				info.traffix = new String[] { "", "TRAFIX-1.10.4", "TRAFIX-2.8.2", "TRAFIX-3.1.4" };
			}
			// The index is the hardware revision, held to 1..3 above, so slot 0 is never written.
			// A stored array with fewer than revision+1 entries throws here; the catch below
			// prints it, nothing is saved, and the tool exits with code 5.
			info.traffix[hardware_revision] = version;
			morphiaDS.save(info);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(5);
		}
    }
    
}
