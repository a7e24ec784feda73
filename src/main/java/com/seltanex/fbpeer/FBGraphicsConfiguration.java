/*
 * Describes the framebuffer's configuration for an FBGraphicsDevice. Only getDevice, the
 * two-argument createCompatibleImage and getBufferCapabilities return values; the other queries
 * throw UnsupportedOperationException.
 */
package com.seltanex.fbpeer;

import java.awt.BufferCapabilities;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;

public class FBGraphicsConfiguration extends GraphicsConfiguration {
	FBGraphicsDevice device;
	FBGraphicsConfiguration(FBGraphicsDevice dev) {
		device = dev;
	}

	@Override
	public GraphicsDevice getDevice() {
		return device;
	}
	
	@Override
	public BufferedImage createCompatibleImage(int w, int h) {
		// Images are TYPE_INT_RGB, packed RGB with no alpha channel.
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	}

	@Override
	public VolatileImage createCompatibleVolatileImage(int w, int h) {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public VolatileImage createCompatibleVolatileImage(int width, int height,
			int transparency) {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public BufferedImage createCompatibleImage(int w, int h, int transparency) {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public ColorModel getColorModel() {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public ColorModel getColorModel(int transparency) {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public AffineTransform getDefaultTransform() {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public AffineTransform getNormalizingTransform() {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	@Override
	public Rectangle getBounds() {
		throw new UnsupportedOperationException("Not yet implemented.");
	}
	
	/**
	 * Neither front nor back buffer reports acceleration. FlipContents.PRIOR states that after a
	 * flip the back buffer holds what the front buffer showed before. The same instance is
	 * returned on every call.
	 */
	private BufferCapabilities bc = new BufferCapabilities(new ImageCapabilities(false), new ImageCapabilities(false), BufferCapabilities.FlipContents.PRIOR);
	public BufferCapabilities getBufferCapabilities() {
		return bc;
	}
}
