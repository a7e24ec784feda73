package com.seltanex.protocols.info;

/**
 * Receives the packets read by an InfoProtocol, one method per packet type, plus the connection events.
 * Every callback does nothing by default, so a handler overrides only the packets it cares about.
 */
public abstract class InfoPacketHandler {

	/**
	 * Called when the handler is registered with a protocol; a hook for handlers that need to reply.
	 */
	public void setProtocol(InfoProtocol protocol) {
	}

	public void adjustTime(InfoTimeAdjustmentPacket packet) {
	}

	public void categoryListPacket(InfoCategoryListPacket packet) {
	}

	public void categoryListRequestPacket(InfoCategoryListRequestPacket packet) {
	}

	public void clearCategoryNotesPacket(InfoClearCategoryNotesPacket packet) {
	}

	public void clearNotesPacket(InfoClearNotesPacket packet) {
	}

	public void commandPacket(InfoCommandPacket packet) {
	}

	public void compactConfigurationPacket(InfoCompactConfigurationPacket packet) {
	}

	public void compactConfigurationQueryPacket(InfoCompactConfigurationQueryPacket packet) {
	}

	public void componentDeregistrationPacket(InfoComponentDeregistrationPacket packet) {
	}

	public void componentInformationPacket(InfoComponentInformationPacket packet) {
	}

	public void componentListPacket(InfoComponentListPacket packet) {
	}

	public void componentListRequestPacket(InfoComponentListRequestPacket packet) {
	}

	public void componentQueryPacket(InfoComponentQueryPacket packet) {
	}

	public void configurationNotificationPacket(InfoConfigurationNotificationPacket packet) {
	}

	public void configurationPacket(InfoConfigurationPacket packet) {
	}

	public void debugLogPacket(InfoDebugLogPacket packet) {
	}

	public void displayLogsPacket(InfoDisplayLogsPacket packet) {
	}

	public void emsCurrentDataPacket(InfoEmsCurrentDataPacket packet) {
	}

	public void emsCurrentDataRequestPacket(InfoEmsCurrentDataRequestPacket packet) {
	}

	public void emsDataLockpacket(InfoNewEmsDataLogPacket packet) {
	}

	public void emsDataLogPacket(InfoEmsDataLogPacket packet) {
	}

	public void emsDataLogRequestPacket(InfoEmsDataLogRequestPacket packet) {
	}

	public void emsDataLogRequestPacket(InfoNewEmsDataLogRequestPacket packet) {
	}

	public void errorPacket(InfoErrorPacket packet) {
	}

	public void fileManagementPacket(InfoFileManagementPacket packet) {
	}

	public void fontListPacket(InfoFontListPacket packet) {
	}

	public void fontListRequestPacket(InfoFontListRequestPacket packet) {
	}

	public void fontPacket(InfoFontPacket packet) {
	}

	public void fontsDescriptionPacket(InfoFontsDescriptionPacket packet) {
	}

	public void fontsDescriptionRequestPacket(InfoFontsDescriptionRequestPacket packet) {
	}

	public void fontsDigestPacket(InfoFontsDigestPacket packet) {
	}

	public void fontsDigestRequestPacket(InfoFontsDigestRequestPacket packet) {
	}

	public void getFontPacket(InfoGetFontPacket packet) {
	}

	public void getPhotocellLimitsPacket(InfoGetPhotocellLimitsPacket packet) {
	}

	public void getTimePacket(InfoGetTimePacket packet) {
	}

	public void historicalBatteryVoltageRequestPacket(InfoHistoricalBatteryVoltageRequestPacket packet) {
	}

	public void historicalBatteryVoltagesPacket(InfoHistoricalBatteryVoltagePacket packet) {
	}

	public void ping(InfoPingPacket packet) {
	}

	public void radarBinaryPacket(InfoRadarBinaryPacket packet) {
	}

	public void rebootPacket(InfoRebootPacket packet) {
	}

	public void sensorLogPacket(InfoSensorLogPacket packet) {
	}

	public void sensorLogRequestPacket(InfoSensorLogRequestPacket packet) {
	}

	public void setComponentNotesPacket(InfoSetComponentNotesPacket packet) {
	}

	public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket packet) {
	}

	public void setSecretPacket(InfoSetSecretPacket packet) {
	}

	public void setSolarPanelOrientationPacket(InfoSetSolarPanelOrientationPacket packet) {
	}

	public void setTimePacket(InfoSetTimePacket packet) {
	}

	public void userMsgSlotPreferences(InfoUserMsgSlotPreferencesPacket packet) {
	}

	public void connectionOpened() {
	}

	public void connectionClosed() {
	}
}

