package com.seltanex.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** A font's kerning pairs as a font transfer writes and reads them. */
public class UnicodeKerningMapTest
{
	private static UnicodeKerningMap read(byte[] b) throws IOException
	{
		return new UnicodeKerningMap(new DataInputStream(new ByteArrayInputStream(b)));
	}

	/** Pairs of three first characters on two Unicode pages read back the same after a write. */
	@Test
	public void pairsOnTwoPagesSurviveAWriteAndRead() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		char[][] pairs = { { 'A', 'V' }, { 'T', 'o' }, { '\u0410', '\u0412' } };
		int[] spacing = { -2, -1, 3 };
		out.writeShort(pairs.length);
		for (int i = 0; i < pairs.length; i++)
		{
			out.writeChar(pairs[i][0]);
			out.writeByte(1);
			out.writeChar(pairs[i][1]);
			out.writeByte(spacing[i]);
		}

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		read(bytes.toByteArray()).write(written);
		UnicodeKerningMap back = read(written.toByteArray());

		for (int i = 0; i < pairs.length; i++)
			assertEquals(spacing[i], back.get(pairs[i][0], pairs[i][1]));
		assertEquals(UnicodeKerningMap.UNASSIGNED, back.get('A', 'o'));
	}

	/** A font kerning only Cyrillic pairs gives none to Latin letters sharing their low bytes. */
	@Test
	public void pairsOnOnePageGiveNoKerningOnAnother() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeChar('\u0441');
		out.writeByte(1);
		out.writeChar('\u0442');
		out.writeByte(-2);

		UnicodeKerningMap map = read(bytes.toByteArray());
		assertEquals(-2, map.get('\u0441', '\u0442'));
		assertEquals(UnicodeKerningMap.UNASSIGNED, map.get('A', 'B'));
	}
}
