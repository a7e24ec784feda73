package com.seltanex.solarnet.messages;

/**
 * Login request fields sent by a connecting client; only the smartzone flag has a default, and it
 * is false.
 */
public class MsgLogin
{
    /** The organization the login will be for. */
    public String organization;
    
    /** The login username. */
    public String username;
    
    /** The login password. */
    public String password;
    
    /** The version number of the connecting client. */
    public String version;
    
    /** If true the smartzone web application is loginning in. */
    public boolean smartzone = false;
}
