package com.seltanex.protocols.carrier;

import com.seltanex.util.BadBatteryReportData;

import java.util.List;

/**
 * Request for, or answer with, the bad battery report. A response is any message not flagged as a
 * request; adding a report makes it a response.
 */
public class MsgGetBadBatteryReport extends CarrierControlPacket {
	public static final int ID = 200;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.badBatteryReport(this); }

	private boolean isRequest = false;
	private List<BadBatteryReportData> report = null;

	public void isRequest(boolean request) {
		this.isRequest = request;
	}

	public boolean isRequest() {
		return isRequest;
	}

	public boolean isResponse() {
		return !isRequest();
	}

	public void addReport(List<BadBatteryReportData> report) {
		this.report = report;
		isRequest = false;
	}

	/**
	 * False for both null and an empty report.
	 */
	public boolean hasReport() {
		return report != null && !report.isEmpty();
	}

	public List<BadBatteryReportData> getReport() {
		return report;
	}
}
