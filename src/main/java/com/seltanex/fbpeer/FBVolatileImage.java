/*
 * Exposes one of two framebuffer windows as a VolatileImage that drawing code can render into. The
 * constructor stores both windows in static fields and makes the second one the drawing target, so
 * every instance shares whichever target was set last. Graphics requests return a new FBGraphics
 * on that target, and sizes are read from it. The image reports its contents as intact and valid,
 * with no acceleration capability.
 */
package com.seltanex.fbpeer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.ImageCapabilities;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Hashtable;

public class FBVolatileImage extends VolatileImage {
	FBImageProducer producer;
	private Hashtable<?, ?> properties;

	/**
	 * Static, so it is shared by all instances: constructing another FBVolatileImage redirects
	 * drawing and size queries for existing instances as well.
	 */
	static FBWindow pixmap;

	static FBWindow w1;
	static FBWindow w2;

	public FBVolatileImage(FBWindow window, FBWindow window2) {
		w1 = window;
		w2 = window2;
		pixmap = w2;
	}
	public Graphics getGraphics()
	{
		return new FBGraphics(pixmap, false);
	}
	
	/**
	 * Like getGraphics, each call constructs a new FBGraphics on the current static target rather
	 * than reusing one.
	 */
	public Graphics2D createGraphics()
	{
		return new FBGraphics(pixmap, false);
	}

	@Override
	public boolean contentsLost() {
		// Always false, so the usual VolatileImage render loop never has to redraw because of lost
		// contents.
		return false;
	}

	@Override
	public int validate(GraphicsConfiguration gc) {
		// Returns 0, which is VolatileImage.IMAGE_OK, for any configuration passed in, so the
		// image never reports a need to be restored or recreated.
		return 0;
	}

	/**
	 * false marks the image as not accelerated; one instance is created per image and returned on
	 * every call.
	 */
	ImageCapabilities ic = new ImageCapabilities(false);
	@Override
	public ImageCapabilities getCapabilities() {
		return ic;
	}

	@Override
	public int getHeight() {
		// Sizes are read from the static target at each call, so they follow move_resize on that
		// window or a later constructor call that swaps the target.
		return pixmap.h;
	}

	@Override
	public int getWidth() {
		return pixmap.w;
	}

	@Override
	public int getWidth(ImageObserver observer) {
		return pixmap.w;
	}

	@Override
	public int getHeight(ImageObserver observer) {
		return pixmap.h;
	}

	@Override
	public BufferedImage getSnapshot() {
		throw new UnsupportedOperationException("FBVolatileImage does not implement getSnahpshot.");
	}

	@Override
	public ImageProducer getSource() {
		throw new UnsupportedOperationException("FBVolatileImage does not implement getSnahpshot.");
	}
	@Override
	public Object getProperty(String name, ImageObserver observer) {
		Object val = null;
		
		if(properties != null) 
			val = properties.get(val);
		
		return val;
	}

	/**
	 * Packed-RGB model that the inner producer hands to consumers, with the same masks FBImage
	 * uses.
	 */
	ColorModel colorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff);


	private class FBImageProducer implements ImageProducer {

		ArrayList<ImageConsumer> consumers = new ArrayList<ImageConsumer>();
		
		int w;
		int h;
		
		int[] pixelArray;		
		
		public FBImageProducer() {
			w = pixmap.w;
			h = pixmap.h;
			pixelArray = new int[w*h];			
		}

		@Override
		public void addConsumer(ImageConsumer ic) {
			consumers.add(ic);
		}

		@Override
		public boolean isConsumer(ImageConsumer ic) {
			return consumers.contains(ic);
		}

		@Override
		public void removeConsumer(ImageConsumer ic) {
			int i = consumers.indexOf(ic);
			if (i >= 0)
				consumers.remove(i);
		}

		@Override
		public void requestTopDownLeftRightResend(ImageConsumer ic) {
			throw new UnsupportedOperationException("Don't support requestTopDownLeftRightResend()");
		}

		@Override
		public void startProduction(ImageConsumer ic) {
			ic.setColorModel(colorModel);
			ic.setDimensions(pixmap.w, pixmap.h);
			ic.setHints(ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
			ic.setPixels(0,0, w, h, colorModel, pixelArray, 0, w);
			ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE|ImageConsumer.STATICIMAGEDONE);
		}

	}
}
