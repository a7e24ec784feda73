/*
 * Checks that the info protocol packets survive a trip through their own encoder and decoder. A
 * packet is written with write(out, version) into an in-memory byte array, the leading id byte is
 * read back, and the packet's stream constructor rebuilds the packet from the remaining bytes. A
 * test passes when the id matches the value it expects, equals holds between the original and the
 * rebuilt packet, and no bytes are left unread. runAllTests calls the test methods in a fixed
 * order and turns their boolean results into printed lines and a failure count. The two static
 * counters are the only state the methods share: test methods raise total_packets themselves,
 * while only runAllTests raises errors.
 */
package com.seltanex.test;

import com.seltanex.protocols.info.InfoCategoryListPacket;
import com.seltanex.protocols.info.InfoCategoryListRequestPacket;
import com.seltanex.protocols.info.InfoClearCategoryNotesPacket;
import com.seltanex.protocols.info.InfoClearNotesPacket;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationPacket;
import com.seltanex.protocols.info.InfoComponentInformationPacket;
import com.seltanex.protocols.info.InfoComponentListPacket;
import com.seltanex.protocols.info.InfoComponentListRequestPacket;
import com.seltanex.protocols.info.InfoComponentQueryPacket;
import com.seltanex.protocols.info.InfoConfigurationNotificationPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataRequestPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoErrorPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetFontPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoRebootPacket;
import com.seltanex.protocols.info.InfoSetComponentNotesPacket;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Round-trip tests for the info protocol packets. Each test writes a packet to a byte array, reads
 * it back with the packet's stream constructor, and compares the two.
 */
public class TestInfo
{
	/**
	 * Counts failed tests across all runs, because the field is static and never reset. A second
	 * call to runAllTests reports the sum of both runs.
	 */
	static int errors = 0;
	/**
	 * Counts every test method entered, whether it passed or failed. Each test increments it
	 * first, so tests called directly still show up in the total.
	 */
	static int total_packets = 0;


	/**
	 * The constructor is package-private and empty, so instances can only be made from code in
	 * com.seltanex.test and carry no per-instance state. All bookkeeping lives in the two static
	 * counters.
	 */
	TestInfo(){}

	/**
	 * Runs each packet test quietly (verbose is false), prints passed or failed per packet, then
	 * prints the totals. The order of the calls only affects the order of the printed lines.
	 */
	public void
	runAllTests()
	{
		// The header is printed once per call. The two leading newlines set it apart from whatever
		// was printed before, which matters when several protocol test classes share one console.
		System.out.println("\n\n Testing Protocol Info:\n");

		// print rather than println leaves the label line open, so any text the test prints on its
		// own lands between the label and the verdict. Tests that print unconditionally, such as
		// the fonts description tests, therefore put their output in the middle of this line.
		System.out.print("Testing the Info Category List packet...");
		// verbose is false for every call in this method, so a failing test returns false without
		// explaining why. To see the reason, call the failing test method directly with true.
		if(testInfoCategoryListPacket(false))
			System.out.println("passed.");
		else
		{
			// Failures are counted only here and in the identical branches below, never inside the
			// test methods. Calling a test method directly therefore leaves errors unchanged even
			// when it returns false, while total_packets still rises.
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Info Category List Request Packet...");
		if(testInfoCategoryListRequestPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Info Clear Category Notes Packet...");
		if(testInfoClearCategoryNotesPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoClearNotesPacket...");
		if(testInfoClearNotesPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoCommandPacket...");
		if(testInfoCommandPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Info Component Deregistration Packet...");
		if(testInfoComponentDeregistrationPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoComponentInformationPacket...");
		if(testInfoComponentInformationPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoComponentListPacket...");
		if(testInfoComponentListPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoComponentQueryPacket...");
		if(testInfoComponentQueryPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoConfigurationNotificationPacket...");
		if(testInfoConfigurationNotificationPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoConfigurationPacket...");
		if(testInfoConfigurationPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoDebugLogPacket...");
		if(testInfoDebugLogPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoEmsCurrentDataPacket...");
		if(testInfoEmsCurrentDataPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoEmsCurrentDataRequestPacket...");
		if(testInfoEmsCurrentDataRequestPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoEmsDataLogPacket...");
		if(testInfoEmsDataLogPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoEmsDataLogRequestPacket...");
		if(testInfoEmsDataLogRequestPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoErrorPacket...");
		if(testInfoErrorPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoFileManagementPacket...");
		if(testInfoFileManagementPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoFontListPacket...");
		if(testInfoFontListPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoFontListRequestPacket...");
		if(testInfoFontListRequestPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoFontPacket...");
		if(testInfoFontPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoFontsDescriptionPacket...");
		if(testInfoFontsDescriptionPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoFontsDescriptionRequestPacket...");
		if(testInfoFontsDescriptionRequestPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoFontsDigestPacket...");
		if(testInfoFontsDigestPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoFontsDigestRequestPacket...");
		if(testInfoFontsDigestRequestPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoGetFontPacket...");
		if(testInfoGetFontPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoGetPhotocellLimitsPacket...");
		if(testInfoGetPhotocellLimitsPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoGetTimePacket...");
		if(testInfoGetTimePacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoRebootPacket...");
		if(testInfoRebootPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoSetComponentNotesPacket...");
		if(testInfoSetComponentNotesPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoSetPhotocellLimitsPacket...");
		if(testInfoSetPhotocellLimitsPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}


		System.out.print("Testing the InfoSetSecretPacket...");
		if(testInfoSetSecretPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoSetSolarPanelOrientationPacket...");
		if(testInfoSetSolarPanelOrientationPacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the InfoSetTimePacket...");
		if(testInfoSetTimePacket(false))
			System.out.println("passed.");
		else
		{
			errors++;
			System.out.println("failed.");
		}

		// Both counters are static. If several TestInfo instances run, these totals include all of
		// them.
		System.out.print("Total " + total_packets + " packet(s) are tested, ");
		// Worked example: this method calls 34 test methods and each adds one to total_packets, so
		// a first run with no earlier direct calls prints "Total 34 packet(s) are tested", and a
		// second run in the same JVM prints 68. The fonts description request test checks two
		// encodings but still counts once.
		System.out.println("" + errors + " test(s) failed.");
	}


	/**
	 * Standard round-trip shape used by almost every test below. Write with a protocol version,
	 * flush, reread the leading id byte, rebuild the packet from the rest, then require equality
	 * and no leftover bytes.
	 */
	public boolean
	testInfoSetTimePacket(boolean verbose)
	{
		// Counting happens before any stream is opened, so a test that later fails on a mismatch
		// or an IOException still adds to the total, and the total counts test methods entered
		// rather than tests passed.
		total_packets++;
		// The byte array grows as bytes arrive and is never closed. Closing a
		// ByteArrayOutputStream has no effect, so returning early from any branch below leaves
		// nothing open.
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// A fixed long plus a string field, so both a numeric and a text field go through the
		// codec.
		InfoSetTimePacket p = new InfoSetTimePacket(121212L,"Beiling");

		try
		{
			// The second argument to write is the protocol version the packet is encoded for.
			// Tests pass different versions, so a packet whose layout depends on the version is
			// exercised only at the value given here.
			p.write(out,0);
			// DataOutputStream may buffer. Flushing before toByteArray makes the array hold the
			// whole packet.
			out.flush();

			// toByteArray returns a newly allocated array holding everything written so far. Any
			// later write to out would not reach buffer, so all writing has to be finished before
			// this call.
			byte[] buffer = array_out.toByteArray();

			// ByteArrayInputStream.available reports exactly the number of unread bytes in buffer.
			// That makes the leftover check further down exact rather than an estimate, which
			// would not hold for a stream over a socket.
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			// write emits the packet id as the first unsigned byte. The stream constructor expects
			// to start after it, so the id must be consumed here before the packet is built.
			int packet_id = in.readUnsignedByte();

			// The packet is rebuilt before the id is checked. A body the reader cannot parse, for
			// example one that ends before the reader has all the fields it wants, raises an
			// IOException here and lands in the catch block, so "Wrong packet ID!" is printed only
			// when parsing succeeded first.
			InfoSetTimePacket read_in_packet = new InfoSetTimePacket(in);

			// Only the id byte is compared here. write chooses that byte, and this test expects 12
			// for the set-time packet written at version 0; changing the id inside the packet
			// class requires changing this constant too.
			if(packet_id != 12)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			// Relies on the packet class's equals comparing field values. Identity equality would
			// always fail here, since read_in_packet is a fresh object.
			if(!p.equals(read_in_packet))
			{
				// The message concatenates both packets, which calls their toString. Without an
				// override in the packet classes it would show only class names and hash codes,
				// not the field values that differ.
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				// This branch runs only when equals held. It means the reader stopped before the
				// end of the buffer, for example because write emits a field that the stream
				// constructor never reads, which equals cannot notice when that field is not
				// compared.
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			// The catch covers failures in write as well as in reading. EOFException, which
			// DataInputStream throws when a read runs past the end of the buffer, is a subclass of
			// IOException and ends here too. Unchecked exceptions are not caught and propagate to
			// the caller, stopping runAllTests at that test.
			if(verbose)
				e.printStackTrace();

			return false;
		}

		// Reached only after all three checks passed: the id matched, the packets were equal and
		// the buffer was fully consumed.
		return true;
	}

	/**
	 * Same shape as the set-time test, with a packet holding one int. The test writes at protocol
	 * version 0 and expects id 15.
	 */
	public boolean
	testInfoSetSolarPanelOrientationPacket(boolean verbose)
	{
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// A single int field. The value 1 is arbitrary test data.
		InfoSetSolarPanelOrientationPacket p = new InfoSetSolarPanelOrientationPacket(1);

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The stream constructor takes no version argument, so it must read the same layout
			// that write produced for version 0.
			InfoSetSolarPanelOrientationPacket read_in_packet = new InfoSetSolarPanelOrientationPacket(in);

			if(packet_id != 15)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Same round trip for the secret packet, encoded at protocol version 2.
	 */
	public boolean
	testInfoSetSecretPacket(boolean verbose)
	{
		// The count is taken before the try block. Every failure path below returns false without
		// touching errors; only runAllTests turns the false into a failure.
		total_packets++;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// getBytes() uses the platform default charset. The round trip compares bytes to bytes, so
		// the charset does not change the outcome.
		byte[] b = "test".getBytes();
		// Under any ASCII-compatible default charset the test data is four bytes long. The packet
		// receives the array b itself, and the test never modifies b afterwards, so the comparison
		// below sees the bytes as they were when the packet was built.
		InfoSetSecretPacket p = new InfoSetSecretPacket(b);

		try
		{
			// Version 2 goes to write, but the stream constructor below takes no version. The
			// reader must therefore expect exactly the layout that version 2 writes, or the test
			// fails through equals, leftover bytes or an EOFException.
			p.write(out,2);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			InfoSetSecretPacket read_in_packet = new InfoSetSecretPacket(in);

			// The secret packet is expected to carry id 18.
			if(packet_id != 18)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			// With a byte-array field, this comparison passes only if the packet's equals compares
			// array contents. Two separately built arrays with equal contents are never the same
			// object.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			// Unlike most tests, this one prints the exception message even when not verbose.
			System.out.println(e.getMessage());

			// With verbose set, both the message line above and the full stack trace are printed.
			// Without it, only the message line appears, and getMessage may return null, which
			// prints as the word "null".
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoSetPhotocellLimitsPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 14.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// Two int fields with distinct values, so swapping them on read would break equality.
		InfoSetPhotocellLimitsPacket p = new InfoSetPhotocellLimitsPacket(1,2);

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// If the reader took the two ints in the opposite order, the rebuilt packet would hold
			// (2, 1) instead of (1, 2), and equals would report the mismatch provided it compares
			// both fields.
			InfoSetPhotocellLimitsPacket read_in_packet = new InfoSetPhotocellLimitsPacket(in);

			if(packet_id != 14)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoSetComponentNotesPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 8.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// Three distinct strings, so a field-order mix-up on read would fail equals.
		InfoSetComponentNotesPacket p = new InfoSetComponentNotesPacket("s1","s2","s3");

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The writer emits three strings in sequence. The reader has to take exactly three:
			// taking fewer leaves bytes behind for the leftover check, and taking more runs past
			// the end of the buffer and throws an EOFException.
			InfoSetComponentNotesPacket read_in_packet = new InfoSetComponentNotesPacket(in);

			if(packet_id != 8)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoRebootPacket(boolean verbose)
	{
		// The count rises before any work, as in every test here.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// The reboot packet has no fields, so this test checks only the id byte and that the body
		// is empty.
		InfoRebootPacket p = new InfoRebootPacket();

		try
		{
			// Encoded at protocol version 2.
			p.write(out,2);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			InfoRebootPacket read_in_packet = new InfoRebootPacket(in);

			// The reboot packet written at version 2 is expected to carry id 26.
			if(packet_id != 26)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoGetTimePacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 11.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// This packet is built with no arguments, so the round trip mainly checks framing.
		InfoGetTimePacket p = new InfoGetTimePacket();

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// Any bytes that write places after the id and that this constructor does not consume
			// make the leftover check below fail, even though equals has no fields to compare.
			InfoGetTimePacket read_in_packet = new InfoGetTimePacket(in);

			if(packet_id != 11)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoGetPhotocellLimitsPacket(boolean verbose)
	{
		// A request built without arguments and written at version 0; the test expects id 13.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		InfoGetPhotocellLimitsPacket p = new InfoGetPhotocellLimitsPacket();

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// Because the packet carries no data, a failure here most often shows up as leftover
			// bytes rather than through equals.
			InfoGetPhotocellLimitsPacket read_in_packet = new InfoGetPhotocellLimitsPacket(in);

			if(packet_id != 13)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoGetFontPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 24.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// A single string field.
		InfoGetFontPacket p = new InfoGetFontPacket("s1");

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// A mismatch between how write encodes the string and how the reader decodes it shows
			// up as an IOException, as a different string caught by equals, or as leftover bytes,
			// and any of these makes the test return false.
			InfoGetFontPacket read_in_packet = new InfoGetFontPacket(in);

			if(packet_id != 24)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoFontsDigestRequestPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 20.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// Built with no arguments. The round trip checks that the encoded body is fully consumed
		// by the reader.
		InfoFontsDigestRequestPacket p = new InfoFontsDigestRequestPacket();

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			InfoFontsDigestRequestPacket read_in_packet = new InfoFontsDigestRequestPacket(in);

			// The id check runs after parsing, so a request whose body the reader rejects fails
			// through the catch block before this comparison is reached.
			if(packet_id != 20)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoFontsDigestPacket(boolean verbose)
	{
		// Written at protocol version 1; the test expects id 21.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// A 16-byte array, all zero as Java initializes it. The test checks that a fixed-size byte
		// field survives the round trip, not any particular content.
		byte[] b = new byte[16];
		InfoFontsDigestPacket p = new InfoFontsDigestPacket(b);

		try
		{
			// Encoded at protocol version 1.
			p.write(out,1);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The stream constructor takes no version, so the reader has to accept exactly the
			// layout that version 1 produced, including however many digest bytes write emits.
			InfoFontsDigestPacket read_in_packet = new InfoFontsDigestPacket(in);

			if(packet_id != 21)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			// As in the secret test, the message is printed even when verbose is false, so a
			// failing digest round trip leaves a line in the runAllTests output before "failed.".
			System.out.println(e.getMessage());

			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Runs two sub-tests, encoding at protocol versions 0 and 2. The stream constructor takes the
	 * same ntcip flag that the packet was built with, because the reader needs it to parse the
	 * body.
	 */
	public boolean
	testInfoFontsDescriptionRequestPacket(boolean verbose)
	{
		// One count covers both sub-tests, so total_packets rises by one here although two
		// encodings are checked.
		total_packets++;

		try
		{
			ByteArrayOutputStream array_out = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(array_out);
			// Both sub-tests use ntcip = true.
			boolean ntcip = true;
			// The flag is fixed before the packet is built, and the same local is handed to the
			// reader below, so writer and reader cannot disagree about it.
			InfoFontsDescriptionRequestPacket p = new InfoFontsDescriptionRequestPacket(ntcip);

			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The flag passed here has to match the one given to the writer, or the parse may not
			// line up with the bytes written.
			InfoFontsDescriptionRequestPacket read_in_packet = new InfoFontsDescriptionRequestPacket(in, ntcip);

			// Protocol versions 0 and 1 know only ID 22, NTCIP or not
			if(packet_id != 22)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				// A failure in the first sub-test returns at once, so the second sub-test runs
				// only after the first one passed.
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
				}
				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}
			else
				System.out.print("test 0 OK. ");
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		// Second sub-test, encoded at protocol version 2.
		try
		{
			// Fresh streams and a fresh packet are declared inside this try block, so no bytes
			// from the first sub-test can reach the second parse.
			ByteArrayOutputStream array_out = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(array_out);
			boolean ntcip = true;
			InfoFontsDescriptionRequestPacket p = new InfoFontsDescriptionRequestPacket(ntcip);

			// The same kind of packet, with the same flag, is expected to write a different id at
			// version 2 than at version 0: 30 here instead of 22, which the check below enforces.
			p.write(out,2);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The reader again gets the flag but no version, so it must parse the body written at
			// version 2 with the same logic it used for the body written at version 0.
			InfoFontsDescriptionRequestPacket read_in_packet = new InfoFontsDescriptionRequestPacket(in, ntcip);

			// NTCIP requests use ID 30, the others ID 22
			if(ntcip)
			{
				if(packet_id != 30)
				{
					if(verbose)
						System.out.println("Wrong packet ID!");
					return false;
				}
			}
			else if(packet_id != 22)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
			else
				System.out.print("test 2 OK. ");

		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		// Returned only when both sub-tests reached their "OK" branch; every other path has
		// already returned false.
		return true;
	}

	/**
	 * Round trip for the fonts description packet, which is built with no arguments.
	 */
	public boolean
	testInfoFontsDescriptionPacket(boolean verbose)
	{
		// The count rises before the font manager is built, so a test that fails while loading
		// fonts is still counted.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		InfoFontsDescriptionPacket p = new InfoFontsDescriptionPacket();

		// Builds a font manager over the fonts on the class path and loads them before the packet
		// is written.
		LocalDisplayFontManager font_manager = new LocalDisplayFontManager(); // fonts/ on the class path
		// The return value of getFonts is discarded, so the call is made for its effect on the
		// font manager before the packet is written.
		font_manager.getFonts();

		try
		{
            // The packet was built with no arguments, so everything it encodes comes from inside
            // the packet class rather than from values given in this test.
            p.write(out, 0);
            out.flush();

			// The printout that follows uses println, so in runAllTests it ends the label line
			// early and "passed." or "failed." appears on the line after the array dump.
			byte[] buffer = array_out.toByteArray();

			// Dumps the encoded bytes unconditionally, which makes the encoding visible when this
			// test fails.
			System.out.println("The output array: " + Utilities.arrayToString(buffer));

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The stream constructor here also takes an int; 0 matches the version used in write
			// above.
			InfoFontsDescriptionPacket read_in_packet = new InfoFontsDescriptionPacket(in, 0);

			// The fonts description packet is expected to carry id 23.
			if(packet_id != 23)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				// Unlike the other tests, this message includes the count, so three unread bytes
				// print "Oh no, we have 3 bytes left!".
				if(verbose)
					System.out.printf("Oh no, we have %d bytes left!\n",array_in.available());

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoFontPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 25.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// Two payload bytes. The int 2 passed next equals this length.
		byte[] b = {(byte)'a',(byte)'b'};

		// A name, an int and a byte array. equals must compare the array contents for this round
		// trip to pass.
		InfoFontPacket p = new InfoFontPacket("s1",2,b);

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The reader has to recover the name, the int and both payload bytes. Reading the byte
			// array with the wrong length either throws an EOFException or leaves bytes behind,
			// and both make the test fail.
			InfoFontPacket read_in_packet = new InfoFontPacket(in);

			if(packet_id != 25)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoFontListRequestPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 16.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		InfoFontListRequestPacket p = new InfoFontListRequestPacket();

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The packet is built without arguments, so beyond the id this round trip mainly
			// checks that the reader consumes exactly the bytes write produced.
			InfoFontListRequestPacket read_in_packet = new InfoFontListRequestPacket(in);

			if(packet_id != 16)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoFontListPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 17.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// A single string field.
		InfoFontListPacket p = new InfoFontListPacket("s1");

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			InfoFontListPacket read_in_packet = new InfoFontListPacket(in);

			if(packet_id != 17)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoFileManagementPacket(boolean verbose)
	{
		total_packets++;
		return false;
	}

	public boolean
	testInfoErrorPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 7.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// An int code and a message string.
		InfoErrorPacket p = new InfoErrorPacket(1,"s1");

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();
			
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The reader must take the int before the string, in the order write emitted them.
			// Reading them the other way round would misinterpret the int's bytes and end in a
			// failed equals, leftover bytes or an EOFException.
			InfoErrorPacket read_in_packet = new InfoErrorPacket(in);

			if(packet_id != 7)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Round trip at protocol version 8 with three distinct int fields.
	 */
	public boolean
	testInfoEmsDataLogRequestPacket(boolean verbose)
	{
		// Written at protocol version 8; the test expects id 34.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		InfoEmsDataLogRequestPacket p = new InfoEmsDataLogRequestPacket(1,2,3);

		try
		{
			p.write(out,8);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The three distinct values 1, 2 and 3 mean a reader that mixed up any two of the
			// fields would produce a packet that differs from the original.
			InfoEmsDataLogRequestPacket read_in_packet = new InfoEmsDataLogRequestPacket(in);

			if(packet_id != 34)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoEmsDataLogPacket(boolean verbose)
	{
		// Written at protocol version 8; the test expects id 35.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// Seven distinct values, so any reordering of fields on read fails equals.
		InfoEmsDataLogPacket p = new InfoEmsDataLogPacket(1,2,3,4,5,6,7);

		try
		{
			p.write(out,8);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// This stream constructor takes no version although write got 8, so the reader's
			// single layout has to match what version 8 produces.
			InfoEmsDataLogPacket read_in_packet = new InfoEmsDataLogPacket(in);

			if(packet_id != 35)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoEmsCurrentDataRequestPacket(boolean verbose)
	{
		// Written at protocol version 8; the test expects id 36.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// Built with no arguments and encoded at protocol version 8.
		InfoEmsCurrentDataRequestPacket p = new InfoEmsCurrentDataRequestPacket();

		try
		{
			p.write(out,8);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// With no fields passed in, a mismatch here would surface as leftover bytes or an id
			// other than 36 rather than as unequal fields.
			InfoEmsCurrentDataRequestPacket read_in_packet = new InfoEmsCurrentDataRequestPacket(in);

			if(packet_id != 36)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoEmsCurrentDataPacket(boolean verbose)
	{
		// The count rises before the packet is built; a failure at any later step still leaves it
		// counted.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// Four doubles that are exactly representable. A binary round trip with exact equality can
		// therefore succeed.
		InfoEmsCurrentDataPacket p = new InfoEmsCurrentDataPacket(1.0,2.0,3.0,4.0);

		try
		{
			p.write(out,8);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// Read at the version it was written with (8): from version 17 on the layout is longer.
			InfoEmsCurrentDataPacket read_in_packet = new InfoEmsCurrentDataPacket(in, 8);

			// The EMS current data packet is expected to carry id 37.
			if(packet_id != 37)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}
                        
			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoDebugLogPacket(boolean verbose)
	{
		// Written at protocol version 8; the test expects id 33.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// Two payload bytes. equals must compare the array contents for the round trip to pass.
		byte[] b = {(byte)'a',(byte)'b'};
		InfoDebugLogPacket p = new InfoDebugLogPacket(b);

		try
		{
			p.write(out,8);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The reader takes no version argument, so it has to read the two payload bytes the
			// same way regardless of the version passed to write.
			InfoDebugLogPacket read_in_packet = new InfoDebugLogPacket(in);

			if(packet_id != 33)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoConfigurationPacket(boolean verbose)
	{
		// The test expects id 19.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// Two strings encoded at protocol version 1.
		InfoConfigurationPacket p = new InfoConfigurationPacket("s1","s2");

		try
		{
			p.write(out,1);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// Two strings written in order, read back without a version argument. Swapping them on
			// read would give ("s2", "s1") and fail equals.
			InfoConfigurationPacket read_in_packet = new InfoConfigurationPacket(in);

			if(packet_id != 19)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoConfigurationNotificationPacket(boolean verbose)
	{
		// Written at protocol version 1; the test expects id 27.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// A single boolean set to true, encoded at protocol version 1.
		InfoConfigurationNotificationPacket p = new InfoConfigurationNotificationPacket(true);

		try
		{
			p.write(out,1);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// Only true is exercised, so a reader that ignored the field and produced false would
			// fail equals, as long as equals compares the flag, while a reader that always
			// produced true would not be caught here.
			InfoConfigurationNotificationPacket read_in_packet = new InfoConfigurationNotificationPacket(in);

			if(packet_id != 27)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoComponentQueryPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 5.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// Two strings. The second holds the text "5", not a number.
		InfoComponentQueryPacket p = new InfoComponentQueryPacket("s1","5");

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// Both fields go through as strings, so "5" has to come back as the same one-character
			// text.
			InfoComponentQueryPacket read_in_packet = new InfoComponentQueryPacket(in);

			if(packet_id != 5)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * runAllTests does not call this test.
	 */
	public boolean
	testInfoComponentListRequestPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 3.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// A single string field.
		InfoComponentListRequestPacket p = new InfoComponentListRequestPacket("s1");

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// Because runAllTests does not call this method, its result and its count show up only
			// when it is called directly.
			InfoComponentListRequestPacket read_in_packet = new InfoComponentListRequestPacket(in);

			if(packet_id != 3)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoComponentListPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 4.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// A string plus a two-element array. Both the element order and the count must survive the
		// round trip.
		String[] s = {"a","b"};
		InfoComponentListPacket p = new InfoComponentListPacket("s1",s);

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The reader must recover the string and then exactly two array elements. A wrong
			// element count either runs past the end of the buffer or leaves bytes unread, and
			// both make the test fail.
			InfoComponentListPacket read_in_packet = new InfoComponentListPacket(in);

			if(packet_id != 4)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoComponentInformationPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 0.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// Five distinct strings, so any field swap on read fails equals.
		InfoComponentInformationPacket p = new InfoComponentInformationPacket("s1","s2","s3","s4","s5");

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			// readUnsignedByte returns a value from 0 to 255, so an id of 0 is an ordinary byte
			// value here. An empty buffer would not produce 0; it would throw an EOFException and
			// end in the catch block.
			int packet_id = in.readUnsignedByte();

			InfoComponentInformationPacket read_in_packet = new InfoComponentInformationPacket(in);

			if(packet_id != 0)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * runAllTests does not call this test.
	 */
	public boolean
	testInfoCompactConfigurationPacket(boolean verbose)
	{
		// Written at protocol version 8; the test expects id 32. Like the component list request
		// test, it runs only when called directly.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// A raw HashMap with two string entries. Equality after the round trip must not depend on
		// iteration order, since HashMap order is unspecified.
		HashMap map = new HashMap(2);
		// The raw HashMap type means the compiler does not check key or value types; both entries
		// here are strings.
		map.put("2","b");
		map.put("4","d");
		InfoCompactConfigurationPacket p = new InfoCompactConfigurationPacket(map);

		try
		{
			// Encoded at protocol version 8.
			p.write(out,8);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The reader takes no version argument, so it has to parse exactly the layout version
			// 8 writes, including however the map's entry count and entries are encoded.
			InfoCompactConfigurationPacket read_in_packet = new InfoCompactConfigurationPacket(in);

			if(packet_id != 32)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoCommandPacket(boolean verbose)
	{
		// The count rises before the packet is built, as in every test here.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// Two strings and an int. The int happens to equal the id byte this test expects, 29.
		InfoCommandPacket p = new InfoCommandPacket("s1","s2",29);

		try
		{
			// Encoded at protocol version 3.
			p.write(out,3);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			// The id byte has to be read before the stream constructor runs, as in every other
			// test, otherwise the reader would take the id as the start of the body.
			int packet_id = in.readUnsignedByte();

			InfoCommandPacket read_in_packet = new InfoCommandPacket(in);

			// This is the id comparison; it is unrelated to the int 29 stored in the packet, and
			// changing either value does not affect the other check.
			if(packet_id != 29)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoClearNotesPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 10.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// Built with no arguments. The round trip checks only the id byte and the empty body.
		InfoClearNotesPacket p = new InfoClearNotesPacket();

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// With no fields passed in, the real checks are the id and the leftover count below.
			InfoClearNotesPacket read_in_packet = new InfoClearNotesPacket(in);

			if(packet_id != 10)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoComponentDeregistrationPacket(boolean verbose)
	{
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		String[] categories = {"a","b"};
		// Builds and checks an InfoCategoryListPacket with id 2, the same as
		// testInfoCategoryListPacket.
		InfoCategoryListPacket p = new InfoCategoryListPacket(categories);

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			InfoCategoryListPacket read_in_packet = new InfoCategoryListPacket(in);

			if(packet_id != 2)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoClearCategoryNotesPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 9.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		String categories = "test";
		// A single string field.
		InfoClearCategoryNotesPacket p = new InfoClearCategoryNotesPacket(categories);

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The single string has to come back as "test"; a reader that consumed too few or too
			// many bytes fails through the leftover check or an EOFException.
			InfoClearCategoryNotesPacket read_in_packet = new InfoClearCategoryNotesPacket(in);

			if(packet_id != 9)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoCategoryListRequestPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 1.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// Built with no arguments. The round trip checks only framing.
		InfoCategoryListRequestPacket p = new InfoCategoryListRequestPacket();

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// Built without arguments, so any mismatch appears as leftover bytes or a different id
			// rather than as a field difference.
			InfoCategoryListRequestPacket read_in_packet = new InfoCategoryListRequestPacket(in);

			if(packet_id != 1)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean
	testInfoCategoryListPacket(boolean verbose)
	{
		// Written at protocol version 0; the test expects id 2.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// A two-element array. Both the element order and the count must survive the round trip.
		String[] categories = {"a","b"};
		InfoCategoryListPacket p = new InfoCategoryListPacket(categories);

		try
		{
			p.write(out,0);
			out.flush();

			byte[] buffer = array_out.toByteArray();

			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();

			// The reader must recover both elements in order; reading them reversed gives {"b",
			// "a"}, which fails equals if equals compares array contents element by element.
			InfoCategoryListPacket read_in_packet = new InfoCategoryListPacket(in);

			if(packet_id != 2)
			{
				if(verbose)
					System.out.println("Wrong packet ID!");
				return false;
			}

			if(!p.equals(read_in_packet))
			{
				if(verbose)
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);

				return false;
			}
			else if(array_in.available() > 0)
			{
				if(verbose)
					System.out.println("Oh no, we have bytes left!");

				return false;
			}
		}
		catch(IOException e)
		{
			if(verbose)
				e.printStackTrace();

			return false;
		}

		return true;
	}
}
