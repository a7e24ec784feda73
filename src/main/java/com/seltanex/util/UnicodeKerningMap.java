/*
 * Stores one signed spacing byte for each pair of 16-bit characters, found by the high byte (page)
 * and low byte of the first character and the low byte of the second. Entries start in the
 * single-page pageMap and move into the 256-page pagesMap the first time put gets a first
 * character from another page. The DataInput constructor fills the tables through put and also
 * keeps the per-character lists of following characters, which write walks to emit the same
 * count-prefixed layout. MyConverter lets Morphia keep the map as a string by sending that layout
 * through Utilities.
 */
package com.seltanex.util;

import com.seltanex.info.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.mongodb.morphia.annotations.Converters;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.converters.SimpleValueConverter;
import org.mongodb.morphia.converters.StringConverter;
import org.mongodb.morphia.converters.TypeConverter;
import org.mongodb.morphia.mapping.MappedField;
import org.mongodb.morphia.mapping.MappingException;

/**
 * Morphia embeds this in its parent document and converts it with MyConverter, not field by field.
 */
@Embedded
@Converters(UnicodeKerningMap.MyConverter.class)
public class UnicodeKerningMap
{
	public static final String LOG_ID = "KERN_MAP";
	/**
	 * Fresh rows are filled with this value (-128 as a byte), so a stored spacing of -128 reads
	 * the same as no entry.
	 */
	public static byte UNASSIGNED = (byte)0x80;

	/**
	 * Null until a second page is seen, then indexed [high byte of first char][low byte of first
	 * char][low byte of second char].
	 */
	private byte[][][] pagesMap;
	/**
	 * Rows for the page currentPage only, indexed [low byte of first char][low byte of second
	 * char]; set to null once pagesMap takes over.
	 */
	private byte[][] 	pageMap = new byte[256][];
	/**
	 * Stays -1 until the first put, which sets it to the page of that first character.
	 */
	private int currentPage = -1;
	
	/**
	 * Set only by the stream constructor; write walks these lists, not the tables, to choose which
	 * characters and pairs it emits.
	 */
	private int charCount;
	private char charsMapped[];
	private int mappingCounts[];
	char mappingMappings[][];

	/** Default constructor - do not use if you are not using Morphia. */
	public UnicodeKerningMap()
	{
		
	}
	
	/** Generic constructor, to support both loading from a file and for use with Morphia. */
	public UnicodeKerningMap(DataInput in) throws IOException
	{
		// Read as unsigned 16 bits, so up to 65535 first characters.
		charCount = in.readUnsignedShort();
		charsMapped = new char[charCount];
		mappingCounts = new int[charCount];
		mappingMappings = new char[charCount][];

		for(int i = 0; i < charCount; i++)
		{
			// Read the initial code.
			char initialCode = in.readChar();

			charsMapped[i] = initialCode;

			// Read the number of dependent mappings.
			int mappingCount = in.readUnsignedByte();

			// One unsigned byte, so each first character has at most 255 following characters.
			mappingCounts[i] = mappingCount;
			mappingMappings[i] = new char[mappingCount];

			for(int j = 0; j < mappingCount; j++)
			{
				char followingCode = in.readChar();

				mappingMappings[i][j] = followingCode;

				byte spacing = in.readByte();
				// Going through put means a stream with first characters on two pages switches the
				// map to pagesMap partway through the read.
				put(initialCode, followingCode, spacing);
			}
		}
	}

	/**
	 * Writes the constructor's layout: a 16-bit count, then for each first character its code, a
	 * count byte, and pairs of following code and spacing byte.
	 */
	public void write(OutputStream out) throws IOException
	{
		byte short_buffer [] = new byte[2];

		FileUtils.writeShort(out, charCount);

		for(int i = 0; i < charCount; i++)
		{
			Utilities.storeShort(short_buffer, 0, true, charsMapped[i]);
			out.write(short_buffer);

			// OutputStream.write(int) keeps only the low 8 bits of the count.
			out.write(mappingCounts[i]);
			// Write this character's mappings.
			int page = (charsMapped[i] & 0xFF00) >> 8;
			
			if(pagesMap != null)
			{
				// The row of charsMapped[i] on its page, with its own following characters.
				byte map [] = pagesMap[page] == null ? null : pagesMap[page][charsMapped[i] & 0x00ff];
				
				// A zero-length row comes from prepareForMorphia, which replaces null rows with
				// empty arrays.
				if ( map != null && map.length > 0 )
				{
					for ( char c: mappingMappings[i] )
					{
						// The byte widens to int, so UNASSIGNED compares as -128 on both sides.
						int spacing = map[c & 0x00ff];
						if ( spacing != UNASSIGNED )
						{
							Utilities.storeShort(short_buffer, 0, true, c);
							out.write(short_buffer);
							out.write(spacing);
						}
					}
				}
			}
			else
			{
				int code_page = (charsMapped[i] & 0xff00);
				int code = (charsMapped[i] & 0x00ff);
				// pageMap rows are indexed by the low byte alone, since all of them belong to
				// currentPage.
				byte map [] = pageMap[code];
				
				if ( map != null && map.length > 0 )
				{
					for ( char c: mappingMappings[i] )
					{
						int spacing = map[c & 0x00ff];
						if ( spacing != UNASSIGNED )
						{
							Utilities.storeShort(short_buffer, 0, true, code_page | (c & 0x00ff));
							out.write(short_buffer);
							out.write(spacing);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the low byte of d is used, so for c = 0x0141 (page 1, row 0x41) d = 0x0042 and d =
	 * 0x0142 read the same entry.
	 */
	public byte get(char c, char d)
	{	int page = (c & 0xFF00) >> 8;
		
		if ( pagesMap != null )
		{	if ( pagesMap[page] == null ) return UNASSIGNED;
			
			int code = c & 0x00FF;
			if ( pagesMap[ page][code] != null )
			{
				return pagesMap[ page][code][d & 0x00FF];
				
			}
			else return UNASSIGNED;
		}
		else
		{	int code = c & 0x00FF;
			// Before any put, currentPage is -1 and page is 0 to 255, so every lookup returns
			// UNASSIGNED.
			if ( page != currentPage || pageMap[ code] == null ) return UNASSIGNED;
			else return pageMap[ code][d & 0x00FF ];			
		}
	}

	/**
	 * Returns the stored byte, which is val cut to 8 bits: put with 200 stores and returns -56.
	 */
	public byte put(char c, char d, int val)
	{
	    /* If this is the first set of mapping we're adding, don't bother trying to
	     * track more than one map page. */
	    int page = (c & 0xFF00) >> 8;
	    
		if ( currentPage == -1 )
		{
			currentPage = page;
		}
		
		/* when we add mappings to a new page switch to tracking all pages,
		 * keeping the mappings already made for the current page */
		if ( page != currentPage && pagesMap == null )
		{	pagesMap = new byte[256][][];
			// The existing rows become pagesMap[currentPage], so entries made before the switch
			// still answer get.
			pagesMap[currentPage] = pageMap;
			pageMap = null;
		}
		
		if ( pagesMap != null )
		{	if ( pagesMap[page] == null ) pagesMap[page] = new byte[256][];
			
			int code = c & 0x00FF;
			// Rows are made only when first written, filled with UNASSIGNED so following
			// characters that were never set read as no entry.
			if ( pagesMap[page][code ] == null ) pagesMap[page][code ] = allocateEmptyTable();
			
			return pagesMap[page][code ][d & 0x00FF] = (byte)val;
		}
		else
		{	int code = c & 0x00FF;
			if ( pageMap[code] == null ) pageMap[code] = allocateEmptyTable();
			
			return pageMap[code ][d & 0x00FF] = (byte)val;
		}
	}

	private static final byte[] allocateEmptyTable()
	{	byte [] t = new byte[256];
		Arrays.fill(t, UNASSIGNED);
		return t;
	}
	
	/**
	 * Returns the live 256-byte row for first character d, indexed by the low byte of the
	 * following character, so writes to it change the map; null when the page or row is absent.
	 */
	public byte[] getMapping(char d)
	{
		int page =  (d & 0xFF00) >> 8;
		int code = d & 0x00FF;
		if ( pagesMap != null )
		{	if ( pagesMap[page] == null ) return null;
			else return pagesMap[page][code];
		}
		else
		{	if ( currentPage == page ) return pageMap[code];
			else return null;			
		}
	}
	
	/**
	 * Replaces every null page and row with a zero-length array, after which getMapping returns
	 * empty arrays instead of null and write's length checks skip them.
	 */
	public void prepareForMorphia()
	{
		if ( pagesMap != null )
		{
			for ( int i = 0; i < pagesMap.length; i++)
			{
				if ( pagesMap[i] == null )
				{
					pagesMap[i] = new byte[0][];
				}
				else
				{
					byte[][] map = pagesMap[i];
					for( int j = 0; j < map.length; j++ )
					{
						if ( map[j] == null ) map[j] = new byte[0];
					}
				}
			}
		}
		if ( pageMap != null )
		{
			for ( int i = 0; i < pageMap.length; i++)
			{
				if ( pageMap[i] == null ) pageMap[i] = new byte[0];
			}
		}
	}

	public static class MyConverter extends TypeConverter implements SimpleValueConverter
	{
		public MyConverter()
		{
			super(UnicodeKerningMap.class);
		}

		/**
		 * Null input, or any exception while turning the string into bytes and parsing them, gives
		 * null; exceptions are logged.
		 */
		public Object decode(Class targetClass, Object fromDBObject, MappedField optionalExtraInfo) throws MappingException
		{
			if (fromDBObject == null)
				return null;

			StringConverter sconv = new StringConverter();
			String s = (String)sconv.decode(targetClass, fromDBObject, optionalExtraInfo);

			try
			{
				byte [] data = Utilities.stringToArray(s);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				return new UnicodeKerningMap(in);
			}
			catch(Exception ex)
			{
				Log.error(LOG_ID, ex);
			}

			return null;
		}

		/**
		 * If write throws, the error is logged and the bytes written up to that point are still
		 * turned into the returned string.
		 */
		public Object encode(Object value, MappedField optionalExtraInfo)
		{
			UnicodeKerningMap map = (UnicodeKerningMap)value;

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try
			{
				map.write(out);
			}
			catch(Exception ex)
			{
				Log.error(LOG_ID, ex);				
			}

			return Utilities.arrayToString(out.toByteArray());
		}
	}
}
