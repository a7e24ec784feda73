/*
 * Round-trips the librarian protocol packet types through an in-memory byte stream and reports a
 * pass or fail for each. Each private test builds one packet from sample values and writes it with
 * write(out, 0) into a ByteArrayOutputStream wrapped in a DataOutputStream. It then reads the
 * bytes back through a DataInputStream: first one unsigned byte as the packet ID, then the rest
 * through the packet's stream constructor. The result counts as a pass when the rebuilt packet
 * equals the original and the stream is fully consumed. runAllTests calls the tests in a fixed
 * order with verbose set to false and tallies the results in two static counters that every test
 * shares. The two insertion tests also cover two payload kinds, Message and SequenceBuffer, and
 * repeat the round trip with write(out, 1) appended after the first write.
 */
package com.seltanex.test;

import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryQueryPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryAttachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryDetachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListQueryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListQueryPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryReadOnlyFlagPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryReadOnlyFlagQueryPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianRenameLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianSpecialEffectsEnabledPacket;
import com.seltanex.protocols.librarian.LibrarianSpecialEffectsEnabledQueryPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TestLibrarian
{
	/**
	 * Number of tests that returned false. Only runAllTests increments it, once per failed test.
	 * Because it is static and never reset, calling runAllTests again, or from another instance,
	 * adds to the earlier totals instead of starting from zero.
	 */
	static int errors = 0;
	/**
	 * Number of tests started. Each test method increments it as its first statement, before any
	 * I/O, so a test that later throws is still counted. The two insertion tests add one each,
	 * even though each checks two payloads and two writes.
	 */
	static int total_packets = 0;

	/**
	 * Does nothing; the only state the tests use is the two static counters, so instances carry no
	 * data of their own.
	 */
	TestLibrarian()
	{

	}

	/**
	 * Runs each packet test in a fixed order, always with verbose false. As a result, the
	 * diagnostic prints inside the tests stay silent, except the unconditional "Unequal" lines in
	 * the two insertion tests. A test that throws an unchecked exception outside its catch would
	 * propagate out and stop the remaining tests. The summary at the end reads the static
	 * counters, so it includes any earlier runs.
	 */
	public void runAllTests()
	{
		System.out.println("\n\n"+" Testing Protocol Librarian:\n");

		// print, not println, so that the "passed." or "failed." printed next finishes the same
		// console line. Every block below follows this pattern.
		System.out.print("Testing the Librarian Active Library packet...");
		// The test result alone picks the branch; a false result from a failed ID, equality or
		// leftover-byte check, or from a caught exception, all end up as "failed." here.
		if(testLibrarianActiveLibraryPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			// errors grows only on this failure path; total_packets has already been incremented
			// inside the test itself.
			errors++;
			System.out.println("failed.");
		}
			
		System.out.print("Testing the Librarian Active Library Query packet...");
		if(testLibrarianActiveLibraryQueryPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Auxiliary Library Attachment Packet...");
		if(testLibrarianAuxiliaryLibraryAttachmentPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		
		System.out.print("Testing the Librarian Auxiliary Library Detachment Packet...");
		if(testLibrarianAuxiliaryLibraryDetachmentPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		
		System.out.print("Testing the Librarian Auxiliary Library List Packet...");
		if(testLibrarianAuxiliaryLibraryListPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		
		System.out.print("Testing the Librarian Auxiliary Library List Query Packet...");
		if(testLibrarianAuxiliaryLibraryListQueryPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Deletion Acknowledgement Packet...");
		if(testLibrarianDeletionAcknowledgementPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Error Packet...");
		if(testLibrarianErrorPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Insertion Acknowledgement Packet...");
		if(testLibrarianInsertionAcknowledgementPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Item Deletion Packet...");
		if(testLibrarianItemDeletionPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Item Insertion Packet...");
		if(testLibrarianItemInsertionPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Item List Packet...");
		if(testLibrarianItemListPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Item List Request Packet...");
		if(testLibrarianItemListRequestPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Item Request Packet...");
		if(testLibrarianItemRequestPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		
		// The label says Creation, but the method it runs builds a LibrarianLibraryCreationPacket.
		System.out.print("Testing the Librarian Creation Packet...");
		if(testLibrarianCreationPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		// The method it runs builds a LibrarianLibraryDeletionPacket; it is not the item deletion
		// test above.
		System.out.print("Testing the Librarian Deletion Packet...");
		if(testLibrarianDeletionPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Font Restriction List Deletion Packet...");
		if(testLibrarianLibraryFontRestrictionListDeletionPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Font Restriction List Insertion Packet...");
		if(testLibrarianLibraryFontRestrictionListInsertionPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Font Restriction List Packet...");
		if(testLibrarianLibraryFontRestrictionListPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		// This label omits "List", but the method it runs tests
		// LibrarianLibraryFontRestrictionListQueryPacket.
		System.out.print("Testing the Librarian Library Font Restriction Query Packet...");
		if(testLibrarianLibraryFontRestrictionListQueryPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Item Deletion Packet...");
		if(testLibrarianLibraryItemDeletionPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Item Insertion Packet...");
		if(testLibrarianLibraryItemInsertionPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Item List Packet...");
		if(testLibrarianLibraryItemListPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Item List Request Packet...");
		if(testLibrarianLibraryItemListRequestPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Item Request Packet...");
		if(testLibrarianLibraryItemRequestPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library List Packet...");
		if(testLibrarianLibraryListPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library List Request Packet...");
		if(testLibrarianLibraryListRequestPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		// The method it runs tests LibrarianLibraryReadOnlyFlagPacket, with a boolean value of
		// true.
		System.out.print("Testing the Librarian Library Read Only Packet...");
		if(testLibrarianLibraryReadOnlyFlagPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Library Read Only Flag Query Packet...");
		if(testLibrarianLibraryReadOnlyFlagQueryPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian No Such Sequence Packet...");
		if(testLibrarianNoSuchSequencePacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Rename Library Packet...");
		if(testLibrarianRenameLibraryPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Special Effects Enabled Packet...");
		if(testLibrarianSpecialEffectsEnabledPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}

		System.out.print("Testing the Librarian Special Effects Enabled Query Packet...");
		if(testLibrarianSpecialEffectsEnabledQueryPacket(false))
		{
			System.out.println("passed.");
		}
		else
		{
			errors++;
			System.out.println("failed.");
		}
		
		
		// total_packets is printed before errors; both are static, so after two calls to
		// runAllTests the counts are doubled.
		System.out.print("Total "+total_packets+" packet(s) are tested, ");
		System.out.println(errors+" test(s) failed.");
	}


	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianSpecialEffectsEnabledQueryPacket(boolean verbose)
	{
		// Counted before the try block, so an IOException during write or read still leaves this
		// test in the total.
		total_packets++;
		// The DataOutputStream supplies the primitive write methods the packet's write uses; the
		// bytes build up in array_out, which the test reads back below.
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// A single library name is the only field given; equality below depends on that name
		// surviving the encode and decode.
		LibrarianSpecialEffectsEnabledQueryPacket p = new LibrarianSpecialEffectsEnabledQueryPacket("lib");

		try
		{
			// The second argument is 0 here and in most tests. The insertion tests also call write
			// with 1 and expect the same packet back.
			p.write(out,0);
		
			// Flushing before toByteArray makes sure every byte written through the filter stream
			// has reached array_out before the snapshot is taken.
			out.flush();
			
			// toByteArray returns a copy of what has been written so far. Later writes to
			// array_out would not change this buffer.
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// Reading the first byte here leaves the stream at the packet body. The test expects
			// the stream constructor to start there and to consume exactly the remaining bytes.
			packet_id = in.readUnsignedByte();

			// If the body is shorter than the constructor expects, DataInputStream throws
			// EOFException, an IOException, and the catch below turns it into a false result.
			LibrarianSpecialEffectsEnabledQueryPacket read_in_packet = new LibrarianSpecialEffectsEnabledQueryPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The packet's equals decides whether the decoded fields match. In verbose mode both
			// packets' toString output is printed for comparison.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// On a ByteArrayInputStream, available() gives the exact count of unread bytes.
				// Any value above zero means the constructor read less than write produced.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					// The only path that returns true: the packets are equal and the stream has
					// been consumed down to the last byte.
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				// The stack trace prints only in verbose mode; in either case control falls
				// through to the final return false.
				e.printStackTrace();
			}
		}
		
		// Reached after a caught IOException, after leftover bytes, or after a failed branch that
		// did not return.
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianSpecialEffectsEnabledPacket(boolean verbose)
	{
		// Counted up front, like every test.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The library name and a boolean, set to true, must both survive; the false encoding of
		// the flag is not exercised here.
		LibrarianSpecialEffectsEnabledPacket p = new LibrarianSpecialEffectsEnabledPacket("lib",true);

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// Consumes the one-byte ID so that the constructor below sees only the name and flag
			// bytes.
			packet_id = in.readUnsignedByte();

			LibrarianSpecialEffectsEnabledPacket read_in_packet = new LibrarianSpecialEffectsEnabledPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// A flag decoded as false, or a different name, makes equals fail and the test return
			// false.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Extra bytes here would mean the flag or name was encoded wider than the
				// constructor reads.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianRenameLibraryPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Two distinct strings are used, so equals can tell the two values apart after decoding.
		LibrarianRenameLibraryPacket p = new LibrarianRenameLibraryPacket("lib","item");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The ID byte is taken off before parsing; the constructor reads only the two strings.
			packet_id = in.readUnsignedByte();

			LibrarianRenameLibraryPacket read_in_packet = new LibrarianRenameLibraryPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Equality here covers both string fields.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Leftover bytes would show the two strings were encoded with more bytes than the
				// constructor reads back.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianNoSuchSequencePacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Built from two distinct strings; the stream constructor has to rebuild both from the
		// bytes that follow the ID.
		LibrarianNoSuchSequencePacket p = new LibrarianNoSuchSequencePacket("lib","item");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The unsigned read gives a value from 0 to 255, which is then compared against a
			// PACKET_TYPE constant.
			packet_id = in.readUnsignedByte();

			LibrarianNoSuchSequencePacket read_in_packet = new LibrarianNoSuchSequencePacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// A mismatch in either string returns false; in verbose mode both packets are printed.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test passes only with no unread bytes.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryReadOnlyFlagQueryPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The only field is one library name string.
		LibrarianLibraryReadOnlyFlagQueryPacket p = new LibrarianLibraryReadOnlyFlagQueryPacket("string");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The body that follows the ID byte is handed whole to the constructor.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryReadOnlyFlagQueryPacket read_in_packet = new LibrarianLibraryReadOnlyFlagQueryPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The rebuilt name must compare equal to "string".
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Unread bytes here mean a length mismatch between the string encoding and
				// decoding.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryReadOnlyFlagPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// A name plus a true flag; this packet carries a value, while the query packet above
		// carries only the name.
		LibrarianLibraryReadOnlyFlagPacket p = new LibrarianLibraryReadOnlyFlagPacket("string",true);

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The ID byte is consumed first, so the constructor starts at the name.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryReadOnlyFlagPacket read_in_packet = new LibrarianLibraryReadOnlyFlagPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both the name and the true flag must match after decoding.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test passes only if the flag and name consume every byte written.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryListRequestPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// No arguments, so the body is whatever write emits after the ID. The leftover check then
		// shows that the stream constructor reads exactly that much.
		LibrarianLibraryListRequestPacket p = new LibrarianLibraryListRequestPacket();

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The body after this byte may be empty. The constructor must then read nothing and
			// leave available() at zero.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryListRequestPacket read_in_packet = new LibrarianLibraryListRequestPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// With no fields given, equality rests entirely on the packet's own equals.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test fails if any byte written by this no-field packet is left unread.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryListPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Two entries exercise the encoding of more than one name; an empty or one-element array
		// is not tested here.
		String libs[] = new String[2];
		libs[0] = "lib1";
		libs[1] = "lib2";
		
		// The array is passed as built; equality below compares it with the decoded list.
		LibrarianLibraryListPacket p = new LibrarianLibraryListPacket(libs);

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The ID byte is consumed first, so the constructor sees only the list encoding.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryListPacket read_in_packet = new LibrarianLibraryListPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both names must come back; equals on the packet decides whether count and content
			// match.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Unread bytes here mean the reader stopped before the end of the list.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryItemRequestPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The item name comes first and the library name second, as the constructor's parameter
		// order requires.
		LibrarianLibraryItemRequestPacket p = new LibrarianLibraryItemRequestPacket("item","Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// Reading the type byte here positions the stream at the two strings.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryItemRequestPacket read_in_packet = new LibrarianLibraryItemRequestPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both strings must match, which also catches a swap between item and library after
			// decoding.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test passes only when no bytes are left over.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryItemListRequestPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Only a library name is given; the request names the library whose items are listed.
		LibrarianLibraryItemListRequestPacket p = new LibrarianLibraryItemListRequestPacket("Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The type byte is consumed before the constructor reads the name.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryItemListRequestPacket read_in_packet = new LibrarianLibraryItemListRequestPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The decoded library name must equal "Lib".
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Any surplus byte makes this test fail.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryItemListPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Two short item names are used, together with the library name passed below.
		String items[] = new String[2];
		items[0] = "i1";
		items[1] = "i2";
		
		// The item array comes first and the library name second.
		LibrarianLibraryItemListPacket p = new LibrarianLibraryItemListPacket(items,"Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The constructor below reads the item list and the library name from the bytes after
			// this ID.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryItemListPacket read_in_packet = new LibrarianLibraryItemListPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Equality covers both the item list and the library name.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Leftover bytes would show that part of the list or name encoding was not
				// consumed.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
			/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryItemInsertionPacket(boolean verbose)
	{
		// Counted once, although the loop checks two payloads, each written twice.
		total_packets++;
		
		// Pass 1 sends a Message and pass 2 a SequenceBuffer, so the insertion packet is checked
		// with both payload kinds.
		for(int testFlag = 1; testFlag <= 2; testFlag++)
		{
			// Fresh streams on each pass keep the bytes of one pass out of the other's reads.
			ByteArrayOutputStream array_out = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(array_out);

			// Starts null. The loop only runs with testFlag equal to 1 or 2, so one of the two
			// branches below always assigns it before write is called.
			LibrarianLibraryItemInsertionPacket p_out = null;
			
			
			if(testFlag == 1)
			{
				// A plain message wrapping a StaticString, paired with the library name "lib".
				Message m = new Message(new StaticString("Testing Message"));
				p_out = new LibrarianLibraryItemInsertionPacket(m,"lib");
			}
			else
			if(testFlag == 2)
			{
				// A sequence buffer with one stage, so the nested stage encoding is part of the
				// round trip.
				SequenceBuffer sb = new SequenceBuffer("Test Seuqnce Buffer Message");
				sb.addStage(new Message(new StaticString("Testing Squence")), 1, 1);
				p_out = new LibrarianLibraryItemInsertionPacket(sb,"lib");
			}
			try
			{
				// The first write uses 0 and starts at offset 0 of the array.
				p_out.write(out, 0);
				out.flush();


				ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
				DataInputStream in = new DataInputStream(array_in);
				// The ID byte is read before the constructor, just as in the single-packet tests.
				int packet_id = in.readUnsignedByte();

				LibrarianLibraryItemInsertionPacket p_in = new LibrarianLibraryItemInsertionPacket(in);

				// Here a wrong ID returns false whether or not verbose is set.
				if(packet_id != LibrarianLibraryItemInsertionPacket.PACKET_TYPE)
				{
					if(verbose)
					{
						System.out.println("Bad packet ID");
					}
					return false;
				}


				// The mismatch is printed even when verbose is false, so it shows up during
				// runAllTests.
				if(!p_in.equals(p_out))
				{
					System.out.println("Unequal:\n"+p_out+"\n"+p_in);
					return false;
				}

				// Unlike the single-packet tests, leftover bytes return false right here.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Bytes left over.");
					}
					return false;
				}
			}
			catch(Exception ex)
			{
				if(verbose)
				{
					ex.printStackTrace();
				}
				return false;
			}

			// The second packet is appended to the same stream; reading starts at the appended one.
			try
			{
				// Taken before the second write, this size is the byte offset where the appended
				// packet begins.
				int start = array_out.size();
				p_out.write(out, 1);
				out.flush();


				// The array now holds both writes. The reader starts where the second write began
				// and parses only that packet.
				byte[] buffer = array_out.toByteArray();
				ByteArrayInputStream array_in = new ByteArrayInputStream(buffer, start, buffer.length - start);
				DataInputStream in = new DataInputStream(array_in);
				// Read from the offset stream, this is the first byte of the second packet, not of
				// the first.
				int packet_id = in.readUnsignedByte();

				LibrarianLibraryItemInsertionPacket p_in = new LibrarianLibraryItemInsertionPacket(in);

				// The appended packet must carry the same type byte as the first.
				if(packet_id != LibrarianLibraryItemInsertionPacket.PACKET_TYPE)
				{
					if(verbose)
					{
						System.out.println("Bad packet ID");
					}
					return false;
				}


				// The same p_out object is written twice, so both decoded packets are compared
				// with one original.
				if(!p_in.equals(p_out))
				{
					System.out.println("Unequal:\n"+p_out+"\n"+p_in);
					return false;
				}

				// Because the stream starts at the offset, available() counts only bytes past the
				// second packet.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Bytes left over.");
					}
					return false;
				}
			}
			catch(Exception ex)
			{
				if(verbose)
				{
					ex.printStackTrace();
				}
				return false;
			}
		}

		// Reached only after both passes pass all three checks for both writes.
		return true;
	}
	
	
	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryItemDeletionPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The item name comes first and the library name second, as the constructor's parameters
		// are ordered.
		LibrarianLibraryItemDeletionPacket p = new LibrarianLibraryItemDeletionPacket("name","Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// After this byte, the constructor reads the two strings.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryItemDeletionPacket read_in_packet = new LibrarianLibraryItemDeletionPacket(in);
			
			// Compared against this packet type's own PACKET_TYPE constant.
			if(packet_id != LibrarianLibraryItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both strings must survive for equals to hold.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test passes only if the stream is empty afterwards.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}


	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryFontRestrictionListQueryPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// A library name containing a space, so a space in the name is part of what must survive
		// the encoding.
		LibrarianLibraryFontRestrictionListQueryPacket p = new LibrarianLibraryFontRestrictionListQueryPacket("New Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The type byte is taken off before the constructor runs.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryFontRestrictionListQueryPacket read_in_packet = new LibrarianLibraryFontRestrictionListQueryPacket(in);
			
			// Compared against this packet type's own PACKET_TYPE constant.
			if(packet_id != LibrarianLibraryFontRestrictionListQueryPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The decoded name must keep the space and match exactly.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// No bytes may remain after the name.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}



	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryFontRestrictionListPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The second entry contains an apostrophe and a space, so those characters are part of the
		// round trip.
		String items[] = new String[2];
		items[0] = "Library";
		items[1] = "Kim's Library";
		
		// The font list comes first, then the library name "lib".
		LibrarianLibraryFontRestrictionListPacket p = new LibrarianLibraryFontRestrictionListPacket(items,"lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The constructor reads the list and the name from the bytes after this ID byte.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryFontRestrictionListPacket read_in_packet = new LibrarianLibraryFontRestrictionListPacket(in);
			
			// Here the equality and leftover checks sit inside the else branch, so they run only
			// when the ID matches this packet's constant. Otherwise control falls through to the
			// final return false.
			if(packet_id != LibrarianLibraryFontRestrictionListPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}
			else
			{
				// Both the two-entry list and the library name must match after decoding.
				if(!p.equals(read_in_packet))
				{
					if(verbose)
					{
						System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
						return false;
					}
					else
					{
						return false;
					}
				}
				else
				{
					// A pass requires the list and name to consume every byte.
					if(array_in.available() > 0)
					{
						if(verbose)
						{
							System.out.println("Oh no, we have bytes left!");
						}
					}
					else
					{
						return true;
					}
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}



	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryFontRestrictionListInsertionPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The font name comes first, then the library name.
		LibrarianLibraryFontRestrictionListInsertionPacket p = new LibrarianLibraryFontRestrictionListInsertionPacket("test font","New Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The constructor reads the two strings from the bytes after this byte.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryFontRestrictionListInsertionPacket read_in_packet = new LibrarianLibraryFontRestrictionListInsertionPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both strings must match for the packet to count as rebuilt.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Extra bytes mean the decoder stopped early.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}



	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianLibraryFontRestrictionListDeletionPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The font name and library name values are the same as in the insertion test above; here
		// they go into a deletion packet.
		LibrarianLibraryFontRestrictionListDeletionPacket p = new LibrarianLibraryFontRestrictionListDeletionPacket("test font","New Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The type byte is consumed first.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryFontRestrictionListDeletionPacket read_in_packet = new LibrarianLibraryFontRestrictionListDeletionPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both fields must decode to the values given.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test passes only with the stream fully consumed.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianDeletionPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The name of the library to delete is the only field.
		LibrarianLibraryDeletionPacket p = new LibrarianLibraryDeletionPacket("New Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The constructor gets the stream positioned at the name.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryDeletionPacket read_in_packet = new LibrarianLibraryDeletionPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The decoded name must match exactly, including the space.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// No bytes may be left after the name.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}


	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianCreationPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The name of the library to create is the only field.
		LibrarianLibraryCreationPacket p = new LibrarianLibraryCreationPacket("New Lib");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The ID byte is stripped off before parsing.
			packet_id = in.readUnsignedByte();

			LibrarianLibraryCreationPacket read_in_packet = new LibrarianLibraryCreationPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The rebuilt name must equal "New Lib".
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test fails on any surplus byte.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}


	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianItemRequestPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// A single item name is the only field.
		LibrarianItemRequestPacket p = new LibrarianItemRequestPacket("STOP");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The body after this byte goes to the constructor.
			packet_id = in.readUnsignedByte();

			LibrarianItemRequestPacket read_in_packet = new LibrarianItemRequestPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The name must come back unchanged.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test passes only when the name's encoding is read in full.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianItemListRequestPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// A request with no arguments, so the only check is that write and the stream constructor
		// agree on the length.
		LibrarianItemListRequestPacket p = new LibrarianItemListRequestPacket();

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The body after this byte may be empty.
			packet_id = in.readUnsignedByte();

			LibrarianItemListRequestPacket read_in_packet = new LibrarianItemListRequestPacket(in);
			
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// equals decides whether two packets with no fields match.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Any byte left unread means the reader did not consume everything write produced.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianItemListPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Two names, one with punctuation; this list packet carries no separate library name.
		String items[] = new String[2];
		items[0] = "Library";
		items[1] = "Kim's Library";
		
		// Built from the array alone.
		LibrarianItemListPacket p = new LibrarianItemListPacket(items);

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The list encoding follows this byte.
			packet_id = in.readUnsignedByte();

			LibrarianItemListPacket read_in_packet = new LibrarianItemListPacket(in);
			
			// Compared against this packet type's own PACKET_TYPE constant.
			if(packet_id != LibrarianItemListPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both entries must be rebuilt for equality to hold.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test fails if the list decoding leaves bytes behind.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}


	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianItemInsertionPacket(boolean verbose)
	{
		// Counted once, although the loop checks two payloads, each written twice.
		total_packets++;
		
		// Pass 1 sends the SequenceBuffer and pass 2 the Message, the reverse of the library item
		// insertion test.
		for(int testFlag = 1; testFlag <= 2; testFlag++)
		{
			ByteArrayOutputStream array_out = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(array_out);

			// Both payloads are built on every pass, but each pass wraps only one of them in the
			// packet.
			Message m = new Message(new StaticString("Testing Message"));
			SequenceBuffer sb = new SequenceBuffer("Test Seuqnce Buffer Message");
			sb.addStage(new Message(new StaticString("Testing Squence")), 1, 1);
			// Assigned in one of the two branches below, since the loop runs only with testFlag
			// equal to 1 or 2.
			LibrarianItemInsertionPacket p_out = null;
			
			
			if(testFlag == 1)
			{
				// This insertion packet takes only the item, with no library name.
				p_out = new LibrarianItemInsertionPacket(sb);
			}
			else
			if(testFlag == 2)
			{
				p_out = new LibrarianItemInsertionPacket(m);
			}
			try
			{
				// The first write uses 0 and starts at the beginning of the fresh array.
				p_out.write(out, 0);
				out.flush();


				ByteArrayInputStream array_in = new ByteArrayInputStream(array_out.toByteArray());
				DataInputStream in = new DataInputStream(array_in);
				// This ID byte must match the insertion packet's own PACKET_TYPE.
				int packet_id = in.readUnsignedByte();

				LibrarianItemInsertionPacket p_in = new LibrarianItemInsertionPacket(in);

				// A wrong ID returns false whether or not verbose is set.
				if(packet_id != LibrarianItemInsertionPacket.PACKET_TYPE)
				{
					if(verbose)
					{
						System.out.println("Bad packet ID");
					}
					return false;
				}


				// The mismatch is printed even when verbose is false.
				if(!p_in.equals(p_out))
				{
					System.out.println("Unequal:\n"+p_out+"\n"+p_in);
					return false;
				}

				// Leftover bytes end the test at once with false.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Bytes left over.");
					}
					return false;
				}
			}
			catch(Exception ex)
			{
				if(verbose)
				{
					ex.printStackTrace();
				}
				return false;
			}

			// The second packet is appended to the same stream; reading starts at the appended one.
			try
			{
				// The size before the second write marks where the appended packet starts.
				int start = array_out.size();
				p_out.write(out, 1);
				out.flush();


				// A new reader over the array begins at the packet just appended, not at the
				// first one.
				byte[] buffer = array_out.toByteArray();
				ByteArrayInputStream array_in = new ByteArrayInputStream(buffer, start, buffer.length - start);
				DataInputStream in = new DataInputStream(array_in);
				// Taken from the offset stream, this is the appended packet's type byte.
				int packet_id = in.readUnsignedByte();

				LibrarianItemInsertionPacket p_in = new LibrarianItemInsertionPacket(in);

				if(packet_id != LibrarianItemInsertionPacket.PACKET_TYPE)
				{
					if(verbose)
					{
						System.out.println("Bad packet ID");
					}
					return false;
				}


				// The same p_out written with 1 must decode to an equal packet.
				if(!p_in.equals(p_out))
				{
					System.out.println("Unequal:\n"+p_out+"\n"+p_in);
					return false;
				}

				// available() counts only bytes after the offset, so a leftover here belongs to
				// the second packet.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Bytes left over.");
					}
					return false;
				}
			}
			catch(Exception ex)
			{
				if(verbose)
				{
					ex.printStackTrace();
				}
				return false;
			}
		}

		// Reached only after both payloads pass for both writes.
		return true;
	}

	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianItemDeletionPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// A single name string is the only field.
		LibrarianItemDeletionPacket p = new LibrarianItemDeletionPacket("Deleted Library");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The constructor reads from just after this byte.
			packet_id = in.readUnsignedByte();

			LibrarianItemDeletionPacket read_in_packet = new LibrarianItemDeletionPacket(in);
			
			// Compared against this packet type's own PACKET_TYPE constant.
			if(packet_id != LibrarianItemDeletionPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The decoded name must match exactly.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test passes only with nothing left in the stream.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}


		/**
		 * Round-trips an insertion acknowledgement carrying two strings: it writes the packet,
		 * reads back the type byte and body, and returns true only when the ID matches this
		 * packet's constant, the packets are equal, and no bytes remain.
		 */
		private boolean testLibrarianInsertionAcknowledgementPacket(boolean verbose)
	{
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Two distinct strings, the second with an apostrophe, fill the packet's two fields.
		LibrarianInsertionAcknowledgementPacket p = new LibrarianInsertionAcknowledgementPacket("Library", "Kim's Library");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The two strings follow this byte.
			packet_id = in.readUnsignedByte();

			LibrarianInsertionAcknowledgementPacket read_in_packet = new LibrarianInsertionAcknowledgementPacket(in);
			
			if(packet_id != LibrarianInsertionAcknowledgementPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both strings must decode unchanged.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Unread bytes make the test fail.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}



	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianErrorPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Carries an integer code of 1 and a message, so a numeric field and a string are both
		// checked.
		LibrarianErrorPacket p = new LibrarianErrorPacket(1,"Whose Mistake?");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The constructor reads the code and the message from after this byte.
			packet_id = in.readUnsignedByte();

			LibrarianErrorPacket read_in_packet = new LibrarianErrorPacket(in);
			
			if(packet_id != LibrarianErrorPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Equality covers both the code and the message text.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Leftover bytes would mean the code or message was encoded wider than it is read.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}



	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianDeletionAcknowledgementPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The same two strings as the insertion acknowledgement test, used here for the deletion
		// acknowledgement.
		LibrarianDeletionAcknowledgementPacket p = new LibrarianDeletionAcknowledgementPacket("Library", "Kim's Library");

		try
		{
			p.write(out,0);
		
			out.flush();
			
			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);

			int packet_id = 0;
			// The type byte is consumed before the body is parsed.
			packet_id = in.readUnsignedByte();

			LibrarianDeletionAcknowledgementPacket read_in_packet = new LibrarianDeletionAcknowledgementPacket(in);
			
			if(packet_id != LibrarianDeletionAcknowledgementPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both strings must match after decoding.
			if(!p.equals(read_in_packet))
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The test passes only with the stream empty.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}


		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianAuxiliaryLibraryListQueryPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// The library name is the only field.
		LibrarianAuxiliaryLibraryListQueryPacket p = new LibrarianAuxiliaryLibraryListQueryPacket("L3");

		try
		{
			p.write(out,0);
			out.flush();


			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
			int packet_id = 0;


			// This byte is read before the constructor so that the constructor starts at the name.
			packet_id = in.readUnsignedByte();

			LibrarianAuxiliaryLibraryListQueryPacket read_in_packet = new LibrarianAuxiliaryLibraryListQueryPacket(in);



			if(packet_id != LibrarianAuxiliaryLibraryListQueryPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The equality check comes first here and the leftover check sits inside it; the
			// outcome is the same as in the tests above.
			if(p.equals(read_in_packet))
			{
				// An equal packet with unread bytes still falls through to return false.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				// Unequal packets return false in both branches; only the printing differs.
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}

		return false;
	}


		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianAuxiliaryLibraryListPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// Two auxiliary names, with "L3" passed below as the library they belong to.
		String[] auxLibraries = new String[2];
		auxLibraries[0] = "L1";
		auxLibraries[1] = "L2";
		
		// The list comes first, then the owning library name.
		LibrarianAuxiliaryLibraryListPacket p = new LibrarianAuxiliaryLibraryListPacket(auxLibraries, "L3");

		try
		{
			p.write(out,0);
			out.flush();


			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
			int packet_id = 0;


			// The constructor reads the list and the name after this byte.
			packet_id = in.readUnsignedByte();

			LibrarianAuxiliaryLibraryListPacket read_in_packet = new LibrarianAuxiliaryLibraryListPacket(in);



			if(packet_id != LibrarianAuxiliaryLibraryListPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Equality covers both the list entries and the owning library.
			if(p.equals(read_in_packet))
			{
				// A leftover byte here means the list encoding was read short.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianAuxiliaryLibraryDetachmentPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// Two distinct library names, so swapped fields show up as an equality failure.
		LibrarianAuxiliaryLibraryDetachmentPacket p = new LibrarianAuxiliaryLibraryDetachmentPacket("library1", "library2");

		try
		{
			p.write(out,0);
			out.flush();


			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
			int packet_id = 0;


			// The constructor reads the two names after this byte.
			packet_id = in.readUnsignedByte();

			LibrarianAuxiliaryLibraryDetachmentPacket read_in_packet = new LibrarianAuxiliaryLibraryDetachmentPacket(in);



			if(packet_id != LibrarianAuxiliaryLibraryDetachmentPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both names must decode for a pass.
			if(p.equals(read_in_packet))
			{
				// Even with equal packets, unread bytes lead to false.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}

		return false;
	}


	/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianAuxiliaryLibraryAttachmentPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);

		// The same pair of names as the detachment test, here in an attachment packet.
		LibrarianAuxiliaryLibraryAttachmentPacket p = new LibrarianAuxiliaryLibraryAttachmentPacket("library1", "library2");

		try
		{
			p.write(out,0);
			out.flush();


			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
			int packet_id = 0;


			// The type byte is stripped off before parsing.
			packet_id = in.readUnsignedByte();

			LibrarianAuxiliaryLibraryAttachmentPacket read_in_packet = new LibrarianAuxiliaryLibraryAttachmentPacket(in);



			if(packet_id != LibrarianAuxiliaryLibraryAttachmentPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Both names must match after the round trip.
			if(p.equals(read_in_packet))
			{
				// The test passes only when available() is zero.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}

		return false;
	}


		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianActiveLibraryQueryPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// No fields, so the check is that the constructor reads exactly the bytes write emitted
		// after the ID.
		LibrarianActiveLibraryQueryPacket p = new LibrarianActiveLibraryQueryPacket();

		try
		{
			p.write(out,0);
			out.flush();


			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
			int packet_id = 0;


			// What follows this byte may be empty.
			packet_id = in.readUnsignedByte();

			LibrarianActiveLibraryQueryPacket read_in_packet = new LibrarianActiveLibraryQueryPacket(in);



			if(packet_id != LibrarianActiveLibraryQueryPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// Two packets with no fields are compared by the packet's own equals.
			if(p.equals(read_in_packet))
			{
				// Any leftover byte fails the test.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
		}
		catch(IOException e)
		{
			if(verbose)
			{
				e.printStackTrace();
			}
		}

		return false;
	}


		/*------------------------------------
		Write out to the writer, and read back in from an input stream of a byte array.
		Verify that the read packet equals the original and no bytes are left over.
	------------------------------------*/
	private boolean testLibrarianActiveLibraryPacket(boolean verbose)
	{
		// Counted before the round trip.
		total_packets++;
		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(array_out);
		
		// A name with spaces is the only field.
		LibrarianActiveLibraryPacket p = new LibrarianActiveLibraryPacket("Test Library Name");

		try
		{
			p.write(out,0);
			out.flush();


			byte[] buffer = array_out.toByteArray();
			ByteArrayInputStream array_in = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(array_in);
			int packet_id = 0;


			// The constructor below starts at the name bytes.
			packet_id = in.readUnsignedByte();

			LibrarianActiveLibraryPacket read_in_packet = new LibrarianActiveLibraryPacket(in);



			if(packet_id != LibrarianActiveLibraryPacket.PACKET_TYPE)
			{
				if(verbose)
				{
					System.out.println("Wrong packet ID!");
					return false;
				}
			}

			// The decoded name must match, including its spaces.
			if(p.equals(read_in_packet))
			{
				// Equal packets with unread bytes still fall through to return false.
				if(array_in.available() > 0)
				{
					if(verbose)
					{
						System.out.println("Oh no, we have bytes left!");
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				if(verbose)
				{
					System.out.println("Oh no: \n"+p+"\n"+read_in_packet);
					return false;
				}
				else
				{
					return false;
				}
			}
		}
		catch(IOException e)
		{
			// Stack traces print only in verbose mode, which runAllTests never sets.
			if(verbose)
			{
				e.printStackTrace();
			}
		}

		return false;
	}
}
