/*
 * Holds one message board's stored settings in the message_board_info collection: sign panel
 * layouts, software upgrade tracking, connection options and a font record that is refreshed as
 * needed, on top of the inherited asset fields. After a load, childPostLoad pulls the font record
 * when a datastore is present. getFontInfo then refreshes it at most once a minute and creates and
 * saves one if none exists. toUnitData and copyInto turn the record into a UnitData, and equals
 * compares settings field by field rather than by database id.
 */
package com.seltanex.solarnet;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.util.Utilities;

import java.util.Arrays;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;

@Entity("message_board_info")
public final class MessageBoardInfo extends AssetInfo
{
	private static final String LOG_ID = "MessageBoardInfo";
	
	@Id public ObjectId id;
	
	/**
	 * Four panel descriptions are created up front, so a new record has all four slots filled
	 * before anything is stored.
	 */
	public SignPanelDescription signPanelDescriptions[] = {new SignPanelDescription(), 
														   new SignPanelDescription(),
														   new SignPanelDescription(),
														   new SignPanelDescription()};
	
	public long keepAliveTime = -1;

	/**
	 * Not stored with the board; childPostLoad and getFontInfo rebuild it from its own collection,
	 * and fontInfoFetchTime holds the System.nanoTime of the last fetch.
	 */
	@Transient
	public UnitFontInformation fontInfo;
	@Transient long fontInfoFetchTime;

	public boolean initalSoftwareUpgrade = false; // if this MB has done an inital software update
	public long unitID = 0;
	public String softwareVersion;
	public String targetSoftwareVersion;
	public int targetSoftwareVersionAttempts = 0;
	public String messageBoardType = "fullmatrix";
	public int[] userMsgSlotPrefs = null;
	
	public boolean useConnectionlessProtocol = false;
	public byte[] connectionlessKey = null;
	public byte[] connectionlessIV = null;
	public byte[] connectionlessSigningKey = null;
	
	public boolean smartzoneSensor = false;
	
	@Override
	protected void childPostLoad()
	{
		// With no datastore there is nothing to query, so loading leaves fontInfo null and
		// getFontInfo fetches it on first use.
		if (SolarNetServer.getMorphiaDS() != null)
		{
			fontInfo = UnitFontInformation.getFontInformation(id);
			
			ensureDependentDataStructures();
		}
	}
	
	@Override
	public void ensureDependentDataStructures()
	{
		super.ensureDependentDataStructures();
	}
	
	public UnitFontInformation getFontInfo()
	{
		// Refetch the font information if it is missing or older than a minute.
		if(fontInfo == null || (System.nanoTime() - fontInfoFetchTime)> 60000000000l) {
			fontInfo = UnitFontInformation.getFontInformation(id);
			
			// When no stored record exists, a fresh one keyed to this board's id is saved, so the
			// next refetch finds it instead of creating another.
			if (fontInfo == null) {
				fontInfo = new UnitFontInformation();
				fontInfo.unitID = id;
				fontInfo.save();
			}
			fontInfoFetchTime = System.nanoTime();
		}
		return fontInfo;
	}
	
	public void setFontInfo(UnitFontInformation fontInformation)
	{
		fontInfo = fontInformation;
	}
	
	/**
	 * copyInto runs first, and the lines after it overwrite or add fields, so a value set here
	 * wins over the inherited copy; id must be set, since it is turned into the solarnetID string.
	 */
	public UnitData toUnitData()
	{
		UnitData d = new UnitData();
		copyInto(d);
		d.id = this.name; // Weird but true.
		d.solarnetID = this.id.toString();
		d.connectionType = this.connectionType;
		d.connectionAddress = this.address;
		d.password = this.password;
		d.description = this.description;
		d.active = this.active;
		d.ntcipTransportType = this.ntcipTransportType;
		d.mockUnitType = this.mockUnitType;
		d.manufacturer = this.manufacturer;
		d.model = this.model;
		d.version = this.version;
		d.signType = this.signType;
		d.mbType = this.messageBoardType;
		// Font set 1 is used when no font record is available.
		d.fontSetId = (getFontInfo() != null ? getFontInfo().fontSetId : 1);
		d.useConnectionlessProtocol = this.useConnectionlessProtocol;
		d.connectionlessKey = this.connectionlessKey;
		d.connectionlessIV = this.connectionlessIV;
		d.connectionlessSigningKey = this.connectionlessSigningKey;
		return d;
	}
	
	@Override public void copyInto(UnitData d)
	{
		super.copyInto(d);
		
		d.useConnectionlessProtocol = this.useConnectionlessProtocol;
		d.connectionlessKey = this.connectionlessKey;
		d.connectionlessIV = this.connectionlessIV;
		d.connectionlessSigningKey = this.connectionlessSigningKey;
	}
	
	public String toString() { return "{" + name + "<" + id + ">: o=" + organizationID + ", s=" + solarcommID + ", a=" + address + ", sni=" + initializationDate + ", sns=" + serviceRenewalDate + "}"; }
	
	public boolean equals(Object o)
	{
		if ( !(o instanceof MessageBoardInfo))
			return false;

		MessageBoardInfo mbi = (MessageBoardInfo)o;
		// Two records with different database ids can be equal, because id, the font record, the
		// software version strings and the connectionless byte arrays are not compared; arrays are
		// compared by content and strings through safeEquals.
		return keepAliveTime == mbi.keepAliveTime &&
				Arrays.equals(signPanelDescriptions, mbi.signPanelDescriptions) &&
				initalSoftwareUpgrade == mbi.initalSoftwareUpgrade &&
				unitID == mbi.unitID &&
				targetSoftwareVersionAttempts == mbi.targetSoftwareVersionAttempts &&
				Utilities.safeEquals(messageBoardType, mbi.messageBoardType) &&
				Arrays.equals(userMsgSlotPrefs, mbi.userMsgSlotPrefs) &&
				useConnectionlessProtocol == mbi.useConnectionlessProtocol &&
				smartzoneSensor == mbi.smartzoneSensor &&
				Utilities.safeEquals(organizationID, mbi.organizationID) &&
				active == mbi.active &&
				deleted == mbi.deleted &&
				Utilities.safeEquals(name, mbi.name) &&
				Utilities.safeEquals(description, mbi.description) &&
				Utilities.safeEquals(address, mbi.address) &&
				Utilities.safeEquals(connectionType, mbi.connectionType) &&
				Utilities.safeEquals(password, mbi.password) &&
				Utilities.safeEquals(assetDataID, mbi.assetDataID) &&
				fixedLocation == mbi.fixedLocation &&
				Utilities.safeEquals(solarcommID, mbi.solarcommID) &&
				Utilities.safeEquals(factorySerialNumber, mbi.factorySerialNumber) &&
				Utilities.safeEquals(ntcipTransportType, mbi.ntcipTransportType) &&
				Utilities.safeEquals(manufacturer, mbi.manufacturer) &&
				Utilities.safeEquals(model, mbi.model) &&
				Utilities.safeEquals(version, mbi.version) &&
				initializationDate == mbi.initializationDate &&
				serviceRenewalDate == mbi.serviceRenewalDate &&
				servicePeriod == mbi.servicePeriod;
	}
}
