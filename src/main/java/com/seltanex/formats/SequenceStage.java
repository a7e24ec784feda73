/*
 * Binds one data block of a sequence to how long it is shown, which transition follows it and
 * which annotations apply, and turns this into timed display frames. The inner iterator replays
 * the target's frames until the stage's display time is used up. When a page-flash annotation is
 * present, it alternates them with a blank frame and splits frame durations at the flash
 * boundaries. read and write move the index, display time and transition code as a fixed 12-byte
 * big-endian header, followed by annotations for non-zero versions. The target is not persisted
 * and has to be set before frames are requested.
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
 * 
 * A SequenceStage provides an association between a {@link Sequence Sequence's} {@link Sequence#getDataBlocks() data block} and its {@link #displayTime}.
 * A {@link Sequence} is composed of one or more stages.
 * 
 *
 */
@Embedded
public class SequenceStage {
	/**
	 * Position of the target within the owning sequence's data blocks.
	 */
	public int index;
	/**
	 * Length of the stage in milliseconds, used up by the displayTime of the frames returned.
	 */
	public int displayTime;
	/**
	 * Code selecting the transition played after this stage; effectFrameIterator maps it to an
	 * effect.
	 */
	public int transitionEffect;
	/**
	 * Not stored by morphia; after loading or read it stays null until setTarget is called.
	 */
	@Transient
	private Sequence target;

	@Embedded
	public Annotation[] annotations = Annotation.NULL_ARRAY;

	/**
	 * Produces the target's frames for one showing of the stage: timeRemaining counts down the
	 * display time by each returned frame's duration, and the target is restarted whenever its
	 * frames run out.
	 */
	private class StageFrameIterator implements Iterator<DisplayFrame> {

		final DisplayFontManager fontManager;
		final int width, height;
		final OperatingEnvironment env;
		final DisplayBuffer buffer;
		
		int drawDelay;
		
		int timeRemaining;
		Iterator<DisplayFrame> targetIterator;

		boolean flash;
		int flash_on_time, flash_off_time;
		boolean current_flash_is_on;
		int flash_time_remaining; // Time until we switch from on to off or off to on.

		/**
		 * Built only when flashing; it is shared by every off period, and its displayTime is
		 * rewritten each time it is returned.
		 */
		final DisplayFrame blank_frame;
		/**
		 * underlying_frame_time holds the not yet shown part of this frame, kept apart from the
		 * frame's own displayTime because next() overwrites that field with each slice's duration.
		 */
		DisplayFrame flash_current_underlying_frame;
		int underlying_frame_time;
		
		private boolean flash_on_first; // If true, start with the flash on, else start with it off.
		
		/**
		 * Set once the target has been restarted, meaning its first full pass is complete.
		 */
		private boolean underlyingIteratorFinished = false;

		public StageFrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
			this.width = width;
			this.height = height;
			this.buffer = buffer;
			this.fontManager = fontManager;
			this.env = env;
			this.drawDelay = drawDelay;
			
			flash = false;
			// If several flash annotations are present, the settings of the last one win.
			for ( Annotation annotation : annotations ) {
				if ( annotation instanceof PageFlashAnnotation ) {
					PageFlashAnnotation flashAnnotation = (PageFlashAnnotation)annotation;
					flash = true;
					flash_on_first = flashAnnotation.order == 0;
					current_flash_is_on = flash_on_first;
					flash_on_time = flashAnnotation.on_time;
					flash_off_time = flashAnnotation.off_time;
					flash_time_remaining = current_flash_is_on ? flash_on_time : flash_off_time;
				}
			}
			
			if ( flash ) {
				blank_frame = new DisplayFrame(width,height);
				blank_frame.blank();
			} else {
				blank_frame = null;
			}
		}

		/**
		 * Must run before the first hasNext or next because it creates targetIterator;
		 * frameIterator calls it on every request, so each showing starts over with the full
		 * display time.
		 */
		private void reset() {
			timeRemaining = displayTime;
			targetIterator = target.frameIterator(width, height, buffer, fontManager, env, drawDelay);

			underlyingIteratorFinished = false;
			
			if ( flash ) {
				underlying_frame_time = 0;
				current_flash_is_on = flash_on_first;
				flash_time_remaining = current_flash_is_on ? flash_on_time : flash_off_time;
			}
		}

		@Override
		public boolean hasNext() {
			// The target's first pass always plays to its end even when it outlasts displayTime,
			// and after a restart only the remaining time counts. Example: displayTime 2000 with
			// three 1000 ms target frames yields all three and leaves timeRemaining at -1000.
			if ( (!underlyingIteratorFinished && targetIterator.hasNext()) || timeRemaining > 0 )
				return true;
			else
				return false;
		}

		@Override
		public DisplayFrame next() {
			if ( flash ) {
				DisplayFrame frame;
				
				if ( underlying_frame_time > 0 ) {
					// Keep showing the current underlying frame until its time is used up.
					frame = flash_current_underlying_frame;
				} else {
					frame = flash_current_underlying_frame = getNextFrame();
					underlying_frame_time = frame.displayTime;
				}

				// A boundary reached on the previous call flips the state here, so the switch
				// happens just before the next slice.
				if ( flash_time_remaining == 0 ) {
					current_flash_is_on = !current_flash_is_on;
					flash_time_remaining = current_flash_is_on ? flash_on_time : flash_off_time;
				}					

				if ( !current_flash_is_on ) {
					frame = blank_frame;
				}

				// Each slice ends at whichever boundary comes first. Example: a 1000 ms frame with
				// on 300 and off 200, starting on, comes out as 300 shown, 200 blank, 300 shown,
				// 200 blank, and then a new target frame is fetched.
				int duration = Math.min(flash_time_remaining, underlying_frame_time);
				
				underlying_frame_time -= duration;
				flash_time_remaining -= duration;
				timeRemaining -= duration;
				
				frame.displayTime = duration;

				return frame;

			} else {
				DisplayFrame frame = getNextFrame();

				// Without flashing, the frame's full duration is charged at once, so the last
				// frame can run past displayTime.
				timeRemaining -= frame.displayTime;

				return frame;
			}
		}

		private final DisplayFrame getNextFrame() {
			DisplayFrame frame;

			// When the target runs out it is restarted from a fresh iterator, so a short target
			// repeats to fill the stage.
			if ( targetIterator.hasNext() ) {
				frame = targetIterator.next();
			} else {
				targetIterator = target.frameIterator(width, height, buffer, fontManager, env, drawDelay);
				frame = targetIterator.next();
				underlyingIteratorFinished = true;
			}
			
			// A static message's frame is stretched to cover the rest of the stage, capped at
			// 60000 ms: with 90000 ms left it gets 60000, and on the next call 30000.
			if ( target instanceof Message && frame.displayTime != timeRemaining && ((Message)target).isStatic ) {
				frame.displayTime = Math.min(60000, timeRemaining);
			}
			
			return frame;			
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("removing is not supported");
		}

	}
	
	public SequenceStage() {
	}
	
	// Shared buffers for the 12-byte stage header; access is synchronized on each buffer.
	@Transient
	private static final byte[]	dIn	= new byte[12];
	@Transient
	private static final byte[]	dOut = new byte[12];

	/**
	 * Reads what write produces: three big-endian ints from a 12-byte header, then for positive
	 * versions an unsigned count byte and that many annotations. Example: bytes 00 00 00 01, 00 00
	 * 07 D0, 00 00 00 00 give index 1, 2000 ms and transition 0.
	 */
	public static SequenceStage read( DataInput in, int formatVersion ) throws IOException {
		Annotation[] annotations = Annotation.NULL_ARRAY;
		
		int index, displayTime, transitionEffect;
		
		synchronized( dIn ) {
			in.readFully(dIn);

			index = ((dIn[0]&0xFF) << 24) | ((dIn[1]&0xFF) << 16) | ((dIn[2]&0xFF) << 8) | (dIn[3]&0xFF);
			displayTime = ((dIn[4]&0xFF) << 24) | ((dIn[5]&0xFF) << 16) | ((dIn[6]&0xFF) << 8) | (dIn[7]&0xFF);
			transitionEffect = ((dIn[8]&0xFF) << 24) | ((dIn[9]&0xFF) << 16) | ((dIn[10]&0xFF) << 8) | (dIn[11]&0xFF);
		}
		
		if ( formatVersion > 0 ) {
			int annotationCount = in.readUnsignedByte();
			// A count of zero keeps the shared empty array instead of allocating a new one.
			if ( annotationCount > 0 ) {
				annotations = new Annotation[annotationCount];
				for ( int i=0; i<annotationCount; i++ ) {
					annotations[i] = Annotation.read(in);
				}
			}
		}
		
		// The target is left null here. setTarget must be called before frames are produced.
		return new SequenceStage(index, displayTime, transitionEffect, annotations );		
	}
	
	public SequenceStage( int index, int displayTime, int transitionEffect, Annotation[] annotations ) {
		this.index = index;
		this.displayTime = displayTime;
		this.transitionEffect = transitionEffect;
		this.annotations = annotations;		
	}

	public SequenceStage( int index, int displayTime, int transitionEffect, Annotation[] annotations, Sequence target ) {
		this.index = index;
		this.displayTime = displayTime;
		this.transitionEffect = transitionEffect;
		this.annotations = annotations;
		this.target = target;
	}

	/**
	 * Copies field by field; the annotations array and the target are shared with the source, not
	 * duplicated.
	 */
	public SequenceStage( SequenceStage ss ) {
		index = ss.index;
		displayTime = ss.displayTime;
		transitionEffect = ss.transitionEffect;		
		target = ss.target; 
		annotations = ss.annotations;
	}

	/**
	 * Packs the three ints in the big-endian order read expects, using the shared buffer, then for
	 * any version other than 0 writes a count byte and the annotations.
	 */
	public void write(DataOutput out, int formatVersion) throws IOException {
		synchronized ( dOut ) {
			dOut[0] = (byte) ((index>>24) & 0xFF);
			dOut[1] = (byte) ((index>>16) & 0xFF);
			dOut[2] = (byte) ((index>>8) & 0xFF);
			dOut[3] = (byte) (index & 0xFF);
			dOut[4] = (byte) ((displayTime>>24) & 0xFF);
			dOut[5] = (byte) ((displayTime>>16) & 0xFF);
			dOut[6] = (byte) ((displayTime>>8) & 0xFF);
			dOut[7] = (byte) (displayTime & 0xFF);
			dOut[8] = (byte) ((transitionEffect>>24) & 0xFF);
			dOut[9] = (byte) ((transitionEffect>>16) & 0xFF);
			dOut[10] = (byte) ((transitionEffect>>8) & 0xFF);
			dOut[11] = (byte) (transitionEffect & 0xFF);
		
			out.write(dOut);			
		}
		
		if ( formatVersion != 0 ) {
			out.writeByte(annotations.length);
			for ( Annotation annotation : annotations ) {
				annotation.write(out);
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
		// Dropping the cached iterator makes the next frameIterator call build a new one.
		this.iteratorWrapper = null;
	}

	public void setDisplayTime( int ms ) {
		this.displayTime = ms;
	}

	public int getTransitionEffect() {
		return transitionEffect;
	}

	/**
	 * Needs a target, since the call goes straight to it.
	 */
	public void invalidateDisplayCaches() {
		target.invalidateDisplayCaches();
	}	

	/**
	 * A new iterator is built only when width, height, or the buffer, font manager or environment
	 * references differ; a changed drawDelay alone reuses the old one. Flash settings are read
	 * from annotations only when the iterator is built.
	 */
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		// The same iterator object is returned on every call with the same arguments, so two
		// concurrent iterations over one stage interfere with each other.
		if ( iteratorWrapper == null || iteratorWrapper.width != width || iteratorWrapper.height != height
				|| iteratorWrapper.buffer != buffer || iteratorWrapper.fontManager != fontManager || iteratorWrapper.env != env ) {
			iteratorWrapper = new StageFrameIterator(width, height, buffer, fontManager, env, drawDelay);
		} 
		iteratorWrapper.reset();
		iteratorWrapper.drawDelay = drawDelay;
		return iteratorWrapper;
	}
	
	
	/**
	 * Cached by frameIterator, cleared by setTarget, and not persisted.
	 */
	@Transient private StageFrameIterator iteratorWrapper = null;
	
	@Deprecated
	public Iterator<DisplayFrame> effectFrameIterator(DisplayFrame initialFrame, DisplayFrame finalFrame) {
		SpecialEffect effect;
                
                // Codes 1 to 14 select an effect, and 0 or any other value yields NullEffect.
                // Codes 3 to 14 come in pairs that use the same effect with a direction argument
                // of 1 and then -1, and code 1 uses only the final frame.
                switch (transitionEffect) {
                        case 1: effect = new BlankBetween(finalFrame); break;
                        case 2: effect = new Pixelate(initialFrame, finalFrame, 100); break;
                        case 3: effect = new HorizontalShade(initialFrame, finalFrame, 1, 100); break;
                        case 4: effect = new HorizontalShade(initialFrame, finalFrame, -1, 100); break;
                        case 5: effect = new VerticalWipe(initialFrame, finalFrame, 1, 100); break;
                        case 6: effect = new VerticalWipe(initialFrame, finalFrame, -1, 100); break;
                        case 7: effect = new RectangularWipe(initialFrame, finalFrame, 1, 100); break;
                        case 8: effect = new RectangularWipe(initialFrame, finalFrame, -1, 100); break;
                        case 9: effect = new HorizontalWipe(initialFrame, finalFrame, 1, 100); break;
                        case 10: effect = new HorizontalWipe(initialFrame, finalFrame, -1, 100); break;
                        case 11: effect = new VerticalSlide(initialFrame, finalFrame, 1, 100); break;
                        case 12: effect = new VerticalSlide(initialFrame, finalFrame, -1, 100); break;
                        case 13: effect = new HorizontalSlide(initialFrame, finalFrame, 1, 100); break;
                        case 14: effect = new HorizontalSlide(initialFrame, finalFrame, -1, 100); break;
                        case 0: 
                        default: effect = new NullEffect();
                }
                         
		return effect.frameIterator();
	}

	@Override
	public boolean equals(Object o) {
		if (o==null) return false;
		if (!(o instanceof SequenceStage)) return false;
		SequenceStage other = (SequenceStage)o;
		
		// Identical arrays skip the check; otherwise the counts must match and each annotation
		// here must equal some annotation in the other, in any order.
		if ( annotations != other.annotations ) {
			if ( annotations.length != other.annotations.length )
				return false;
			for ( Annotation annotation : annotations ) {
				boolean found = false;
				for ( Annotation other_annotation : other.annotations ) {
					if ( annotation.equals(other_annotation) ) {
						found = true;
					}
				}
				if ( !found )
					return false;
			}
		}
		
		// Targets match when they are the same reference, including both null, or when equals says
		// so.
		return index==other.index && 
			displayTime==other.displayTime &&
			transitionEffect==other.transitionEffect &&
			(target==other.target || (target!=null && target.equals(other.target)));
	}
	
	@Override
	public int hashCode() {
		// A target that has not been set hashes as 0.
		int code = target == null ? 0 : target.hashCode();
		// XOR makes the annotation part independent of order, in line with equals; index is left
		// out of the hash.
		code ^= displayTime ^ transitionEffect;
		if ( annotations != null )
			for ( Annotation annotation : annotations )
				code ^= annotation.hashCode();
		return code;
	}

	@Override
	public String toString() {
		// Index 0, 2000 ms and transition 1 print as {0, 2000ms, 1, ...}, where the last part is
		// the target's own text.
		return String.format("{%d, %dms, %d, %s}", index, displayTime, transitionEffect, target);
	}

}
