/*
 * Connects over a dial-up modem by running a helper program and talking to it through that
 * process's standard input and output pipes. connectToHost waits for any earlier helper to go,
 * unpacks the helper files from the classpath, starts the helper, sends an init string, dials once
 * the modem answers OK and, on CONNECT, swaps greeting lines with the far end. disconnectFromHost
 * hands shutdown to a ModemCloser thread. That thread clears the shared modemProgram under
 * modemProgramLock and wakes a connect that is waiting for the helper to go.
 */
package com.seltanex.net;

import com.seltanex.gui.TR;
import com.seltanex.util.NetworkConnectClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ConnectionPipeModem extends ConnectionPipe
	{
		String address;
		/**
		 * The running helper process, or null when none; every assignment to it happens while
		 * holding modemProgramLock.
		 */
		Process modemProgram;
		/**
		 * Monitor that connectToHost waits on and ModemCloser notifies once a helper has been shut
		 * down.
		 */
		private final Object modemProgramLock = new Object();

		public ConnectionPipeModem(ConnectionManager manager, String address)
			{
				super(manager);
				Thread.dumpStack();
				this.address = address;
				// The modem pipe uses much shorter ack, retransmit and keepalive timeouts than
				// ConnectionPipeTCP (2000 vs 5000, 4000 vs 55000, 1000 vs 30000), and writeTimeout
				// follows keepaliveTimeout.
				ackTimeout = 2000;
				retransmitTimeout = 4000;
				keepaliveTimeout = 1000;
				writeTimeout = keepaliveTimeout;
			}


		@Override
		public int getSecondsToWaitBetweenConnects()
			{
				// A modem pipe waits 30 seconds between connect attempts, where the TCP pipe waits
				// none.
				return 30;
			}


		@Override
		public boolean connectToHost(NetworkConnectClient client) throws IOException
			{
				System.out.println("ConnectionPipeModem.connectToHost()");
				// The address must split on ':' into exactly two parts; for example "p0@p1:123"
				// gives helper arguments "p0" and "p1" from the '@' split of the first part, and
				// the dial command "ATD123\r\n" from the second.
				String addr[] = address.split(":");
				if ( addr.length != 2 )
					{
						// ERROR: bad address format.
						return false;
					}
				String params[] = addr[0].split("@");
				Runtime runtime = Runtime.getRuntime();
				String osName = System.getProperty("os.name");
				client.showConnectingStatus(TR.get("Ensuring modem is available for use..."));

				// The modem is a serial port.  We can't have multiple processes
				// running at once.  So it had better not be *already* running.
				synchronized (modemProgramLock)
					{
						// Each pass waits up to one second on the lock, releasing it so
						// ModemCloser can clear modemProgram and notify; after more than ten
						// passes that still find a helper (about eleven seconds), the old helper
						// is destroyed and dropped, with a one-second pause before the loop checks
						// again.
						int tries = 0;
						while (modemProgram != null)
							{
								try
									{
										modemProgramLock.wait(1000);
									}
								catch (Exception e)
									{
									}
								if (modemProgram != null)
									{
										tries++;
										if (tries > 10)
											{
												modemProgram.destroy();
												modemProgram = null;
												try
													{
														Thread.sleep(1000);
													}
												catch (Exception e)
													{
													}
											}
									}
							}
					}

				// Runs before exec so the helper and its support files exist on first use; files
				// already on disk are left as they are.
				ensurePopenProgramExistsOnFilesystem();

				client.showConnectingStatus(TR.get("Opening modem..."));

				try
					{
						// Windows runs the packaged executable and other systems run the script
						// directly; both get the same two arguments, with paths relative to the
						// working directory.
						if (osName.startsWith("Windows"))
							{
								String c[] =
									{ "modem\\popenmodem.exe", params[0],
									  params[1] };
								System.out.println("Running command: ");
								for (int i = 0; i < c.length; i++)
									{
										System.out.println(c[i]);
									}
								System.out.println("");
								Process p = runtime.exec(c);
								synchronized (modemProgramLock)
									{
										modemProgram = p;
									}
								System.out.println("ConnectionPipeModem.connectToHost: modemProgram(windows) == "
										+ modemProgram);
							}
						else
							{
								String c[] =
									{ "modem/popenmodem.py", params[0],
									  params[1] };
								System.out.println("Running command: ");
								for (int i = 0; i < c.length; i++)
									{
										System.out.println(c[i]);
									}
								System.out.println("");
								Process p = runtime.exec(c);
								synchronized (modemProgramLock)
									{
										modemProgram = p;
									}
								System.out.println("ConnectionPipeModem.connectToHost: modemProgram(other) == "
										+ modemProgram);
							}

						in = modemProgram.getInputStream();
						// Wrapping the pipe makes every write flush, so each command line reaches
						// the helper before the blocking read that follows it.
						out = new OutputWrapper(modemProgram.getOutputStream());

						client.showConnectingStatus(TR.get("Initializing Modem..."));
						// initialize the modem
						System.out.println("ConnectionPipeModem.connectToHost: sending the modem init string");
						try
							{
								Thread.sleep(1);
							}
						catch (InterruptedException ex)
							{
								ex.printStackTrace();
							}
						try
							{
								// The reply is read line by line below, and only an OK line
								// triggers dialing, so the dial command goes out after the modem
								// has accepted this string.
								out.write("AT&F&C1&D2E0V1S7=90\r\n".getBytes("US-ASCII"));
							}
						catch (UnsupportedEncodingException ex)
							{
								throw new IOException("Telephone number is in an unsupported charset.");
							}
						System.out.println("Reading the response.");
						int b;

						// The loop ends only by returning after a good handshake or by throwing;
						// each pass reads one line up to '\n' and keeps neither '\r' nor '\n'.
						boolean noResult = true;
						StringBuffer buf = new StringBuffer();
						while (noResult)
							{
								buf.delete(0, buf.length());
								while ((b = in.read()) != '\n')
									{
										if (b == -1)
											throw new IOException(
													TR.get("Error: connection to modem was unexpectedly closed."));
										else if (b != '\r' && b != '\n')
											buf.append((char) b);
									}
								// if this was just carriage return, ignore it
								// and read the next line.
								if ((b == '\r' || b == '\n') && buf.length() < 2)
									continue;

								// Since the read stops only at '\n', the skip above drops any line
								// shorter than two characters, such as a bare "\r\n" or one stray
								// byte before it.
								String line = buf.toString();
								System.out.println("line: " + line);
								// Checks run in order on the line prefix: CONNECT starts the
								// greeting exchange, OK dials, echoed AT lines are skipped, and
								// each listed failure word or any other text aborts with an
								// IOException.
								if (line.startsWith("CONNECT"))
									{
										client.showConnectingStatus(
												TR.get("Connected. Negotiating protocol..."));

										System.out.println("got a connection!");
										out.write("SOLARTECH-TCPMUX-CLIENT-1\r\n".getBytes("US-ASCII"));
										buf.delete(0, buf.length());
										// The handshake read keeps the '\r' and stops at '\n', so
										// the reply must match "...SERVER-1\r\n" exactly. End of
										// stream throws.
										while ((b = in.read()) != '\n')
											{
												if (b == -1)
													throw new IOException(
															TR.get("Error: connection to modem was unexpectedly closed."));
												buf.append((char) b);
											}
										buf.append("\n");
										if ("SOLARTECH-TCPMUX-SERVER-1\r\n".equals(buf.toString()))
											{
												System.out.println("ConnectionPipeModem.connectToHost: tcpmux protocol init string is good!!!");
												return true;
											}
										else
											throw new java.io.IOException(TR.get("Bad multiplexer initiation string")+" [" + buf
													+ "]");
									}
								else if (line.startsWith("OK"))
									{
										client.showConnectingStatus(TR.get("Dialing..."));
										try
											{
												// The dial string is the part of the address after
												// ':', sent unchanged.
												out.write(("ATD" + addr[1] + "\r\n").getBytes("US-ASCII"));
											}
										catch (UnsupportedEncodingException ex)
											{
												throw new IOException("Telephone number is in an unsupported charset.");
											}
									}
								else if (line.startsWith("AT"))
									{
										// do nothing; echoed commands are ignored.
									}
								else if (line.startsWith("BUSY"))
									throw new java.io.IOException(TR.get("Error: ") + line);
								else if (line.startsWith("NO CARRIER"))
									throw new java.io.IOException(TR.get("Error: ") + line);
								else if (line.startsWith("NO ANSWER"))
									throw new java.io.IOException(TR.get("Error: ") + line);
								else if (line.startsWith("NO DIALTONE"))
									throw new java.io.IOException(TR.get("Error: ") + line);
								else if (line.startsWith("ERROR"))
									throw new java.io.IOException(TR.get("Error: ") + line);
								else
									{
										// Everything at this point we don't
										// understand
										// so print out the line and throw an
										// exception.
										System.out.println("Read unknown line: " + line);
										throw new java.io.IOException(
												TR.get("Error! unrecognized modem response: ") + line);
									}
							}
						return false;
					}
				catch (java.io.IOException ex)
					{
						// On any failure the pipe streams are closed, then after a one-second
						// pause the helper is destroyed and the original exception is rethrown to
						// the caller.
						try
							{
								if (out != null)
									out.close();
								if (in != null)
									in.close();
							}
						catch (java.io.IOException excp)
							{
							}
						try
							{
								Thread.sleep(1000);
							}
						catch (InterruptedException excp)
							{
								excp.printStackTrace();
							}
						if (modemProgram != null)
							modemProgram.destroy();
						throw ex;
					}
			}

		// Every write goes straight through to the modem program. The modem
		// program is shut down by closing its input pipe.

		private class OutputWrapper extends OutputStream
			{
				private final OutputStream realOut;


				public OutputWrapper(OutputStream o)
					{
						realOut = o;
					}


				@Override
				public void write(int b) throws IOException
					{
						realOut.write(b);
						realOut.flush();
					}


				@Override
				public void write(byte[] b) throws IOException
					{
						realOut.write(b);
						realOut.flush();
					}


				@Override
				public void write(byte[] b, int off, int len) throws IOException
					{
						realOut.write(b, off, len);
						realOut.flush();
					}


				@Override
				public void flush() throws IOException
					{
						realOut.flush();
					}


				@Override
				public void close() throws IOException
					{
						// ModemCloser reaches this through out; closing the helper's input pipe is
						// what lets it reach end of output.
						realOut.close();
					}
			}


		/**
		 * Creates modem and modem/serial under the working directory, then copies each POPEN_FILES
		 * entry from the classpath root to the same relative path unless that file already exists,
		 * so existing files are not overwritten.
		 */
		public void ensurePopenProgramExistsOnFilesystem()
			{
				// handle the case of first run!
				File f = new File("modem");
				if (!f.exists())
					f.mkdir();
				f = new File("modem" + File.separator + "serial");
				if (!f.exists())
					f.mkdir();

				// One 64 KiB buffer is reused for every copy.
				byte[] buffer = new byte[65536];

				int count = 0;

				for (int i = 0; i < POPEN_FILES.length; i++)
					{
						count = 0;
						try
							{
								// Resource names keep '/', while the disk path uses the platform
								// separator, e.g. modem\serial\__init__.py on Windows.
								String fn = POPEN_FILES[i].replace('/', File.separator.charAt(0));
								f = new File(fn);
								if (!f.exists())
									{
										InputStream in = ConnectionPipeModem.class
												.getResourceAsStream("/" + POPEN_FILES[i]);
										FileOutputStream out = new FileOutputStream(fn, false);
										int ret;
										while ((ret = in.read(buffer)) != -1)
											{
												out.write(buffer, 0, ret);
											}
										in.close();
										out.close();
									}
								// Marks the file executable whether it was just written or already
								// present.
								f.setExecutable(true);
							}
						catch (IOException ex)
							{
								// A failed file is logged and the loop goes on to the next entry,
								// so one bad resource does not stop the rest.
								System.out.println(
										"ConnectionPipeModem: unable to write file " + POPEN_FILES[i] + ": " + ex);
							}
					}
			}

		/**
		 * Every parent directory of these paths is modem or modem/serial, which the copy method
		 * creates before the loop.
		 */
		private final String[] POPEN_FILES =
			{ "modem/MSVCR71.dll", "modem/serial/__init__.py", "modem/serial/serialwin32.py",
			  "modem/serial/serialposix.py", "modem/serial/serialjava.py", "modem/serial/serialutil.py",
			  "modem/popenmodem.py", "modem/python25.dll", "modem/popenmodem.exe" };


		public void disconnectFromHost()
			{
				System.out.println("ConnectionPipeModem.disconnectFromHost()");
				// Returns at once; the helper shutdown, which sleeps at least a second, runs on
				// the new ModemCloser thread.
				new ModemCloser().start();
				System.out.println("ConnectionPipeModem.disconnectFromHost finished.");
			}

		/**
		 * Shuts the helper down by closing its input and then draining at most 65535 bytes until
		 * EOF. After a one-second grace period it kills the helper if it has not exited. It then
		 * clears modemProgram if it still refers to the same helper and wakes any connect that is
		 * waiting.
		 */
		private class ModemCloser extends Thread
			{
				/**
				 * Both fields are captured when the closer is constructed in disconnectFromHost,
				 * so a later connect that replaces modemProgram and in does not change which
				 * helper this thread shuts down.
				 */
				private final Process program = modemProgram;
				private final InputStream programIn = in;

				@Override
				public void run()
					{
						System.out.println("ConnectionPipeModem.ModemCloser.run()");
						try
							{
								out.close();
								System.out.println("ConnectionPipeModem.ModemCloser.run: output closed");
								for (int i = 0; i < 65535; i++)
									{
										if (programIn.read() == -1)
											break;
									}
							}
						catch (IOException ex)
							{
							}
						System.out
								.println("ConnectionPipeModem.ModemCloser.run: input drained");
						try
							{
								Thread.sleep(1000);
							}
						catch (InterruptedException excp)
							{
								excp.printStackTrace();
							}
						try
							{
								// exitValue throws IllegalThreadStateException while the process
								// is still running, which is how a helper still alive after the
								// grace period is detected and destroyed.
								int ev = program.exitValue();
								if (ev != 0)
									{
										System.out.println(
												"ConnectionPipeModem.ModemCloser: popen_modem exited with return value "
														+ ev);
									}
								else
									{
										System.out.println("ConnectionPipeModem.ModemCloser.run: modem closed successfully");
									}
							}
						catch (IllegalThreadStateException ex)
							{
								try
									{
										System.out.println("ConnectionPipeModem.ModemCloser.run: modem program didn't exit, destroying.");
										program.destroy();
									}
								catch (Exception excp)
									{
										excp.printStackTrace();
									}
							}
						System.out.println("ConnectionPipeModem.ModemCloser.run: closing input");
						try
							{
								programIn.close();
							}
						catch (IOException ex)
							{
							}
						System.out.println("ConnectionPipeModem.ModemCloser.run: notify");
						synchronized (modemProgramLock)
							{
								// notifyAll runs even when nothing was cleared, so a connectToHost
								// blocked in its wait loop always re-checks.
								if (modemProgram == program)
									modemProgram = null;
								modemProgramLock.notifyAll();
							}
						System.out.println("ConnectionPipeModem.ModemCloser.run: done.");
					}
			}
	}
