package com.seltanex.protocols.solarnetcontrol;

/**
 * The organizations on the server with their unit counts, sent to sysadmins.
 */
public class MsgOrganizationList extends SolarNetControlMessage {

	public final static int ID = 16;

	public Organization[] organizations;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.organizationList(this);
	}

	/**
	 * Summary of one organization. masterOrgId is null for a master organization; masterServer
	 * is the host name of the pool server it is assigned to, or "[none]".
	 */
	public static class Organization implements Comparable<Organization> {
		public String id;
		public String name;
		public boolean enabled;
		public String comment;
		public boolean enterprise;
		public boolean ntcip;
		public boolean smartzone;
		public String masterOrgId;
		public String smartzonePlan;
		public int unitCount;
		public int undeletedUnitCount;
		public int activeUnitCount;
		public int connectedUnitCount;
		public String masterServer;

		/**
		 * The name, as shown in combo boxes.
		 */
		@Override
		public String toString() {
			return name;
		}

		/** Organizations sort by name (the organizations page lists them so). */
		@Override
		public int compareTo(Organization o) {
			String a = name == null ? "" : name;
			String b = o.name == null ? "" : o.name;
			return a.compareTo(b);
		}
	}
}
