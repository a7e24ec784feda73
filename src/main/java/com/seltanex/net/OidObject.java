package com.seltanex.net;

import java.nio.charset.StandardCharsets;

import org.snmp4j.smi.Integer32;

/**
 * One NTCIP (SNMP) object: its OID, a description for logs, the type its value is read as
 * (0 string, 1 long, 2 int) and, for a SET, the value to write. byteload is the number of value
 * bytes the object adds to a request or its response (the request splitter adds 20 for the
 * OID and framing): the size of the value to write, or the expected size of the value read,
 * which callers set for large values such as character bitmaps.
 */
public class OidObject
{
	public static final int TYPE_STRING = 0;
	public static final int TYPE_LONG = 1;
	public static final int TYPE_INT = 2;

	public final String oid;
	public final String desc;
	public final int type;
	public final Object value;
	public int byteload;

	public OidObject(String oid, String desc, int type)
	{
		this(oid, desc, type, null);
	}

	/**
	 * The same object with a value to write.
	 */
	public OidObject(OidObject o, Object value)
	{
		this(o.oid, o.desc, o.type, value);
	}

	private OidObject(String oid, String desc, int type, Object value)
	{
		this.oid = oid;
		this.desc = desc;
		this.type = type;
		this.value = value;
		this.byteload = value != null ? valueLength(value) : expectedLength(type);
	}

	private static int valueLength(Object value)
	{
		if(value instanceof String) return ((String) value).getBytes(StandardCharsets.ISO_8859_1).length;
		if(value instanceof byte[]) return ((byte[]) value).length;
		if(value instanceof Integer) return new Integer32((Integer) value).getBERLength();
		return 0;
	}

	/**
	 * The BER size of a value read as the given type: integers take at most 5 (int) or 9 (long)
	 * bytes; a string is taken as short (10 bytes) unless the caller says otherwise.
	 */
	private static int expectedLength(int type)
	{
		switch(type)
		{
			case TYPE_INT: return 5;
			case TYPE_LONG: return 9;
			default: return 10;
		}
	}

	/**
	 * The descriptions of the objects, in order.
	 */
	public static String[] getDescs(OidObject[] objs)
	{
		String[] descs = new String[objs.length];
		for(int i = 0; i < objs.length; i++)
		{
			descs[i] = objs[i].desc;
		}
		return descs;
	}

	@Override
	public String toString()
	{
		return desc + " (" + oid + ")" + (value != null ? " = " + value : "");
	}
}
