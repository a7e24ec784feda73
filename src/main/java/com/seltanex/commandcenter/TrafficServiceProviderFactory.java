package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Builds the UI side of a traffic service sensor. The server names the implementing class in
 * TrafficServiceClientInfo.uiProviderClass (e.g. TrafficAwareRouteServiceProvider); it is
 * loaded by name. Failures are logged and come back as null, so callers must check the result.
 */
public class TrafficServiceProviderFactory
{
	private final static String LOG_ID = "TrafficServiceProviderFactory";

	private static Class<? extends TrafficServiceProvider> providerClass(String className)
		throws ClassNotFoundException
	{
		Class<?> c = Class.forName(className);
		if (!TrafficServiceProvider.class.isAssignableFrom(c))
			throw new ClassNotFoundException(className + " is not a TrafficServiceProvider");
		return c.asSubclass(TrafficServiceProvider.class);
	}

	/**
	 * A new sensor for the given service. The class needs a (TrafficServiceComponent,
	 * TrafficServiceClientInfo) constructor.
	 */
	public static TrafficServiceProvider getInstance(String className, TrafficServiceComponent parent, TrafficServiceClientInfo clientInfo)
	{
		try
		{
			Constructor<? extends TrafficServiceProvider> ctor = providerClass(className).getDeclaredConstructor(TrafficServiceComponent.class, TrafficServiceClientInfo.class);
			return ctor.newInstance(parent, clientInfo);
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InvocationTargetException | IllegalAccessException | InstantiationException | NullPointerException e)
		{
			Log.error(LOG_ID, e);
			return null;
		}
	}

	/**
	 * A sensor restored from its saved payload. The class needs a (TrafficServiceComponent,
	 * TrafficServiceSensorPayload) constructor.
	 */
	public static TrafficServiceProvider getInstance(String className, TrafficServiceComponent parent, TrafficServiceSensorPayload instanceData)
	{
		try
		{
			Constructor<? extends TrafficServiceProvider> ctor = providerClass(className).getDeclaredConstructor(TrafficServiceComponent.class, TrafficServiceSensorPayload.class);
			return ctor.newInstance(parent, instanceData);
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InvocationTargetException | IllegalAccessException | InstantiationException | NullPointerException e)
		{
			Log.error(LOG_ID, e);
			return null;
		}
	}
}
