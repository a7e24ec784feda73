/*
 * Accepts incoming connections, hands each one to a pooled worker thread, and has that worker
 * answer a TCPMUX-style service-name line, authenticate the client, then run a SecureProtocol
 * session whose numbered channels feed the info, librarian, source, display-driver and scheduler
 * services. start() does its setup on a background thread: it starts worker zero, begins
 * listening, builds or tears down connectionless protocols from a config directory, then starts
 * the other workers with growing pauses. Workers share the ThreadPool, the challenge replay table
 * and the static DisplayController.dc services. A worker gets a connection through connect and
 * gives it back through disconnect, both under its lock.
 */
package com.seltanex.server;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.librarian.LibrarianServer;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionListener;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;
import com.seltanex.net.ThreadPoolThread;
import com.seltanex.protocols.connectionless.ConnectionlessProtocol;
import com.seltanex.protocols.control.ControlAuthenticationPacket;
import com.seltanex.protocols.control.ControlCreateUserPacket;
import com.seltanex.protocols.control.ControlDestroyUserPacket;
import com.seltanex.protocols.control.ControlListUserPacket;
import com.seltanex.protocols.control.ControlLoggingTagPacket;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.control.ControlSwitchUserPacket;
import com.seltanex.protocols.control.ControlUserRoleQueryPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoPingPacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.scheduler.SchedulerServer;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.FileUtils;
import com.seltanex.util.NativeAESInputStream;
import com.seltanex.util.NativeAESOutputStream;
import com.seltanex.util.SerialWorkQueue;
import com.seltanex.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Instances of this class accept TCPMUX connections and handles the protocol
 * handshake for solartech protocols and encryption.
 */
public class Server implements ConnectionListener {

    /**
     * Sets both the pool size and the length of serverThreads, so at most this many TCP sessions
     * run at once; newConnection refuses any more.
     */
    private static final int THREAD_COUNT = 16;
    
	private static final String LOG_ID = "SERVER";

	private ThreadPool threadPool;

	private final DirectConnectionManager connectionManager;

	public LibrarianServer librarianServer;
	
	/**
	 * Each subdirectory describes one connectionless protocol through its hosts, ports, options
	 * and key files; a file named teardown inside it selects removal instead of setup.
	 */
	private static final File CONNECTIONLESS_CONFIG_DIR = new File("/etc/connectionless");

	/**
	 * Filled by setupConnectionlessProtocol only after the protocol's connect(-1) has returned.
	 */
	public final ArrayList<ConnectionlessProtocol> connectionlessProtocols = new ArrayList<ConnectionlessProtocol>();
	
	/**
	 * A slot stays null until start() reaches that index, so suspendAllPacketSending and
	 * resumeAllPacketSending skip null entries.
	 */
	private final ServerThread[] serverThreads = new ServerThread[THREAD_COUNT];
	
	/**
	 * One store shared by every connectionless protocol; teardown clears a protocol's entries from
	 * it using that protocol's hosts and ports.
	 */
	private final FilesystemBackedLongTermStorage longTermStorage =
			new FilesystemBackedLongTermStorage("/etc/solartech/long_term_storage");
	

	public Server(DirectConnectionManager cm, LibrarianServer ls) {
		connectionManager = cm;
		librarianServer = ls;
	}

	/**
	 * Returns at once; all startup work runs on a new thread, so the workers come up over several
	 * minutes after this call.
	 */
	public void start() {

		Runnable r = new Runnable() {

			@Override
			public void run() {

				// The pool is built before listen() below, so newConnection finds it when the
				// first connection arrives.
				threadPool = new ThreadPool(THREAD_COUNT);

				// Create thread zero ASAP (the same thread as any other)
				ServerThread t = new ServerThread();
				t.setName("ServerThread-0");
				serverThreads[0] = t;
				threadPool.setThread(0, t);
				t.start();

				try {
					// A listen failure is only logged and printed; startup goes on with the
					// connectionless protocols and the other workers.
					connectionManager.listen(Server.this, 1, false, null);
				}
				catch (IOException ex) {
					Log.warn(LOG_ID, ex);
					System.out.println("Server.start: unable to listen on server port! " + ex);
				}

                try {
					// Bring up any connectionless protocols
                    if (!CONNECTIONLESS_CONFIG_DIR.exists()) {
                        CONNECTIONLESS_CONFIG_DIR.mkdirs();
                    }
					// buildup and teardown each catch their own errors, so a bad directory does
					// not stop the loop; the outer catch only covers the listing and the
					// canonical-path lookup.
					for( File dir : CONNECTIONLESS_CONFIG_DIR.listFiles()) {
						String path = dir.getCanonicalPath();
	                    File teardown = new File(path+"/teardown");
	                    if (teardown.exists()) {
	                        teardownConnectionlessProtocol(dir);
	                    } else {
	                        buildupConnectionlessProtocol(dir);
	                    }
					}
				} catch (Exception | Error ex) {
                    Log.error(LOG_ID, ex);
				}

				// Worker i sleeps 10 s plus 10 s times i/2 after starting, so the pauses run 10,
				// 20, 20, 30, 30 s and so on; worker 15 starts about 630 s after worker 1.
				for (int i = 1; i < THREAD_COUNT; ++i) {

					t = new ServerThread();
					t.setName("ServerThread-" + i);
					serverThreads[i] = t;
					threadPool.setThread(i, t);
					t.start();

					try {
						Thread.sleep(1000 * 10 + ((i/2) * 1000 * 10));
					}
					catch (Exception ex) {
                        Log.error(LOG_ID, ex);
					}

				}

			}

		};

		new Thread(r).start();

	}

    /**
     * Any missing file, unparsable port or constructor failure is caught below, so that directory
     * is skipped without bringing up a protocol.
     */
    private void buildupConnectionlessProtocol(File dir) {
        try {
            Log.info(LOG_ID, "Processing connectionless config directory %s", dir.getName());

            String path = dir.getCanonicalPath();

            // String.split drops trailing empty strings, so a final newline is harmless; a blank
            // line between entries or a carriage return makes parseInt throw and aborts this
            // directory.
            String[] hosts = FileUtils.slurp(path+"/hosts").split("\n");
            
            String[] ports = FileUtils.slurp(path+"/ports").split("\n");
            
            String[] options = FileUtils.slurpAsLines(new File(path+"/options"));

            int[] port_numbers = new int[ports.length];
            for (int i = 0; i < ports.length; i++) {
                port_numbers[i] = Integer.parseInt(ports[i]);
            }

            byte[] server_key = FileUtils.slurpDataAnyway(new File(path+"/server_key"));
            // An empty result becomes null, so the protocol gets no key at all rather than a
            // zero-length one; the IV and signing key below follow the same rule.
            server_key = server_key.length > 0 ? server_key : null;

            byte[] server_iv = FileUtils.slurpDataAnyway(new File(path+"/iv"));
            server_iv = server_iv.length > 0 ? server_iv : null;

            byte[] server_sk = FileUtils.slurpDataAnyway(new File(path+"/signing_key"));
            server_sk = server_sk.length > 0 ? server_sk : null;

            String name = dir.getName();
            
            // Packets for this protocol go under a directory named after its config directory, for
            // example /trafix/packets/alpha/ for a directory named alpha.
            String packet_dir = String.format("/trafix/packets/%s/", name);
            File pd = new File(packet_dir);
            if (!pd.exists()) {
                Log.info(LOG_ID, "Creating packet directory %s", packet_dir);
                pd.mkdirs();
            }

            // Only a line that is exactly bind_to_ethernet=true turns binding on; other option
            // lines are ignored here.
            boolean bind_to_ethernet = false;
            for (String option : options) {
                if ("bind_to_ethernet=true".equals(option)) {
                    bind_to_ethernet = true;
                }
            }

            Log.info(LOG_ID, "initializing connectionless protocol %s", name);
            ConnectionlessProtocol cp =
                new ConnectionlessProtocol(
                    longTermStorage,
                    hosts,
                    port_numbers,
                    server_key,
                    server_iv,
                    server_sk,
                    connectionManager,
                    bind_to_ethernet,
                    packet_dir,
                    new SerialWorkQueue<>(1024));

            Log.info(LOG_ID, "Setting up the connectionless protocol %s", name);
            setupConnectionlessProtocol(cp);
            Log.info(LOG_ID, "Finished setting up the connectionless protocol %s", name);
        } catch (Exception | Error ex) {
            Log.error(LOG_ID, "Exception encountered while processing "+dir, ex);
        }
    }
    
    /**
     * Reads the same hosts and ports files as buildup, because clearData locates the stored
     * entries by them.
     */
    private void teardownConnectionlessProtocol(File dir) {
        try {
            Log.info(LOG_ID, "Removing connectionless config directory %s", dir.getName());

            String protocolName =  dir.getName();
            String settingsPath = dir.getCanonicalPath();
            String packetPath = String.format("/trafix/packets/%s/", protocolName);
            
            String[] hosts = FileUtils.slurp(settingsPath+"/hosts").split("\n");
            String[] portStrings = FileUtils.slurp(settingsPath+"/ports").split("\n");

            int[] ports = new int[portStrings.length];
            // Unlike buildup, an unparsable port does not abort; that slot keeps the default 0 and
            // teardown goes on.
            for (int i = 0; i < portStrings.length; i++) {
                try {
                    ports[i] = Integer.parseInt(portStrings[i]);
                } catch (NumberFormatException e) {}
            }
            
            // Remove the data we put in long-term storage.
            ConnectionlessProtocol.clearData(longTermStorage, hosts, ports, packetPath);
            
            // Remove cached packets
            new File(packetPath).delete();

            // Remove config dir
            File[] settings = dir.listFiles();
            // Only plain files are deleted; subdirectories are left in place.
            if (settings != null && settings.length > 0) {
                for(File setting:settings) {
                    if (!setting.isDirectory()) setting.delete();
                }
            }
            
            dir.delete();
            
            Log.info(LOG_ID, "Finished tearing down the connectionless protocol %s", protocolName);
        } catch (Exception | Error ex) {
            Log.error(LOG_ID, "Exception encountered while tearing down "+dir, ex);
        }
    }
    
    /**
     * Uses the same channel layout as a ServerThread (control 0, info 1, librarian 2, source 3,
     * driver i at 16+i, scheduler i at 32+i), then registers a second set at 257, 258, 259, 272+i
     * and 288+i as high priority. Here the control protocol has no listener.
     */
    private void setupConnectionlessProtocol(ConnectionlessProtocol protocol) {
        EmbededLibrarianProtocol lp;
        EmbededInfoProtocol ip;
        EmbededSourceProtocol srcp;
        EmbededDisplayDriverProtocol ddp;
        EmbededSchedulerProtocol sp;


        ControlProtocol cp = new ControlProtocol(protocol, 0);
		protocol.setControlProtocol(cp);

        ip = new EmbededInfoProtocol(protocol, 1);
        ip.addListener(DisplayController.dc.infoDaemon.getProtocolThread(ip));
		protocol.setInfoProtocol(ip);

        lp = new EmbededLibrarianProtocol(protocol, 2);
        lp.addListener(librarianServer.getThread());
		protocol.setLibrarianProtocol(lp);

        srcp = new EmbededSourceProtocol(protocol, 3);
        srcp.addListener(DisplayController.dc.sourceDaemon.getProtocolHandler(srcp));
		protocol.setSourceProtocol(srcp);

        // Channel numbers follow the array index, so with three drivers they take channels 16, 17
        // and 18.
        DisplayDriver[] drivers = DisplayController.dc.displayDrivers;
        for (int i = 0; i < drivers.length; i++){
            ddp = new EmbededDisplayDriverProtocol(protocol, 16 + i);
            ddp.addListener(drivers[i].getProtocolThread());
            protocol.setDisplayDriverProtocol(ddp, i);
        }

        SchedulerServer[] schedulers = DisplayController.dc.schedulerServers;
        for (int i = 0; i < schedulers.length; i++){
            sp = new EmbededSchedulerProtocol(protocol, 32 + i, schedulers[i].getProtocolThread());
            protocol.setSchedulerProtocol(sp, i);
        }

        ip = new EmbededInfoProtocol(protocol, 257);
        ip.addListener(DisplayController.dc.infoDaemon.getProtocolThread(ip));
        protocol.setHighPriorityInfoProtocol(ip);

        lp = new EmbededLibrarianProtocol(protocol, 258);
        lp.addListener(librarianServer.getThread());
        protocol.setHighPriorityLibrarianProtocol(lp);

        srcp = new EmbededSourceProtocol(protocol, 259);
        srcp.addListener(DisplayController.dc.sourceDaemon.getProtocolHandler(srcp));
        protocol.setHighPrioritySourceProtocol(srcp);

        drivers = DisplayController.dc.displayDrivers;
        ArrayList<EmbededDisplayDriverProtocol> ddps = new ArrayList<EmbededDisplayDriverProtocol>();
        for (int i = 0; i < drivers.length; i++){
            ddp = new EmbededDisplayDriverProtocol(protocol, 272 + i);
            ddp.addListener(drivers[i].getProtocolThread());
            protocol.setHighPriorityDisplayDriverProtocol(ddp, i);
            ddps.add(ddp);
        }

        schedulers = DisplayController.dc.schedulerServers;
        ArrayList<EmbededSchedulerProtocol> sps = new ArrayList<EmbededSchedulerProtocol>();
        for (int i = 0; i < schedulers.length; i++){
            sp = new EmbededSchedulerProtocol(protocol, 288 + i, schedulers[i].getProtocolThread());
            protocol.setHighPrioritySchedulerProtocol(sp, i);
            sps.add(sp);
        }

        // Called only after every channel is registered, so the protocol is complete when it
        // connects.
        protocol.connect(-1);

        connectionlessProtocols.add(protocol);

        // By this point ip, srcp and lp hold the high-priority instances, so only those get
        // connectionOpened here, together with the high-priority driver and scheduler lists.
        ip.connectionOpened();
        srcp.connectionOpened();
        lp.connectionOpened();

        for (EmbededDisplayDriverProtocol p : ddps) {
            if (p != null)
                p.connectionOpened();
        }

        for (EmbededSchedulerProtocol p : sps) {
            if (p != null)
                p.connectionOpened();
        }
    }


	/**
	 * Gets called when a new connection is received from the connection
	 * manager.
	 */
	@Override
	public void newConnection(ConnectionManagerConnection c) {

		// With no free worker the connection is closed, and verifyOpenConnections then sleeps 30 s
		// on the caller's thread while it looks for dead sessions to free.
		if ( threadPool.availableThreadCount() <= 0 ) {
			Log.info(LOG_ID, "newConnection: discarding connection because we do not have any available threads to handle it.");
			c.close();
			verifyOpenConnections();
			return;
		}

		try {
			Log.info(LOG_ID, "newConnection: assigning a thread to the new connection.");
			// If assigning fails with an IOException, the connection is closed here so it is not
			// left open.
			threadPool.assignThread(c);
		}
		catch (IOException ex) {
			Log.warn(LOG_ID, ex);
			System.out.println("LibrarianServer.newConnection: Error! " + ex);
			c.close();
		}

	}

	/**
	 * Sends ping packets to all of the remote connections. It waits 30 seconds
	 * and then disconnects idle threads that did not respond to the ping. This
	 * will hopefully free any threads that are left with dead connections.
	 */
	private void verifyOpenConnections() {

		// First pass: pingRemote sends a ping only on workers whose protocol is connected; a reply
		// updates that worker's lastPingTime through its PingListener.
		for (ServerThread t : serverThreads) {
			try {
				t.pingRemote();
			}
			catch (Exception ex) {
                Log.error(LOG_ID, ex);
			}
		}

		Utilities.sleep(30 * 1000);

		// Second pass: a worker whose last ping reply is more than 30 s old is disconnected; for
		// example, 45,000 ms is over 30,000, so that worker is freed. A worker that has never
		// received a ping is measured from its construction time.
		for (ServerThread t : serverThreads) {
			try {
				if (t.getTimeSinceLastPing() > 30 * 1000) {
					try {
                        Log.info(LOG_ID, "    closing connection because the last ping time was %.1fms ago", t.getTimeSinceLastPing() / 1000.0);
						t.disconnect();
					}
					catch (Exception ex) {
                        Log.error(LOG_ID, ex);
					}
				}
			}
			catch (Exception ex) {
                Log.error(LOG_ID, ex);
			}
		}

	}

	/**
	 * The single-line answers to a requested service name: '+' accepts it and '-' refuses it.
	 */
	private static final byte[] NEGATIVE_RFC1078_RESPONSE = {'-', '\r', '\n'};
	private static final byte[] POSITIVE_RFC1078_RESPONSE = {'+', '\r', '\n'};

	/**
	 * One worker per pool slot; its SecureProtocol and channel listeners are built once and reused
	 * for every connection the worker serves.
	 */
	private class ServerThread extends Thread implements ThreadPoolThread {

		/**
		 * Guards connection between connect, disconnect and the wait in run, which may run on
		 * different threads.
		 */
		private final Object connectLock = new Object();

		private Connection connection = null;

		private ThreadPool threadPool = null;

		private final SecureProtocol protocol;

		/**
		 * Set only by a successful handshake; the administrator and root checks in Controller use
		 * it.
		 */
		private AuthCredential.Pass loginAccount ;

		/**
		 * Set only by switch-user or authentication control packets; userRoleQueryPacket reads it.
		 */
		private AuthCredential.Pass account ;
		
		private ControlPacketHandler controlPacketHandler ;
		
		/**
		 * Starts at construction time, so a worker that has never received a ping ages from when
		 * it was built.
		 */
		private long lastPingTime = System.nanoTime();

		class PingListener extends InfoPacketHandler {
			@Override public void ping(InfoPingPacket infoPingPacket) {
				lastPingTime = System.nanoTime();
			}
		}

		public long getTimeSinceLastPing() {
			// Turns nanoseconds into milliseconds; for example, 45,000,000,000 ns gives 45,000 ms.
			return (System.nanoTime() - lastPingTime) / (1000 * 1000);
		}

		public void pingRemote() throws IOException {
			if (protocol.connected())
				protocol.infoProtocol.ping(true);
		}

		/**
		 * Builds the same base channel layout as setupConnectionlessProtocol, adds a Controller on
		 * control channel 0, and adds a PingListener next to the info daemon on channel 1.
		 */
		public ServerThread() {

			protocol = new SecureProtocol(connectionManager, true, false);
                        
                        ControlProtocol cp = new ControlProtocol(protocol, 0) ;
                        cp.addListener( controlPacketHandler = new Controller()) ;
                        protocol.setControlProtocol(cp);
                        
			EmbededInfoProtocol ip = new EmbededInfoProtocol(protocol, 1);
			ip.addListener(DisplayController.dc.infoDaemon.getProtocolThread(ip));
			ip.addListener(new PingListener());
			protocol.setInfoProtocol(ip);

			EmbededLibrarianProtocol lp = new EmbededLibrarianProtocol(protocol, 2);
			lp.addListener(librarianServer.getThread());
			protocol.setLibrarianProtocol(lp);

			EmbededSourceProtocol srcp = new EmbededSourceProtocol(protocol, 3);
			srcp.addListener(DisplayController.dc.sourceDaemon.getProtocolHandler(srcp));
			protocol.setSourceProtocol(srcp);

			DisplayDriver[] drivers = DisplayController.dc.displayDrivers;
			for (int i = 0; i < drivers.length; i++){
				EmbededDisplayDriverProtocol ddp = new EmbededDisplayDriverProtocol(protocol, 16 + i);
				ddp.addListener(drivers[i].getProtocolThread());
				protocol.setDisplayDriverProtocol(ddp, i);
			}

			SchedulerServer[] schedulers = DisplayController.dc.schedulerServers;
			for (int i = 0; i < schedulers.length; i++){
				EmbededSchedulerProtocol sp = new EmbededSchedulerProtocol(protocol, 32 + i, schedulers[i].getProtocolThread());
				protocol.setSchedulerProtocol(sp, i);
			}
		}

		@Override
		public void run() {

			byte[] line = new byte[64];
			// The Java platform requires SHA-1 in every implementation, so this catch is not
			// expected to run.
			MessageDigest sha = null;
			try {
				sha = MessageDigest.getInstance("SHA-1");
			}
			catch (Exception ex) {
                Log.warn(LOG_ID, ex);
				ex.printStackTrace();
			}
			SecureRandom random = new SecureRandom();
			
			InputStream in = null;
			OutputStream out = null;

			// Each pass waits for a connection, selects a service, authenticates, runs the session
			// and disconnects; every exit path ends in disconnect, which hands the worker back to
			// the pool.
			while (true) {

				try {

                    Log.info(LOG_ID, "ServerThread.run: waiting for connection.");

					synchronized(connectLock) {
						// The loop re-checks connection after each wakeup; an interrupt is logged
						// and the worker keeps waiting.
						while (connection == null) {
							try {
								connectLock.wait();
							}
							catch (InterruptedException ex) {
                                Log.warn(LOG_ID, ex);
								ex.printStackTrace();
							}
						}
						// fall through.
					}

					InputStream ein = null;
					OutputStream eout = null;
					String username = "";

					// Only t[0] and t[1] are written, marking when the connection arrived and when
					// service selection finished.
					long t[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

					if (connection instanceof ConnectionManagerConnection) {
                        Log.info(LOG_ID, "ServerThread.run: got a connection from " + ((ConnectionManagerConnection)connection).getRemoteAddress());
					}

					in = connection.getInputStream();
					// Replies are buffered, and every reply is followed by flush, so each one is
					// sent whole before the next read.
					out = new BufferedOutputStream(connection.getOutputStream(), 4096);

					if (connection instanceof ConnectionManagerConnection) {
						DiskLog.log("Received a connection from " + ((ConnectionManagerConnection)connection).getRemoteAddress());
					}

					t[0] = System.currentTimeMillis();

					// Only the first len bytes of line are compared against each service name.
					int len = FileUtils.readLine(in, line);
					boolean secure;

					// HELP lists the three accepted service names and then ends the connection
					// without any authentication.
					if (Utilities.isStringEqual("HELP", line, 0, len)) {
						out.write("solartech1\r\n".getBytes("US-ASCII"));
						out.write("solartech1-insecure\r\n".getBytes("US-ASCII"));
						out.write("solartech2\r\n".getBytes("US-ASCII"));
						out.flush();
						disconnect();
                        Log.info(LOG_ID, "client asked for TCPMUX help, disconnected.");
						continue;
					}
					else if (Utilities.isStringEqual("solartech1", line, 0, len)) {
						out.write(POSITIVE_RFC1078_RESPONSE);
						out.flush();
						secure = true;
                        Log.info(LOG_ID, "client asked for solartech1");
					}
					else if (Utilities.isStringEqual("solartech1-insecure", line, 0, len)) {
						out.write(POSITIVE_RFC1078_RESPONSE);
						out.flush();
						secure = false;
                        Log.info(LOG_ID, "client asked for solartech1-insecure");
					}
					else if (Utilities.isStringEqual("solartech2", line, 0, len)) {
						out.write(POSITIVE_RFC1078_RESPONSE);
						// The version-2 service also sends the device MAC address in plaintext, on
						// its own line after the '+' reply.
						out.write(InformationDaemon.getMACAddress().getBytes("US-ASCII"));
						out.write("\r\n".getBytes("US-ASCII"));
						out.flush();
						secure = true;
                        Log.info(LOG_ID, "client asked for solartech2");
					}
					else {
						// Any other name is refused with '-'; continue returns the worker to
						// waiting.
						out.write(NEGATIVE_RFC1078_RESPONSE);
						out.flush();
						disconnect();
                        Log.info(LOG_ID, "client asked for \"%s\"; sent a negative response and termianted the connection", new String(line));
						continue;
					}

					t[1] = System.currentTimeMillis();


					// Challenge-response with up to four attempts; each attempt reads a 16-byte
					// salt, a username and an 11-byte confirmation, then answers with one status
					// byte: 0 success, 1 clock skew, 2 replayed nonce, 3 bad user or password.
					// Statuses 1 to 3 are followed by the server time as a long.
					if (secure) {

						byte[] confirmation = new byte[11];
						boolean secure_negotiation_failed = true;

						// The server and client have four tries to authenticate.  If more than 3 authentication errors occur then the server will close the connection for that thread.
						retry_for:
						for (int retryIndex = 0; retryIndex < 4; retryIndex++) {

							byte[] salt = new byte[16]; // time||nonce
							FileUtils.readFully(in, salt);
							
							long salt_time = Utilities.parseLong(salt, 0, true);
							// The window is 5 * 60 * 1000 = 300,000 ms in either direction; a
							// client clock 6 minutes slow gives 360,000, so it gets status 1 and
							// the server time.
							if (Math.abs(salt_time - System.currentTimeMillis()) > 5 * 60 * 1000) { // challenge is older/later than 5 minutes
								out.write(1);
								FileUtils.writeLong(out, System.currentTimeMillis());
								out.flush();
                                Log.info(LOG_ID, "client time was too far off (diff=%d)", (salt_time-System.currentTimeMillis())/1000);
								
								// NOTE: we need to read all the same things that we write out
								// so that the client doesn't receive a "connection closed" exception
								username = FileUtils.readUTF(in);
								FileUtils.readFully(in, confirmation);
								
								continue retry_for;
							}
							
							long salt_rand = Utilities.parseLong(salt, 8, true);
							try {
								// The table is shared by all workers, so the check and the insert
								// happen together under its lock, and a nonce is refused if any
								// worker has already recorded it.
								synchronized(challenges_seen) {
									for (long l : challenges_seen)
										if (l == salt_rand) throw new AlreadySeenRandomBytesException();
									challenges_seen[challenges_seen_index] = salt_rand;
									challenges_seen_index = (challenges_seen_index + 1) % challenges_seen.length;
								}
							}
							catch (AlreadySeenRandomBytesException e) {
								out.write(2);
								FileUtils.writeLong(out, System.currentTimeMillis());
								out.flush();
                                Log.info(LOG_ID, "The client sent a challenge which we've already seen."); 

								// NOTE: we need to read all the same things that we write out
								// so that the client doesn't receive a "connection closed" exception
								username = FileUtils.readUTF(in);
								FileUtils.readFully(in, confirmation);

								continue retry_for;
							}

							// The username arrives in plaintext, before any key exists.
							username = FileUtils.readUTF(in);
							AuthCredential.Pass pass = AuthCredential.getAccount(username);
							if (pass == null) {
                                Log.info(LOG_ID, "the client tried to use a non-existent username"); 
								reportBadAuth(out);
								continue retry_for;
							}

							// The key is the first 16 bytes of SHA-1 over password, username and
							// salt in that order; digest(salt) also resets sha, so the next
							// attempt starts clean.
							sha.update(pass.password.getBytes("UTF-8"));
							sha.update(username.getBytes("UTF-8"));
							byte[] key_data = Arrays.copyOf(sha.digest(salt), 16);
							
							new SecretKeySpec(key_data, "AES");
							// From here the client's bytes are decrypted with the client-to-server
							// IV; a key built from the wrong password yields bytes that fail the
							// check below.
							ein = new BufferedInputStream(new NativeAESInputStream(key_data, SecureProtocol.CLIENT_SERVER_INITIALIZATION_VECTOR, in), 4096);
							
							FileUtils.readFully(ein, confirmation);

							// 11 is the length of All is well; a mismatch gives status 3 and uses
							// up one attempt.
							if (!Utilities.isStringEqual("All is well", confirmation, 0, 11)) {
								reportBadAuth(out);
                                Log.info(LOG_ID, "Confirmation string is wrong: \"%s\"", Utilities.arrayToString(confirmation));
								continue retry_for;
							}

							loginAccount = pass;
							// Status 0 is sent in plaintext, then the server proves it has the
							// same key by sending All is well and its highest protocol version
							// through the server-to-client stream.
							out.write(0);
							eout = new NativeAESOutputStream(key_data, SecureProtocol.SERVER_CLIENT_INITIALIZATION_VECTOR, out);
							eout.write("All is well".getBytes("US-ASCII"));
							eout.write(SecureProtocol.getMaxProtocolVersion());
							eout.flush();
							secure_negotiation_failed	= false;
                            Log.info(LOG_ID, "the client authenticated successfully, we sent off the confirmation string and protocol version (%d).", SecureProtocol.getMaxProtocolVersion());

							break retry_for;

						} // for

						// Reached after four failed attempts, or after a break that left the flag
						// set; the connection is closed and the worker waits for the next one.
						if (secure_negotiation_failed) {
							disconnect(); // close the incomming connection now as we've failed the security negotiation
							continue;
						}
					} else { // insecure
						// Username and password arrive in plaintext and are compared directly with
						// the stored password; no key or encryption is used on this path.
						username = FileUtils.readUTF(in);
						String password = FileUtils.readUTF(in);
						AuthCredential.Pass pass = AuthCredential.getAccount(username);
						if (pass == null || !password.equals(pass.password)) {
							// On failure the client gets status 1 and a zero byte, and then the
							// BadAuthException handler below also sends status 3 with the server
							// time before disconnecting.
							byte[] success = {1,0};
							out.write(success);
							out.flush();
                            Log.info(LOG_ID, "bad username (\"%s\") or password", username);
							throw new BadAuthException();
						}
						loginAccount = pass;
						// A success reply is a zero status followed by a newline; the session then
						// uses the raw streams.
						byte[] success = {0, '\n'};
						out.write(success);
						out.flush();
						eout = out;
						ein = new BufferedInputStream(in, 512);
                        Log.info(LOG_ID, "insecure authentication successful");
					}

                    Log.info(LOG_ID, "going into the main protocol loop");
					// The packet delay is -1 for secure sessions and 10 for insecure ones; TCP
					// no-delay is on only when the configuration value is exactly true.
					protocol.connect(
							connection, // connection
							ein, eout, // streams
							secure ? -1 : 10, // packet delay
							"true".equals(InformationDaemon.getConfiguration("TCP_NO_DELAY")));
					if (connection instanceof ConnectionManagerConnection)
						protocol.setLogTag(((ConnectionManagerConnection)connection).getRemoteAddress().toString());
					// Blocks until the session ends; the following disconnect frees this worker
					// for the next connection.
					protocol.run();
                    Log.info(LOG_ID, "main protocol loop finished, disconnecting.");
					disconnect();

				} catch (BadAuthException e) {
					reportBadAuth(out);
					disconnect();
				} catch (Exception e) {
                    Log.warn(LOG_ID, e);
					disconnect();
				}
			}
		}
		
		/**
		 * Waits one second before sending status 3 and the server time, so each failed attempt
		 * costs at least a second; write errors are only logged.
		 */
		private void reportBadAuth(OutputStream out) {
			try {
				sleep(1000);
				out.write(3);
				FileUtils.writeLong(out, System.currentTimeMillis());
				out.flush();
			}
			catch (Exception ex) {
				ex.printStackTrace();
                Log.info(LOG_ID, "verification string failed - bad authentication.");
			}
		}

		@Override
		public void setThreadPool(ThreadPool tp) {
			threadPool = tp;
		}

		@Override
		public void connect(Connection c) {
			synchronized (connectLock) {
				// Only this worker's own run loop waits on connectLock, so notify is enough to
				// wake it.
				connection = c;
				connectLock.notify();
			}
		}

		@Override
		public void disconnect() {
			synchronized (connectLock) {
				try {
					if (connection != null)
						connection.close();
				}
				catch (Exception ex) {
                    Log.warn(LOG_ID, ex);
					ex.printStackTrace();
				}
				connection = null;
				threadPool.connectionFinished(this);
			}
		}

		@Override
		public void terminate() {
		}
		
		/**
		 * Handles control-channel packets for the current session; results are 0 for success, 1
		 * for refused or unknown user, and 2 when the accounts store could not be written.
		 */
		private class Controller extends ControlPacketHandler {
			@Override public void switchUserPacket(ControlSwitchUserPacket p) {
				try {
					// Only a handshake login as root may switch; the switch changes account, while
					// loginAccount, and so the administrator checks, stay with the handshake
					// identity.
					if ("root".equals(loginAccount.username)) {
						AuthCredential.Pass acct = AuthCredential.getAccount(p.user) ;
						if (acct != null) {
							account = acct ;
							protocol.setLogTag("client-" + account.username + ": ");
							protocol.sendResults(0) ;
						} else protocol.sendResults(1) ; // Failed to login as
						                                 // as user doesn't
						                                 // exist
					} else protocol.sendResults(1) ; // Failed to switch user as
					                                 // root is the only user
					                                 // allowed to do this.
				}
				catch ( IOException ex ) {
                    Log.warn(LOG_ID, ex);
					ex.printStackTrace();
				}
			}
			
			/**
			 * A correct username and password pair replaces account only; loginAccount and its
			 * permission level stay as set by the handshake.
			 */
			@Override public void authenticationPacket(ControlAuthenticationPacket p) {
				try {
					AuthCredential.Pass acct = AuthCredential.getAccount(p.username);
					if ( acct == null || !p.password.equals(acct.password)) protocol.sendResults(1);
					else {
						account = acct ;
						protocol.setLogTag("client-" + account.username + ": ");
						protocol.sendResults(0) ;
					}
				}
				catch ( IOException ex ) {
                    Log.warn(LOG_ID, ex);
					ex.printStackTrace();
				}
			}
			
			@Override public void createUserPacket(ControlCreateUserPacket p) {
				try {
					// The check uses the handshake login, so switching or re-authenticating cannot
					// raise the permission level here.
					if (loginAccount.permissionLevel < AuthCredential.ADMINISTRATOR) { protocol.sendResults(1); return; } // only an administrator may do this
					AuthCredential.updateUser(p.username, p.password, p.roles, p.annotationNames, p.annotations);
					protocol.sendResults(0);
				}
				catch ( IOException ex ) {
                    Log.warn(LOG_ID, ex);
					try {
						// Sends 2 when updateUser or the success reply throws; if this reply also
						// fails, that error is only logged.
						protocol.sendResults(2); // unable to write to accounts
						                         // database
					}
                    catch ( IOException exp ) {
                        Log.warn(LOG_ID, exp);
						exp.printStackTrace();
					}
					ex.printStackTrace();
				}
			}
			
			@Override public void destroyUserPacket(ControlDestroyUserPacket p) {
				try {
					// A non-administrator, and a request for an unknown user, both get the same
					// result 1.
					if (loginAccount.permissionLevel < AuthCredential.ADMINISTRATOR) { protocol.sendResults(1); return; } // only an administrator may do this
					AuthCredential.Pass acct = AuthCredential.getAccount(p.username);
					if (acct == null) protocol.sendResults(1); // account doesn't
					                                           // exist
					else {
						AuthCredential.deleteUser(acct);
						protocol.sendResults(0) ;
					}
				}
				catch ( IOException ex ) {
                    Log.warn(LOG_ID, ex);
					ex.printStackTrace();
				}
			}
			
			@Override public void listUserPacket(ControlListUserPacket p) {
				try {
					protocol.sendUserList(AuthCredential.getAccounts());
				}
				catch ( IOException ex ) {
                    Log.warn(LOG_ID, ex);
					ex.printStackTrace();
				}
			}
			
			@Override
			public void loggingTagPacket(ControlLoggingTagPacket p) {
				protocol.setLogTag(p.tag);
			}
			
			@Override
			public void userRoleQueryPacket(ControlUserRoleQueryPacket p) {
				try {
					// An empty username asks for the session's own account, after a switch or
					// authentication packet; with no account yet, the empty name is looked up like
					// any other.
					if ("".equals(p.username) && account != null)
						protocol.sendRoles("", account.roles);
					else {
						AuthCredential.Pass acct = AuthCredential.getAccount(p.username);
						if (acct != null)
							protocol.sendRoles(p.username, acct.roles);
						else
							protocol.sendResults(1); // failed to find user
					}
				}
				catch ( IOException ex ) {
                    Log.warn(LOG_ID, ex);
				}
			}
		}
	}

	/**
	 * Skips empty slots and unconnected workers; an error on one worker is logged and the loop
	 * goes on to the rest, which resumeAllPacketSending does the same way.
	 */
	public void suspendAllPacketSending() {
		for (ServerThread t : serverThreads) {
			try {
				if (t != null && t.protocol != null && t.protocol.connected()) {
					try {
						t.protocol.enablePacketSending(false);
					}
					catch (Exception ex) {
                        Log.error(LOG_ID, ex);
					}
				}
			}
			catch (Exception ex) {
                Log.error(LOG_ID, ex);
			}
		}
	}

	public void resumeAllPacketSending() {
		for (ServerThread t : serverThreads) {
			try {
				if (t != null && t.protocol != null && t.protocol.connected()) {
					try {
						t.protocol.enablePacketSending(true);
					}
					catch (Exception ex) {
                        Log.error(LOG_ID, ex);
					}
				}
			}
			catch (Exception ex) {
                Log.error(LOG_ID, ex);
			}
		}
	}

	private static final class BadAuthException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	private static final class AlreadySeenRandomBytesException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Ring buffer of the last 50,000 challenge nonces across all workers; once full, each new
	 * nonce overwrites the oldest, so a nonce is refused only while it is among the last 50,000
	 * recorded.
	 */
	private final long[] challenges_seen = new long[50 * 1000];
	private int challenges_seen_index = 0;
	
}
