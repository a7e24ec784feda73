/*
 * Describes a data source by id, with alternate text, a parameter and a maximum length that the
 * three-argument constructor sets to -1.
 */
package com.seltanex.formats;

public class DataSource
{
	public String id;
	public String alt;
	public String param;
	public int max_length;
	
	public DataSource( String id, String alt, String param)
	{
		this( id, alt, param, -1);
	}		
	public DataSource( String id, String alt, String param, int max_length)
	{
		this.id = id;
		this.alt = alt;
		this.param = param;
		this.max_length = max_length;
	}		
	
	public void setLength( int l) { this.max_length = l; }
	public int getLength() { return max_length; }

	/**
	 * Example: id "temp" prints as <temp>.
	 */
	public String toString() { return "<" + id + ">"; }
	
	public boolean sameId( Object o)
	{
		if ( o instanceof DataSource) {
			return id.equals( ((DataSource)o).id);
		} else {
			return false;
		}
	}

	/**
	 * Equality and hashCode use only id, so sources that differ only in alt, param or max_length
	 * are equal; id must not be null for either to work.
	 */
	public boolean equals( Object o)
	{
		if ( o instanceof DataSource) {
			return id.equals( ((DataSource)o).id);
		} else {
			return false;
		}
	}

	public int hashCode() { return id.hashCode(); }
}
