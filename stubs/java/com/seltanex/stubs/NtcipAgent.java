package com.seltanex.stubs;

/*
 * Stand-in for the SNMP agent of an NTCIP sign (NTCIP 1203 objects over SNMPv1/UDP), for tests of
 * net.ntcip.NtcipCommunicator and runs of the server without a sign. It answers GET and SET
 * requests from a table of OID values on a UDP port: a GET of an OID it does not hold is answered
 * with the SNMPv1 noSuchName error, a SET stores the value (the message table as below).
 * Requests with another community are ignored, as a sign does. Built on snmp4j (the project's SNMP
 * library); snmp4j-agent 3.x needs snmp4j 3.
 *
 * Like a sign it keeps its clock (global time, local time by the standard time zone, uptime) and
 * its message table: a message slot changes state as NTCIP 1203 says (modifyReq, validateReq,
 * notUsedReq), its MULTI string, owner and priority are set only while it is modifying, its CRC is
 * computed on validation, and dmsActivateMessage shows a valid message whose CRC matches (and
 * records the reason in dmsActivateMsgError otherwise).
 *
 * Usage: java com.seltanex.stubs.NtcipAgent PORT COMMUNITY [VALUES]
 * VALUES is a file of the sign's objects, one "OID int|str|hex VALUE" a line ('#' starts a
 * comment), and "INDEX font FILE" for a font of the project (a .cfi) in row INDEX of the font
 * table; the changeable and volatile message slots are made from dmsMaxChangeableMsg and
 * dmsMaxVolatileMsg.
 */

import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.util.DataInputStreamDigestWrapper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class NtcipAgent implements CommandResponder, Closeable
{
	private static final String SYS_UPTIME = "1.3.6.1.2.1.1.3.0";
	private static final String GLOBAL_TIME = "1.3.6.1.4.1.1206.4.2.6.3.1.0";
	private static final String STD_TIME_ZONE = "1.3.6.1.4.1.1206.4.2.6.3.5.0";
	private static final String LOCAL_TIME = "1.3.6.1.4.1.1206.4.2.6.3.6.0";
	/** fontEntry and characterEntry; their columns are followed by the font (and character). */
	private static final String FONT_ENTRY = "1.3.6.1.4.1.1206.4.2.3.3.2.1.";
	private static final String FONT_CHARACTER_ENTRY = "1.3.6.1.4.1.1206.4.2.3.3.4.1.";
	private static final String MAX_CHARACTERS = "1.3.6.1.4.1.1206.4.2.3.3.3.0";
	private static final int FONT_READY_FOR_USE = 4;
	private static final String MAX_CHANGEABLE = "1.3.6.1.4.1.1206.4.2.3.5.3.0";
	private static final String MAX_VOLATILE = "1.3.6.1.4.1.1206.4.2.3.5.6.0";
	/** dmsMessageEntry; its columns 1..9 are followed by memory type and message number. */
	private static final String MESSAGE_ENTRY = "1.3.6.1.4.1.1206.4.2.3.5.8.1.";
	private static final String VALIDATE_ERROR = "1.3.6.1.4.1.1206.4.2.3.5.9.0";
	private static final String ACTIVATE = "1.3.6.1.4.1.1206.4.2.3.6.3.0";
	private static final String TABLE_SOURCE = "1.3.6.1.4.1.1206.4.2.3.6.5.0";
	private static final String ACTIVATE_ERROR = "1.3.6.1.4.1.1206.4.2.3.6.17.0";
	private static final String MULTI_SYNTAX_ERROR = "1.3.6.1.4.1.1206.4.2.3.6.18.0";
	private static final String MULTI_SYNTAX_ERROR_POSITION = "1.3.6.1.4.1.1206.4.2.3.6.19.0";

	// dmsMessageStatus values
	private static final int NOT_USED = 1, MODIFYING = 2, VALID = 4, ERROR = 5, MODIFY_REQ = 6, VALIDATE_REQ = 7, NOT_USED_REQ = 8;
	// dmsMessageMemoryType values
	private static final int CHANGEABLE = 3, VOLATILE = 4, BLANK = 7;

	private final String community;
	private final DefaultUdpTransportMapping transport;
	private final Snmp snmp;
	private final Map<OID, Variable> values = new ConcurrentHashMap<OID, Variable>();
	private final long started = System.currentTimeMillis();
	/** The sign's clock less this machine's, in seconds (changed by a SET of the global time). */
	private volatile long clockOffset;

	public NtcipAgent(String community) throws IOException
	{
		this(community, 0);
	}

	/** On a port of the loopback interface (0: any free one). */
	public NtcipAgent(String community, int port) throws IOException
	{
		this.community = community;
		transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		transport.listen();
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length < 2)
		{
			System.err.println("usage: NtcipAgent PORT COMMUNITY [VALUES]");
			System.exit(2);
		}
		NtcipAgent agent = new NtcipAgent(args[1], Integer.parseInt(args[0]));
		if(args.length > 2)
			agent.load(args[2]);
		agent.makeMessageSlots();
		System.out.println("NTCIP sign stand-in on UDP port " + agent.getPort());
		// snmp4j listens on a daemon thread
		Thread.currentThread().join();
	}

	/** Reads the sign's objects from a file of "OID int|str|hex VALUE" and "INDEX font FILE" lines. */
	public void load(String file) throws IOException
	{
		for(String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
		{
			line = line.trim();
			if(line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\s+", 3);
			String value = f.length > 2 ? f[2] : "";
			switch(f[1])
			{
				case "font": loadFont(Integer.parseInt(f[0]), value); break;
				case "int": put(f[0], new Integer32(Integer.parseInt(value))); break;
				case "hex": put(f[0], OctetString.fromHexString(value, ':')); break;
				case "str": put(f[0], new OctetString(value)); break;
				default: throw new IOException("Unknown type " + f[1] + " in: " + line);
			}
		}
	}

	/**
	 * Row INDEX of the font table and the font's characters, from a font file of the project (a
	 * .cfi resource on the class path, or a file) as the sign holds a font downloaded to it: every
	 * character up to dmsMaxCharactersPerFont has a row, of width 0 when the font lacks it.
	 */
	public void loadFont(int index, String name) throws IOException
	{
		DisplayFont font;
		InputStream in = NtcipAgent.class.getResourceAsStream("/" + name);
		try(DataInputStream data = new DataInputStream(in != null ? in : new FileInputStream(name)))
		{
			DataInputStreamDigestWrapper w = new DataInputStreamDigestWrapper(MessageDigest.getInstance("MD5"));
			w.setDataInputStream(data);
			font = new DisplayFont(w, name);
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new IOException(ex);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		int max = intValue(MAX_CHARACTERS, 255);
		for(int code = 1; code <= max; code++)
		{
			DisplayFontCharacter c = font.characters.get(code);
			byte[] bitmap = c == null || code < 32 ? new byte[0] : bitmap(c);
			put(FONT_CHARACTER_ENTRY + "1." + index + "." + code, new Integer32(code));
			put(FONT_CHARACTER_ENTRY + "2." + index + "." + code, new Integer32(bitmap.length == 0 ? 0 : c.width));
			put(FONT_CHARACTER_ENTRY + "3." + index + "." + code, new OctetString(bitmap));
			all.write(bitmap, 0, bitmap.length);
		}
		String row = "." + index;
		put(FONT_ENTRY + "1" + row, new Integer32(index));
		put(FONT_ENTRY + "2" + row, new Integer32(index));
		put(FONT_ENTRY + "3" + row, new OctetString(font.name));
		put(FONT_ENTRY + "4" + row, new Integer32(font.height));
		put(FONT_ENTRY + "5" + row, new Integer32(font.calculateAverageSpacing()));
		put(FONT_ENTRY + "6" + row, new Integer32(font.spacing_top + font.spacing_bottom));
		put(FONT_ENTRY + "7" + row, new Integer32(crc16(all.toByteArray())));
		put(FONT_ENTRY + "8" + row, new Integer32(FONT_READY_FOR_USE));
	}

	/** The lit pixels of a character, row by row, most significant bit first. */
	private static byte[] bitmap(DisplayFontCharacter c)
	{
		byte[] b = new byte[(c.width * c.height + 7) / 8];
		int p = 0;
		for(int i = 0; i < c.rleCount; i++)
		{
			for(int j = 0; j < c.lengths[i]; j++, p++)
				if(c.colors[i] != GrayscalePictureElement.BLACK && p < c.width * c.height)
					b[p >> 3] |= 0x80 >> (p & 7);
		}
		return b;
	}

	/**
	 * The rows of the message table a sign has: the changeable and volatile slots (unused, unless
	 * the values gave them) and the blank messages, all with their CRC.
	 */
	public void makeMessageSlots()
	{
		int[][] kinds = { { CHANGEABLE, intValue(MAX_CHANGEABLE, 0) }, { VOLATILE, intValue(MAX_VOLATILE, 0) }, { BLANK, 255 } };
		for(int[] kind : kinds)
		{
			for(int n = 1; n <= kind[1]; n++)
			{
				String row = kind[0] + "." + n;
				values.putIfAbsent(column(1, row), new Integer32(kind[0]));
				values.putIfAbsent(column(2, row), new Integer32(n));
				values.putIfAbsent(column(3, row), new OctetString());
				values.putIfAbsent(column(4, row), new OctetString());
				values.putIfAbsent(column(6, row), new Integer32(0));
				values.putIfAbsent(column(7, row), new Integer32(0));
				values.putIfAbsent(column(8, row), new Integer32(kind[0] == BLANK ? n : 1));
				values.putIfAbsent(column(9, row), new Integer32(kind[0] == BLANK ? VALID : NOT_USED));
				values.put(column(5, row), new Integer32(crc(row)));
			}
		}
		values.putIfAbsent(new OID(TABLE_SOURCE), new OctetString(new byte[] { BLANK, 0, 1, 0, 0 }));
	}

	public int getPort()
	{
		return transport.getListenAddress().getPort();
	}

	public void put(String oid, Variable value)
	{
		values.put(new OID(oid), value);
	}

	public Variable get(String oid)
	{
		return get(new OID(oid));
	}

	private Variable get(OID oid)
	{
		long now = System.currentTimeMillis() / 1000 + clockOffset;
		switch(oid.toDottedString())
		{
			case SYS_UPTIME: return new TimeTicks((System.currentTimeMillis() - started) / 10);
			case GLOBAL_TIME: return new Counter32(now);
			case LOCAL_TIME: return new Counter32(now + intValue(STD_TIME_ZONE, 0));
			default: return values.get(oid);
		}
	}

	private int intValue(String oid, int otherwise)
	{
		Variable v = values.get(new OID(oid));
		return v == null ? otherwise : v.toInt();
	}

	private static OID column(int column, String row)
	{
		return new OID(MESSAGE_ENTRY + column + "." + row);
	}

	/**
	 * A SET of one object: stores it and gives 0, or gives the SNMPv1 error status the sign
	 * answers with.
	 */
	private int set(OID oid, Variable value)
	{
		String s = oid.toDottedString();
		if(s.equals(GLOBAL_TIME))
		{
			clockOffset = value.toLong() - System.currentTimeMillis() / 1000;
			return PDU.noError;
		}
		if(s.equals(ACTIVATE))
			return activate(value);
		if(s.startsWith(MESSAGE_ENTRY))
		{
			String[] arcs = s.substring(MESSAGE_ENTRY.length()).split("\\.");
			String row = arcs[1] + "." + arcs[2];
			Variable status = values.get(column(9, row));
			if(status == null)
				return PDU.noSuchName;
			int column = Integer.parseInt(arcs[0]);
			if(column == 9)
				return changeStatus(row, Integer.parseInt(arcs[1]), status.toInt(), value.toInt());
			// the message itself is changed only while its slot is modifying
			if(column < 3 || column == 5 || status.toInt() != MODIFYING)
				return PDU.genErr;
		}
		values.put(oid, value);
		return PDU.noError;
	}

	/** A SET of dmsMessageStatus: the state change it asks for, if the slot allows it. */
	private int changeStatus(String row, int memoryType, int status, int request)
	{
		if(memoryType != CHANGEABLE && memoryType != VOLATILE)
			return PDU.genErr;
		switch(request)
		{
			case MODIFY_REQ:
				values.put(column(9, row), new Integer32(MODIFYING));
				return PDU.noError;
			case VALIDATE_REQ:
				if(status != MODIFYING)
					return PDU.genErr;
				int error = syntaxErrorPosition(values.get(column(3, row)).toString());
				values.put(column(5, row), new Integer32(crc(row)));
				values.put(new OID(VALIDATE_ERROR), new Integer32(error < 0 ? 2 : 5));
				values.put(new OID(MULTI_SYNTAX_ERROR), new Integer32(error < 0 ? 2 : 1));
				values.put(new OID(MULTI_SYNTAX_ERROR_POSITION), new Integer32(Math.max(error, 0)));
				values.put(column(9, row), new Integer32(error < 0 ? VALID : ERROR));
				return PDU.noError;
			case NOT_USED_REQ:
				if(isShown(row))
					return PDU.genErr;
				values.put(column(3, row), new OctetString());
				values.put(column(4, row), new OctetString());
				values.put(column(5, row), new Integer32(0));
				values.put(column(9, row), new Integer32(NOT_USED));
				return PDU.noError;
			default:
				return PDU.badValue;
		}
	}

	/** The position of the first bracket of a MULTI string that does not pair up, or -1. */
	private static int syntaxErrorPosition(String multi)
	{
		int open = -1;
		for(int i = 0; i < multi.length(); i++)
		{
			char c = multi.charAt(i);
			if(c == '[' && i + 1 < multi.length() && multi.charAt(i + 1) == '[')
				i++;
			else if(c == ']' && open < 0 && i + 1 < multi.length() && multi.charAt(i + 1) == ']')
				i++;
			else if(c == '[')
			{
				if(open >= 0)
					return i;
				open = i;
			}
			else if(c == ']')
			{
				if(open < 0)
					return i;
				open = -1;
			}
		}
		return open;
	}

	private boolean isShown(String row)
	{
		byte[] source = ((OctetString) values.get(new OID(TABLE_SOURCE))).getValue();
		return row.equals((source[0] & 0xff) + "." + (((source[1] & 0xff) << 8) | (source[2] & 0xff)));
	}

	/**
	 * A SET of dmsActivateMessage (duration 2, priority 1, memory type 1, message number 2, CRC 2,
	 * source address 4 octets): shows the message if its slot is valid and the CRC matches.
	 */
	private int activate(Variable value)
	{
		byte[] code = value instanceof OctetString ? ((OctetString) value).getValue() : new byte[0];
		int error = 2;
		if(code.length != 12)
			error = 1;
		else
		{
			String row = (code[3] & 0xff) + "." + (((code[4] & 0xff) << 8) | (code[5] & 0xff));
			int crc = (code[6] & 0xff) | ((code[7] & 0xff) << 8);
			Variable status = values.get(column(9, row));
			if(status == null)
				error = code[3] == CHANGEABLE || code[3] == VOLATILE || code[3] == BLANK ? 6 : 5;
			else if(status.toInt() != VALID)
				error = 4;
			else if(code[3] != BLANK && crc != values.get(column(5, row)).toInt())
				error = 7;
			else
				values.put(new OID(TABLE_SOURCE), new OctetString(code, 3, 5));
		}
		values.put(new OID(ACTIVATE_ERROR), new Integer32(error));
		if(error != 2)
			return PDU.genErr;
		values.put(new OID(ACTIVATE), value);
		return PDU.noError;
	}

	/**
	 * dmsMessageCRC of a slot: the CRC-16 of its MULTI string, beacon and pixel service octets, as
	 * the sign computes it on validation.
	 */
	private int crc(String row)
	{
		byte[] multi = ((OctetString) values.get(column(3, row))).getValue();
		byte[] data = new byte[multi.length + 2];
		System.arraycopy(multi, 0, data, 0, multi.length);
		data[multi.length] = (byte) values.get(column(6, row)).toInt();
		data[multi.length + 1] = (byte) values.get(column(7, row)).toInt();
		return crc16(data);
	}

	/** The ISO 3309 CRC-16 of the octets. */
	private static int crc16(byte[] data)
	{
		int crc = 0xFFFF;
		for(byte b : data)
		{
			crc ^= b & 0xff;
			for(int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		return ~crc & 0xFFFF;
	}

	@Override
	public void processPdu(CommandResponderEvent event)
	{
		PDU request = event.getPDU();
		if(request == null || !community.equals(new String(event.getSecurityName())))
			return;
		if(request.getType() != PDU.GET && request.getType() != PDU.SET)
			return;

		PDU response = new PDU();
		response.setType(PDU.RESPONSE);
		response.setRequestID(request.getRequestID());
		int index = 0;
		synchronized(this)
		{
			for(VariableBinding vb : request.getVariableBindings())
			{
				index++;
				int status;
				Variable v;
				if(request.getType() == PDU.SET)
				{
					status = set(vb.getOid(), vb.getVariable());
					v = vb.getVariable();
				}
				else
				{
					v = get(vb.getOid());
					status = v == null ? PDU.noSuchName : PDU.noError;
				}
				if(status != PDU.noError && response.getErrorStatus() == PDU.noError)
				{
					response.setErrorStatus(status);
					response.setErrorIndex(index);
				}
				response.add(new VariableBinding(vb.getOid(), v != null ? v : vb.getVariable()));
			}
		}
		try
		{
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		event.setProcessed(true);
	}

	@Override
	public void close() throws IOException
	{
		snmp.close();
	}
}
