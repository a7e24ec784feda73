/*
 * Request message carrying an organization id and a search value; invoke passes it to the
 * handler's findUnitInOrganization, and results holds Organization entries, each a name with lists
 * of id strings grouped by device kind.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;

public class MsgFindUnitInOrganization extends SolarNetControlMessage
{
	
	public final static int ID = 0x0036;
	  
	
	
	public String organizationId;
	public String searchValue;
	public Organization results[];
	
	public static class Organization implements Comparable {
		public ArrayList<String> sensors = new ArrayList<String>();
		public ArrayList<String> messageBoards = new ArrayList<String>();
		public ArrayList<String> arrowBoards = new ArrayList<String>();
		public ArrayList<String> rsts = new ArrayList<String>();
		public ArrayList<String> cameras = new ArrayList<String>();
		public String name;
		
		/**
		 * Sorts by name ignoring case; any other object compares as equal (0), and a null name on
		 * this side throws.
		 */
		public int compareTo(Object o) {
			if(o instanceof Organization) {
				return name.compareToIgnoreCase(((Organization)o).name);
			} else {
				return 0;
			}
		}
		
		public String toString() {
			return name;
		}

	}

	
    @Override
    public void invoke(SolarNetControlPacketHandler h)
    {
        h.findUnitInOrganization(this);
    }
    

}
