/*
 * Presents the framebuffer as a raster screen device. It creates one FBGraphicsConfiguration on
 * first request and reuses it afterwards, and owns an FBEventPump created with the device.
 */
package com.seltanex.fbpeer;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

public class FBGraphicsDevice extends GraphicsDevice {
	private FBGraphicsConfiguration defaultConfiguration;
	private FBEventPump eventPump = new FBEventPump();
	
	FBGraphicsDevice() {
		
	}
	@Override
	public int getType() {
		return TYPE_RASTER_SCREEN;
	}

	@Override
	public String getIDstring() {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public GraphicsConfiguration[] getConfigurations() {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public GraphicsConfiguration getDefaultConfiguration() {
		if(defaultConfiguration == null) {
			defaultConfiguration = new FBGraphicsConfiguration(this);
		}
		return defaultConfiguration;
	}

	FBEventPump getEventPump() {
		return eventPump;
	}
}
