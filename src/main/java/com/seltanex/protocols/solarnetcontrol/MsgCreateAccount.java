/*
 * Message 3 carries one user account, its permission flags and its unit restrictions to the
 * handler's createAccount method. It can be built empty or copied from a MsgUserAccount.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.util.Utilities;

import java.util.ArrayList;

public class MsgCreateAccount extends SolarNetControlMessage {

    public final static int ID = 3;
    public String           id;
    public String 			organization;
    public boolean          enabled;
    public boolean			deleted;
    public String           username;
    public String           password;
    public String 			fullName;
    public String 			email;
    public boolean        	canCreateAccounts;
    public boolean       	canCreateMessages;
    public boolean       	canScheduleMessages;
    public boolean        	canConfigureUnit;
    public boolean			isSuperUser;
    public boolean			canCreateOrganizations;
    public boolean			smartzoneUser = false;
    public long				becameSmartzoneUser = 0L;
    public long				disabledSmartzoneUser = 0L;
    public String			unitRestrictionList[];	// If non-null, the user can control ONLY these units.
    public int				notificationWindowMillis;

    public MsgCreateAccount() {
    }
    
    /**
     * Copies every field shown here except organization, which stays null; the restriction array
     * is shared with the source account rather than cloned, so changing its elements changes both.
     */
    public MsgCreateAccount(MsgUserAccount account) {
        this.id = account.id;
        this.enabled = account.enabled;
        this.deleted = account.deleted;
        this.username = account.username;
        this.password = account.password;
        this.fullName = account.fullName;
        this.email = account.email;
        
        this.canCreateMessages = account.canCreateMessages;
        this.canScheduleMessages = account.canScheduleMessages;
        this.canConfigureUnit = account.canConfigureUnit;
        this.canCreateAccounts = account.canCreateAccounts;
        this.canCreateOrganizations = account.canCreateOrganizations;
        this.isSuperUser = account.isSuperUser;
        
        this.unitRestrictionList = account.unitRestrictionList;
        
        this.notificationWindowMillis = account.notificationWindowMillis;
        
        this.smartzoneUser = account.smartzoneUser;
        this.becameSmartzoneUser = account.becameSmartzoneUser;
        this.disabledSmartzoneUser = account.disabledSmartzoneUser;
    }

	/**
	 * Builds labels in a fixed order (messages, scheduling, units, accounts, organizations, super
	 * user), skipping cleared flags, and joins them with ", "; for example, canScheduleMessages
	 * and isSuperUser alone give the entries "Schedule Messages" and "Super User".
	 */
	public String getHumanReadablePermissions() {
		ArrayList<String> permissions = new ArrayList<String>();
		
		if ( canCreateMessages )
			permissions.add("Create Messages");
		if ( canScheduleMessages )
			permissions.add("Schedule Messages");
		if ( canConfigureUnit )
			permissions.add("Configure Units");
		if ( canCreateAccounts )
			permissions.add("Create/Modify User Accounts");
		if ( canCreateOrganizations )
			permissions.add("Create/Modify Organizations");
		if ( isSuperUser )
			permissions.add("Super User");
		
		return Utilities.join(", ", permissions);
	}

    @Override
    public void invoke(SolarNetControlPacketHandler h) {
        h.createAccount(this);
    }
    
    /**
     * Shows only id, username, full name and email; the password and permissions do not appear.
     */
    public String toString()
    {
    	return "{id: " + id + ", user: " + username + ", name: " + fullName + ", email: " + email + "}";
    }


}
