/*
 * Checks that scheduler protocol packets come back unchanged after being written to bytes and
 * parsed again. runAllTests calls each packet test in a fixed order, prints passed or failed for
 * it, and adds one to the static errors counter for each false result, while each test method adds
 * one to total_packets as it starts. A round-trip test writes a packet into an in-memory byte
 * array, takes the first unsigned byte as the packet ID, and rebuilds the packet from the rest of
 * the stream. It then passes only if the ID matches, the rebuilt packet equals the original and no
 * bytes are left unread. Both counters are static, so a second runAllTests call adds to the
 * earlier totals instead of starting from zero.
 */
package com.seltanex.test;

import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerSignShutdownPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.RecurrentSchedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TestScheduler
{
	/**
	 * Counts tests reported as failed across every runAllTests call on any instance; it is raised
	 * only in runAllTests, never inside the test methods.
	 */
	static int errors = 0;
	/**
	 * Raised once at the top of each test method before any work, so a test that returns early is
	 * still counted; after one runAllTests pass it holds 15, after two it holds 30.
	 */
	static int total_packets = 0;
	
	/**
	 * Does no setup: each test builds its own streams and packets, so tests share nothing but the
	 * two static counters.
	 */
	TestScheduler()
	{
		
	}

	/**
	 * Tests run one after another and none reads anything another left behind except the counters,
	 * so the order here only sets the print order.
	 */
	public void runAllTests()
	{
		System.out.println("\n\n Testing Protocol Scheduler:\n");
		
		System.out.print("Testing SchedulerCancellationPacket...");
		// Every call in this method passes false, so the Wrong packet ID and Oh no messages and
		// stack traces inside the tests stay silent; pass true to one call to see why it fails.
		if(this.testSchedulerCancellationPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			// Counted here, next to the failed print, so errors always equals the number of failed
			// lines printed in this run plus earlier runs.
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerDayBasedRecurrentPacket...");
		if(this.testSchedulerDayBasedRecurrentPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerDefaultSequenceQueryPacket...");
		if(this.testSchedulerDefaultSequenceQueryPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerInformationPacket...");
		if(this.testSchedulerInformationPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerInformationRequestPacket...");
		if(this.testSchedulerInformationRequestPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerInvalidSchedulePacket...");
		if(this.testSchedulerInvalidSchedulePacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerOverrideSequencePacket...");
		if(this.testSchedulerOverrideSequencePacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerOverrideSequenceQueryPacket...");
		if(this.testSchedulerOverrideSequenceQueryPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerRecurrentPacket...");
		if(this.testSchedulerRecurrentPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerSequencePacket...");
		if(this.testSchedulerSequencePacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerSignShutdownPacket...");
		if(this.testSchedulerSignShutdownPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerTerminatedEventPacket...");
		if(this.testSchedulerTerminatedEventPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerTerminatedSingletonPacket...");
		if(this.testSchedulerTerminatedSingletonPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerUnterminatedEventPacket...");
		if(this.testSchedulerUnterminatedEventPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the SchedulerUnterminatedSingletonPacket...");
		if(this.testSchedulerUnterminatedSingletonPacket(false))
		{	
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		
		// With a single run this prints 15 as the total and the number of failed lines above as
		// the error count; both keep growing if runAllTests is called again.
		System.out.print("Total " + total_packets + " packet(s) are tested,");
		System.out.println(errors + " test(s) failed.");		
	}

	/**
	 * Round-trips a SingletonSchedule built from three arguments, one fewer than the terminated
	 * singleton test uses, and expects the ID byte to be 1.
	 */
	private boolean testSchedulerUnterminatedSingletonPacket(boolean verbose) {
		total_packets++;
		
		// The packet writes into memory only, so an IOException can come only from the packet's
		// own write or from the reads below running out of bytes.
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		SingletonSchedule schedule = new SingletonSchedule(1,1L,"title");
		
		SchedulerUnterminatedSingletonPacket p = new SchedulerUnterminatedSingletonPacket(schedule);
		
		try
		{
			// The reader below treats the first byte as the packet ID, so write has to put the ID
			// byte ahead of the body.
			p.write(out,0);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			// Taken after the flush so the array holds everything the packet wrote.
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			// Reads the ID byte first so the stream constructor below starts at the body; an empty
			// buffer makes this throw EOFException, which the catch turns into false.
			int packet_id = in.readUnsignedByte();
			
			// The packet is parsed before the ID is checked, so a body that cannot be decoded ends
			// the test in the catch even when the ID is also wrong.
			SchedulerUnterminatedSingletonPacket read_in_packet = new SchedulerUnterminatedSingletonPacket(in);
			
			if(packet_id != 1)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			// Passes only if the packet's equals counts the decoded copy, a separate object, as
			// equal to the original.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			// For a ByteArrayInputStream, available() is the number of unread bytes; if write
			// produced 10 bytes but the ID and body reads used 9, it returns 1 and the test fails,
			// while reading too far shows up as EOFException instead.
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			// Stack traces print only when verbose is true, and runAllTests never sets it, so an
			// I/O error shows only as failed.
			if(verbose) e.printStackTrace();

			return false;
		}		
	}

	private boolean testSchedulerUnterminatedEventPacket(boolean verbose) {
		total_packets++;
		
		return false;
	}

	/**
	 * Same round trip as the unterminated singleton test but with a four-argument
	 * SingletonSchedule holding two long values, and it expects ID 0.
	 */
	private boolean testSchedulerTerminatedSingletonPacket(boolean verbose)
	{
		total_packets++;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		SingletonSchedule schedule = new SingletonSchedule(1,12L,24L,"sequenceTitle");
		SchedulerTerminatedSingletonPacket p = new SchedulerTerminatedSingletonPacket(schedule);
		
		try
		{
			p.write(out,0);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			// Built from the stream positioned just past the ID byte, as in every round-trip test
			// here.
			SchedulerTerminatedSingletonPacket read_in_packet = new SchedulerTerminatedSingletonPacket(in);
			
			// Reached only after a successful parse; a mismatch means write put a byte other than
			// 0 in front.
			if(packet_id != 0)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			// Fails on any leftover byte, so write and read must agree on the exact body length
			// for both long values and the title.
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}
	}

	private boolean testSchedulerTerminatedEventPacket(boolean verbose)
	{
		total_packets++;
		
		return false;
	}

	/**
	 * Round-trips a packet made from the single boolean true and expects ID 11; only the true
	 * value goes through here.
	 */
	private boolean testSchedulerSignShutdownPacket(boolean verbose)
	{
		total_packets++;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		SchedulerSignShutdownPacket p = new SchedulerSignShutdownPacket(true);
		
		try
		{
			p.write(out,0);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			SchedulerSignShutdownPacket read_in_packet = new SchedulerSignShutdownPacket(in);
			
			// Checked after the body is read, so a shutdown packet that writes the wrong ID still
			// has to parse cleanly before this fails.
			if(packet_id != 11)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}
	}

	/**
	 * Round-trips a packet made from one string and expects ID 8, so equality rests on that string
	 * surviving write and read unchanged.
	 */
	private boolean testSchedulerSequencePacket(boolean verbose)
	{
		total_packets++;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		SchedulerSequencePacket p = new SchedulerSequencePacket("sequence");
		
		try
		{
			// Called with 0 as the second argument, the same value most tests here pass.
			p.write(out, 0);
			
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			// Must read exactly the string written after the ID byte; reading more runs into
			// EOFException, reading less is caught by the available() check below.
			SchedulerSequencePacket read_in_packet = new SchedulerSequencePacket(in);
			
			if(packet_id != 8)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}	
	}

	/**
	 * Round-trips a RecurrentSchedule built from seven numbers and a title and expects ID 2;
	 * equals must cover every one of those values for a decode error in any of them to fail the
	 * test.
	 */
	private boolean testSchedulerRecurrentPacket(boolean verbose)
	{
		total_packets++;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		RecurrentSchedule schedule = new RecurrentSchedule(1,2,10,2,2,1,2L,"title");
		SchedulerRecurrentPacket p = new SchedulerRecurrentPacket(schedule);
		
		try
		{
			p.write(out,0);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.

			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			// Parses every schedule field in the order write emitted them; if two fields of the
			// same width were swapped on one side only, the byte count would still match and only
			// equals would catch it.
			SchedulerRecurrentPacket read_in_packet = new SchedulerRecurrentPacket(in);
			
			if(packet_id != 2)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
			
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}
	
			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}
	}

	/**
	 * Round-trips a packet built with no arguments and expects ID 13; with nothing given to
	 * compare, the leftover-bytes check is what shows read consumes the same body length write
	 * emits.
	 */
	private boolean testSchedulerOverrideSequenceQueryPacket(boolean verbose)
	{
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		SchedulerOverrideSequenceQueryPacket p = new SchedulerOverrideSequenceQueryPacket();
		
		try
		{
			p.write(out,0);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			SchedulerOverrideSequenceQueryPacket read_in_packet = new SchedulerOverrideSequenceQueryPacket(in);
			
			// The only thing in this test tied to this packet type besides the class used; a wrong
			// ID from write fails here even though equals may pass.
			if(packet_id != 13)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}
	}

	/**
	 * Round-trips a packet made from the string title and expects ID 12.
	 */
	private boolean testSchedulerOverrideSequencePacket(boolean verbose)
	{
		total_packets++;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		SchedulerOverrideSequencePacket p = new SchedulerOverrideSequencePacket("title");
		
		try
		{
			p.write(out,0);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			// Parsed from the same stream right after the ID byte, so the title must be the whole
			// body for the available() check to pass.
			SchedulerOverrideSequencePacket read_in_packet = new SchedulerOverrideSequencePacket(in);
			
			if(packet_id != 12)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}
	}

	private boolean testSchedulerInvalidSchedulePacket(boolean verbose)
	{
		total_packets++;
		
		return false;
	}

	/**
	 * Round-trips a packet built with no arguments and expects ID 6, using the same write, read
	 * ID, parse, compare and leftover checks as the other round-trip tests.
	 */
	private boolean testSchedulerInformationRequestPacket(boolean verbose)
	{
		total_packets++;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		SchedulerInformationRequestPacket p = new SchedulerInformationRequestPacket();
		
		try
		{
			p.write(out,0);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			SchedulerInformationRequestPacket read_in_packet = new SchedulerInformationRequestPacket(in);
			
			// A literal is used here, so this check has to change by hand if the packet's ID
			// changes.
			if(packet_id != 6)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}
	}

	private boolean testSchedulerInformationPacket(boolean verbose)
	{
		total_packets++;

		return false;
	}

	/**
	 * The only test that passes 2 rather than 0 as the second argument to write. Expects id 14.
	 */
	private boolean testSchedulerDefaultSequenceQueryPacket(boolean verbose)
	{
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		SchedulerDefaultSequenceQueryPacket p = new SchedulerDefaultSequenceQueryPacket();
		
		try
		{
			// The 2 is passed straight to write; what it controls is decided inside the packet
			// class.
			p.write(out,2);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			SchedulerDefaultSequenceQueryPacket read_in_packet = new SchedulerDefaultSequenceQueryPacket(in);
			
			// Compares against the class's own PACKET_TYPE constant rather than a literal, so this
			// check follows that constant if it changes.
			if(packet_id != SchedulerDefaultSequenceQueryPacket.PACKET_TYPE)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			// A packet with no constructor arguments should leave nothing after its body; any byte
			// still here means read and write disagree on length.
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}
	}

	/**
	 * Round-trips a DayBasedRecurrentSchedule built from seven numbers and a title and expects ID
	 * 10.
	 */
	private boolean testSchedulerDayBasedRecurrentPacket(boolean verbose)
	{
		total_packets++;

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		DayBasedRecurrentSchedule schedule = new DayBasedRecurrentSchedule(1,1,3,4,5,6,7,"schedule");
		SchedulerDayBasedRecurrentPacket p = new SchedulerDayBasedRecurrentPacket(schedule);
		
		try
		{
			p.write(out,0);
						
			// Get the bytes out into a byte array then turn them around
			// into the in stream so we can read them out and create the packet.
			
			out.flush();
			byte[] buffer = array_out.toByteArray();
	
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
		
			int packet_id = in.readUnsignedByte();
			
			// Needs every schedule field read back in write order for equals to hold; a field read
			// as the wrong width shifts every later field and usually leaves bytes over or runs
			// out.
			SchedulerDayBasedRecurrentPacket read_in_packet = new SchedulerDayBasedRecurrentPacket(in);
			
			// As in the other tests, the ID is checked only after a successful parse, so a parse
			// exception hides an ID mismatch.
			if(packet_id != 10)
			{
				if(verbose) System.out.println("Wrong packet ID!");
				
				return false;
			}
		
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
				
			if(array_in.available() > 0)
			{
				if(verbose)
				{
					System.out.println("Oh no, we have bytes left!");
				}
				return false;
			}

			return true;		}
		catch(IOException e)
		{
			if(verbose) e.printStackTrace();

			return false;
		}
	}

	private boolean testSchedulerCancellationPacket(boolean verbose)
	{
		total_packets++;

		return false;
	}

}
