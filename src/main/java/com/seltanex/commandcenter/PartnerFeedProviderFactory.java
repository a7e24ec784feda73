package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.solarnet.PartnerFeedInstancePayload;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Maps provider names to implementation classes and builds instances by reflection. Failures are
 * logged and come back as null, so callers must check the result.
 */
public class PartnerFeedProviderFactory
{
	private final static String LOG_ID = "PartnerFeedProviderFactory";

	/**
	 * TreeMap keeps names sorted, so getAvailableProviderNames lists them alphabetically.
	 * Registering an existing name replaces its class.
	 */
	private static Map<String, Class<? extends PartnerFeedProvider>> availableProviders = new TreeMap<String, Class<? extends PartnerFeedProvider>>();
	
	public static void registerProvider(String name, Class<? extends PartnerFeedProvider> implementation)
	{
		synchronized(availableProviders)
		{
			availableProviders.put(name, implementation);
		}
	}
	
	/**
	 * Names registered with listed false can still be built from saved instance data, but are
	 * left out of getAvailableProviderNames, the list offered for a new partner feed.
	 */
	private static Set<String> unlistedProviders = new HashSet<String>();
	
	public static void registerProvider(String name, Class<? extends PartnerFeedProvider> implementation, boolean listed)
	{
		registerProvider(name, implementation);
		synchronized(availableProviders)
		{
			if(!listed) unlistedProviders.add(name);
		}
	}
	
	// These are the classes that should register themselves with the factory
	// when they are called, but because we instantiate them by name they will
	// not get called by their implementation automatically.  These class names
	// need to be included here so that they are initialized and will register
	// themselves in the factory.
	// NOTE:  If you have made a new class that implements PartnerFeedProvider,
	// you must add its class name to this array to be able to use it!
	private final static String[] providerClassNames = 
	{
		"com.seltanex.commandcenter.PartnerFeedIncidentProvider",
		"com.seltanex.commandcenter.PartnerFeedDynamicTrackingProvider",
	};
	
	/**
	 * Only the classes listed in providerClassNames are loaded here. A class that cannot be found
	 * is logged and skipped, so its name is simply absent from the map.
	 */
	static
	{
		// Initialize all of the providers by making sure that they are all loaded
		// by the ClassLoader.
		for(String className: providerClassNames)
		{
			try
			{
				Class.forName(className);
			}
			catch(ClassNotFoundException e)
			{
				Log.error(LOG_ID, e);
			}
		}
	}
	
	public static String[] getAvailableProviderNames()
	{
		// This read is not synchronized, unlike the other accesses to the map.
		return availableProviders.keySet().stream().filter(n -> !unlistedProviders.contains(n)).toArray(String[]::new);
	}
	
	public static PartnerFeedProvider getInstance(String providerName, PartnerFeedComponent parent)
	{
		PartnerFeedProvider instance = null;
		try
		{
			Class<? extends PartnerFeedProvider> implementationClass = null;
			synchronized(availableProviders)
			{
				// An unknown name gives null, and the next line then throws NullPointerException.
				// That exception is not among those caught, so it reaches the caller.
				implementationClass = availableProviders.get(providerName);
			}
			// The implementation must declare a constructor taking exactly (PartnerFeedComponent).
			// Without one, NoSuchMethodException is logged and null is returned.
			Constructor<? extends PartnerFeedProvider> ctor = implementationClass.getDeclaredConstructor(PartnerFeedComponent.class);
			instance = ctor.newInstance(parent);
		}
		catch (NoSuchMethodException | SecurityException | InvocationTargetException | IllegalAccessException | InstantiationException e)
		{
			Log.error(LOG_ID,  e);
		}
		
		return instance;
	}
	
	public static PartnerFeedProvider getInstance(PartnerFeedInstancePayload instanceData, PartnerFeedComponent parent)
	{
		PartnerFeedProvider instance = null;
		try
		{
			Class<? extends PartnerFeedProvider> implementationClass = null;
			synchronized(availableProviders)
			{
				implementationClass = availableProviders.get(instanceData.providerName);
			}
			if(implementationClass == null)
				throw new InstantiationException("No provider registered as " + instanceData.providerName);
			// This overload needs a (PartnerFeedComponent, PartnerFeedInstancePayload)
			// constructor. An unregistered instanceData.providerName is logged and gives null.
			Constructor<? extends PartnerFeedProvider> ctor = implementationClass.getDeclaredConstructor(PartnerFeedComponent.class, PartnerFeedInstancePayload.class);
			instance = ctor.newInstance(parent, instanceData);
		}
		catch (NoSuchMethodException | SecurityException | InvocationTargetException | IllegalAccessException | InstantiationException e)
		{
			Log.error(LOG_ID,  e);
		}
		
		return instance;
	}
}
