package com.seltanex.display;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.Utilities;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class StringDriverGenThree extends StringDriver {
	private int moduleType;
	private int stringCount;
	private int modulesPerRow;
	private int bytesPerModule;
	private int[] moduleCounts;
	private volatile boolean stringCountsChanged = false;
	private volatile int detectedStringCount = 0;
	private volatile int[] detectedModuleCounts = new int[8];
	private volatile boolean needToRunDynamicPfd = false;

	private long[] pixelFailureTimes = new long[0];
	private byte[] pixelFailureMap;
	private boolean isFirstVled = true;
	private boolean[] stringHasVledErrorsFromPfd = new boolean[8];
	private boolean[] stringHasVledErrorsFromVledLevels = new boolean[8];

	public class InputThread extends Thread {
		private volatile int lineErrors = 0;

		private volatile boolean pauseErrorChecking = false;

		private volatile boolean expectedCacheWrittenPacketFound = false;
		private volatile ByteBuffer expectedCacheWrittenPacket = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);

		public final Lock receivedLock = new ReentrantLock();
		public final Condition receivedPixelFailureReportPacket = receivedLock.newCondition();

		CompassStream compassStream = new CompassStream();

		int badPixelsPerModule[] = new int[256];

		private void getVledResponsePacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "Got Get V-led Response packet");
			}
			short target = packet.getShort(1);
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "target: %d", target);
			}
			byte numberReadings = packet.get(3);
			// The count byte is signed. A negative count reads nothing, and more than 8 readings
			// are capped at the flag array size.
			for (int i = 0; i < numberReadings && i < stringHasVledErrorsFromVledLevels.length; i++) {
				short actual = packet.getShort(4 + (i << 1));
				if (target > 0) {
					float percent = (float) actual / (float) target;
					// Only the first V-LED response sets the error flags. Later responses only
					// choose the log level from the existing flags.
					if (isFirstVled) {
						// Readings more than 10% off target are flagged. For example, target 1000
						// and actual 1150 give 1.15, which is flagged.
						stringHasVledErrorsFromVledLevels[i] = percent > 1.1 || percent < 0.9;
					}
					if (stringHasVledErrorsFromVledLevels[i]) {
						Log.warn(LOG_ID, "actual[%d]: %d (%f)", i, actual, percent);
					} else {
						Log.info(LOG_ID, "actual[%d]: %d (%f)", i, actual, percent);
					}
				} else {
					// With a zero or negative target no ratio can be formed, so the string is
					// flagged as an error.
					if (isFirstVled) {
						stringHasVledErrorsFromVledLevels[i] = true;
					}
				}
			}
			try {
				InformationDaemon.setConfiguration("VLED Level Error Rows",
						StringDriverGenThree.this.getVledLevelErrorRows());
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}
			isFirstVled = false;
		}

		private void messageBoardInfoAreaPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "Got pong");
			}
		}

		/**
		 * Handle packets of the form: 0 aux sensor stream packet 1 channel 2
		 * data length (1 bytes) 3-(len+3) data
		 * 
		 * @param packet the packet to handle
		 */
		private void auxiliarySensorStreamPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "Got Auxiliary Sensor Stream Packet: %s",
						Utilities.arrayToString(packet.array(), packet.arrayOffset(), packet.limit()));
			}
			packet.get(); // packet id
			int channel = packet.get();
			if (channel != 0) {
				Log.info(LOG_ID, "Auxiliary Sensor Stream Packet: unexpected channel 0x%02x", channel);
				return;
			}

			// The length byte is signed, so lengths above 127 never match and the packet is
			// dropped.
			int length = packet.get();
			ByteBuffer payload = packet.asReadOnlyBuffer().slice();
			// The 4 trailing bytes are not part of the sensor data and must not reach the compass
			// stream.
			payload.limit(payload.limit() - 4); // drop the 4 trailing bytes

			// A length mismatch drops the whole packet, so partial data never reaches the compass
			// stream.
			if (payload.remaining() != length) {
				Log.info(LOG_ID, "Auxiliary Sensor Stream Packet length %d does not match actual payload length %d",
						length, payload.remaining());
				return;
			}

			compassStream.put(payload);
			compassStream.process();
		}

		private void compassDataPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 4) {
				Log.info(LOG_ID, "Recieved compass Axis data packet");
			}

			int packet_len = packet.remaining();

			// low and high byte of each value
			int[] msb_lsb = new int[12];

			double[] expanded_values = new double[6];

			// Bytes 2 to 13 hold the six values, so at least 15 bytes are required. Shorter
			// packets are ignored.
			if (packet_len > 14) {

				// Six values of two bytes each, starting at byte 2.
				msb_lsb[0] = packet.get(2);
				msb_lsb[1] = packet.get(3) << 8;
				// Value = low + (high << 8). For example, low 0x10 and high 0x02 give 16 + 512 =
				// 528.
				expanded_values[0] = msb_lsb[0] + msb_lsb[1];

				msb_lsb[2] = packet.get(4);
				msb_lsb[3] = packet.get(5) << 8;
				expanded_values[1] = msb_lsb[2] + msb_lsb[3];

				msb_lsb[4] = packet.get(6);
				msb_lsb[5] = packet.get(7) << 8;
				expanded_values[2] = msb_lsb[4] + msb_lsb[5];

				msb_lsb[6] = packet.get(8);
				msb_lsb[7] = packet.get(9) << 8;
				expanded_values[3] = msb_lsb[6] + msb_lsb[7];

				msb_lsb[8] = packet.get(10);
				msb_lsb[9] = packet.get(11) << 8;
				expanded_values[4] = msb_lsb[8] + msb_lsb[9];

				msb_lsb[10] = packet.get(12);
				msb_lsb[11] = packet.get(13) << 8;
				expanded_values[5] = msb_lsb[10] + msb_lsb[11];

				// Pass the values on to the positional data gatherer.
				DisplayController.dc.positionalDataGatherer.compassRawAxisData(expanded_values[0], expanded_values[1],
						expanded_values[2], expanded_values[3], expanded_values[4], expanded_values[5]);

				if (PRINT_DEBUG_INFO > 4) {
					String axis_data_string = new StringBuilder().toString();
					for (int i = 0; i < packet_len; i++) {
						axis_data_string += String.format("%02X ", packet.get(i));
					}

					Log.info(LOG_ID, "Full compass axis data packet: " + axis_data_string);
				}
			}
		}

		private void compassCalibrationPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 4) {
				Log.info(LOG_ID, "Recieved compass calibration data packet [0x94]");
			}

			int packet_len = packet.remaining();

			// low and high byte of each value
			int[] msb_lsb = new int[12];

			double[] expanded_values = new double[6];

			// Bytes 2 to 13 hold the six values, so at least 15 bytes are required. Shorter
			// packets are ignored.
			if (packet_len > 14) {

				// Six values of two bytes each, starting at byte 2.
				msb_lsb[0] = packet.get(2);
				msb_lsb[1] = packet.get(3) << 8;
				expanded_values[0] = msb_lsb[0] + msb_lsb[1];

				msb_lsb[2] = packet.get(4);
				msb_lsb[3] = packet.get(5) << 8;
				expanded_values[1] = msb_lsb[2] + msb_lsb[3];

				msb_lsb[4] = packet.get(6);
				msb_lsb[5] = packet.get(7) << 8;
				expanded_values[2] = msb_lsb[4] + msb_lsb[5];

				msb_lsb[6] = packet.get(8);
				msb_lsb[7] = packet.get(9) << 8;
				expanded_values[3] = msb_lsb[6] + msb_lsb[7];

				msb_lsb[8] = packet.get(10);
				msb_lsb[9] = packet.get(11) << 8;
				expanded_values[4] = msb_lsb[8] + msb_lsb[9];

				msb_lsb[10] = packet.get(12);
				msb_lsb[11] = packet.get(13) << 8;
				expanded_values[5] = msb_lsb[10] + msb_lsb[11];

				// Pass the values on to the positional data gatherer.
				DisplayController.dc.positionalDataGatherer.compassRawCalibrationData(expanded_values);

				if (PRINT_DEBUG_INFO > 4) {
					String axis_data_string = new StringBuilder().toString();
					for (int i = 0; i < packet_len; i++) {
						axis_data_string += String.format("%02X ", packet.get(i));
					}

					Log.info(LOG_ID, "Full compass calibration packet: " + axis_data_string);
				}
			}
		}

		private void invalidPacketReportPacket(ByteBuffer packet) {
			// While paused, invalid-packet reports are neither counted nor logged.
			if (pauseErrorChecking) {
				return;
			}
			lineErrors++;
			commStatisticsHaveChanged();

			if (PRINT_DEBUG_INFO > 1) {
				byte errorFlag = packet.get(1);
				switch (errorFlag) {
				case 0:
					if (PRINT_DEBUG_INFO > 1) {
						Log.info(LOG_ID, "invalid packet report received: CRC failed");
					}
					break;
				case 1:
					if (PRINT_DEBUG_INFO > 1) {
						Log.info(LOG_ID, "invalid packet report received: Packet too short");
					}
					break;
				case 2:
					if (PRINT_DEBUG_INFO > 1) {
						Log.info(LOG_ID, "invalid packet report received: Packet too long");
					}
					break;
				default:
					if (PRINT_DEBUG_INFO > 1) {
						Log.info(LOG_ID, "invalid packet report received: Unknown error %d", errorFlag);
					}
					break;
				}
			}
		}

		private void cacheWrittenPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "checking cache written packet");
			}
			// Threads waiting for the cache acknowledgement block on this buffer's monitor, so the
			// flag is set and notifyAll is called while holding it.
			synchronized (expectedCacheWrittenPacket) {
				// The first 10 bytes (the buffer capacity) must all match. Any difference returns
				// without setting the flag or waking anyone.
				for (int i = 0; i < expectedCacheWrittenPacket.capacity(); i++) {
					if (packet.get(i) != expectedCacheWrittenPacket.get(i)) {
						Log.info(LOG_ID,
								"cache written packet other than the one expected: index %d expected %02x got %02x", i,
								expectedCacheWrittenPacket.get(i), packet.get(i));
						return;
					}
				}
				if (PRINT_DEBUG_INFO > 2) {
					Log.info(LOG_ID, "found expected cache written packet");
				}
				expectedCacheWrittenPacketFound = true;
				expectedCacheWrittenPacket.notifyAll();
			}
		}

		private final class InvalidPixelFailureReportException extends Exception {
			private static final long serialVersionUID = 1L;
			public InvalidPixelFailureReportException() {
			}
		}

		private void pixelFailureReportPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "got pixel failure report packet");
			}

			// Cleared before waiters are signalled, so a woken waiter sees that a report has
			// arrived.
			needToRunDynamicPfd = false;

			receivedLock.lock();
			try {
				// Waiters are woken on receipt, before the report is processed below, so they
				// cannot rely on updated pixel data.
				receivedPixelFailureReportPacket.signalAll();
			} finally {
				receivedLock.unlock();
			}

			try {
				processPixelFailureReport(packet);
			} catch (Exception e1) {
				Log.error(LOG_ID, e1);
			}

			// Detect modules with power supply problems.
			try {
				// Iterate through all the strings.
				for (int stringRow = 0; stringRow < stringCount; stringRow++) {
					// Reset before OR-ing the results of every module in this string, so a flag
					// from an earlier report does not persist.
					stringHasVledErrorsFromPfd[stringRow] = false;
					// Iterate through all the modules in this string.
					for (int moduleCol = 0; moduleCol < moduleCounts[stringRow]; moduleCol++) {
						// Calculate the index into the module status array to check.
						int statusIndex = (stringRow * modulesPerRow) + moduleCol;
						// Indexes past 255 are skipped, matching the 256-entry bad-pixel array.
						if (statusIndex <= 255) {
							stringHasVledErrorsFromPfd[stringRow] |= checkPixelFailureReportForModulePowerSupplyProblems(
									statusIndex, badPixelsPerModule[statusIndex]);
						}
					}
				}
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}
		}

		private void processPixelFailureReport(ByteBuffer packet) throws InvalidPixelFailureReportException {
			int moduleIndex;

			for (int stringRow = 0; stringRow < stringCount; stringRow++) {
				for (int moduleCol = 0; moduleCol < moduleCounts[stringRow]; moduleCol++) {
					moduleIndex = (stringRow * modulesPerRow) + moduleCol;
					// badPixelsPerModule holds 256 entries. Indexes past 255 are skipped, so
					// counts for larger displays are not reset.
					if (moduleIndex <= 255) {
						badPixelsPerModule[moduleIndex] = 0;
					}
				}
			}

			boolean packetHasDifferentStringCounts = false;
			// The slice makes every absolute index below relative to the report's first byte, and
			// little-endian order sets how the 16-bit pixel words of the G3 layouts are read.
			packet = packet.slice().order(ByteOrder.LITTLE_ENDIAN);
			int streams;
			long dateMs = System.nanoTime();
			int stream;
			int len;
			int row;

			packet.get(1);
			streams = packet.get(2);
			// A stream count above 127 reads as negative from the signed byte and rejects the
			// report.
			if (streams < 0) {
				throw new InvalidPixelFailureReportException();
			}
			detectedStringCount = streams;
			// The array is replaced only when the stream count differs from its size, so a report
			// with the same count reuses it.
			if (detectedStringCount != detectedModuleCounts.length) {
				detectedModuleCounts = new int[detectedStringCount];
			}
			setConfigurationModuleCountsPfd(detectedStringCount, detectedModuleCounts);

			if (streams != stringCount) {
				Log.error(LOG_ID, "PFD stream %d doesn't match row count %d", streams, stringCount);
				packetHasDifferentStringCounts = true;
			}

			packet.position(3);
			for (stream = 0; stream < streams; stream++) {
				row = packet.get();
				len = packet.get();
				// The row comes from the packet, so it is bounds-checked before it indexes the
				// detected counts.
				if (row < 0 || row >= detectedModuleCounts.length) {
					throw new InvalidPixelFailureReportException();
				}
				// Integer division turns the stream length into a module count. For example, a
				// length of 40 with 8 bytes per module gives 5 modules, and any leftover bytes are
				// not counted.
				detectedModuleCounts[row] = len / bytesPerModule;
				if (stream < stringCount && row < moduleCounts.length) {
					if (detectedModuleCounts[row] != moduleCounts[row]) {
						Log.error(LOG_ID, "PFD stream length %d doesn't match count %d for row %d", len / bytesPerModule,
								moduleCounts[row], row);
						// A differing non-zero count is only logged. A flag is raised only when a
						// configured string reports no modules at all.
						if (detectedModuleCounts[row] == 0 && moduleCounts[row] != 0) {
							packetHasDifferentStringCounts = true;
						}
					}
				}
				// module type selects the report layout
				switch (moduleType) {
				case 0:
					processPixelFailureReportV7CC(packet, len, row, dateMs);
					break;
				case 1:
					processPixelFailureReportV3G3(packet, len, row, dateMs);
					break;
				case 2:
					processPixelFailureReportV4G3(packet, len, row, dateMs);
					break;
				case 3:
					processPixelFailureReportV4CCG3(packet, len, row, dateMs);
					break;
				}
			}
			try {
				InformationDaemon.setConfiguration("Missing Rows", getMissingRows());
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}

			// This is overwritten on every report, so a later matching report clears an earlier
			// mismatch.
			stringCountsChanged = packetHasDifferentStringCounts;
		}

		private void processPixelFailureReportV7CC(ByteBuffer packet, int len, int row, long dateMs)
				throws InvalidPixelFailureReportException {
			// Modules and columns arrive last-first, so both loops count down.
			for (int mod = (len / bytesPerModule) - 1; mod >= 0; mod--) {
				int moduleIndex = (row * detectedModuleCounts[row]) + mod;

				// The first column and the top and bottom pixel rows of each module are skipped.
				byte red = packet.get();

				for (int col = moduleWidth - 1; col >= 1; col--) {
					byte ppw = packet.get();

					// A module starts with one byte that must be zero, and each column byte must
					// have bit 0 clear. The remaining bits are pixel rows 1 to moduleHeight-2, so
					// the first column and the top and bottom rows get no entry.
					if (red != 0 || (ppw & 0x01) == 1) {
						throw new InvalidPixelFailureReportException();
					}

					ppw = (byte) (ppw >> 1);

					for (int row2 = 1; row2 < moduleHeight - 1; row2++) {
						int xc = mod * moduleWidth + col;
						int yc = row * moduleHeight + row2;

						int ppx = ppw & 0x01;

						try {
							// The failure map is row-major, one row being moduleWidth times the
							// module count of this string wide. Writes outside the map are
							// dropped, but the bad-pixel count below still runs.
							pixelFailureMap[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = (byte) ppx;
							if (ppx == 1) {
								pixelFailureTimes[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = dateMs;
							}
						} catch (Exception blah) {

						}

						// A clear bit means the pixel did not light, and that is what is counted
						// per module.
						if (ppx == 0) { // If the pixel did not light up. Count it as bad.
							badPixelsPerModule[moduleIndex]++;
						}
						ppw = (byte) (ppw >> 1);
					}
				}
			}
		}

		private void processPixelFailureReportV4CCG3(ByteBuffer packet, int len, int row, long dateMs)
				throws InvalidPixelFailureReportException {
			processPixelFailureReportV7CC(packet, len, row, dateMs);
		}

		private void processPixelFailureReportV3G3(ByteBuffer packet, int len, int row, long dateMs)
				throws InvalidPixelFailureReportException {
			// Modules and columns arrive last-first, so both loops count down.
			for (int mod = (len / bytesPerModule) - 1; mod >= 0; mod--) {
				int moduleIndex = (row * detectedModuleCounts[row]) + mod;

				for (int col = moduleWidth - 1; col >= 0; col--) {
					short ppw = packet.getShort();

					// Each column word must have its low 4 bits and top 3 bits clear, which leaves
					// 9 pixel bits (4..12). Any other pattern rejects the whole report. Because
					// the sign bit is clear, the shifts below bring in zeros.
					if ((ppw & 0xE00F) != 0) {
						throw new InvalidPixelFailureReportException();
					}
					ppw = (short) (ppw >> 4);

					for (int row2 = 0; row2 < moduleHeight; row2++) {
						int xc = mod * moduleWidth + col;
						int yc = row * moduleHeight + row2;

						int ppx = ppw & 0x01;

						try {
							pixelFailureMap[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = (byte) ppx;
							if (ppx == 1) {
								pixelFailureTimes[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = dateMs;
							}
						} catch (Exception blah) {

						}

						if (ppx == 0) { // If the pixel did not light up. Count it as bad.
							badPixelsPerModule[moduleIndex]++;
						}
						ppw = (short) (ppw >> 1);
					}
				}
			}
		}

		private void processPixelFailureReportV4G3(ByteBuffer packet, int len, int row, long dateMs)
				throws InvalidPixelFailureReportException {
			for (int mod = (len / bytesPerModule) - 1; mod >= 0; mod--) {
				int moduleIndex = (row * detectedModuleCounts[row]) + mod;

				for (int col = moduleWidth - 1; col >= 0; col--) {
					short ppw = packet.getShort();

					// Each column word must have its low 4 bits and top 3 bits clear, which leaves
					// 9 pixel bits (4..12). Any other pattern rejects the whole report.
					if ((ppw & 0xE00F) != 0) {
						throw new InvalidPixelFailureReportException();
					}
					ppw = (short) (ppw >> 4);

					for (int row2 = 0; row2 < moduleHeight; row2++) {
						int xc = mod * moduleWidth + col;
						int yc = row * moduleHeight + row2;

						int ppx = ppw & 0x01;

						try {
							pixelFailureMap[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = (byte) ppx;

							if (ppx == 1) {
								pixelFailureTimes[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = dateMs;
							}
						} catch (Exception blah) {

						}

						if (ppx == 0) { // If the pixel did not light up. Count it as bad.
							badPixelsPerModule[moduleIndex]++;
						}
						ppw = (short) (ppw >> 1);
					}
				}
			}
		}
	}

}
