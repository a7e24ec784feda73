/*
 * Keeps a registry from provider id to client class and descriptor, filled when client classes
 * call register from their static blocks. It creates fresh client instances on demand. Its own
 * static block loads a client class by name, so that client's registration runs when this factory
 * is initialized.
 */
package com.seltanex.trafficservice.server;

import com.seltanex.info.Log;
import com.seltanex.trafficservice.TrafficServiceClientInfo;

import java.util.HashMap;
import java.util.Map;

public class TrafficServiceClientFactory {

    public static final class FactoryClientInfo {
	public Class<? extends TrafficServiceClient> clientClass;
	public TrafficServiceClientInfo clientInfo;

	public FactoryClientInfo(Class<? extends TrafficServiceClient> clientClass,
				 TrafficServiceClientInfo clientInfo)
	{
	    this.clientClass = clientClass;
	    this.clientInfo = clientInfo;
	}
    }

    private static final String LOG_ID="TrafficServiceClientFactory";

    /**
     * Keyed by providerId, so registering a second client with the same id replaces the first.
     */
    private static Map<String,FactoryClientInfo> clientsByProviderId = new HashMap<String, FactoryClientInfo>();
    
   static {
	// loading the class runs its static block, which registers it here
	try {
	    Class.forName("com.seltanex.trafficservice.server.TrafficAwareRouteHereServiceClient");
	}
	catch(ClassNotFoundException e) {
	    Log.error(LOG_ID, e );
	}
    }

    public static void register(Class<? extends TrafficServiceClient> clientClass, TrafficServiceClientInfo clientInfo) {
	FactoryClientInfo info;
	
	info = new FactoryClientInfo(clientClass, clientInfo);
	
	clientsByProviderId.put(clientInfo.providerId, info);
    }

    /**
     * Returns the registry map itself, so callers see later registrations, and any change they
     * make affects lookups.
     */
    public static Map<String,FactoryClientInfo> getProviderMap() {
	return clientsByProviderId;
    }

    public static TrafficServiceClient getInstance(String providerId) {
	FactoryClientInfo info;
	TrafficServiceClient ret = null;

	// Callers must check for null: an unknown providerId returns null, and so does a class that
	// cannot be instantiated.
	info = clientsByProviderId.get(providerId);

	if(info != null) {
	    try { 
		// Each call creates a new client through the class's no-argument constructor, so state set
		// by setupRouteClient is not shared between instances returned here.
		ret = info.clientClass.newInstance();
	    }
	    catch(InstantiationException  | IllegalAccessException e) {
		Log.error(LOG_ID, e);
	    }
	}

	return ret;
    }
}
