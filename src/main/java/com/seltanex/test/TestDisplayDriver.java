/*
 * Round-trip tests for the display driver packets. Each test writes one packet into an in-memory
 * byte stream and reads back one unsigned byte as the packet id. It then rebuilds the packet from
 * the remaining bytes through the packet's stream constructor. A test passes only if the id
 * matches the value hard-coded in that test, the rebuilt packet equals the original, and no bytes
 * are left unread. runAllTests calls each test in turn and prints a pass or fail line for it; the
 * tests and runAllTests share the two static counters for the final summary.
 */
package com.seltanex.test;

import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportRequestPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.SignShutdownPacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds no instance state; all bookkeeping lives in the two static counters, so every instance
 * adds to the same totals.
 */
public class TestDisplayDriver {

	/**
	 * Number of failed tests; incremented only by runAllTests, once for each test method that
	 * returns false, and not reset by anything in this class.
	 */
	static int errors = 0;
	/**
	 * Incremented once at the start of each test method, even where a method checks several
	 * variants (two sequence sources, four pixel report passes), so it counts test methods rather
	 * than encoded packets.
	 */
	static int total_packets = 0;


	/**
	 * Package-private and empty; the tests need no setup.
	 */
	TestDisplayDriver() {

	}

	/**
	 * Runs the thirteen tests in a fixed order, each with verbose set to false, so the only extra
	 * output comes from the unequal branches that print regardless of that flag; each failure adds
	 * one to errors.
	 */
	public void runAllTests() {
		System.out.println("\n\n Testing Protocol Display Driver:\n");

		System.out.print("Testing the Capability packet...");
		if (testCapabilitiesPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed.");
		}

		System.out.print("Testing the Capabilities Query packet...");
		if (testCapabilitiesQueryPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Display Intensity Packet...");
		if (testDisplayIntensityPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Display Intensity Query Packet...");
		if (testDisplayIntensityQueryPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Everything Working Perfactly Packet...");
		if (testEverythingWorkingPerfectlyPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Pixel Failure Report Packet...");
		if (testPixelFailureReportPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Pixel Failure Query Report Packet...");
		if (testPixelFailureReportRequestPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Sequence Packet...");
		if (testSequencePacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Sequence Query Packet...");
		if (testSequenceQueryPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Set Test Mode Packet...");
		if (testTestModePacketPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Sign Shutdown Packet...");
		if (testSignShutdownPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Sign Status Packet...");
		if (testSignStatusPacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		System.out.print("Testing the Test Module Packet...");
		if (testTestModulePacket(false) == true) {
			System.out.println("passed.");
		} else {
			errors += 1;
			System.out.println("failed");
		}

		// Because both counters are static and nothing here clears them, a second call on any
		// instance reports the sums of both runs, e.g. 26 packets rather than 13.
		System.out.print("Total " + total_packets + " packet(s) are tested, ");
		System.out.println(errors + " test(s) failed.");
	}

	/**
	 * Round-trips TestModulePacket(1, 2, 3) and expects id 10; only IOException is caught here, so
	 * any other exception thrown while writing or reading leaves the method and runAllTests.
	 */
	private boolean testTestModulePacket(boolean verbose) {
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		TestModulePacket p = new TestModulePacket(1, 2, 3);

		try {
			p.write(out, 0);
			// Flushed before toByteArray so the snapshot taken next holds every byte written by
			// the packet.
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			// The id byte is read before decoding, because the reading constructor is handed a
			// stream already positioned past it.
			int packet_id = in.readUnsignedByte();
			// Decoding happens before the id check, so a wrong id still fails the test even when
			// the body decodes without error.
			TestModulePacket read_in_packet = new TestModulePacket(in);

			if (packet_id != 10) {
				if (verbose) {
					System.out.println("Wrong packet ID!");
				}
				return false;
			}

			if (p.equals(read_in_packet) == true) {

				// On a ByteArrayInputStream, available() is the exact count of unread bytes, so
				// any value above zero means the reader consumed fewer bytes than the writer
				// produced.
				if (array_in.available() > 0) {
					if (verbose) {
						System.out.println("oh no, we have bytes left!");
					}
					return false;
				}
			} else {
				if (verbose) {
					System.out.println("oh no:\n" + p + "\n" + read_in_packet);
				}
				return false;
			}
		} catch (IOException e) {
			if (verbose) {
				e.printStackTrace();
			}
			return false;
		}

		return true;
	}

	/**
	 * Round-trips SignStatusPacket(0) and expects id 8. In this style the only true result comes
	 * from the innermost else; every other path, including any caught Exception, falls through to
	 * the final return false.
	 */
	private boolean testSignStatusPacket(boolean verbose) {
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		SignStatusPacket p_out = new SignStatusPacket(0);

		try {

			p_out.write(out, 0);
			out.flush();

			ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			SignStatusPacket p_in = new SignStatusPacket(in);

			if (packet_id != 8) {
				if (verbose == true) {
					System.out.println("Bad packet ID");
				}
				return false;
			}

			if (p_in.equals(p_out) == true) {
				// No return in this branch: leftover bytes reach the closing return false.
				if (array_in.available() > 0) {
					if (verbose == true) {
						System.out.println("Bytes left over.");
					}
				} else {
					return true;
				}
			} else {
				// Printed whether or not verbose is set, and the method then falls through to
				// return false.
				System.out.println("Unequal:\n" + p_out + "\n" + p_in);
			}

		} catch (Exception ex) {
			if (verbose == true) {
				ex.printStackTrace();
			}

		}

		return false;
	}

	/**
	 * Same pattern as the sign status test, with SignShutdownPacket(true) and expected id 6.
	 */
	private boolean testSignShutdownPacket(boolean verbose) {		
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		SignShutdownPacket p_out = new SignShutdownPacket(true);

		try {

			p_out.write(out, 0);
			out.flush();

			ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			SignShutdownPacket p_in = new SignShutdownPacket(in);

			if (packet_id != 6) {
				if (verbose == true) {
					System.out.println("Bad packet ID");
				}
				return false;
			}

			if (p_in.equals(p_out) == true) {
				if (array_in.available() > 0) {
					if (verbose == true) {
						System.out.println("Bytes left over.");
					}
				} else {
					return true;
				}
			} else {
				System.out.println("Unequal:\n" + p_out + "\n" + p_in);
			}

		} catch (Exception ex) {
			if (verbose == true) {
				ex.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Same pattern, with SetTestModePacket(true) and expected id 9.
	 */
	private boolean testTestModePacketPacket(boolean verbose) {		
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		SetTestModePacket p_out = new SetTestModePacket(true);

		try {

			p_out.write(out, 0);
			out.flush();

			ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			SetTestModePacket p_in = new SetTestModePacket(in);

			if (packet_id != 9) {
				if (verbose == true) {
					System.out.println("Bad packet ID");
				}
				return false;
			}

			if (p_in.equals(p_out) == true) {
				if (array_in.available() > 0) {
					if (verbose == true) {
						System.out.println("Bytes left over.");
					}
				} else {
					return true;
				}
			} else {
				System.out.println("Unequal:\n" + p_out + "\n" + p_in);
			}

		} catch (Exception ex) {
			if (verbose == true) {
				ex.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Same pattern, with the no-argument SequenceQueryPacket and expected id 1.
	 */
	private boolean testSequenceQueryPacket(boolean verbose) {		
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		SequenceQueryPacket p_out = new SequenceQueryPacket();

		try {

			p_out.write(out, 0);
			out.flush();

			ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			SequenceQueryPacket p_in = new SequenceQueryPacket(in);

			if (packet_id != 1) {
				if (verbose == true) {
					System.out.println("Bad packet ID");
				}
				return false;
			}

			if (p_in.equals(p_out) == true) {
				if (array_in.available() > 0) {
					if (verbose == true) {
						System.out.println("Bytes left over.");
					}
				} else {
					return true;
				}
			} else {
				System.out.println("Unequal:\n" + p_out + "\n" + p_in);
			}

		} catch (Exception ex) {
			if (verbose == true) {
				ex.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Checks two SequencePacket variants, and encodes each twice with second arguments 0 and 3;
	 * the method returns false at the first failing check and true only when all four decodes
	 * pass.
	 */
	private boolean testSequencePacket(boolean verbose) {		
		total_packets += 1;

		// Pass 1 builds the packet from a SequenceBuffer and pass 2 from a single Message; p_out
		// would stay null only for other flag values, which this loop never produces.
		for (int testFlag = 1; testFlag <= 2; testFlag++) {
			ByteArrayOutputStream array_out = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(array_out);

			// The message, the buffer and its stage are rebuilt on every pass, so the two passes
			// share no objects.
			Message m = new Message(new StaticString("Testing Message"));
			SequenceBuffer sb = new SequenceBuffer("Test Seuqnce Buffer Message");
			sb.addStage(new Message(new StaticString("Testing Squence")), 1, 1);

			SequencePacket p_out = null;
			if (testFlag == 1) {
				p_out = new SequencePacket(sb);
			} else if (testFlag == 2) {
				p_out = new SequencePacket(m);
			}

			// Each pass opens its own try, so an exception in either pass returns false at once
			// and skips any pass still to run.
			try {

				p_out.write(out, 0);
				out.flush();

				ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
				DataInputStream in = new DataInputStream(array_in);

				int packet_id = in.readUnsignedByte();
				SequencePacket p_in = new SequencePacket(in);

				// Expected id 0 for a sequence packet, the same value checked again for the second
				// encoding.
				if (packet_id != 0) {
					if (verbose == true) {
						System.out.println("Bad packet ID");
					}
					return false;
				}

				if (p_in.equals(p_out) == true) {
					if (array_in.available() > 0) {
						if (verbose == true) {
							System.out.println("Bytes left over.");
						}
						return false;
					}
				} else {
					// Unlike the single-shot tests, this branch prints regardless of verbose and
					// returns false immediately instead of falling through.
					System.out.println("Unequal:\n" + p_out + "\n" + p_in);
					return false;
				}

				// The second write uses 3 as its second argument. The stream is emptied first, so
				// the buffer read next holds only the second encoding.
				array_out.reset();
				p_out.write(out, 3);
				out.flush();

				ByteArrayInputStream array_in_2 = new ByteArrayInputStream(array_out.toByteArray());
				DataInputStream in_2 = new DataInputStream(array_in_2);

				// Reads the id of the second encoding.
				packet_id = in_2.readUnsignedByte();
				SequencePacket p_in_2 = new SequencePacket(in_2);

				if (packet_id != 0) {
					if (verbose == true) {
						System.out.println("Bad packet ID");
					}
					return false;
				}

				// Both decodes are compared against the same p_out, so the encodings written with
				// 0 and with 3 must each decode to a packet equal to it.
				if (p_in_2.equals(p_out) == true) {
					if (array_in_2.available() > 0) {
						if (verbose == true) {
							System.out.println("Bytes left over.");
						}
						return false;
					}
				} else {
					System.out.println("Unequal:\n" + p_out + "\n" + p_in_2);
					return false;
				}

			} catch (Exception ex) {
				if (verbose == true) {
					ex.printStackTrace();
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Same pattern as the sign status test, with PixelFailureReportRequestPacket(true) and
	 * expected id 11.
	 */
	private boolean testPixelFailureReportRequestPacket(boolean verbose) {
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		PixelFailureReportRequestPacket p_out = new PixelFailureReportRequestPacket(true);

		try {

			p_out.write(out, 0);
			out.flush();

			ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			PixelFailureReportRequestPacket p_in = new PixelFailureReportRequestPacket(in);

			if (packet_id != 11) {
				if (verbose == true) {
					System.out.println("Bad packet ID");
				}
				return false;
			}

			if (p_in.equals(p_out) == true) {
				if (array_in.available() > 0) {
					if (verbose == true) {
						System.out.println("Bytes left over.");
					}
				} else {
					return true;
				}
			} else {
				System.out.println("Unequal:\n" + p_out + "\n" + p_in);
			}

		} catch (Exception ex) {
			if (verbose == true) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Runs four passes over PixelFailureReportPacket, expecting id 12 each time, and returns false
	 * at the first failing pass; true means all four passed.
	 */
	private boolean testPixelFailureReportPacket(boolean verbose) {		
		total_packets += 1;
		PixelFailureReportPacket.Report report1, report2;
		PixelFailureReportPacket.Rectangle rectangle1, rectangle2;
		PixelFailureReportPacket.Report[] in_report_array;
		PixelFailureReportPacket.Rectangle[] in_rectangle_array;

		int combinationFlag = 0;
		// This stream is made once, outside the loop, and emptied at the start of each pass, so
		// each ByteArrayInputStream holds only the packet of that pass.
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// The counter is incremented before the switch, so the switch sees the values 1 to 4 in
		// order and the loop stops once it reaches 4.
		while (combinationFlag < 4) {
			combinationFlag += 1;
			array_out.reset();

			// Fresh reports and rectangles are made on every pass, so nothing decoded in one pass
			// can affect the objects compared in the next.
			report1 = new PixelFailureReportPacket.Report(1, 2, 10);
			report2 = new PixelFailureReportPacket.Report(3, 4, 10);

			rectangle1 = new PixelFailureReportPacket.Rectangle(3, 4, 5, 6, 20);
			rectangle2 = new PixelFailureReportPacket.Rectangle(7, 8, 9, 10, 20);

			in_report_array = new PixelFailureReportPacket.Report[] { report1, report2 };
			in_rectangle_array = new PixelFailureReportPacket.Rectangle[] { rectangle1, rectangle2 };

			switch (combinationFlag) {
				case 2:
					PixelFailureReportPacket.Report[] tmp1 = new PixelFailureReportPacket.Report[0];
					System.arraycopy(tmp1, 0, in_report_array, 0, 0);
					break;
				case 3:
					PixelFailureReportPacket.Rectangle[] tmp2 = new PixelFailureReportPacket.Rectangle[0];
					System.arraycopy(tmp2, 0, in_rectangle_array, 0, 0);
					break;
				default:
					break;
			}

			// The packet is built from the arrays as they stand after the switch, with true as its
			// first argument.
			PixelFailureReportPacket p_out = new PixelFailureReportPacket(true, in_report_array, in_rectangle_array);

			try {

				p_out.write(out, 0);
				out.flush();

				ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
				DataInputStream in = new DataInputStream(array_in);

				// Reads the id of the packet written on this pass.
				int packet_id = in.readUnsignedByte();
				PixelFailureReportPacket p_in = new PixelFailureReportPacket(in);

				if (packet_id != 12) {
					if (verbose == true) {
						System.out.println("Bad packet ID");
					}
					return false;
				}

				// Any mismatch or leftover byte ends the whole method with false, so later passes
				// run only if every earlier pass succeeded.
				if (p_in.equals(p_out) == true) {
					if (array_in.available() > 0) {
						if (verbose == true) {
							System.out.println("Bytes left over.");
						}
						return false;
					}
				} else {
					System.out.println("Unequal:\n" + p_out + "\n" + p_in);
					return false;
				}

			} catch (IOException e) {
				if (verbose == true) {
					e.printStackTrace();
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Same pattern as the sign status test, with the no-argument EverythingWorkingPerfectlyPacket
	 * and expected id 7.
	 */
	private boolean testEverythingWorkingPerfectlyPacket(boolean verbose) {
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		EverythingWorkingPerfectlyPacket p_out = new EverythingWorkingPerfectlyPacket();

		try {

			p_out.write(out, 0);
			out.flush();

			ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EverythingWorkingPerfectlyPacket p_in = new EverythingWorkingPerfectlyPacket(in);

			if (packet_id != 7) {
				if (verbose == true) {
					System.out.println("Bad packet ID");
				}
				return false;
			}

			if (p_in.equals(p_out) == true) {
				if (array_in.available() > 0) {
					if (verbose == true) {
						System.out.println("Bytes left over.");
					}
				} else {
					return true;
				}
			} else {
				System.out.println("Unequal:\n" + p_out + "\n" + p_in);
			}

		} catch (Exception ex) {
			if (verbose == true) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Same pattern, with the no-argument DisplayIntensityQueryPacket and expected id 5.
	 */
	private boolean testDisplayIntensityQueryPacket(boolean verbose) {		
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		DisplayIntensityQueryPacket p_out = new DisplayIntensityQueryPacket();

		try {

			p_out.write(out, 0);
			out.flush();

			ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			DisplayIntensityQueryPacket p_in = new DisplayIntensityQueryPacket(in);

			if (packet_id != 5) {
				if (verbose == true) {
					System.out.println("Bad packet ID");
				}
				return false;
			}

			if (p_in.equals(p_out) == true) {
				if (array_in.available() > 0) {
					if (verbose == true) {
						System.out.println("Bytes left over.");
					}
				} else {
					return true;
				}
			} else {
				System.out.println("Unequal:\n" + p_out + "\n" + p_in);
			}

		} catch (Exception ex) {
			if (verbose == true) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Round-trips DisplayIntensityPacket(100) and expects id 4, following the test module test:
	 * each failure returns false at once and only IOException is caught.
	 */
	private boolean testDisplayIntensityPacket(boolean verbose) {		
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		DisplayIntensityPacket p = new DisplayIntensityPacket(100);

		try {
			p.write(out, 0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			DisplayIntensityPacket read_in_packet = new DisplayIntensityPacket(in);

			if (packet_id != 4) {
				if (verbose) {
					System.out.println("Wrong packet ID!");
				}
				return false;
			}

			// The original is the receiver of equals here, the reverse of the fall-through tests,
			// so this result depends on that class's equals implementation.
			if (p.equals(read_in_packet)) {

				if (array_in.available() > 0) {
					if (verbose) {
						System.out.println("oh no, we have bytes left!");
					}
					return false;
				}
			} else {
				if (verbose) {
					System.out.println("oh no:\n" + p + "\n" + read_in_packet);
				}
				return false;
			}
		} catch (IOException e) {
			if (verbose) {
				e.printStackTrace();
			}
			return false;
		}

		return true;
	}

	/**
	 * Same pattern as the sign status test, with the no-argument CapabilitiesQueryPacket and
	 * expected id 2.
	 */
	private boolean testCapabilitiesQueryPacket(boolean verbose) {		
		total_packets += 1;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		CapabilitiesQueryPacket p_out = new CapabilitiesQueryPacket();

		try {

			p_out.write(out, 0);
			out.flush();

			ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			CapabilitiesQueryPacket p_in = new CapabilitiesQueryPacket(in);

			if (packet_id != 2) {
				if (verbose == true) {
					System.out.println("Bad packet ID");
				}
				return false;
			}

			if (p_in.equals(p_out) == true) {
				if (array_in.available() > 0) {
					if (verbose == true) {
						System.out.println("Bytes left over.");
					}
				} else {
					return true;
				}
			} else {
				System.out.println("Unequal:\n" + p_out + "\n" + p_in);
			}

		} catch (Exception ex) {
			if (verbose == true) {
				ex.printStackTrace();
			}
		}
		return false;

	}

	/**
	 * Round-trips CapabilitiesPacket(48, 27, 300, 2, 1) and expects id 3, returning false at the
	 * first failing check; only IOException is caught.
	 */
	private boolean testCapabilitiesPacket(boolean verbose) {		
		total_packets += 1;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		CapabilitiesPacket p = new CapabilitiesPacket(48, 27, 300, 2, 1);

		try {
			p.write(out, 0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			CapabilitiesPacket read_in_packet = new CapabilitiesPacket(in);

			if (packet_id != 3) {
				if (verbose) {
					System.out.println("Wrong packet ID!");
				}
				return false;
			}

			// The rebuilt packet must equal the original field for field as that class's equals
			// defines it, and must leave no bytes unread.
			if (p.equals(read_in_packet) == true) {
				if (array_in.available() > 0) {
					if (verbose) {
						System.out.println("Oh no, we have bytes left!");
					}

					return false;
				}
			} else {

				if (verbose) {
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
				}

				return false;
			}

		} catch (IOException e) {
			if (verbose) {
				e.printStackTrace();
			}
			return false;
		}

		return true;

	}
}
