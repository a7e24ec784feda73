/*
 * Carries an organization's settings as message 27, with query marking a request. The settings
 * cover upgrade and password automation, arrow board pattern rights, and a gateway with two host
 * and port pairs, a key and a timeout. They also cover contact info, API key state and Smartzone
 * flags. invoke passes the message to handler.organizationSettings.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.ContactInfo;
import com.seltanex.util.Utilities;

public class MsgOrganizationSettings extends SolarNetControlMessage {
	public static final int ID = 27;

	public boolean query;

	public boolean automaticUpgrades;
	public boolean automaticPasswords;
	public boolean canChangeArrowboardPatterns;

	public boolean useGateway;
	public String gatewayHost;
	public int gatewayPort;
	public byte[] gatewayKey;
	public String gatewayHost2;
	public int gatewayPort2;
	public int timeout = -1;
	public ContactInfo contactInfo;
	public String apiKey = "";
	public boolean apiKeyValid = false;
	public String apiUserName;
	public boolean authorizedForSmartzone = false;
	public boolean smartzoneEnabled;
	/** Turns compass headings of the organization's arrow boards around by 180 degrees. */
	public boolean compassOrientationFlip;

	@Override
	public void invoke(SolarNetControlPacketHandler handler) {
		handler.organizationSettings(this);
	}

	public String toString() {
		// The timeout is labelled with an "s" suffix and the key is printed through
		// Utilities.arrayToString. Contact info, apiUserName, the arrow board, Smartzone and
		// compass flags are left out of the text.
		return "{"+(query?"query":"set: ")+(automaticUpgrades?"automatic upgrades":"no automatic upgrades")
			  +", "+(automaticPasswords?"automatic passwords":"no automatic passwords")
			  +", "+(useGateway?"use VPN gateway":"no VPN gateway")
			  +" ("+gatewayHost+":"+gatewayPort+", "+gatewayHost2+":"+gatewayPort2+", "+timeout+"s, "+Utilities.arrayToString(gatewayKey)+" apiKey "+apiKey+" apiKeyValid "+apiKeyValid+")}";
	}

}
