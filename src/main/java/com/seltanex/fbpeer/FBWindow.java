/*
 * Wraps an int handle to a native drawing surface and forwards each drawing call to a static
 * native method, passing the handle first and colors split into red, green and blue components. A
 * surface is created from a PNG file, a region of a parent surface, or a new surface of a given
 * size. It can also wrap one of two root handles at 640x480, created on first request. Parent
 * links and children lists form a tree, but a child joins its parent's list only through map and
 * leaves it through unmap. finalize releases the handle.
 */
package com.seltanex.fbpeer;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;

public class FBWindow {
	
	/**
	 * Same values as the 640x480 size given to both root windows.
	 */
	public static final int SCREEN_WIDTH = 640;
	public static final int SCREEN_HEIGHT = 480;

	/**
	 * Native handle; it stays zero until a constructor assigns it, and it is the first argument of
	 * each native call this window makes.
	 */
	public int impl = 0;
	
	public int x;
	public int y;
	public int w;
	public int h;
	
	FBWindow parent = null;
	ArrayList<FBWindow> children;
	
	public FBWindow(String filename) throws IOException {
		
		// The check uses only the name's suffix and is case-sensitive, so a name ending in ".PNG"
		// is rejected; an IOException from the native loader propagates to the caller.
		if (filename.endsWith(".png")) {
			parent = null;
			
			impl = createPngImpl(filename);
			
			x = 0;
			y = 0;
			// The size comes from the loaded image, not from the caller.
			w = getImplWidth(impl);
			h = getImplHeight(impl);
			
			children = new ArrayList<>();
		}
		else {
			throw new UnsupportedOperationException("Only PNGs are currently supported: " + filename + " does not appear to be a png file");
		}
		
	}
	
	/**
	 * parent must be non-null because its handle is read; the new window is not in parent.children
	 * until map is called.
	 */
	public FBWindow(FBWindow parent, int x, int y, int w, int h) {
		this.parent = parent;
		
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		
		impl = createChildImpl(parent.impl, x, y, w, h);
		
		children = new ArrayList<>();
	}
	
	public FBWindow (int w, int h) {
		this.x = 0;
		this.y = 0;
		this.w = w;
		this.h = h;

		impl = createNewImpl(w, h);
		
		children = new ArrayList<>();
	}
	
	/**
	 * Wraps an existing handle without creating a native surface; the root getters use it, and
	 * parent stays null.
	 */
	private FBWindow(int implWindow, int w, int h) {
		this.impl = implWindow;
		
		this.x = 0;
		this.y = 0;
		this.w = w;
		this.h = h;

		children = new ArrayList<>();
	}
	
	public static FBWindow 	rootWindow = null;
	public static FBWindow 	rootWindow2 = null;
	
	/**
	 * Created on the first call and returned after that; its size is fixed at 640x480 here rather
	 * than read from the native handle.
	 */
	public static FBWindow getRootWindow() {
		if (rootWindow == null)
			rootWindow = new FBWindow(getRootImpl(), 640, 480);
		
		return rootWindow;
	}

	public static FBWindow getRootWindow2() {
		if (rootWindow2 == null)
			rootWindow2 = new FBWindow(getRootImpl2(), 640, 480);
		
		return rootWindow2;
	}
	
	/**
	 * Checks identity against rootWindow only, so the window returned by getRootWindow2 answers
	 * false.
	 */
	public boolean isRootWindow() {
		if (this == rootWindow)
			return true;
		else
			return false;
	}

	public static native void blank(boolean turnDisplayOn);
	public static native void pan(int view, int which);

	static native int createChildImpl(int impl, int x, int y, int w, int h);
	static native int createNewImpl(int w, int h);
	static native int createPngImpl(String filename) throws IOException;
	static native int getImplHeight(int impl);
	static native int getImplWidth(int impl);
	static native int getRootImpl();
	static native int getRootImpl2();
	static native int moveResizeImpl(int impl, int x, int y, int w, int h);
	static native void freeImpl(int impl);
	static native void fillRectImpl(int impl, int x, int y, int w, int h, int r, int g, int b);
	static native void drawImageImpl(int impl, int imageImpl, int srcX, int srcY, int destX, int destY, int w, int h);
	static native void drawTextImpl(int impl, int peerIndex, char[] text, int x, int y, int clip_x, int clip_y, int clip_w, int clip_h, int r, int g, int b);
	static native void drawLineImpl(int impl, int x1, int y1, int x2, int y2, int r, int g, int b);
	static native void fillArcImpl(int impl, int x, int y, int width, int height,
										int startAngle, int arcAngle, int r, int g, int b);
	static native void copyAreaImpl(int impl, int x, int y, int width, int height,
										int dx, int dy);
	static native void renderToIntArrayImpl(int impl, int[] intArray);
	static native void drawMonochromePixelImageImpl(int impl, int dest_x0, int dest_y0,
														int src_x0, int src_y0,
														int width, int height,
														int[][] src, int src_width, int src_height,
														int r, int g, int b,
														int pixelSize, int pixelOffset, int pixelPadding);
	
	/**
	 * Frees the native surface when the garbage collector finalizes this wrapper.
	 */
	public void finalize() {
		freeImpl(impl);
	}
	
	public void drawLine(int x1, int y1, int x2, int y2, Color color) {
		drawLineImpl(impl, x1, y1, x2, y2, color.getRed(), color.getGreen(), color.getBlue());
	}
	
	/**
	 * font.getPeer() must be an FBFontPeer or the cast throws ClassCastException; the native call
	 * receives that peer's index for the font.
	 */
	public void drawText(String text, Font font, int x, int y, int clip_x, int clip_y, int clip_w, int clip_h, Color color) {
		// A negative x is clamped to 0, so x = -5 draws at 0, while y and the clip rectangle pass
		// through unchanged.
		drawTextImpl(
				impl, 
				((FBFontPeer)font.getPeer()).getIndex(), 
				text.toCharArray(), 
				x >= 0 ? x : 0, 
				y, 
				clip_x, 
				clip_y, 
				clip_w,
				clip_h,
				color.getRed(), 
				color.getGreen(), 
				color.getBlue()
		);
	}
	
	/**
	 * Unlike the String overload, this one forwards x without clamping and passes the char array
	 * as given.
	 */
	public void drawText(char[] text, Font font, int x, int y, int originalX, int originalY, int clipX, int clipY, int clipW, int clipH, int clipWidth, int clipSize, int clipHeight, int clipDepth, Color color) {
		drawTextImpl(
				impl, 
				((FBFontPeer)font.getPeer()).getIndex(), 
				text, 
				x, 
				y, 
				clipX, 
				clipY, 
				clipW, 
				clipH, 
				color.getRed(), 
				color.getGreen(), 
				color.getBlue()
		);
	}
	
	public void move_resize(int x, int y, int w, int h) {
		// A nonzero native result means the change was refused; the exception is thrown before the
		// fields are assigned, so x, y, w and h keep the old geometry.
		if (moveResizeImpl(impl, x, y, w, h) != 0) {
			throw new RuntimeException("Arbitrary Restriction: Cannot resize an allocated FBWindow, even to " + w + "x" + h);
		}
		
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
	
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		copyAreaImpl(impl, x, y, width, height, dx, dy);
	}
	
	public void fillRect(int x, int y, int w, int h, Color color) {
		fillRectImpl(impl, x, y, w, h, color.getRed(), color.getGreen(), color.getBlue());
	}
	
	public void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle, Color color) {
		fillArcImpl(impl, x, y, width, height,
				startAngle, arcAngle, color.getRed(), color.getGreen(), color.getBlue());
	}
	
	/**
	 * Copies the w by h block at srcX,srcY of image's surface to destX,destY on this surface.
	 */
	public void drawImage(FBWindow image, int srcX, int srcY, int destX, int destY, int w, int h) {
		drawImageImpl(impl, image.impl, srcX, srcY, destX, destY, w, h);
	}
		
	public void drawMonochromePixelImage(int dest_x0, int dest_y0,
											int src_x0, int src_y0,
											int width, int height,
											int[][] src, int src_width, int src_height,
											Color color,
											int pixelSize, int pixelOffset, int pixelPadding) {
		drawMonochromePixelImageImpl(impl, dest_x0, dest_y0,
				src_x0, src_y0, width, height, src, src_width, src_height,
				color.getRed(), color.getGreen(), color.getBlue(),
				pixelSize, pixelOffset, pixelPadding);
	}
	

	/**
	 * The caller supplies the array; FBImage allocates it as w*h ints.
	 */
	public void renderToIntArray(int[] intArray) {
		renderToIntArrayImpl(impl, intArray);
	}
	
	/**
	 * Has no effect on a window without a parent. Calling map twice adds the same window twice
	 * because ArrayList accepts duplicates, and each unmap removes only one occurrence.
	 */
	public void map() {
		if (parent != null)
			parent.children.add(this);
	}
	
	public void unmap() {
		if (parent != null)
			parent.children.remove(this);
	}
	
	public static void main(String[] args) {
		try {
			System.out.println("Creating PNG Impl.");
			System.out.println(FBWindow.createPngImpl("/usr/share/images/splashscreen_320x240.png"));
			System.out.println("Done creating png impl.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
