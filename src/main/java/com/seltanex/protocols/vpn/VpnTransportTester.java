/*
 * Drives a VpnTransport from the command line: by default it stress-tests the transport with echo
 * round trips, and flags select a connection-severing test, a connection-failure test, an
 * interactive byte pipe, or a session that queries a remote unit. In the echo tests each Server
 * thread listens on a local ephemeral port, and a Client thread reaches that port through the
 * transport and echoes every byte back, so the Server can compare what it sent with what came
 * back. The main thread paces the rounds. It releases each Server with goIntoNextIteration, then
 * blocks on waitUntilDone for Servers and Clients; releases are counted per Server. Results come
 * back through success flags and console output, and most paths end the process with System.exit.
 */
package com.seltanex.protocols.vpn;

import com.seltanex.net.Connection;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Holds only static entry points, constants and the two nested thread classes; per-test state
 * lives in Server and Client instances.
 */
public class VpnTransportTester {

    /**
     * Each Server serves this many accepted connections in sequence, and stressTest runs the same
     * number of rounds, so the two loops stay in step.
     */
    private static final int TOTAL_ITERATIONS = 10;
    /**
     * Number of Server/Client pairs that stressTest runs at once; only the first Server has debug
     * output switched on.
     */
    private static final int THREAD_COUNT = 40;
    private static final String  TEST_HOST = "localhost";
    public static final boolean SLOW_WRITING = false;
    public static final boolean SLOW_READING = false;

    /**
     * Echo-test endpoint: per round it accepts one connection, writes random blocks, reads them
     * back and records in success whether all matched. done, guarded by doneLock, marks the end of
     * a round; iterationsReleased, guarded by iterationLock, counts the releases granted by
     * goIntoNextIteration.
     */
    private static class Server extends Thread {
        private final ServerSocket serverSocket;
        boolean success = false;
        private boolean done = false;
        private final Object iterationLock = new Object();
        private final Object doneLock = new Object();
        private int iterationsReleased = 0;
        boolean debug = false;
        int port;

        public Server(boolean debug)
            throws IOException
        {
            // bind(null) picks an ephemeral port, which is read back into port so each Client
            // knows where to connect.
            serverSocket = new ServerSocket();
            // SO_REUSEADDR is set before bind, since enabling it after binding has no defined
            // effect.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(null);
            this.port = getPort();
            this.debug = debug;
        }

        public int getPort() {
            return serverSocket.getLocalPort(); 
        }
        
        /**
         * Wakes the server thread for its next accept; a release made before the server starts
         * waiting on iterationLock is counted and not lost.
         */
        public void goIntoNextIteration() {
            // Clearing done first makes a following waitUntilDone block until this new round's
            // finally block sets it again, instead of returning on the previous round's flag.
            synchronized (doneLock) {
                done = false;
            }
            synchronized (iterationLock) {
                ++iterationsReleased;
                iterationLock.notifyAll();
            }
        }

        @Override
        public void run() {
            Random rand = new Random();

            // do many iterations of sending loads of data out and testing the response.
            for (int main_index = 0; main_index < TOTAL_ITERATIONS; ++main_index) {
                // Each round starts with a fresh result; success becomes true only if every
                // comparison in the round matched.
                success = false;
                done = false;

                // One accepted connection per round; try-with-resources closes it before the catch
                // and finally blocks run, so it is closed before done is signalled.
                try (Socket s = serverSocket.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();

                    // create some data
                    byte[] out_buffer = new byte[1024];
                    for (int i = 0; i < out_buffer.length; ++i) {
                        out_buffer[i] = (byte)(i+port);
                    }
                    
                    // set up a bunch of buffers and data.
                    byte[] in_buffer = new byte[1024];

                    // repeat sending subsets of this data around the loop
                    for (int data_size_multiplier = 8, index = 1; index < 128; ++index) {
                        // Round index sends data_size_multiplier*index blocks of 1024 bytes: index
                        // 1 sends 8 blocks (8 KiB) and index 127 sends 1016; over indices 1..127
                        // that is 8*8128 = 65024 blocks, about 63.5 MiB per connection.
                        byte[][] output_buffers = new byte[data_size_multiplier * index][];

                        // Progress prints on every 16th round (index 16, 32, ... 112), because
                        // index & 0xf is zero only for multiples of 16.
                        if (debug && (index & 0xf) == 0)
                        System.out.println("port "+port+" iteration "+index+" ("+(data_size_multiplier * index)+"k bytes)");

                        // send data around the loop
                        for (int i = 0; i < out_buffer.length * index * data_size_multiplier; i += out_buffer.length) {
                            // Each block gets fresh random bytes and is kept in output_buffers for
                            // the later comparison; the whole round is written before any of it is
                            // read back, so all of it is in flight through the transport before
                            // the Server starts reading.
                            output_buffers[i/out_buffer.length] = new byte[out_buffer.length];
                            for (int j = 0; j < 1024; ++j) {
                                output_buffers[i/out_buffer.length][j] = (byte)rand.nextInt(256);
                            }
                            out.write(output_buffers[i/out_buffer.length]);
                        }

                        // read data from the loop
                        for (int i = 0; i < out_buffer.length * index * data_size_multiplier; i += in_buffer.length) {
                            // Reads go in 1024-byte steps, the size of a sent block, so read
                            // number i/1024 is compared with the block sent at that position; a
                            // mismatch throws and leaves success false for the round.
                            FileUtils.readFully(in, in_buffer);
                            if (!Arrays.equals(output_buffers[i/out_buffer.length], in_buffer)) {
                                throw new Exception("Fail! (index == "+index+")");
                            }
                        }
                    }
                    // Reached only after all 127 rounds matched.
                    success = true;
                } catch (BindException be) {
                    // A BindException stops the whole process with status -1.
                    System.out.println("Error on port "+getPort());
                    be.printStackTrace();
                    System.exit(-1);
                } catch (SocketException se) {
                    // A SocketException, for example from a connection closed mid-round, is
                    // reported in one line and leaves success false.
                    System.out.println("Server connection closed: "+se);
                } catch (Exception ex) {
                    System.out.println("Error on port "+getPort());
                    ex.printStackTrace();
                } finally {
                    // done is set in finally so waitUntilDone returns whether the round passed or
                    // failed.
                    synchronized(doneLock) {
                        done = true;
                        doneLock.notifyAll();
                    }
                }

                // After each iteration the server parks here until goIntoNextIteration; releases
                // are counted, so one that arrives before the wait starts is not lost.
                synchronized (iterationLock) {
                    try {
                        // Releases add up over the thread's life: after round main_index the
                        // server needs main_index+2 of them. For example, after round 0 it needs
                        // 2: the release given before round 0 plus the one for round 1.
                        while (iterationsReleased < main_index + 2) {
                            iterationLock.wait();
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt is only logged; the wait ends and the loop goes on to
                        // accept again without a release.
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Blocks until the current round's finally block has run; the while loop guards against
         * spurious wakeups.
         */
        public void waitUntilDone() {
            synchronized(doneLock) {
                while (!done) {
                    try {
                        doneLock.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "Server on port "+port;
        }
    }

    /**
     * Echo peer: it opens a connection through the VpnTransport to one Server's port and writes
     * back every byte it reads. done is published under the Client's own monitor for
     * waitUntilDone.
     */
    static class Client extends Thread {
        VpnTransport transport;
        Connection connection;
        boolean success = false;
        int port;
        boolean done = false;
        boolean debug;
        
        /**
         * Byte count after which the Client stops echoing and closes its connection; -1 means no
         * limit.
         */
        private final int maxReads;

        public Client(VpnTransport transport, Server server, int maxReads) {
            if (transport == null) {
                throw new IllegalArgumentException("connection may not be null!");
            }
            this.transport = transport;
            debug = false;
            this.port = server.getPort();
            this.maxReads = maxReads;
        }

        @Override
        public void run() {
            // The Connection is closed at the end of this try, whether the loop ended at end of
            // stream or at maxReads.
            try (Connection connection = transport.getConnection("localhost", port)) {
                OutputStream out = connection.getOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[512];
                int ret;
                int count = 0;

                // echo everything back until the stream ends or the read limit is reached
                while ((ret = in.read(buffer)) > -1) {
                    if (debug)
                    System.out.println("                                        read "+ret+" bytes.");                    
                    out.write(buffer, 0, ret);

                    count += ret;
                    // Worked example with maxReads 30000: the Server's first two rounds carry 8192
                    // and 16384 bytes (24576 in total), so the limit is crossed during the
                    // 24576-byte third round and the Client breaks off mid-round.
                    if (maxReads != -1 && count >= maxReads) {
                        break;
                    }
                }
                System.out.println("ret == "+ret);
                success = true;
            } catch (EOFException eofe) {
                // An end of stream reported as EOFException counts as a normal finish.
                success = true;
            } catch (Exception ex) {
                // Any other failure clears success and prints the stack trace.
                success = false;
                ex.printStackTrace();
            } finally {
                // done is set under the Client's monitor and notified so waitUntilDone wakes, on
                // success or failure alike.
                synchronized(this) {
                    done = true;
                    this.notifyAll();
                }
            }
        }

        public void waitUntilDone() {
            synchronized (this) {
                while (!done) {
                    try {
                        wait();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds and starts a Server; if its socket cannot be opened the process ends, so callers
     * never receive null.
     */
    private static Server createTestListeningThread(boolean debug) {
        try {
            Server s = new Server(debug);
            s.start();
            return s;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
        // Not reached in practice, since System.exit does not return, but Java still requires a
        // return here.
        return null;
    }

    /**
     * Runs TOTAL_ITERATIONS rounds of THREAD_COUNT concurrent echo pairs over one transport and
     * prints each round's pass or fail with its elapsed time.
     */
    private static void stressTest(VpnTransport transport) {
        System.out.printf("Testing with %d servers with %s writing and %s reading.\n", THREAD_COUNT, 
            (SLOW_WRITING ? "slow" : "fast"), (SLOW_READING ? "slow" : "fast"));

        ArrayList<Server> servers = new ArrayList<Server>(THREAD_COUNT);

        for (int i = 0; i < THREAD_COUNT; ++i) {
            // Only server 0 gets debug output, so progress lines come from a single connection.
            servers.add(createTestListeningThread((i == 0)));
        }
        // give those threads a second to get their sockets all set up
        Utilities.sleep(1000);

        for (int iteration_index = 0; iteration_index < TOTAL_ITERATIONS; ++iteration_index) {
            long start_time = System.currentTimeMillis();

            ArrayList<Client> clients = new ArrayList<Client>(THREAD_COUNT);
            for (Server server : servers) {
                try {
                    // The server is released before its Client starts, so this round's done flag
                    // is cleared before waitUntilDone is called on it.
                    server.goIntoNextIteration();

                    // -1: the Client echoes with no byte limit until its stream ends.
                    Client client = new Client(transport, server, -1);
                    client.start();
                    clients.add(client);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            System.out.println("Waiting for all testing threads to finish...");

            // All servers are awaited before any client; a server's round ends once it has checked
            // all of its data.
            for (Server server : servers) {
                server.waitUntilDone();
            }

            for (Client client : clients) {
                client.waitUntilDone();
            }

            // Only the servers' success flags decide the round's outcome; Client.success is not
            // read here.
            int i = 0;
            boolean success = true;
            for (Server server : servers) {
                if (!server.success) {
                    System.out.println("Server "+i+" failed!");
                    success = false;
                }
                ++i;
            }
            // Elapsed milliseconds are divided by 60000.0 to print minutes; for example, 90000 ms
            // prints 1.5.
            System.out.printf("Iteration %d of %d %s in %.1f minutes\n", iteration_index+1, TOTAL_ITERATIONS, (success?"completed successfully":"failed"), (System.currentTimeMillis() - start_time)/60000.0);
        }
        System.out.println("Done.");
    }

    /**
     * Runs three rounds against two servers. In each round one Client breaks off after 30000
     * echoed bytes while the other echoes without limit, so a connection cut mid-transfer runs
     * beside an uncut one.
     */
    private static void testConnectionSevering(VpnTransport transport) {

        Server server = createTestListeningThread(false);
        Server server2 = createTestListeningThread(false);

        for (int i = 0; i < 3; ++i) {
            System.out.println("Main Iteration "+i);

            server.goIntoNextIteration();
            server2.goIntoNextIteration();

            Client c = new Client(transport, server, 30000);
            Client c2 = new Client(transport, server2, -1);
            // Clients are not awaited; only the servers' done flags pace this loop.
            c2.start();
            c.start();
            server.waitUntilDone();
            server2.waitUntilDone();
        }
    }

    /**
     * Makes three attempts, each expecting one exception type whose message contains a given
     * phrase. Anything else, including a connection that succeeds, is printed as a failure.
     */
    private static void testConnectionFailure(VpnTransport transport) {
        try (Connection c = transport.getConnection("localhost", 7)) {
            System.out.println("WTF? Connected to localhost on port 7! Nothing should be listening there...");
        } catch (ConnectException ce) {
            if (ce.getMessage().indexOf("refused") != -1) {
                System.out.println("Connection Refused passed.");
            } else {
                System.out.println("Should have gotten connection refused! (got "+ce.getMessage()+")");
            }
        } catch (Exception ex) {
            System.out.println("Should have gotten connection refused! (got "+ex+")");
        }

        try (Connection c = transport.getConnection("timeout-test.example", 25)) {
            System.out.println("WTF? Connected to 192.168.253.239 on port 7! Nothing should be listening there...");
        } catch (SocketTimeoutException ce) {
            if (ce.getMessage().indexOf("timed out") != -1) {
                System.out.println("Connection Timed Out passed.");
            } else {
                System.out.println("Should have gotten connection timed out! (got "+ce+")");
            }
        } catch (Exception ex) {
            System.out.println("Should have gotten connection timed out! (got "+ex+")");
        }

        try (Connection c = transport.getConnection("192.168.2.239", 7)) {
            System.out.println("WTF? Connected to 192.168.2.239 on port 7! Nothing should be listening there...");
        } catch (NoRouteToHostException ce) {
            if (ce.getMessage().indexOf("No route") != -1) {
                System.out.println("No Route to Host passed.");
            } else {
                System.out.println("Should have gotten no route to host! (got "+ce+")");
            }
        } catch (Exception ex) {
            System.out.println("Should have gotten no route to host! (got "+ex+")");
        }
    }

    /**
     * Connects through the transport to a unit at host and registers handlers that print each
     * packet received from the display driver and info protocols. It then issues a fixed batch of
     * requests before calling protocol.run(). The finally block ends the process in every case.
     */
    private static void readUnit(VpnTransport transport, String host) {
        try {

            SecureProtocol protocol = new SecureProtocol(null, false, false);

            // set up the display driver protocol.
            PacketHandler ddph = new PacketHandler()
                {
                    @Override
                    public void sequencePacket(SequencePacket packet)
                    {
                        System.out.println("Now Playing: "+packet.getSequenceName());
                    }
                    @Override
                    public void capabilitiesPacket(CapabilitiesPacket packet)
                    {
                        System.out.println("Display Parameters: "+packet);
                    }
                    @Override
                    public void signStatusPacket(SignStatusPacket packet)
                    {
                        System.out.println("sign status: "+packet);
                    }
                    @Override
                    public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet)
                    {
                        System.out.println("everything working perfectly: "+packet);
                    }
                    @Override
                    public void pixelFailureReportPacket(PixelFailureReportPacket packet)
                    {
                        System.out.println("pixel failure report: "+packet);
                    }
                };
            // Both sub-protocols are attached to the SecureProtocol before connect is called.
            EmbededDisplayDriverProtocol ddp = new EmbededDisplayDriverProtocol(protocol, 16);
            ddp.addListener(ddph);
            protocol.setDisplayDriverProtocol(ddp, 0);

            // set up the info protocol.
            InfoPacketHandler iph = new InfoPacketHandler() {
                    @Override
                    public void configurationPacket(InfoConfigurationPacket p)
                    {
                        System.out.println(p.getID()+": "+p.getValue());
                    }
                    @Override
					public void setTimePacket(InfoSetTimePacket p) {
						System.out.printf("%tT\n", p.getTime());
					}
                    @Override
                    public void debugLogPacket(InfoDebugLogPacket p) {
                        try {
                            System.out.println("Logs:");
                            // The log is written to a temporary file and read back as text so it
                            // can be printed.
                            File f = File.createTempFile("TRAFIX_log_", ".txt");
                            p.writeLog(f);
                            String text = FileUtils.slurp(f);
                            System.out.println(text);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    
            };
            EmbededInfoProtocol infoProtocol = new EmbededInfoProtocol(protocol, 1);
            infoProtocol.addListener(iph);
            protocol.setInfoProtocol(infoProtocol);

            // Every request below runs only if connect returns without throwing; a failure goes to
            // the catch, and the process then exits.
            protocol.connect(transport.getConnection(host, 1), "root", "<password>", null);

            infoProtocol.sendConfiguration("Web Interface Username", "webuser");
            infoProtocol.sendConfiguration("Web Interface Password", "<password>");

            infoProtocol.requestConfiguration("Software Version");
            infoProtocol.requestConfiguration("Location");
            infoProtocol.requestConfiguration("Position");

            infoProtocol.requestConfiguration("Gps Data");
            infoProtocol.requestConfiguration("Gps Data Override");
            infoProtocol.requestConfiguration("Adaptive Blanking Level");

            infoProtocol.requestConfiguration("NTCIP Interface Status");
            infoProtocol.requestConfiguration("Projected Runtime");
            infoProtocol.requestConfiguration("Battery Voltage");
            infoProtocol.requestConfiguration("Battery History");

            ddp.queryCapabilities();
            ddp.querySequence();
            ddp.everythingWorkingPerfectly();
            ddp.requestPixelFailureReport(false);

            infoProtocol.requestConfiguration("Raw Photocell Reading");
            infoProtocol.requestConfiguration("Current Photocell Limits");
            infoProtocol.requestConfiguration("Temperature");
            infoProtocol.requestConfiguration("Uptime");
            infoProtocol.requestConfiguration("Current Runtime");
            infoProtocol.requestConfiguration("Lifetime Runtime");
            infoProtocol.getTime();
            infoProtocol.requestConfiguration("System Load Average");
            infoProtocol.requestConfiguration("Free System Memory");
            infoProtocol.getFile("/usr/bin/jamvm");
            
            infoProtocol.requestConfiguration("Free Memory");

            infoProtocol.sendCommand("Send Logs", 1, "0::::::::-1");

            // run() is called only after all requests have been issued; afterwards the finally
            // block exits the process, so readUnit never returns to main.
            protocol.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    /**
     * Joins the console to a remote port through the transport. A background thread copies the
     * connection to standard output byte by byte while the calling thread copies standard input to
     * the connection. Whichever side reaches end of stream or fails first exits the process.
     */
    private static void telnet(VpnTransport transport, String host, int port) {
        try {
            Connection c = transport.getConnection(host, port);
            final InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();

            // The reader runs on its own thread, so remote output shows up while the calling
            // thread is blocked reading the keyboard.
            new Thread() {
                @Override
                public void run() {
                    try {
                        int r;
                        while ((r = in.read()) != -1) {
                            System.out.write(r);
                        }
                    } catch (Exception ex) { 
                        ex.printStackTrace();
                    } finally {
                        System.out.println("\n================\nInput Thread Done.");
                        System.exit(0);
                    }
                }
            }.start();

            try {
                int r;
                while ((r = System.in.read()) != -1) {
                    out.write(r);
                }
            } finally {
                System.out.println("\nOutput Thread Done.");
                System.exit(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        try {
            // The key file is read relative to the working directory before any mode is chosen, so
            // every mode needs it.
            byte[] key = FileUtils.slurpData(new File("vpn_piercer_key.dat"));

            // --telnet takes four more arguments: transport host, transport port, target host and
            // target port. Every vpn: is removed from the target host, so vpn:unit7 becomes unit7.
            if (args.length > 0 && "--telnet".equals(args[0])) {
                String piercer_host = args[1];
                int piercer_port = Integer.parseInt(args[2]);
                String client_host = args[3].replaceAll("vpn:", "");
                int client_port = Integer.parseInt(args[4]);

                // Only the first transport returned is used.
                ArrayList<VpnTransport> transports = VpnTransport.getTransport(piercer_host, piercer_port, key);

                telnet(transports.get(0), client_host, client_port);
                System.exit(0);
            }

            // --read-unit never falls through to the tests below, because readUnit always exits
            // the process.
            if (args.length > 0 && "--read-unit".equals(args[0])) {
                String piercer_host = args[1];
                int piercer_port = Integer.parseInt(args[2]);
                String client_host = args[3].replaceAll("vpn:", "");

                ArrayList<VpnTransport> transports = VpnTransport.getTransport(piercer_host, piercer_port, key);

                readUnit(transports.get(0), client_host);
            }

            // The test modes use a transport on localhost port 1039.
            ArrayList<VpnTransport> transports = VpnTransport.getTransport("localhost", 1039, key);
            System.out.println("Got the transports.");

            // At shutdown, including every System.exit that follows, the hook prints the stack of
            // the first transport's inputThread, showing where that thread was at exit.
            Runtime.getRuntime().addShutdownHook(new Thread() {
            	@Override
                public void run() {
                	System.out.println("\nInput Thread:");
                    System.out.println(Utilities.formatStackTrace(transports.get(0).inputThread.getStackTrace()));
                }
            });
            
            // Without a recognised flag, the stress test runs.
            if (args.length > 0 && "--test-severing".equals(args[0])) {
                testConnectionSevering(transports.get(0));
            } else if (args.length > 0 && "--test-connection-failure".equals(args[0])) {
                testConnectionFailure(transports.get(0));
            } else {
                stressTest(transports.get(0));
            }
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
