package com.seltanex.monitor;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/***
 * Monitors the configured servers. It pulls the diagnostics data from each of them over a socket
 * and checks the pulled data against the configured error conditions.
 */
public class ServersDataMonitor extends TimerTask {
	
	/*** INSTANCE VARIABLES ***/
	private static final String LOG_ID        = "SERVER_DATA_MONITOR"; 
	private final int    SOCKET_CONNECTION_PORT = 2014;
	private final int    MINUTE                 = 60;  //In seconds
	private final int    SEC_TO_MS              = 1000;
	
	// Shared accessor instance
	private static ServersDataMonitor instance = new ServersDataMonitor();
	// Flag to avoid duplicate fetches of data from the server
	private boolean fetching = false;
	// Name of server
	private String server;
	// Main timer
	public Timer timer;
	// Time stamp of the last compared data
	public long lastTimestamp;
	// Id of the root organization of where we get a list of users to alert
	public String organizationID;
	public String organizationName;
	
	public ArrayList<MsgUserAccount>  usersToAlert = new ArrayList<MsgUserAccount>();
	public ArrayList<SmartzoneMonitorCondition>   errorConditions = new ArrayList<SmartzoneMonitorCondition>();
	public static HashMap<String,ServersDataMonitor> monitors = new HashMap<String,ServersDataMonitor>();
	
	/*** CONSTRUCTORS ***/
	private ServersDataMonitor() {
		
	}
	
	/*** INSTANCE METHODS ***/
	/**
	 * Accessor method; creates a monitor with its own timer for each server.
	 * 
	 * @param seconds - the fetch interval for the servers;
	 *                  it uses the DEFAULT interval if this value is less than or equal to 0
	 * @return the shared instance
	 */
	public static ServersDataMonitor getInstance( int seconds ) {
		// The shared instance is never scheduled itself. It only builds and registers one monitor
		// per server in the static map.
		instance.setupServerMonitors( seconds );
		return instance;
	}
	
	private void setupServerMonitors( int seconds ) {
		for (String s : SmartzoneMonitor.SOLARNET_SERVERS) {
			ServersDataMonitor tempMonitor = new ServersDataMonitor();
			tempMonitor.server = s;
			tempMonitor.setTimer( seconds );
			
			// Monitors are keyed by server name, so a repeated name replaces the earlier map
			// entry.
			ServersDataMonitor oldMonitor = monitors.put( s , tempMonitor );
			if ( oldMonitor != null && oldMonitor.timer != null ) {
				oldMonitor.timer.cancel();
			}
		}
	}
	
	private void setTimer( int seconds ) {
		int secValue = MINUTE;
		if ( seconds > 0) {
			secValue = seconds;
		}
		this.timer = new Timer(  true  );
		// Each monitor schedules itself, and a TimerTask can be scheduled only once, so every
		// server needs its own instance. The first run is immediate. The default interval is 60 s,
		// which is 60000 ms. A daemon timer does not keep the JVM alive.
		this.timer.scheduleAtFixedRate(  this, 0, secValue * SEC_TO_MS );
		// The conditions take organizationID and organizationName as they are at this moment.
		// Values set on the monitor later are not copied into them.
		setupAllErrorConditions( System.currentTimeMillis() );
	}
	
	/***
	 * This run method is the main method of the monitor.
	 * It only fetches and compares data when no fetch is in progress.
	 */
	@Override
	public void run() {
		try {
			if ( !fetching ) {
				doFetch();
		    }
		} catch ( Exception ex ) {
			Log.error(  LOG_ID , ex  );
		}
	}
	
	/***
	 * Fetches data from the server via socket connection.
	 */
	private void getServerMonitoringData(  ) {
		if ( !fetching ) {
			fetching = true;
		}
		
		HashMap<String,String> serverData = new HashMap<String,String>();
		
		DataInputStream input;
        String line;
        try {
            Socket socket = new Socket( server, SOCKET_CONNECTION_PORT );
            if ( socket != null && socket.isConnected() ) {
		        input = new DataInputStream( socket.getInputStream() );
                if ( input != null ) {
                	int separatorIndex;
                	String dataKey = "";
                	String dataValue = "";
                	
                	// Each line is "key:value"
                	while (  ( line = input.readLine() ) != null  )
                	{
                		separatorIndex = line.indexOf(  ":"  );
                		
                		if (  separatorIndex > -1  )
                		{
	                		dataKey   = line.substring( 0, separatorIndex);
	                		dataValue = line.substring(separatorIndex + 1);
	                		
	                		// Each line is split at the first colon only, so values may themselves
	                		// contain colons, as in "1 day 02:03:04". Pairs with an empty key or
	                		// value are dropped.
	                		if ( !(  dataKey == null   )  &&  !(  dataKey.isEmpty()  )  &&  !(   "".equals( dataKey )   )
	                				   &&  !(  dataValue == null   )  &&  !(  dataValue.isEmpty()  )  &&  !(   "".equals( dataValue )   )  ) {
	                			serverData.put( dataKey , dataValue );
	                		}
                    	}
                	}
                	// The same map is stored for this server in every condition. An empty pull
                	// leaves each condition's current data untouched.
                	if ( serverData.size() > 0 ) {
                		for (SmartzoneMonitorCondition ec : errorConditions ) {
                			ec.diagnosticConnectionData.put( server , serverData );
                		}
                	}
                	input.close();
                    socket.close();                    
                }
            }
        }  catch (  EOFException e  ) {
        	fetching = false;
        	Log.error(  LOG_ID , e  );
        }  catch (  IOException ex  ) {
        	fetching = false;
        	Log.error(  LOG_ID , ex  );
        }
	}
	
	
	/***
	 * Checks the diagnostic data fetched from the server against the error conditions. 
	 */
	private void compareServersMonitoringData(  long timeStamp  ) {
		for (  SmartzoneMonitorCondition ec : errorConditions  ) {
			// The first pull for a condition only primes the baseline, and no warning is checked.
			if (  ec.lastDiagnosticConnectionData.size() == 0  ) {
				ec.setLastDiagnosticConnectionData();
			} else {
				try{
					ec.checkWarningCondition( timeStamp );
					// A reset check runs only after a message has been sent, and only for a pull
					// newer than the condition's timestamp.
					if (  ec.msgSent && ec.lastTimestamp < timeStamp  ) {
						ec.checkConditionsNeedReset();
					}
					// The baseline is moved forward only after checking, so each pull is compared
					// with the one before it.
					ec.setLastDiagnosticConnectionData();
				} catch (  NumberFormatException nfe  ) {
					fetching = false;
					Log.error(  LOG_ID , nfe  );
				}
			}
		}
	}
	
	/*** INSTANCE METHODS FOR RUNNING THE EMAIL NOTIFICATION SERVICE ***/	
	/**
	 * Does the actual work of fetching and then comparing the fetch data with the stored data from the previous fetch.
	 */
	public synchronized void doFetch() {
		try{
			// The timestamp is taken before the socket fetch, so conditions see when the pull
			// started.
			long timeStamp = System.currentTimeMillis();
			getServerMonitoringData( );
		    compareServersMonitoringData( timeStamp );
        } catch (  Exception e  ) {
        	Log.error(  LOG_ID , e  );
        } finally {
			// The flag is cleared on every path, so a failed pull does not block later runs.
			fetching = false;
		}
	}
	
    public void populateUsers(  ArrayList<MsgUserAccount> users  ) {
		for (  String s  : monitors.keySet()  ) {
			ServersDataMonitor tempMonitor = monitors.get( s );
			tempMonitor.usersToAlert.clear();
			tempMonitor.usersToAlert.addAll(  users  );
			// The monitor's own list is always replaced. The conditions keep their previous users
			// when the new list is empty.
			if (  users != null && users.size() > 0  ) {
				for (  SmartzoneMonitorCondition ec : tempMonitor.errorConditions  ) {
					ec.populateUsers(  users  );
				}
			}
		}
	}
    
	/***
	 * Creates a SmartzoneMonitorCondition for each condition type and
	 * adds it to the internal list of error conditions to check
	 * against the data pulled from the server.
	 * 	@param  timestamp  - this is the time stamp of the data we compare to
	 */
	public void setupAllErrorConditions(  long timestamp  ) {
		for (  ServerDataMonitorConditionType type : ServerDataMonitorConditionType.values()  ) {
			SmartzoneMonitorCondition monitorCondition = SmartzoneMonitorConditionFactory.buildMonitorCondition( type );
			
			monitorCondition.lastTimestamp = timestamp;
			monitorCondition.organizationID = this.organizationID;
			monitorCondition.organizationName = this.organizationName;
			this.errorConditions.add( monitorCondition );
		}
	}

}
