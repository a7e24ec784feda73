/*
 * Carries SNMP messages to and from one NTCIP device over a TCP socket opened in the constructor,
 * wrapping each message in a PMPP frame. listen opens the socket streams and starts a ReadIn
 * thread. That thread splits the byte stream at 0x7e flags, undoes escaping, strips the frame
 * header and two trailing checksum bytes, and passes the payload to the registered transport
 * listeners. sendMessage builds the header, appends a CRC16 from the communicator, escapes the
 * frame and writes it under writeLock. The volatile running flag links the reader to close and to
 * read errors, and suspended stops sending.
 */
package com.seltanex.net;

import com.seltanex.info.Log;
import com.seltanex.net.ntcip.NtcipCommunicator;
import com.seltanex.util.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.snmp4j.TransportStateReference;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.ConnectionOrientedTransportMapping;
import org.snmp4j.transport.MessageLengthDecoder;
import org.snmp4j.transport.TransportListener;
import org.snmp4j.transport.TransportStateListener;

/**
 * SNMP transport mapping that sends and receives PMPP-framed messages over a
 * single TCP connection to an NTCIP device.
 */

public class CustomPmppTransportMapping extends AbstractTransportMapping<TcpAddress>
		implements ConnectionOrientedTransportMapping<TcpAddress>
	{

		public static final String LOG_ID = "PMPP";

		/**
		 * Connected in the constructor and shared by the reader thread, sendMessage and both close
		 * methods; the reader closes it when it stops.
		 */
		private final Socket socket;
		private final TcpAddress tcpAddress;

		private OutputStream out;
		private InputStream in;
		
		private final NtcipCommunicator communicator;
		/**
		 * Guards the write of a whole encoded frame, so frames from concurrent senders do not
		 * interleave.
		 */
		private final Object writeLock = new Object();

		/**
		 * Creates a PMPP transport mapping connected to the specified
		 * address.
		 *
		 * @param tcpAddress
		 *            The tcpAddress of the NTCIP device to communicate with.
		 * @param comm
		 *            the communicator to talk with the NTCIP device
		 * @throws IOException
		 *             Throws an {@link IOException} if the connection to the
		 *             device cannot be opened.
		 */
		
		public CustomPmppTransportMapping(TcpAddress tcpAddress, NtcipCommunicator comm) throws IOException
			{
				communicator = comm;

				this.tcpAddress = tcpAddress;
				// Connects at once, so an unreachable device fails construction with IOException;
				// the streams are opened later by listen.
				socket = new Socket(tcpAddress.getInetAddress(), tcpAddress.getPort());
				socket.setTcpNoDelay(true);
			}


		@Override
		public Class<? extends Address> getSupportedAddressClass()
			{
				return TcpAddress.class;
			}


		@Override
		public TcpAddress getListenAddress()
			{
				return tcpAddress;
			}


		/**
		 * Opens the socket streams and starts the thread reading incoming
		 * packets.
		 * 
		 * @throws IOException
		 */
		@Override
		public void listen() throws IOException
			{
				in = new BufferedInputStream(socket.getInputStream(), 131072);
				out = socket.getOutputStream();
				running = true;
				// running is set before the thread starts so its loop does not exit at once; each
				// call to listen opens fresh streams and starts another reader.
				new Thread(new ReadIn()).start();
			}

		/**
		 * Frame flag; sendMessage puts it at both ends of each frame, and inside data it is sent
		 * as ESCAPE then the byte with bit 0x20 cleared, so 0x7e goes out as 0x7d 0x5e.
		 */
		private final int START_OF_PACKET = 0x7e;
		/**
		 * Escape byte; the reader ORs 0x20 into the byte after it, so 0x7d 0x5e reads back as 0x7e
		 * and 0x7d 0x5d as 0x7d.
		 */
		private final int ESCAPE = 0x7d;

		
		private class ReadIn implements Runnable
			{
				@Override
				public void run()
					{
						// Collects the unescaped bytes since the last flag; it is reset after
						// every flag, whether the frame was used, dropped or failed.
						ByteArrayOutputStream data_read = new ByteArrayOutputStream(256);

						communicator.logInfo("Starting to read from the input stream.");
						
						boolean escape_next_byte = false;
						try
							{
								while (running)
									{
										try
											{
												// listen starts this thread after opening the
												// streams, so this only reopens them if they are
												// missing.
												if (!isListening())
													listen();
												while (running)
													{
														int data = in.read();

														// End of stream ends the reader through the
														// IOException handler below, which marks the
														// communicator as closed by the remote side.
														if (data == -1)
															throw new EOFException("Remote closed the connect.");
														if (data == START_OF_PACKET)
															{
																try
																	{
																		byte[] pmpp_data = data_read.toByteArray();

																		// Frames of three bytes or fewer, such as the empty
																		// span between back-to-back flags, are discarded.
																		if (data_read.size() > 3)
																			{
																				// A packet holds the Address,
																				// client control and IPI fields
																				// (Address and IPI may be two
																				// bytes long each) and two bytes
																				// for FCS frame checking.

																				communicator.logPacket(1,Utilities.arrayToString(pmpp_data));
																				
																				
																				if (!Arrays.equals(pmpp_data, AT_GPS_PKT))
																					{
																						// The SNMP message starts AFTER the address,
																						// client control and IPI fields.
																						// Depending on the Address and IPI fields they
																						// could be one or two bytes each.
																						
																						int header_count = 1;
																						// The address is one byte if its low bit is 1,
																						// otherwise two; one control byte follows; the IPI
																						// field is likewise one or two bytes. For the header
																						// 05 13 C1 that sendMessage builds, header_count
																						// ends at 3 and the payload is the length minus 5,
																						// the last two bytes being the FCS.
																						if ((pmpp_data[0] & 0x01) == 0)
																							header_count++;
																						// No point accepting the control
																						// frame from the client.
																						header_count++;
																						if ((pmpp_data[header_count++] & 0x01) == 0)
																							header_count++;
				
																						int packet_length = pmpp_data.length - (header_count + 2);
																						if (packet_length < 0)
																							{
																								communicator.logInfo("Dropped a frame too short for its header.");
																								// continue still runs the finally block, so the
																								// buffer and escape state are reset before the next
																								// frame.
																								continue;
																							}
																						byte[] snmpMessage = new byte[packet_length];
																						for (int i = 0; i < packet_length; i++)
																							{
																								snmpMessage[i] = pmpp_data[i + header_count];
																							}
									
																			
																						ByteBuffer bb = ByteBuffer.wrap(snmpMessage);
																						TransportStateReference tsr = new TransportStateReference(
																								CustomPmppTransportMapping.this, tcpAddress,
																								null,	SecurityLevel.undefined,
																								SecurityLevel.undefined, false,	null);
			
																						fireProcessMessage(tcpAddress, bb, tsr);
																					}
																				else
																					{
																						communicator.logInfo("Received an AT_GPS packet.");
																					}
																				
																			}
																	}
																finally
																	{
																		data_read.reset();
																		escape_next_byte = false;
																	}
															}
														else
															{
																// this byte belongs to the pmpp packet
																if (data == ESCAPE)
																	{ // don't write escape characters that are in the message
																		escape_next_byte = true;
																	}
																else
																	{
																		if (escape_next_byte)
																			{
																				// Restores the flag or escape value from which
																				// sendMessage cleared bit 0x20.
																				data_read.write(data | 0x20);
																				escape_next_byte = false;
																			}
																		else
																			data_read.write(data);
																	}
															}
													}
											}
										catch (IOException ex)
											{
												// Any IOException, including the one a blocked read
												// throws when close shuts the socket, sets
												// remoteClosedUs and stops the loop; other
												// exceptions and errors stop it without that flag.
												Log.warn(LOG_ID, ex);
												communicator.logException(LOG_ID, ex);
												communicator.remoteClosedUs = true;
												running=false;
											}
										catch (Exception | Error ex)
											{
												Log.warn(LOG_ID, ex);
												communicator.logException(LOG_ID, ex);
												running=false;
											}
									}
							}
						finally
							{
								// Whatever ends the reader, the socket is closed on the way out.
								if (socket != null)
									try
										{
											socket.close();
										}
									catch (IOException ex)
										{
											communicator.logException(LOG_ID, ex);
										}
							}
					}
			} // ReadIn

			
		
		/**
		 * Set by listen; cleared by close and by the reader when it fails.
		 */
		public volatile boolean running;
		
		
		@Override
		public boolean isListening()
			{
				// True once listen has opened both streams; sendMessage and the reader use it to
				// open them on first need.
				if (in != null && out != null)
					return true;
				return false;
			}

		
		/**
		 * Frames equal to these bytes after unescaping are logged and not passed to listeners.
		 */
		byte[] AT_GPS_PKT = NtcipCommunicator.hexToByteArray("0d0a41544750530d0a");
		
		@Override
		public void sendMessage(TcpAddress address, byte[] message,
				TransportStateReference tmStateReference)
				throws IOException
			{
				// A suspended address drops the message without error.
				if (suspended)
					{
						communicator.logInfo("Not sending to the suspended address " + address + ".");
						return;
					}
				if (!isListening())
					listen();

				// PMPP wrapper is a single byte 'address,'
				// then a control byte - which we hard code,
				// then control IPI field,
				// then the information payload,
				// then two bytes of CRC16 checksum
				 
				String flagBits = "01111110"; 
				byte flagByte = (byte) Integer.parseInt(flagBits, 2);
				
				String addressBits = "00000101"; 
				byte addressByte = (byte) Integer.parseInt(addressBits, 2);
				
				String controlBits = "00010011"; 
				byte controlByte = (byte) Integer.parseInt(controlBits, 2);
				
				
				String ipiBits = "11000001"; 
				byte ipiByte = (byte) Integer.parseInt(ipiBits, 2);
				
				
				// Layout is placeholder, address 0x05, control 0x13, IPI 0xC1, payload, FCS low,
				// FCS high, placeholder, so a 2-byte message gives 9 bytes; the zero placeholders
				// are never escaped and become the flags below.
				byte[] raw_buffer = new byte[message.length + 7];
				raw_buffer[0] = 0;
				raw_buffer[1] = addressByte;
				raw_buffer[2] = controlByte;
				raw_buffer[3] = ipiByte;
				System.arraycopy(message, 0, raw_buffer, 4, message.length);
				
				
				byte[] fcsBytes = calculateFcs(addressByte, controlByte, ipiByte, message);
				raw_buffer[raw_buffer.length-3] = fcsBytes[0];
				raw_buffer[raw_buffer.length-2] = fcsBytes[1];
				raw_buffer[raw_buffer.length-1] = 0;

				// Sized for about one escaped byte in sixteen; the stream grows if more are
				// needed.
				ByteArrayOutputStream encode_buffer = new ByteArrayOutputStream ( raw_buffer.length +
														(raw_buffer.length>> 4) );
				for ( byte b : raw_buffer)
					{
						if ((b & 0xff) == ESCAPE || (b & 0xff) == START_OF_PACKET )
							{
							encode_buffer.write(ESCAPE);
							encode_buffer.write(b & 0xdf);
							}
						else
							{
								encode_buffer.write(b);
							}
					}
				byte[] encoded_message = encode_buffer.toByteArray();
				
				// Overwriting the unescaped zero placeholders puts a 0x7e flag at each end of the
				// frame.
				encoded_message[0] = START_OF_PACKET;
				encoded_message[encoded_message.length-1] = START_OF_PACKET;
				
				communicator.logPacket(0,Utilities.arrayToString(encoded_message));

				synchronized (writeLock)
					{
						out.write(encoded_message);
					}

				out.flush();
			}

		
		private static String loopAddressBits(int i)
			{
				// Integer.toBinaryString gives no leading zeros, e.g. 5 gives "101", unlike the
				// 8-digit strings in sendMessage.
				String binary = Integer.toBinaryString(i);
				return binary;
			}
		
		private static String loopControlBits(int i)
			{
				String binary = Integer.toBinaryString(i);
				return binary;
			}
		
		
		private byte[] calculateFcs(byte addressByte, byte controlByte, byte ipiByte, byte[] data)
			{
				byte[] fcsFrameStart = new byte[3];
				fcsFrameStart[0] = addressByte;
				fcsFrameStart[1] = controlByte;
				fcsFrameStart[2] = ipiByte;
				
				byte[] fcsFullFrame = new byte[fcsFrameStart.length+data.length];
				System.arraycopy(fcsFrameStart,0,fcsFullFrame,0,fcsFrameStart.length);
				System.arraycopy(data, 0, fcsFullFrame, fcsFrameStart.length, data.length);
				
				// The CRC covers address, control, IPI and payload but not the flags; the result
				// goes out low byte first, so 0x1234 is sent as 34 12.
				int i = communicator.crc16(fcsFullFrame);
				byte[] fcsBytes = new byte[2];
				fcsBytes[1] = (byte)((i>>8)&0xff);
				fcsBytes[0] = (byte)(i&0xff);
				
				return fcsBytes;
			}
		
		@Override
		public MessageLengthDecoder getMessageLengthDecoder()
			{
				// Frames are found by flag bytes, so no length decoder is used and the setter
				// below keeps nothing.
				return null;
			}


		@Override
		public void setMessageLengthDecoder(MessageLengthDecoder messageLengthDecoder)
			{
			}


		@Override
		public void setConnectionTimeout(long connectionTimeout)
			{
			}


		@Override
		public void addTransportStateListener(TransportStateListener l)
			{
			}


		@Override
		public void removeTransportStateListener(TransportStateListener l)
			{
			}


		/**
		 * While the device address is suspended, sendMessage sends nothing.
		 */
		private volatile boolean suspended = false;

		@Override
		public void suspendAddress(TcpAddress addressToSuspend)
			{
				// Only this mapping's own device address can be suspended; any other address is
				// ignored.
				if (tcpAddress.equals(addressToSuspend))
					suspended = true;
			}

		@Override
		public boolean resumeAddress(TcpAddress addressToResume)
			{
				// Returns true only when this call actually lifted a suspension.
				if (tcpAddress.equals(addressToResume) && suspended)
					{
						suspended = false;
						return true;
					}
				return false;
			}

		@Override
		public boolean close(TcpAddress remoteAddress) throws IOException
			{
				// remoteAddress is not consulted, since the mapping has one socket; returns false
				// when it was already closed.
				if (socket != null && !socket.isClosed())
					{
						socket.close();
						return true;
					}
				return false;
			}


		/**
		 * Stops the reader thread and closes the socket.
		 */
		@Override
		public void close() throws IOException
			{
				// running is cleared before the socket closes, so once the reader's blocked read
				// fails, its loops end.
				running = false;
				if (socket != null && !socket.isClosed())
					socket.close();
			}


		@Override
		protected void fireProcessMessage(Address address, ByteBuffer buf,
				TransportStateReference tmStateReference)
			{
				if (transportListener != null)
					{
						// Every listener gets the same ByteBuffer instance, so a listener that
						// moves its position affects those after it.
						for (TransportListener aTransportListener : transportListener)
							{
								aTransportListener.processMessage(this, address, buf, tmStateReference);
							}
					}
			}
		
	}
