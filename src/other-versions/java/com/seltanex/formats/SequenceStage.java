/*
 * Holds the per-stage data of a sequence (block index, display time in milliseconds, transition
 * effect number, annotations) and produces the frames for that stage. read and write use a 12-byte
 * big-endian header followed, in nonzero format versions, by a byte count and the annotations. The
 * target block is not serialized, so a stage that has been read has a null target until setTarget
 * is called. frameIterator hands out one cached inner iterator per stage and resets it on each
 * call. That iterator replays the target until the stage time is used up and, when a page-flash
 * annotation is present, breaks frames into on and off intervals by inserting a blank frame.
 */
package com.seltanex.formats;

import com.seltanex.render.BlankBetween;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.HorizontalShade;
import com.seltanex.render.HorizontalSlide;
import com.seltanex.render.HorizontalWipe;
import com.seltanex.render.NullEffect;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.Pixelate;
import com.seltanex.render.RectangularWipe;
import com.seltanex.render.SpecialEffect;
import com.seltanex.render.VerticalSlide;
import com.seltanex.render.VerticalWipe;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * A SequenceStage is the data structure representing the metadata of every stage holding a specific message.
 * 
 * It contains:
 *  an index pointing to a slot in a message array.
 *  a display time in milliseconds.
 *  a transition effect number.
 *  annotations, which affect this message.
 *  
 * It also contains (when not serialized) a reference to the actual message it holds (without instantiating a copy of that message).
 * 
 */
@Embedded
public class SequenceStage {

	public int index;
	public int displayTime;
	public int transitionEffect;
	
	/**
	 * Transient, so it is neither persisted nor written; stages built by read leave it null.
	 */
	@Transient private Sequence target;
	
	@Embedded public Annotation[] annotations = Annotation.NULL_ARRAY;
	
	public SequenceStage() { }
	
	public static SequenceStage read(DataInput in, int formatVersion) throws IOException {
		Annotation[] annotations = Annotation.NULL_ARRAY;
		int index;
		int displayTime;
		int transitionEffect;
		// dIn is one static buffer, so the lock serializes concurrent reads that share it.
		synchronized (dIn) {
			in.readFully(dIn);
			// Big-endian int: bytes 00 00 0B B8 give 3000.
			index = (((int) dIn[0] & 0xFF) << 24) |
					(((int) dIn[1] & 0xFF) << 16) |
					(((int) dIn[2] & 0xFF) << 8)  |
				 	(((int) dIn[3] & 0xFF) << 0);
			
			displayTime = (((int) dIn[4] & 0xFF) << 24) |
						(((int) dIn[5] & 0xFF) << 16) |
						(((int) dIn[6] & 0xFF) << 8)  |
						(((int) dIn[7] & 0xFF) << 0);			

			transitionEffect = (((int) dIn[8] & 0xFF) << 24) |
					(((int) dIn[9] & 0xFF) << 16) |
					(((int) dIn[10] & 0xFF) << 8)  |
					(((int) dIn[11] & 0xFF) << 0);
		}
		
		if (formatVersion > 0) {
			// The count is unsigned, so 0 to 255 annotations; with a count of zero, the shared
			// empty array is kept.
			int annotationCount = in.readUnsignedByte();
			if (annotationCount > 0) {
				annotations = new Annotation[annotationCount];
				for (int i=0; i<annotationCount; i++) {
					annotations[i] = Annotation.read(in);
				}
			}			
		}
		
		return new SequenceStage(index, displayTime, transitionEffect, annotations);
	}
	
	public SequenceStage(int index, int displayTime, int transitionEffect, Annotation[] annotations) {
		this.index = index;
		this.displayTime = displayTime;
		this.transitionEffect = transitionEffect;
		this.annotations = annotations;
	}
	
	
	public SequenceStage(int index, int displayTime, int transitionEffect, Annotation[] annotations, Sequence target) {
		this.index = index;
		this.displayTime = displayTime;
		this.transitionEffect = transitionEffect;
		this.annotations = annotations;
		this.target = target;
	}
	
	/**
	 * Shallow copy: the new stage shares the same target and the same annotation array.
	 */
	public SequenceStage(SequenceStage ss) {
		this.index = ss.index;
		this.displayTime = ss.displayTime;
		this.transitionEffect = ss.transitionEffect;
		this.target = ss.target;
		this.annotations = ss.annotations;
	}
	
	public void write(DataOutput out, int formatVersion) throws IOException {
		// The lock guards the shared static dOut buffer until out.write has consumed it.
		synchronized (dOut) {
			dOut[0] = (byte) ((index >> 24) & 0xFF);
			dOut[1] = (byte) ((index >> 16) & 0xFF);
			dOut[2] = (byte) ((index >> 8) & 0xFF);
			dOut[3] = (byte) ((index >> 0) & 0xFF);

			dOut[4] = (byte) ((displayTime >> 24) & 0xFF);
			dOut[5] = (byte) ((displayTime >> 16) & 0xFF);
			dOut[6] = (byte) ((displayTime >> 8) & 0xFF);
			dOut[7] = (byte) ((displayTime >> 0) & 0xFF);
			
			dOut[8] = (byte) ((transitionEffect >> 24) & 0xFF);
			dOut[9] = (byte) ((transitionEffect >> 16) & 0xFF);
			dOut[10] = (byte) ((transitionEffect >> 8) & 0xFF);
			dOut[11] = (byte) ((transitionEffect >> 0) & 0xFF);
			
			out.write(dOut);
		}
		
		if (formatVersion != 0) {
			// The count is a single byte, matching read's readUnsignedByte.
			out.writeByte(annotations.length);
			for(Annotation a : annotations) {
				a.write(out);
			}
		}
	}
	
	public int getDisplayTime() {
		return displayTime;
	}
	
	public int getTargetIndex() {
		return index;
	}
	
	public Sequence getTarget() {
		return target;
	}
	
	public void setTarget(Sequence target) {
		this.target = target;
		// Drops the cached iterator so the next frameIterator call builds a fresh one, which
		// rereads the flash settings from the annotations.
		iteratorWrapper = null;
	}
	
	public void setDisplayTime(int ms) {
		this.displayTime = ms;
	}
	
	public int getTransitionEffect() {
		return transitionEffect;
	}
	
	public void invalidateDisplayCaches() {
		// Requires a target; a stage that has been read and has no setTarget call fails here.
		target.invalidateDisplayCaches();
	}
	

	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, com.seltanex.render.OperatingEnvironment env, int drawDelay) {
		// The width, height, buffer, font manager and environment from the first call stay in use;
		// later calls update only drawDelay. Each call resets the same object, so an iterator
		// returned earlier restarts too.
		if (iteratorWrapper == null) {
			iteratorWrapper = new StageFrameIterator(width, height, buffer, fontManager, env, drawDelay);
		}

		iteratorWrapper.reset();
		iteratorWrapper.drawDelay = drawDelay;
		return iteratorWrapper;
	}
	
	
	
	@Transient private StageFrameIterator iteratorWrapper = null;
	
	/**
	 * This is an intermediary whose primary purpose is to track the amount of display time left for this particular stage
	 * before it times out and moves on to the next stage.
	 */
	
	private class StageFrameIterator implements Iterator<DisplayFrame> {

		final DisplayFontManager fontManager;
		final int width;
		final int height;
		final OperatingEnvironment env;
		final DisplayBuffer buffer;
		int drawDelay;
		/**
		 * Milliseconds left in the stage; it is reduced by each emitted frame's time and can go
		 * below zero when a frame overshoots.
		 */
		int timeRemaining;
		Iterator<DisplayFrame> targetIterator;
		
		boolean flash;
		int flash_on_time;
		int flash_off_time;
		boolean current_flash_is_on;
		int flash_time_remaining;
		final DisplayFrame blank_frame;
		DisplayFrame flash_current_underlying_frame;
		/**
		 * Milliseconds of the held underlying frame not yet emitted in flash mode.
		 */
		int underlying_frame_time;
		private boolean flash_on_first;

		/**
		 * Set once the target's frames have been played through once; after that, only the
		 * remaining time decides whether the stage continues.
		 */
		private boolean underlyingIteratorFinished = false;
		
		public StageFrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, com.seltanex.render.OperatingEnvironment env, int drawDelay) {
			this.width = width;
			this.height = height;
			this.buffer = buffer;
			this.fontManager = fontManager;
			this.env = env;
			this.drawDelay = drawDelay;
			
			flash = false;
			// When several flash annotations are present, the last one's settings win; order 0
			// means the first phase is on.
			for (Annotation a : annotations) {
				if (a instanceof PageFlashAnnotation) {
					PageFlashAnnotation pf = (PageFlashAnnotation) a;
					flash = true;
					flash_on_first = pf.order == 0;
					current_flash_is_on = flash_on_first;
					flash_on_time = pf.on_time;
					flash_off_time = pf.off_time;
					flash_time_remaining = current_flash_is_on ? flash_on_time : flash_off_time;
				}
			}
			
			if (flash) {
				blank_frame = new DisplayFrame(width, height);
				blank_frame.blank();
			} else {
				blank_frame = null;
			}
		}
		
		private void reset() {
			timeRemaining = displayTime;
			// Opens a new target iterator on every reset, so each play of the stage starts the
			// content from its first frame.
			targetIterator = target.frameIterator(width, height, buffer, fontManager, env, drawDelay);

			underlyingIteratorFinished = false;
			
			if (flash) {
				underlying_frame_time = 0;
				current_flash_is_on = flash_on_first;
				flash_time_remaining = current_flash_is_on ? flash_on_time : flash_off_time;
			}
		}	
		
		@Override
		public boolean hasNext() {
			return  (!underlyingIteratorFinished && targetIterator.hasNext()) || timeRemaining > 0;
		}

		@Override
		public DisplayFrame next() {
			DisplayFrame f;

			if (flash) {
				// Flash mode splits frames. With on 500, off 500 and an underlying frame of 1200
				// ms, it emits the frame for 500, a blank for 500, then the frame for 200, leaving
				// 300 ms of on phase for the next underlying frame.
				if (underlying_frame_time > 0) {
					f = flash_current_underlying_frame;
				} else {
					f = flash_current_underlying_frame = getNextFrame();
					underlying_frame_time = f.displayTime;
				}
		
				if (flash_time_remaining == 0) {
					current_flash_is_on = ! current_flash_is_on;
					flash_time_remaining = current_flash_is_on ? flash_on_time : flash_off_time;
				}
				if (!current_flash_is_on) {
					f = blank_frame;
				}
				
				int dt = Math.min(flash_time_remaining, underlying_frame_time);
				
				underlying_frame_time -= dt;
				flash_time_remaining -= dt;
				timeRemaining -= dt;
				
				// The emitted frame object, including the shared blank frame, has its displayTime
				// overwritten with the slice length.
				f.displayTime = dt;
				return f;
				
			} else {
				f = getNextFrame();
				timeRemaining = timeRemaining - f.displayTime;
				return f;
			}
		}

		
		private final DisplayFrame getNextFrame() {
			DisplayFrame f;
			if (targetIterator.hasNext()) {
				f = targetIterator.next();
			} else {
				// regenerate an iterator because the old one is finished.
				targetIterator = target.frameIterator(width, height, buffer, fontManager, env, drawDelay);
				f = targetIterator.next();
				underlyingIteratorFinished = true;
			}
			
			// a static message is shown for the rest of the stage time, capped at 60 seconds.
			if (target instanceof Message && f.displayTime != timeRemaining && ((Message)target).isStatic) {
				// With 90000 ms remaining, the frame gets 60000, leaving 30000 for the next one.
				f.displayTime = Math.min(60000, timeRemaining);
			}
			
			return f;
		}
		
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException("removing is not supported");
		}
		
	}
	
	@Deprecated
	public Iterator<DisplayFrame> effectFrameIterator(DisplayFrame initialFrame, DisplayFrame finalFrame) {
		SpecialEffect effect;
		// Numbers without a case, including negative ones, fall back to NullEffect, just as 0
		// does.
		switch (transitionEffect) {
			case 0:  effect = new NullEffect(); break;
			case 1:  effect = new BlankBetween(finalFrame); break;
			case 2: effect = new Pixelate(initialFrame, finalFrame, 100); break;
			case 3: effect = new HorizontalShade(initialFrame, finalFrame, 1, 100); break;
			case 4: effect = new HorizontalShade(initialFrame, finalFrame, -1, 100); break;
			case 5: effect = new VerticalWipe(initialFrame, finalFrame, 1, 100); break;
			case 6: effect = new VerticalWipe(initialFrame, finalFrame, -1, 100); break;
			case 7: effect = new RectangularWipe(initialFrame, finalFrame, 1, 100); break;
			case 8: effect = new RectangularWipe(initialFrame, finalFrame, -1, 100); break;
			case 9: effect = new HorizontalWipe(initialFrame, finalFrame, 1, 0); break;
			case 10: effect = new HorizontalWipe(initialFrame, finalFrame, -1, 100); break;
			case 11: effect = new VerticalSlide(initialFrame, finalFrame, 1, 100); break;
			case 12: effect = new VerticalSlide(initialFrame, finalFrame, -1, 100); break;
			case 13: effect = new HorizontalSlide(initialFrame, finalFrame, 1, 100); break;
			case 14: effect = new HorizontalSlide(initialFrame, finalFrame, -1, 100); break;
			default: effect = new NullEffect();
		}
		return effect.frameIterator();
	}


	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof SequenceStage)) {
			return false;
		}
		
		SequenceStage s = (SequenceStage) o;
		
		// Identical arrays skip the check; otherwise both need equal lengths and each annotation
		// here needs an equal one there, in any order.
		if (annotations != s.annotations) {
			if (annotations.length != s.annotations.length) {
				return false;
			}
			for (Annotation a : annotations) {
				boolean found = false;
				for (Annotation b : s.annotations) {
					if (a.equals(b)) 
						found = true;
				}
				if (!found)
					return false;
			}
		}
		
		// The targets match when both are the same reference, which includes both being null, or
		// when they are equal by equals.
		return index == s.index &&
				displayTime == s.displayTime &&
				transitionEffect == s.transitionEffect &&
				(target == s.target || (target != null && target.equals(s.target))) ;
	}
	
	public int hashCode() {
		// A null target hashes as 0. The index is not mixed in, so stages that differ only by
		// index hash the same.
		int code = target == null ? 0 : target.hashCode();
		code ^= displayTime ^ transitionEffect;
		
		if (annotations != null)
			for (Annotation a : annotations) {
				code ^= a.hashCode();
			}
		return code;
	}

	public String toString() {
		// For example {2, 3000ms, 1, <target's toString>}, or "null" when no target is set.
		return String.format("{%d, %dms, %d, %s}", index, displayTime, transitionEffect, target);
	}
	
	// scratch buffers for reading and writing the fixed-size stage header
	@Transient private static final byte[] dIn = new byte[12];
	@Transient private static final byte[] dOut = new byte[12];
}
