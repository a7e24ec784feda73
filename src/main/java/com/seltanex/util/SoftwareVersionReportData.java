/*
 * Holds the fields of one unit's software version report. All fields are final and set once by the
 * constructor. Each getter returns an empty string in place of null, so callers can print or
 * compare the values without checking for null.
 */
package com.seltanex.util;

import java.util.Objects;

public final class SoftwareVersionReportData {
	private static final String EMPTY_STRING = "";
	private final String        unitID;
	private final String        unitName;
	private final String        unitAddress;
	private final String        unitSoftwareVersion;
	private final String        organizationName;
	private final String        messageBoardType;
	
	/**
	 * Parameter order differs from the field order: organizationName comes before
	 * unitSoftwareVersion, so callers must pass them in that order.
	 */
	public SoftwareVersionReportData(
			String unitID,
			String unitName,
			String unitAddress,
			String organizationName,
			String unitSoftwareVersion,
			String messageBoardType) {
		this.unitID = unitID;
		this.unitName = unitName;
		this.unitAddress = unitAddress;
		this.unitSoftwareVersion = unitSoftwareVersion;
		this.organizationName = organizationName;
		this.messageBoardType = messageBoardType;
	}

	public String getUnitID() {
		if(Objects.isNull(unitID)) {
			return EMPTY_STRING;
		}
		return unitID;
	}

	public String getUnitName() {
		if(Objects.isNull(unitName)) {
			return EMPTY_STRING;
		}
		return unitName;
	}

	public String getUnitAddress() {
		if(Objects.isNull(unitAddress)) {
			return EMPTY_STRING;
		}
		return unitAddress;
	}
	
	public String getUnitSoftwareVersion() {
		if(Objects.isNull(unitSoftwareVersion)) {
			return EMPTY_STRING;
		}
		return unitSoftwareVersion;
	}
	
	public String getOrganizationName() {
		if(Objects.isNull(organizationName)) {
			return EMPTY_STRING;
		}
		return organizationName;
	}
	
	public String getMessageBoardType() {
		if(Objects.isNull(messageBoardType)) {
			return EMPTY_STRING;
		}
		return messageBoardType;
	}
}
