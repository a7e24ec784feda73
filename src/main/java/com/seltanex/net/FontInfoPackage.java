package com.seltanex.net;

import java.util.List;

/**
 * One row of a sign's NTCIP font table (fontTable columns 1 to 8, in the order
 * NtcipObjects.fontTable lists them): index, number, name, height, character spacing, line spacing,
 * version id and status. Integer columns arrive as Integer, the name as String.
 */
public class FontInfoPackage
{
	public int index;
	public int num;
	public String name;
	public int height;
	public int charSpacing;
	public int lineSpacing;
	public int versionId;
	public int status;

	public FontInfoPackage(List<Object> row)
	{
		index = toInt(row.get(0));
		num = toInt(row.get(1));
		name = (row.get(2) == null) ? "" : row.get(2).toString();
		height = toInt(row.get(3));
		charSpacing = toInt(row.get(4));
		lineSpacing = toInt(row.get(5));
		versionId = toInt(row.get(6));
		status = toInt(row.get(7));
	}

	public void setCharSpacing(int charSpacing)
	{
		this.charSpacing = charSpacing;
	}

	public void setLineSpacing(int lineSpacing)
	{
		this.lineSpacing = lineSpacing;
	}

	private static int toInt(Object o)
	{
		if (o instanceof Number)
			return ((Number) o).intValue();
		return Integer.parseInt(o.toString().trim());
	}
}
