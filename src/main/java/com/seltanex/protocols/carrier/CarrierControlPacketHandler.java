package com.seltanex.protocols.carrier;

/**
 * Every method does nothing by default; a subclass overrides the ones it needs, and each packet's
 * invoke calls the matching method here.
 */
public class CarrierControlPacketHandler {
	public void connectToUnit(CarrierConnectToUnit msg) { }
	public void noSuchUnit(CarrierNoSuchUnit msg) { }
	public void channelInUse(CarrierChannelInUse msg) { }
	public void registrationSucceeded(CarrierRegistrationSucceeded msg) { }
	public void deregisterChannel(CarrierDeregisterChannel msg) { }

	// server pool
	public void electLeader(MsgElectLeader msg) { }
	public void ping(MsgPing msg) { }
	public void acceptNomination(MsgAcceptNomination msg) { }
	public void imTheLeader(MsgImTheLeader msg) { }
	public void requestOrganizationAssignments(MsgRequestOrganizationAssignments msg) { }
	public void organizationAssignments(MsgOrganizationAssignments msg) { }
	public void serverDown(MsgServerIsDown msg) { }
	public void leaving(MsgImLeavingTheServerPool msg) { }
	public void goAheadAndLeave(MsgGoAheadAndLeave msg) { }
	public void connectedToUnit(MsgConnectedToUnit msg) { }
	public void unitStatus(MsgUnitStatus msg) { }
	public void rebalanceRequested(MsgRequestRebalancing msg) { }

	// change notices
	public void newOrganization(MsgNewOrganization msg) { }
	public void userAccountChanged(MsgUserAccountChanged msg) { }
	public void unitChanged(MsgUnitChanged msg) { }
	public void notificationsChanged(MsgChangedNotifications msg) { }
	public void messageChanged(MsgMessageChanged msg) { }
	public void fontChanged(MsgFontChanged msg) { }
	public void libraryChanged(MsgLibraryChanged msg) { }
	public void arrowboardChanged(MsgArrowBoardChanged msg) { }
	public void statusMessage(MsgSetStatusMessage msg) { }

	// client and debugging
	public void logDebugInfo(MsgLogDebugInfo msg) { }
	public void getDebugLogs(MsgGetDebugLogs msg) { }
	public void debugLog(MsgDebugLog msg) { }
	public void debug(MsgDebug msg) { }
	public void termsAndConditions(MsgSetTermsAndConditions msg) { }
	public void revisionNotes(MsgRevisionNotes msg) { }
	public void badBatteryReport(MsgGetBadBatteryReport msg) { }
	public void getRemoteFile(MsgGetRemoteFile msg) { }
	public void postClientDetails(MsgClientDetails msg) { }
	public void getSoftwareVersionReport(MsgSoftwareVersionReport msg) { }
	public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions msg) { }

	// web portal
	public void authenticate(MsgAuthenticate msg) { }
	public void unitQuery(MsgUnitQuery msg, String requestID, int batchStart, int batchEnd) { }
	public void cancelUnitQuery(MsgCancelUnitQuery msg) { }
	public void queryLibrary(MsgQueryLibrary msg) { }
	public void getMessage(MsgGetMessage msg) { }
	public void setMessage(MsgSetMessage msg) { }
	public void setPattern(MsgSetPattern msg) { }
	public void getNotifications(MsgGetMobileNotifications msg) { }
	public void setNotifications(MsgSetMobileNotifications msg) { }
	public void validateKey(MsgValidateApiKey msg) { }
	public void reconnectRequested(MsgReconnectRequested msg) { }
	public void setFlashingBeacons(MsgSetFlashingBeacons msg) { }
	public void getString(MsgGetString msg) { }
	public void loginHelper(MsgLoginHelper msg) { }
}
