/*
 * Round-trip serialization checks for the events protocol packets. Each test builds a packet from
 * fixed values and writes it with write(out, version) into an in-memory byte array. It then reads
 * the first byte back as the packet ID, rebuilds the packet from the rest of the stream through
 * its stream constructor, and compares the two with equals. runAllTests calls the tests in a fixed
 * order, prints passed or failed for each, and adds one to the static errors count for every false
 * result. Every test adds one to total_packets, and neither counter is reset, so a second
 * runAllTests call adds to the totals of the first.
 */
package com.seltanex.test;

import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class TestEvents {

	/**
	 * Failed-test count, shared by all instances because it is static; it starts at zero only once
	 * per class load.
	 */
	static int errors=0;
	/**
	 * Number of test methods run, not packets encoded: the filter test checks two packets but adds
	 * only one here.
	 */
	static int total_packets=0;
	
	TestEvents() {

	}
	
	
	
	/**
	 * Every test is called with verbose false, so the "Wrong packet ID!" and mismatch messages
	 * inside them stay silent and only passed or failed is printed. Some tests print packet
	 * contents unconditionally, so that output appears between the "Testing ..." prefix and its
	 * result.
	 */
	public void runAllTests(){
		System.out.println("\n\n Testing Protocol Events:\n");
		
		// print rather than println keeps the test's result on the same line as its label.
		System.out.print("Testing the Events Argument Packet...");
		if(testEventsArgumentPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsDataRequestPacket...");
		if(testEventsDataRequestPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsDataSourceDescriptionPacket...");
		if(testEventsDataSourceDescriptionPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");

		}
		System.out.print("Testing the EventsDataSourceNotificationRequestPacket...");
		if(testEventsDataSourceNotificationRequestPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsDataSourceSubscriptionPacket...");
		if(testEventsDataSourceSubscriptionPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsDisplayDriverDescriptionPacket...");
		if(testEventsDisplayDriverDescriptionPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsEventDescriptionPacket...");
		if(testEventsEventDescriptionPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsEventPacket...");
		if(testEventsEventPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsEventSourceNotificationRequestPacket...");
		if(testEventsEventSourceNotificationRequestPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsFilterCancellationPacket...");
		if(testEventsFilterCancellationPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsFilterPacket...");
		if(testEventsFilterPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsGraphicsDataPacket...");
		if(testEventsGraphicsDataPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsGraphicsSourceInformationPacket...");
		if(testEventsGraphicsSourceInformationPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsInvalidArgumentPacket...");
		if(testEventsInvalidArgumentPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsSourceConnectionRequestPacket...");
		if(testEventsSourceConnectionRequestPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsSourceUnavailablePacket...");
		if(testEventsSourceUnavailablePacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsSubscriptionCancellationPacket...");
		if(testEventsSubscriptionCancellationPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsSubscriptionSuccessPacket...");
		if(testEventsSubscriptionSuccessPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsTextDataPacket...");
		if(testEventsTextDataPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}
		System.out.print("Testing the EventsTextSourceInformationPacket...");
		if(testEventsTextSourceInformationPacket(false)){
			System.out.println("passed.");
		}
		else{
			errors++;
			System.out.println("failed.");
		}

		// Both counts end up on one line with no space after the comma. For example, one run from
		// zero calls twenty tests, so a single failure prints "Total 20 packet(s) are tested,1
		// test(s) failed."
		System.out.print("Total " + total_packets + " packet(s) are tested,");
		
		System.out.println(errors + " test(s) failed.");
	}


	/**
	 * Writes an argument packet with version 0 and passes only if the first byte is 8, the rebuilt
	 * packet equals the original, and no bytes remain unread. Any IOException during writing or
	 * reading also yields false.
	 */
	private boolean testEventsArgumentPacket(boolean verbose) {
		
		total_packets++;
		
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		EventsArgumentPacket p = new EventsArgumentPacket("ID", "Argument");
		
		try {
			// The second argument is the protocol version passed to write; this packet's stream
			// constructor takes no version, so write and read are only paired through the byte
			// layout.
			p.write(out, 0);
			// Flushing before toByteArray ensures every byte passed through the DataOutputStream
			// has reached array_out's buffer.
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			// The test consumes the ID byte itself, so the stream constructor below is handed the
			// stream positioned on the payload. An empty buffer would make readUnsignedByte throw
			// EOFException, which the catch turns into a failure.
			int packet_id = in.readUnsignedByte();
			// The packet is rebuilt before the ID is checked, so a reader that hits the end of the
			// buffer throws here and fails the test even when the ID is correct.
			EventsArgumentPacket read_in_packet = new EventsArgumentPacket(in);
			if(packet_id!=8){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			// Passing depends on the packet class's own equals. Distinct instances compare by
			// reference unless that class overrides equals.
			if (p.equals(read_in_packet) == true) {
				// Any byte left means the reader consumed fewer bytes than write produced, so the
				// two disagree on the encoded length even if the fields compared equal.
				if(array_in.available()>0){
					if(verbose){
						System.out.println("Oh no, we have bytes left!");
						return false;
					}
					return false;
				} else {
					return true;
				}
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			// Reached on an IOException from write, flush or any read; execution then falls
			// through to the final return false.
			if(verbose)
				e.printStackTrace();
		}
		return false;

	}



	/**
	 * Same round trip for a data request packet with version 0 and expected ID 9, including the
	 * leftover-byte check that most later tests omit.
	 */
	private boolean testEventsDataRequestPacket(boolean verbose) {

		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		String sourceID = "sourceID";
		EventsDataRequestPacket p = new EventsDataRequestPacket(sourceID);
		// Printed regardless of verbose, as are the rebuilt packet and the ID below, so this test
		// always adds lines to the console.
		System.out.println(p.toString());
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsDataRequestPacket read_in_packet = new EventsDataRequestPacket(in);
			System.out.println(read_in_packet.toString());
			if(packet_id != 9){
				if(verbose){
					System.out.println("Wrong packet ID!");
				}
				return false;
			}
			// Printed only after the ID check has passed, so it always prints 9.
			System.out.println(packet_id);
			if (p.equals(read_in_packet) == true) {
				// A single extra byte after the source ID is enough to fail the test.
				if(array_in.available()>0){
					if(verbose) {
						System.out.println("Oh no, we have bytes left!");
						return false;
					}
					return false;
				} else {
					return true;
				}
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Round trip for a data source description packet with version 0 and expected ID 6. Unlike the
	 * first two tests, trailing unread bytes are not checked, so only equals and the ID decide the
	 * result.
	 */
	private boolean testEventsDataSourceDescriptionPacket(boolean verbose) {

		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsDataSourceDescriptionPacket p = new EventsDataSourceDescriptionPacket("sourceID", 1, 2, "Message");
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsDataSourceDescriptionPacket read_in_packet = new EventsDataSourceDescriptionPacket(in);
			if(packet_id!=6){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Uses the no-argument constructor and writes with version 1. The payload may be empty, so the
	 * check mostly confirms the ID byte 13 and that the reader does not demand bytes that were
	 * never written.
	 */
	private boolean testEventsDataSourceNotificationRequestPacket(boolean verbose) {

		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsDataSourceNotificationRequestPacket p = new EventsDataSourceNotificationRequestPacket();
		try {
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsDataSourceNotificationRequestPacket read_in_packet = new EventsDataSourceNotificationRequestPacket(in);
			if(packet_id!=13){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Round trip with version 1 and expected ID 4. The packet carries five leading integers and
	 * three parallel arrays, each of length 3.
	 */
	private boolean testEventsDataSourceSubscriptionPacket(boolean verbose) {

		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		// The three arrays are index-aligned: entry i of sourceIDs, arguments and subscriptionIDs
		// belong together, so changing one array's length without the others changes what the
		// packet holds.
		String[] sourceIDs = {"abc", "cde", "efg"};
		String[] arguments = {"aaa", "bbb", "ccc"};
		int[] subscriptionIDs = {1, 2, 3};
		EventsDataSourceSubscriptionPacket p = new EventsDataSourceSubscriptionPacket(1, 2, 3, 4, 5, sourceIDs, arguments, subscriptionIDs);
		try {
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsDataSourceSubscriptionPacket read_in_packet = new EventsDataSourceSubscriptionPacket(in);
			if(packet_id!=4){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Round trip for a display driver description built only from four integers, with version 0
	 * and expected ID 7.
	 */
	private boolean testEventsDisplayDriverDescriptionPacket(boolean verbose) {

		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsDisplayDriverDescriptionPacket p = new EventsDisplayDriverDescriptionPacket(2, 3, 4, 5);
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsDisplayDriverDescriptionPacket read_in_packet = new EventsDisplayDriverDescriptionPacket(in);
			if(packet_id!=7){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Round trip with version 1 and expected ID 15; the stream constructor takes no version, so it
	 * must read the same layout that write produces for version 1.
	 */
	private boolean testEventsEventDescriptionPacket(boolean verbose) {

		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsEventDescriptionPacket p = new EventsEventDescriptionPacket("sourceID", "description");
		try {
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsEventDescriptionPacket read_in_packet = new EventsEventDescriptionPacket(in);
			if(packet_id!=15){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Round trip with version 0 and expected ID 3. Both the original and the rebuilt packet are
	 * printed unconditionally.
	 */
	private boolean testEventsEventPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsEventPacket p = new EventsEventPacket("sourceID", 0, 2, 1000L, 2); // version 0 carries no subscription ID
		System.out.println(p.toString());
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			// The reader is given the same version used for writing; a mismatch would make it
			// expect a different field layout and either throw at the buffer end or build a packet
			// that fails equals.
			EventsEventPacket read_in_packet = new EventsEventPacket(in, 0);
			System.out.println(read_in_packet.toString());
			if(packet_id!=3){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Mirrors the data source notification test: no-argument constructor, version 1, expected ID
	 * 14.
	 */
	private boolean testEventsEventSourceNotificationRequestPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsEventSourceNotificationRequestPacket p = new EventsEventSourceNotificationRequestPacket();
		try {
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsEventSourceNotificationRequestPacket read_in_packet = new EventsEventSourceNotificationRequestPacket(in);
			if(packet_id!=14){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Round trip for a filter cancellation packet carrying the string "id", version 0, expected ID
	 * 5.
	 */
	private boolean testEventsFilterCancellationPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsFilterCancellationPacket p = new EventsFilterCancellationPacket("id");
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsFilterCancellationPacket read_in_packet = new EventsFilterCancellationPacket(in);
			if(packet_id!=5){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}



	/**
	 * Runs two independent round trips, both expecting ID 2. The first uses the one-argument
	 * constructor with version 0, the second adds an integer with version 1. The method returns
	 * true only if both pass, and any failure or IOException in the first returns false before the
	 * second runs.
	 */
	private boolean testEventsFilterPacket(boolean verbose) {
		total_packets++;
		
		try{
			
			ByteArrayOutputStream array_out = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(array_out);
			EventsFilterPacket p = new EventsFilterPacket("id");
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsFilterPacket read_in_packet = new EventsFilterPacket(in, 0);
			if(packet_id!=2){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			// On success this prints "test 0 OK. " and falls through to the second case instead of
			// returning, so that note appears on the result line before the second case.
			if (p.equals(read_in_packet))
				System.out.print("test 0 OK. ");
			else{
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
			// Returning here skips the second case, so a version 0 failure reports the whole test
			// as failed.
			return false;
		}
		
		try{

			ByteArrayOutputStream array_out = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(array_out);
			// The second case passes the extra integer and writes with version 1 so that the
			// version 1 layout is exercised. The reader is given version 1 to match.
			EventsFilterPacket p = new EventsFilterPacket("id", 1);
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsFilterPacket read_in_packet = new EventsFilterPacket(in, 1);
			if(packet_id!=2){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet)) {
				System.out.print("test 1 OK. ");
				// This is the only path to true, and it is reached only after both cases have
				// compared equal.
				return true;
			}
			else{
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
			return false;
		}
	}


	private boolean testEventsGraphicsDataPacket(boolean verbose) {
		total_packets++;
		// TODO implement this test.
		return false;
	}


	/**
	 * Round trip for a graphics source information packet, with two strings and four integers,
	 * version 0 and expected ID 1.
	 */
	private boolean testEventsGraphicsSourceInformationPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsGraphicsSourceInformationPacket p = new EventsGraphicsSourceInformationPacket("sourceID", "description", 1, 2, 3, 4);
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsGraphicsSourceInformationPacket read_in_packet = new EventsGraphicsSourceInformationPacket(in);
			if(packet_id!=1){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}


	/**
	 * Round trip for an invalid argument packet of three strings, written with version 1 and
	 * expecting ID 19.
	 */
	private boolean testEventsInvalidArgumentPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsInvalidArgumentPacket p = new EventsInvalidArgumentPacket("sourceID", "argument", "reason");
		try {
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsInvalidArgumentPacket read_in_packet = new EventsInvalidArgumentPacket(in);
			if(packet_id!=19){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}


	/**
	 * Round trip for a source connection request with version 0 and expected ID 4. The packet
	 * takes a count, two parallel string arrays and a URI.
	 */
	private boolean testEventsSourceConnectionRequestPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		String[] sourceIDs = {"abc", "cba", "aaa"};
		String[] arguments = {"aaa", "ccc", "bbb"};
		// Initialised to null so it is definitely assigned after the try; if URI parsing throws,
		// the trace is printed and null is passed to the packet.
		URI uri = null;
		try {
			uri = new URI("http://www.vendor.example/");
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		// The count passed is sourceIDs.length, which is 3, matching both arrays, so the count and
		// the array lengths agree.
		EventsSourceConnectionRequestPacket p = new EventsSourceConnectionRequestPacket(sourceIDs.length, sourceIDs, arguments, uri);
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsSourceConnectionRequestPacket read_in_packet = new EventsSourceConnectionRequestPacket(in);
			if(packet_id!=4){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}


	/**
	 * Round trip for a source unavailable packet holding one source ID, version 0, expected ID 12.
	 */
	private boolean testEventsSourceUnavailablePacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsSourceUnavailablePacket p = new EventsSourceUnavailablePacket("sourceID");
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsSourceUnavailablePacket read_in_packet = new EventsSourceUnavailablePacket(in);
			if(packet_id!=12){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}


	/**
	 * Round trip for a subscription cancellation holding only the integer 10, written with version
	 * 1 and expecting ID 17.
	 */
	private boolean testEventsSubscriptionCancellationPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsSubscriptionCancellationPacket p = new EventsSubscriptionCancellationPacket(10);
		try {
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsSubscriptionCancellationPacket read_in_packet = new EventsSubscriptionCancellationPacket(in);
			if(packet_id!=17){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}


	/**
	 * Round trip with two strings and a subscription ID, written with version 1 and expecting ID
	 * 18.
	 */
	private boolean testEventsSubscriptionSuccessPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsSubscriptionSuccessPacket p = new EventsSubscriptionSuccessPacket("a", "b", 1);
		try {
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			EventsSubscriptionSuccessPacket read_in_packet = new EventsSubscriptionSuccessPacket(in);
			if(packet_id!=18){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}


	/**
	 * Round trip with version 1 and expected ID 10. The source ID is null, so equals must handle a
	 * null field on both sides.
	 */
	private boolean testEventsTextDataPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsTextDataPacket p = new EventsTextDataPacket(null, 2, "data"); // version 1 carries the subscription ID, not the source ID
		try {
			p.write(out, 1);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			// The reader gets version 1, the same as the writer, so it reads the same field layout
			// that write produced.
			EventsTextDataPacket read_in_packet = new EventsTextDataPacket(in, 1);
			if(packet_id!=10){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}


	/**
	 * Round trip with two strings, two integers and a boolean, version 0, expected ID 0. Because 0
	 * is the expected ID, a first byte of zero passes the ID check.
	 */
	private boolean testEventsTextSourceInformationPacket(boolean verbose) {
		total_packets++;
		
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		EventsTextSourceInformationPacket p = new EventsTextSourceInformationPacket("sourceID", "description", 20, 30, true);
		try {
			p.write(out, 0);
			out.flush();
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = in.readUnsignedByte();
			// The version passed here must match the 0 given to write, or the reader would expect
			// a different field layout.
			EventsTextSourceInformationPacket read_in_packet = new EventsTextSourceInformationPacket(in, 0);
			if(packet_id!=0){
				if(verbose) System.out.println("Wrong packet ID!");
				return false;
			}
			if (p.equals(read_in_packet) == true) {
				return true;
			} else {
				if(verbose){
					System.out.println("Oh no: \n" + p + "\n" + read_in_packet);
					return false;
				}
				else{
					return false;
				}
			}
		} catch (IOException e) {
			if(verbose)
				e.getStackTrace();
		}
		return false;
	}
	
	
	
}
