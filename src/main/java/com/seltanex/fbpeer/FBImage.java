/*
 * Presents an FBWindow pixel buffer as an AWT Image. Width and height are read from the wrapped
 * buffer at each call, and getGraphics returns a new FBGraphics drawing into that same buffer.
 * getSource builds one producer per image on first use, and each startProduction call copies the
 * buffer into an int array through renderToIntArray. It then hands that array to the given
 * consumer in one complete, single-frame pass.
 */
package com.seltanex.fbpeer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class FBImage extends Image {

	/**
	 * Shared with every FBGraphics returned by getGraphics, so drawing done there is what the
	 * producer later copies out.
	 */
	FBWindow pixmap;

	public FBImage(String filename) throws IOException {
		pixmap = new FBWindow(filename);
	}
	
	FBImage(int width, int height) {
		pixmap = new FBWindow(width, height);
	}
	
	FBImage(FBWindow pixmap) {
		this.pixmap = pixmap;
	}

	@Override
	public int getWidth(ImageObserver observer) {
		return pixmap.w;
	}

	@Override
	public int getHeight(ImageObserver observer) {
		return pixmap.h;
	}

	/**
	 * Created on the first getSource call and reused after that, so its pixel array is sized from
	 * the buffer dimensions at that moment.
	 */
	FBImageProducer producer;
	
	@Override
	public ImageProducer getSource() {
		if(producer == null)
			producer = new FBImageProducer();
		return producer;
	}

	@Override
	public Graphics getGraphics() {
		FBGraphics g = new FBGraphics(pixmap, false);
		return g;
	}

	private Hashtable<?,?> properties;
	
	@Override
	public Object getProperty(String name, ImageObserver observer) {
		Object val = null;
		
		if(properties != null) 
			val = properties.get(val);
		
		return val;
	}

	@Override
	public void flush() {
		throw new UnsupportedOperationException("Not yet implemented.");
	}
	
	/**
	 * Interprets each pixel int through the red, green and blue masks given here, with no alpha
	 * mask; the producer passes it to both setColorModel and setPixels.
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
			throw new UnsupportedOperationException(
					"Don't support requestTopDownLeftRightResend()");
		}

		@Override
		public void startProduction(ImageConsumer ic) {
			ic.setColorModel(colorModel);
			ic.setDimensions(pixmap.w, pixmap.h);
			ic.setHints(ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
			// Refilled on every production so the consumer gets the buffer's current contents; the
			// w*h array is read with offset 0 and scansize w, one row of w pixels after another.
			pixmap.renderToIntArray(pixelArray);
			ic.setPixels(0,0, w, h, colorModel, pixelArray, 0, w);
			ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE|ImageConsumer.STATICIMAGEDONE);
		}

	}

};
