package com.seltanex.solarnet.messages;

import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

/**
 * Reply to a login request; explanation is null on success, and account is only meaningful on
 * success.
 */
public class MsgLoginResponse
{

    /** true if the login suceeded, false otherwise. */
    public boolean success;
    
    /** Explains why the login failed. Will be null if the login succeeded. */
    public String explanation;


    /**
     * The latest protocol version. 
     */
    public int protocolVersion = 13;
    
    /** The user account information for the successfully logged in user. */
    public MsgUserAccount account;
    
    /** Is the system running in enterprise mode */
    public boolean enterprise;
    
    /** The ID of the organization this user is logged into */
    public String organizationID;
}
