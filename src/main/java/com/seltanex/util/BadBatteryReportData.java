package com.seltanex.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Bad battery report of one unit: its name and organization, and its bad battery records, newest
 * first.
 */
public final class BadBatteryReportData {
	private String unitID;
	private String unitName;
	private String organizationName;
	private Collection<BadBatteryRecordData> records;

	public BadBatteryReportData() {
		records = new ArrayList<>();
	}

	public BadBatteryReportData(String unitID, String unitName, String organizationName, Collection<BadBatteryRecordData> records) {
		this.unitID = unitID;
		this.unitName = unitName;
		this.organizationName = organizationName;
		this.records = records;
	}

	public String getUnitID() {
		return unitID;
	}

	public String getUnitName() {
		return unitName;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public Collection<BadBatteryRecordData> getRecords() {
		return records;
	}

	public int getRecordCount() {
		return records == null ? 0 : records.size();
	}
}
