/*
 * Builds frame-to-frame transitions for a dot-matrix display and converts pixel grids to and from
 * packed module bytes. getEffect picks the transition named by the outgoing DisplayFrame, or a
 * power save transition. It caches that effect on the outgoing frame, keyed by the incoming frame,
 * and returns the effect's frame iterator. A separate int-grid pipeline must run in order:
 * prepare, then addSourceFrame once per source, then createAnimation; getFrames, getTimes and the
 * getSti methods then read the shared buffers and times in groups of eight frames, each encoded as
 * 240 values plus a 70-value header. The static decode methods unpack several module byte layouts
 * into a caller's pixel grid, and printImage dumps a grid as text.
 */
package com.seltanex.render;

import com.seltanex.display.SolartechVsAgile;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Holds the pipeline's arrays in plain fields with no synchronization, so concurrent calls on one
 * instance share and overwrite them.
 */
public class SpecialEffects {

	/**
	 * Grid size used when building transition frames; 48 by 27 matches the 8 by 3 arrangement of 6
	 * by 9 modules that encodePatternToWaghFormat reads, and getStiData encodes with that method.
	 */
	public int width = 48, height = 27;
	
	/**
	 * sourceCount is fixed by prepare; currentSourceFrame is the next slot addSourceFrame writes.
	 */
	int sourceCount,
	    currentSourceFrame;
	/**
	 * Parallel arrays indexed by source position: the grid, its display time, and the id of the
	 * transition that leads from it to the next source.
	 */
	int[][][] sourceFrames;
	int[] sourceTimes;
	int[] transitionEffects;
	
	/**
	 * Output of createAnimation, with source and transition frames interleaved and times kept in
	 * step; bufferCount equals buffers.length after trimming.
	 */
	int bufferCount;
	int[][][] buffers;
	int[] times;

	public static final int MINIMUM_DISPLAY_TIME = 60;

	/**
	 * Transition ids; ids 0 to 14 also index TRANSITION_FRAME_COUNTS.
	 */
	public static final int TRANSITION_NONE = 0;
	public static final int TRANSITION_BLANK_BETWEEN = 1;
	public static final int TRANSITION_PIXELATE = 2;
	public static final int TRANSITION_SHADE_TO_RIGHT = 3;
	public static final int TRANSITION_SHADE_TO_LEFT = 4;
	public static final int TRANSITION_WIPE_TOP_TO_BOTTOM = 5;
	public static final int TRANSITION_WIPE_BOTTOM_TO_TOP = 6;
	public static final int TRANSITION_RECTANGLE_WIPE_INSIDE_TO_OUT = 7;
	public static final int TRANSITION_RECTANGLE_WIPE_OUTSIDE_TO_IN = 8;
	public static final int TRANSITION_WIPE_LEFT_TO_RIGHT = 9;
	public static final int TRANSITION_WIPE_RIGHT_TO_LEFT = 10;
	public static final int TRANSITION_SLIDE_TOP_TO_BOTTOM = 11;
	public static final int TRANSITION_SLIDE_BOTTOM_TO_TOP = 12;
	public static final int TRANSITION_SLIDE_LEFT_TO_RIGHT = 13;
	public static final int TRANSITION_SLIDE_RIGHT_TO_LEFT = 14;
	
	public static final int TRANSITION_REVEAL_HORIZONTAL_INSIDE_TO_OUT = 15;
	public static final int TRANSITION_REVEAL_HORIZONTAL_OUTSIDE_TO_IN = 16;
	public static final int TRANSITION_REVEAL_VERTICAL_INSIDE_TO_OUT = 17;
	public static final int TRANSITION_REVEAL_VERTICAL_OUTSIDE_TO_IN = 18;
	
	public static final int TRANSITION_PUSH_LEFT_TO_RIGHT = 19;
	public static final int TRANSITION_PUSH_RIGHT_TO_LEFT = 20;
	public static final int TRANSITION_PUSH_TOP_TO_BOTTOM = 21;
	public static final int TRANSITION_PUSH_BOTTOM_TO_TOP = 22;
	
	public static final int TRANSITION_SCROLL = 23;

	/**
	 * Frames reserved per transition when createAnimation sizes its buffers, and the stage count
	 * the create methods take. Only ids 0 to 14 have entries, so ids 15 and above reserve no
	 * frames and also produce none in createAnimation.
	 */
	public static final int[] TRANSITION_FRAME_COUNTS = {
	0,  // TRANSITION_NONE
	1,  // TRANSITION_BLANK_BETWEEN
	5,  // TRANSITION_PIXELATE
	6,  // TRANSITION_SHADE_TO_RIGHT
	6,  // TRANSITION_SHADE_TO_LEFT
	6,  // TRANSITION_WIPE_TOP_TO_BOTTOM
	6,  // TRANSITION_WIPE_BOTTOM_TO_TOP
	6,  // TRANSITION_RECTANGLE_WIPE_INSIDE_TO_OUT
	6,  // TRANSITION_RECTANGLE_WIPE_OUTSIDE_TO_IN
	6,  // TRANSITION_WIPE_LEFT_TO_RIGHT
	6,  // TRANSITION_WIPE_RIGHT_TO_LEFT
	6,  // TRANSITION_SLIDE_TOP_TO_BOTTOM
	6,  // TRANSITION_SLIDE_BOTTOM_TO_TOP
	6,  // TRANSITION_SLIDE_LEFT_TO_RIGHT
	6,  // TRANSITION_SLIDE_RIGHT_TO_LEFT
	};

	/**
	 *  Shared no-op effect, so that getEffect always returns an iterator
	 *  and callers never need to check for null.
	 */
	private static final SpecialEffect NULL_EFFECT = new NullEffect();

    
    // Power save level handed to PowerSaveTransition; -1 disables power saving.
    public int powerSaveLevel = -1;

	/**
	 *  Finds the transition effects object associated with the provided initial and final frames,
	 *  and returns a DisplayFrame iterator for that effects object.
	 */
	public Iterator<DisplayFrame> getEffect(DisplayFrame initialFrame, DisplayFrame finalFrame, int frameWait) {
        // With no initial frame there is no effect. With power saving enabled and two non-blank
        // frames, a power save transition is used instead of the configured transition.
		if(initialFrame == null ) {
	        return NULL_EFFECT.frameIterator();
		} else if(powerSaveLevel != -1
		                && !initialFrame.isBlank()
		                && finalFrame != null
		                && !finalFrame.isBlank() 
		                && initialFrame.displayTime >= 500) {
            // Power save applies only when it is enabled, both frames exist and are non-blank, and
            // the outgoing frame's displayTime is at least 500. A PowerSaveTransition already
            // stored on the frame is reused and only receives the current level.
            if(initialFrame.transitionEffect != null && initialFrame.transitionEffect instanceof PowerSaveTransition) {
                PowerSaveTransition effect = (PowerSaveTransition) initialFrame.transitionEffect;
                effect.setPowerSaveLevel(powerSaveLevel);
                return effect.frameIterator();
            } else {
                // Storing the new transition on the frame lets later calls take the reuse branch
                // above.
                PowerSaveTransition effect = new PowerSaveTransition(initialFrame);
                initialFrame.transitionEffect = effect;
                effect.setPowerSaveLevel(powerSaveLevel);
                return effect.frameIterator();
            }
        } else if(initialFrame.transitionEffect != null && initialFrame.transitionEffect instanceof PowerSaveTransition) {
            // remove the power save transition if one existed in the original frame sequence.
            initialFrame.transitionEffect = null;
        }
        
		// This check runs after the power save check, so power save transitions still apply in
		// this mode.
		if(SolartechVsAgile.solartech) { // Solartech disables special effects
	        return NULL_EFFECT.frameIterator();
	    }
	    
		// Check transitions cache for a valid transition.  If the cache is valid, we can just get the right
		// cacheObject and return an iterator for that object.
		if(finalFrame == null) {
	        return NULL_EFFECT.frameIterator();
        } else if(initialFrame.transitionEffects.get(finalFrame) == null
                     || !initialFrame.cacheValidities.contains(finalFrame)
                     || !finalFrame.cacheValidities.contains(initialFrame)) {
			// A cached effect is used only when one is stored for finalFrame and each frame lists
			// the other in cacheValidities; removing either entry forces this rebuild.
			SpecialEffect se = NULL_EFFECT;
			// The outgoing frame's transition id picks the effect. Paired ids pass 1 or -1 as the
			// direction, and unknown ids fall through to the no-op effect.
			switch( initialFrame.transition ) {
				case TRANSITION_NONE:
					se = NULL_EFFECT;
					break;

				case TRANSITION_BLANK_BETWEEN:
					se = new BlankBetween(finalFrame);
					break;

				case TRANSITION_PIXELATE:
					se = new Pixelate(initialFrame, finalFrame, frameWait);
					break;

				case TRANSITION_SHADE_TO_RIGHT:
					se = new HorizontalShade(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_SHADE_TO_LEFT:
					se = new HorizontalShade(initialFrame, finalFrame,-1,frameWait);
					break;

				case TRANSITION_WIPE_TOP_TO_BOTTOM:
					se = new VerticalWipe(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_WIPE_BOTTOM_TO_TOP:
					se = new VerticalWipe(initialFrame, finalFrame,-1,frameWait);
					break;
					
				case TRANSITION_RECTANGLE_WIPE_INSIDE_TO_OUT:
					se = new RectangularWipe(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_RECTANGLE_WIPE_OUTSIDE_TO_IN:
					se = new RectangularWipe(initialFrame, finalFrame,-1,frameWait);
					break;

				case TRANSITION_WIPE_LEFT_TO_RIGHT:
					se = new HorizontalWipe(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_WIPE_RIGHT_TO_LEFT:
					se = new HorizontalWipe(initialFrame, finalFrame,-1,frameWait);
					break;

				case TRANSITION_SLIDE_TOP_TO_BOTTOM:
					se = new VerticalSlide(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_SLIDE_BOTTOM_TO_TOP:
					se = new VerticalSlide(initialFrame, finalFrame,-1,frameWait);
					break;

				case TRANSITION_SLIDE_LEFT_TO_RIGHT:
					se = new HorizontalSlide(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_SLIDE_RIGHT_TO_LEFT:
					se = new HorizontalSlide(initialFrame, finalFrame,-1,frameWait);
					break;

				case TRANSITION_REVEAL_HORIZONTAL_INSIDE_TO_OUT:
					se = new HorizontalReveal(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_REVEAL_HORIZONTAL_OUTSIDE_TO_IN:
					se = new HorizontalReveal(initialFrame, finalFrame,-1,frameWait);
					break;

				case TRANSITION_REVEAL_VERTICAL_INSIDE_TO_OUT:
					se = new VerticalReveal(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_REVEAL_VERTICAL_OUTSIDE_TO_IN:
					se = new VerticalReveal(initialFrame, finalFrame,-1,frameWait);
					break;

				case TRANSITION_PUSH_LEFT_TO_RIGHT:
					se = new HorizontalPush(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_PUSH_RIGHT_TO_LEFT:
					se = new HorizontalPush(initialFrame, finalFrame,-1,frameWait);
					break;

				case TRANSITION_PUSH_TOP_TO_BOTTOM:
					se = new VerticalPush(initialFrame, finalFrame, 1,frameWait);
					break;

				case TRANSITION_PUSH_BOTTOM_TO_TOP:
					se = new VerticalPush(initialFrame, finalFrame,-1,frameWait);
					break;

				// Scroll is always built with direction -1; it has no paired id.
				case TRANSITION_SCROLL:
					se = new ScrollTransition(initialFrame, finalFrame,-1,frameWait);
					break;

				default:
					se = NULL_EFFECT;
			}
			
			// Cache this transition for next time.
			initialFrame.transitionEffects.put(finalFrame, se);
			// The contains guards keep each frame listed once, even after repeated rebuilds.
			if(!initialFrame.cacheValidities.contains(finalFrame))
			    initialFrame.cacheValidities.add(finalFrame);
			if(!finalFrame.cacheValidities.contains(initialFrame))
			    finalFrame.cacheValidities.add(initialFrame);
			
			// The shared no-op effect is cached too, so frames with no transition also take the
			// cached branch next time.
			return se.frameIterator();
		} else { // We've already got a valid cache object.
			return initialFrame.transitionEffects.get(finalFrame).frameIterator();
		}
	}

	/**
	 * buffers and times stay null until createAnimation runs, so getFrames and getTimes return
	 * null before that.
	 */
	public SpecialEffects() {
		width = 48;
		height = 27;

		bufferCount = 0;
		sourceCount = 0;
		currentSourceFrame = 0;
	}

	/**
	 * Any size is accepted here, but getStiData's encoder reads a 27 by 48 grid.
	 */
	public SpecialEffects(int w, int h) {
		width = w;
		height = h;

		bufferCount = 0;
		sourceCount = 0;
		currentSourceFrame = 0;
	}

	/**
	 * Must come before addSourceFrame. It allocates the source arrays and rewinds the write
	 * cursor, which discards any earlier sources.
	 */
	public void prepare(int sourceFrameCount) {
		sourceCount = sourceFrameCount;
		currentSourceFrame = 0;
		sourceFrames = new int[sourceFrameCount][][];
		sourceTimes = new int[sourceFrameCount];
		transitionEffects = new int[sourceFrameCount];
	}

	public int[][][] getFrames() {
		return buffers;
	}

	public int[] getTimes() {
		return times;
	}

	/**
	 * Stores the grid reference itself, so later changes to the caller's array show in the
	 * animation. Calling this more times than the count given to prepare throws
	 * ArrayIndexOutOfBoundsException; it always returns true.
	 */
	public boolean addSourceFrame(int[][] frame, int time, int transitionType) {
		sourceFrames[currentSourceFrame] = frame;
		sourceTimes[currentSourceFrame] = time;
		transitionEffects[currentSourceFrame] = transitionType;
		currentSourceFrame++;
		return true;
	}

	/**
	 * Each source frame is followed by its transition into the next source. The last source
	 * transitions into the first through the modulo index, so the sequence loops.
	 */
	public boolean createAnimation() {
		Random rand = new Random();
		int frameCount = 0;

		// The first pass reserves one slot per source plus its transition frames. Example: three
		// sources with NONE, PIXELATE and WIPE_LEFT_TO_RIGHT reserve 1+0 + 1+5 + 1+6 = 14 slots;
		// the pixelate case below writes only 4 frames, so 13 are kept after trimming.
		for(int i=0; i<sourceCount; i++) {
			frameCount++;
			frameCount += transitionEffects[i] < TRANSITION_FRAME_COUNTS.length
				? TRANSITION_FRAME_COUNTS[transitionEffects[i]] : 0;
		}

		buffers = new int[frameCount][][];
		times = new int[frameCount];
		for(int i=0; i<times.length; i++)
			times[i] = 0;

		// f is the next free output slot. Transition frames keep time 0 because only source
		// positions receive a time.
		int f = 0;
		for(int i=0; i<sourceCount; i++) {
			buffers[f] = sourceFrames[i];
			times[f] = sourceTimes[i];
			f++;

			int[][][] tmpFrames;
			switch( transitionEffects[i] ) {
				// A single all-zero grid is shown between the two sources.
				case TRANSITION_BLANK_BETWEEN:
					tmpFrames = new int[1][][];
					tmpFrames[0] = new int[height][];
					for(int y=0; y<height; y++) {
						tmpFrames[0][y] = new int[width];
						for(int x=0; x<width; x++) {
							tmpFrames[0][y][x] = 0x000000;
						}
					}
					break;

				// Each pixel draws a value from 0 to 4. Values 0 to 3 put it in that stage's list;
				// a 4, about one pixel in five, leaves it out, so that pixel keeps the initial
				// image through all four frames.
				case TRANSITION_PIXELATE:
					List[] lists = new List[4];
					for(int l = 0; l<lists.length; l++)
						lists[l] = new Vector<Coordinate>();

					for(int y=0; y<height; y++) {
						for(int x=0; x<width; x++) {
							int list = rand.nextInt(lists.length+1);
							if( list < lists.length )
								lists[list].add(new Coordinate(x,y));
						}
					}

					Coordinate[][] pxLists = new Coordinate[4][];
					for(int l=0; l<lists.length; l++) {
						pxLists[l] = Coordinate.convertListToArray(lists[l]);
					}

					tmpFrames = createMixtureFrames(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], pxLists);
					break;

				// Three stages, each a set of 3-column stripes repeating every 12 columns and
				// offset by 3*l. With width 48, n is 4 for every l, and stage 0 covers columns
				// 0-2, 12-14, 24-26 and 36-38. Columns 9-11 of each block belong to no stage and
				// keep the initial image.
				case TRANSITION_SHADE_TO_RIGHT:
					Coordinate[][] shadeLists = new Coordinate[3][];
					for(int l = 0; l<shadeLists.length; l++) {
						int ll = 0;
						int n = (width + (12 - 3*(l+1))) / 12;
						shadeLists[l] = new Coordinate[height*3*n];
						for(int y=0; y<height; y++) {
							for(int x=0; x<n; x++) {
								for(int e=0; e<3; e++) {
								    try {
                                        shadeLists[l][ll++] = new Coordinate(3*l+12*x+e,y);
									} catch (ArrayIndexOutOfBoundsException e1 ) {
									}
								
								}
							}
						}
					}
					tmpFrames = createMixtureFrames(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], shadeLists);
					break;

				// The same stripes, mirrored inside each 12-column block: stage 0 starts at offset
				// 9 and stage 2 at offset 3, while offsets 0-2 belong to no stage.
				case TRANSITION_SHADE_TO_LEFT:
					shadeLists = new Coordinate[3][];
					for(int l = 0; l<shadeLists.length; l++) {
						int ll = 0;
						int n = (width + (12 - 3*(l+1))) / 12;
						shadeLists[l] = new Coordinate[height*3*n];
						for(int y=0; y<height; y++) {
							for(int x=0; x<n; x++) {
								for(int e=0; e<3; e++) {
								    try {
                                        shadeLists[l][ll++] = new Coordinate(9-3*l+12*x+e,y);
									} catch (ArrayIndexOutOfBoundsException e1 ) {
									}
								
								}
							}
						}
					}
					tmpFrames = createMixtureFrames(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], shadeLists);
					break;

				// Four bands of height/4 rows, top band first. For height 27 each band is 6 rows,
				// covering rows 0-23; rows 24-26 belong to no band and keep the initial image.
				case TRANSITION_WIPE_TOP_TO_BOTTOM:
					Coordinate[][] wipeLists = new Coordinate[4][];
					for(int l = 0; l<wipeLists.length; l++) {
						int n = height / wipeLists.length;
						int ll = 0;
						wipeLists[l] = new Coordinate[width*n];
						for(int y=0; y<n; y++) {
							for(int x=0; x<width; x++)
								wipeLists[l][ll++] = new Coordinate(x,l*n+y);
						}
					}

					tmpFrames = createMixtureFrames(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], wipeLists);
					break;

				// Bands are counted up from the bottom row, so for height 27 they cover rows 26
				// down to 3, and rows 0-2 keep the initial image.
				case TRANSITION_WIPE_BOTTOM_TO_TOP:
					wipeLists = new Coordinate[4][];
					for(int l = 0; l<wipeLists.length; l++) {
						int n = height / wipeLists.length;
						int y2 = height - 1;
						int ll = 0;
						wipeLists[l] = new Coordinate[width*n];
						for(int y=0; y<n; y++) {
							for(int x=0; x<width; x++)
								wipeLists[l][ll++] = new Coordinate(x,y2-(l*n+y));
						}
					}

					tmpFrames = createMixtureFrames(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], wipeLists);
					break;
					
				case TRANSITION_RECTANGLE_WIPE_INSIDE_TO_OUT:
					tmpFrames = createRectangularWipe(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], 1);
					break;

				case TRANSITION_RECTANGLE_WIPE_OUTSIDE_TO_IN:
					tmpFrames = createRectangularWipe(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], -1);
					break;

				case TRANSITION_WIPE_LEFT_TO_RIGHT:
					tmpFrames = createHorizontalWipe(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], 1);
					break;

				case TRANSITION_WIPE_RIGHT_TO_LEFT:
					tmpFrames = createHorizontalWipe(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], -1);
					break;

				case TRANSITION_SLIDE_TOP_TO_BOTTOM:
					tmpFrames = createVerticalSlide(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], 1);
					break;

				case TRANSITION_SLIDE_BOTTOM_TO_TOP:
					tmpFrames = createVerticalSlide(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], -1);
					break;

				case TRANSITION_SLIDE_LEFT_TO_RIGHT:
					tmpFrames = createHorizontalSlide(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], 1);
					break;

				case TRANSITION_SLIDE_RIGHT_TO_LEFT:
					tmpFrames = createHorizontalSlide(
						sourceFrames[i], sourceFrames[(i+1)%sourceCount], -1);
					break;

				case TRANSITION_NONE:
				default:
					tmpFrames = new int[0][][];
					break;

			} /* switch( TransitionEffect ) */

			// Copies the transition frames in after the source frame and advances the cursor by
			// the count actually produced.
			for(int fn=0; fn<tmpFrames.length; fn++)
				buffers[f+fn] = tmpFrames[fn];
			f += tmpFrames.length;
		} /* for( sourceFrames ) */

		// Some transitions generate fewer frames than counted, so the buffers are cut to the
		// frames actually written.
		buffers = Arrays.copyOf(buffers, f);
		times = Arrays.copyOf(times, f);
		bufferCount = f;
		return true;
	}

	/**
	 * Frame f starts as a copy of frame1. Each assigned pixel is written into its own stage and
	 * every later stage, so frame f takes frame2's value at the coordinates of stage f and all
	 * earlier stages, and the changes build up. The result has one frame per stage, and pixels in
	 * no stage keep frame1 throughout. Coordinates must lie inside height by width.
	 */
	public int[][][] createMixtureFrames(int[][] frame1, int[][] frame2, Coordinate[][] assignments) {
		int[][][] mixes = new int[assignments.length][][];

		for(int f=0; f<assignments.length; f++) {
			mixes[f] = new int[height][];
			for(int y=0; y<height; y++) {
				mixes[f][y] = new int[width];
				for(int x=0; x<width; x++) {
					mixes[f][y][x] = frame1[y][x];
				}
			}
		}

		for(int f=0; f<assignments.length; f++) {
			for(int m=0; m<assignments[f].length; m++) {
				Coordinate p = assignments[f][m];
				for(int ff=f; ff<assignments.length; ff++) {
					mixes[ff][p.y][p.x] = frame2[p.y][p.x];
				}
			}
		}

		return mixes;
	}


	/**
	 * Starts from new DisplayFrame(frame1) and sets frame2's element at each listed position; the
	 * assignment stores the PictureElement reference itself, not its contents.
	 */
	public static final DisplayFrame createMixtureFrame(DisplayFrame frame1, DisplayFrame frame2, Coordinate[] assignments) {
		DisplayFrame mix = new DisplayFrame(frame1);

        PictureElement[][] mixPixels = mix.getPixels();
        PictureElement[][] frame2Pixels = frame2.getPixels();
		for(int i=0; i<assignments.length; i++) {
			int x = assignments[i].x;
			int y = assignments[i].y;
			mixPixels[y][x] = frame2Pixels[y][x];
		}

		return mix;
	}

	/**
	 *  Builds pixelate frames by running the DisplayFrame-level Pixelate effect.
	 */
	public final int[][][] createPixelate(int[][] initialFrame, int[][] finalFrame) {
		SpecialEffect eft = new Pixelate(new DisplayFrame(initialFrame), new DisplayFrame(finalFrame), 100);
		// Takes at most Pixelate.FRAME_COUNT frames; if the iterator ends sooner, the remaining
		// slots stay null. createAnimation builds its own random pixelate and does not call this.
		int[][][] frames = new int[Pixelate.FRAME_COUNT][][];
		Iterator i = eft.frameIterator();
		for(int n=0; i.hasNext() && n < Pixelate.FRAME_COUNT; n++)
		    frames[n] = ((DisplayFrame) i.next()).toIntensityArray();
	
		return frames;
	}

	/**
	 * Six stages of centred rectangles that grow by a seventh of the grid per stage. With
	 * direction 1, stage s lists a rectangle's pixels, so the image grows from the centre; for 48
	 * by 27 the largest rectangle is 42 by 23, so a border keeps the initial image. With -1, each
	 * stage lists what lies outside a rectangle, in reverse order, so the image closes in from the
	 * edges.
	 */
	public final int[][][] createRectangularWipe(int[][] initialFrame, int[][] finalFrame, int direction) {
		Coordinate[][] pxStages = new Coordinate[TRANSITION_FRAME_COUNTS[TRANSITION_RECTANGLE_WIPE_INSIDE_TO_OUT]][];
		for(int stage=0; stage<pxStages.length; stage++) {

			int stageWidth = (stage+1) * width / (pxStages.length+1);

			// Matching the rectangle's parity to the grid's makes the offset leave equal margins
			// on both sides. Example with width 48: stage 5 gives 6*48/7 = 41, which is odd, so it
			// becomes 42, leaving 3 columns on each side.
			if( width % 2 == 0 ) {
				if( stageWidth % 2 == 1) stageWidth++;
			} else {
				if( stageWidth % 2 == 0 ) stageWidth++;
			}
			stageWidth = Math.min(stageWidth,width);
			
			int stageHeight = (stage+ 1) * height / (pxStages.length+1);

			if( height % 2 == 0 ) {
				if( stageHeight % 2 == 1 ) stageHeight++;
			} else {
				if( stageHeight % 2 == 0 ) stageHeight++;
			}
			stageHeight = Math.min(stageHeight, height);

			int xOff = (width-stageWidth)/2;
			int yOff = (height-stageHeight)/2;

			
			int targetStage = stage;
			int pxIndex = 0;
			// For direction -1, stage 0 gets the outside of the largest rectangle, the thinnest
			// border, and the last stage gets the outside of the smallest rectangle.
			if( direction == -1 )
				targetStage = pxStages.length - 1 - stage;

			if( direction == 1 ) {
				pxStages[targetStage] = new Coordinate[stageWidth * stageHeight];
				for(int i=0; i<stageHeight; i++) {
					for(int j=0; j<stageWidth; j++) {
						pxStages[targetStage][pxIndex++] = new Coordinate(j+xOff, i+yOff);
					}
				}
			} else {
				// Sized to the count of pixels outside the rectangle, which the loop below fills
				// exactly.
				pxStages[targetStage] = new Coordinate[(width*height) - (stageWidth*stageHeight)];
				for(int i=0; i<height; i++) {
					for(int j=0; j<width; j++) {
						if(  j < xOff || j >= xOff+stageWidth
						  || i < yOff || i >= yOff+stageHeight )
							pxStages[targetStage][pxIndex++] = new Coordinate(j,i);
					}
				}
			}
		}
		return createMixtureFrames(initialFrame, finalFrame, pxStages);
	}

	/**
	 * stageWidth is width/7, which is 6 for width 48. Direction 1 fills 6-column strips from
	 * column 0 up to column 35; direction -1 starts at column 36 and moves left to column 6.
	 * Columns 36-47 (direction 1), or columns 0-5 and 42-47 (direction -1), keep the initial
	 * image.
	 */
	public int[][][] createHorizontalWipe(int[][] initialFrame, int[][] finalFrame, int direction) {
		Coordinate[][] pxStages = new Coordinate[TRANSITION_FRAME_COUNTS[TRANSITION_WIPE_LEFT_TO_RIGHT]][];

		int stageWidth = width / (pxStages.length + 1);
		for(int stage=0; stage<pxStages.length; stage++) {
			int xOff = direction == -1 ? (pxStages.length-stage)*stageWidth : stage * stageWidth;
			pxStages[stage] = new Coordinate[stageWidth * height];
			int pxIndex = 0;
			for(int i=0; i<height; i++) {
				for(int j=0; j<stageWidth; j++) {
					pxStages[stage][pxIndex++] = new Coordinate(xOff+j,i);
				}
			}
		}

		return createMixtureFrames(initialFrame, finalFrame, pxStages);
	}


	/**
	 * Builds frames directly rather than through createMixtureFrames. stageHeight is height/7,
	 * which is 3 for height 27, and targetStage is 6 - i. With direction 1, frame 0 shows final
	 * rows 18-20 in rows 0-2 and frame 5 shows final rows 3-20 in rows 0-17, so the incoming image
	 * moves down. With direction -1, frame 0 shows final rows 0-8 in rows 18-26, reaching rows
	 * 3-26 by frame 5.
	 */
	public int[][][] createVerticalSlide(int[][] initialFrame, int[][] finalFrame, int direction) {
		// Both table entries are 6, so the length is the same for either direction.
		int[][][] frames = direction == -1 ? new int[TRANSITION_FRAME_COUNTS[TRANSITION_SLIDE_TOP_TO_BOTTOM]][][]
											: new int[TRANSITION_FRAME_COUNTS[TRANSITION_SLIDE_BOTTOM_TO_TOP]][][];

		int stageHeight = height / (frames.length+1);
		for(int i=0; i<frames.length; i++) {
			int targetStage = frames.length-i;
			frames[i] = new int[height][];
			for(int y=0; y<height; y++) {
				frames[i][y] = new int[width];
				for(int x=0; x<width; x++) {
					if( direction == 1 ) {
						if( y >= (i+1) * stageHeight )
							frames[i][y][x]  = initialFrame[y][x];
						else
							frames[i][y][x] = finalFrame[targetStage * stageHeight + y][x];
					} else {
						if( y < targetStage * stageHeight )
							frames[i][y][x] = initialFrame[y][x];
						else
							frames[i][y][x] = finalFrame[y-(targetStage*stageHeight)][x];
					}
				}
			}
		}

		return frames;
	}

	/**
	 * Same scheme across columns, with stageWidth = width/7, which is 6 for width 48. With
	 * direction 1, frame 0 shows final columns 36-41 in columns 0-5 and frame 5 shows final
	 * columns 6-41 in columns 0-35. With direction -1, frame 0 shows final columns 0-11 in columns
	 * 36-47.
	 */
	public int[][][] createHorizontalSlide(int[][] initialFrame, int[][] finalFrame, int direction) {
		int[][][] frames = direction == -1 ? new int[TRANSITION_FRAME_COUNTS[TRANSITION_SLIDE_LEFT_TO_RIGHT]][][]
											: new int[TRANSITION_FRAME_COUNTS[TRANSITION_SLIDE_RIGHT_TO_LEFT]][][];

		int stageWidth = width / (frames.length+1);
		for(int i=0; i<frames.length; i++) {
			int targetStage = frames.length-i;
			frames[i] = new int[height][];
			for(int y=0; y<height; y++) {
				frames[i][y] = new int[width];
				for(int x=0; x<width; x++) {
					if( direction == 1 ) {
						if( x >= (i+1) * stageWidth )
							frames[i][y][x]  = initialFrame[y][x];
						else
							frames[i][y][x] = finalFrame[y][x+(stageWidth * targetStage)];
					} else {
						if( x < targetStage * stageWidth )
							frames[i][y][x] = initialFrame[y][x];
						else
							frames[i][y][x] = finalFrame[y][x-(stageWidth*targetStage)];
					}
				}
			}
		}

		return frames;
	}

	/**
	 * One STI per group of eight frames, rounded up: 13 frames give (13+7)/8 = 2.
	 */
	public int getStiCount() {
		return (bufferCount+7) / 8;
	}

	/**
	 * n is zero-based but the file number is one-based. Names over 32 characters are cut to their
	 * first 31 before trimming; group 0 of "Sign" becomes "Sign 1.sti".
	 */
	public String getStiFilename(String graphicName, int n) {
		String shortName = graphicName;
		if( graphicName.length() > 32 )
			shortName = graphicName.substring(0,31);

		return shortName.trim() + " " + (n+1) + ".sti";
	}
		

	/**
	 * Returns null only when 8*n exceeds bufferCount. Frame times add up with floors: 0 counts as
	 * 174, under 400 counts as 400, and anything else counts as the time plus 4. Example: times
	 * 2000, six zeros and 1000 give 2004 + 1044 + 1004 = 4052, shown as 4.1 seconds.
	 */
	public String getStiTitle(String graphicName, int n) {
		if(8*n > bufferCount )
			return null;

		int stiTime = 0;
		for(int i=8*n; i<8*(n+1) && i<bufferCount; i++) {
			if( times[i] == 0 )
				stiTime += 174;
			else if( times[i] < 400 )
				stiTime += 400;
			else
				stiTime += times[i] + 4;
		}
		System.out.println("Running time: " + stiTime + "ms");

		// The default-locale format fixes one decimal place, so the decimal separator follows the
		// JVM's locale.
		NumberFormat form = NumberFormat.getInstance();
		form.setMinimumFractionDigits(1);
		form.setMaximumFractionDigits(1);
		
		// Names over 14 characters are cut to their first 13.
		String shortName = graphicName;
		if( graphicName.length() > 14 )
			shortName = graphicName.substring(0,13);

		return shortName.trim() + " " + (n+1) + " (" + form.format(stiTime / 1000.0) + " seconds)";

	}

	/**
	 * Lays out up to eight encoded frames of 240 values each, followed by the 70-value header at
	 * the end rather than the front. Returns null when group n has no frames.
	 */
	public int[] getStiData(String graphicName, int n) {
		int frames = Math.min(bufferCount - 8*n, 8);
		if( frames < 1 )
			return null;

		int[] data = new int[240*frames+70];
		
		for(int f=0; f<frames; f++) {
			int[] frameData = encodePatternToWaghFormat(buffers[8*n+f]);
			int start = 240*f;
			for(int i=0; i<240; i++) {
				data[start+i] = frameData[i];
			}
		}
		
		int[] header = new int[70];

		// The header holds the frame count, then one four-value entry per slot: the slot index, a
		// zero, and the frame time divided by 100 as a low and a high byte. Example: 30000 gives
		// 300, stored as 44 and 1. Unused slots get zero times.
		header[0] = frames;
		for(int i=0; i<8; i++) {
			header[1+4*i] = i;
			header[1+4*i+1] = 0;
			if( i < frames ) {
				header[1+4*i+2] = times[8*n+i] / 100 & 0xff;
				header[1+4*i+3] = (times[8*n+i] / 100 & 0xff00) >> 8;
			} else {
				header[1+4*i+2] = 0;
				header[1+4*i+3] = 0;
			}
		}

		header[33] = 0x0f; // Color code

		// getStiTitle cannot return null here, because frames of at least 1 means 8*n is below
		// bufferCount.
		graphicName = getStiTitle(graphicName, n);
		graphicName.length();
		byte[] bytes = new byte[1];
		try {
			// Every Java platform must support US-ASCII, so the fallback is not reached in
			// practice; non-ASCII characters become '?'.
			bytes = graphicName.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			bytes = ("[Unknown] "+Integer.toString(n)).getBytes();
		}
		// The title fills 35 header values from index 34, cut or zero-padded, and index 69 stays 0
		// after it.
		for(int i=0; i<35; i++) {
			if( i < bytes.length )
				header[34+i] = bytes[i];
			else
				header[34+i] = 0;
		}

		header[69] = 0;

		System.arraycopy(header, 0, data, 240*frames, 70);

		return data;
	}

	/**
	 * Treats each pixel above 127 as on and packs the 48 by 27 grid into 24 modules of 6 by 9, ten
	 * values per module, with module m = 8*row + column. Values 0-5 hold one column's top six
	 * rows, row 0 in bit 0; value 6 holds row 8, column 0 in bit 0; values 7 and 8 hold rows 6 and
	 * 7 as bit pairs; value 9 is constant. Adding 192 sets the top two bits of each value.
	 */
	public static int[] encodePatternToWaghFormat(int[][] display) {
		int[] data = new int[240];
		int t=0,m=0,c=0,r=0,j4=0,j3=0,j2=0,j1=0;

		for(j1=0;j1<3;j1++) {
			r = 9*j1; // INCREMENT TO NEXT ROW OF PIXELS
			for(j2=0;j2<8;j2++) {
				c = 6*j2; // INCREMENT TO NEXT COL OF PIXELS
				m = 8*j1+j2; // CALC MODULE NUM
				for(j3=0;j3<6;j3++) { // LOOP PIXELS BY COLUMN
					t=0;
					for(j4=5; j4>=0; j4--) // LOOP PIXELS BY ROW
						t=t+t+((display[r+j4][c+j3]>127)?1:0);
					data[10*m+j3]=192+t;
				}
				t=0;
				for(j4=5; j4>=0; j4--) // LOOP PIXELS BY ROW
					t=t+t+((display[r+8][c+j4]>127)?1:0);
				data[10*m+6]=192+t;
				t=0;
				// Each pass shifts two bits left, so column 0 ends in bits 4-5 and column 2 in
				// bits 0-1, with row 6 as the low bit of each pair; decodeWaghModule reads them
				// back the same way.
				for(j4=0; j4<3; j4++) {
					t = 4*t + 2*(display[r+7][c+j4]>127?1:0) + (display[r+6][c+j4]>127?1:0);
				}
				data[10*m+7]=192+t;
				t=0;
				for(j4=3; j4<6; j4++) {
					t = 4*t + 2*(display[r+7][c+j4]>127?1:0) + (display[r+6][c+j4]>127?1:0);
				}
				data[10*m+8]=192+t;
				data[10*m+9]=192;
			}
		}

		return data;
	}
	
	/**
	 * Reverses encodePatternToWaghFormat for a full 240-byte buffer and returns a 27 by 48 grid of
	 * 0s and 1s; any other length throws IllegalArgumentException.
	 */
	public static int[][] decodeWaghFormat(byte[] imageData) {
	    
	    if(imageData.length != 240)
	        throw new IllegalArgumentException("A buffer containing wagh format must be 240 bytes long.");
	    int[][] pixels = new int[27][48];
	    for(int module=0; module<24; module++) {
	        int offset = 10*module;
	        decodeWaghModule(pixels, imageData, 10*module, module);
	    }
	    return pixels;
	}
	
	/**
	 * Unpacks one 10-byte module into its 6 by 9 cell at column 6*(module%8) and row 9*(module/8);
	 * module 10, for example, lands at column 12, row 9. Bits 6 and 7 and the tenth byte are
	 * ignored.
	 */
	public static void decodeWaghModule(int[][] pixels, byte[] imageData, int offset, int module) {

		int sx = 6 * (module % 8);
		int sy = 9 * (module / 8);
		int d;
		for(int i=0; i<6; i++) { // first 6 bytes: one column each, top 6 rows
			d = imageData[offset+i];
			pixels[sy+0][sx+i] = (d & (1 << 0)) >> 0;
			pixels[sy+1][sx+i] = (d & (1 << 1)) >> 1;
			pixels[sy+2][sx+i] = (d & (1 << 2)) >> 2;
			pixels[sy+3][sx+i] = (d & (1 << 3)) >> 3;
			pixels[sy+4][sx+i] = (d & (1 << 4)) >> 4;
			pixels[sy+5][sx+i] = (d & (1 << 5)) >> 5;
		}
		// 7th byte: bottom row
		d = imageData[offset+6];
		pixels[sy+8][sx+0] = (d & (1 << 0)) >> 0;
		pixels[sy+8][sx+1] = (d & (1 << 1)) >> 1;
		pixels[sy+8][sx+2] = (d & (1 << 2)) >> 2;
		pixels[sy+8][sx+3] = (d & (1 << 3)) >> 3;
		pixels[sy+8][sx+4] = (d & (1 << 4)) >> 4;
		pixels[sy+8][sx+5] = (d & (1 << 5)) >> 5;
		// 8th byte: rows 7 and 8, left half
		d = imageData[offset+7];
		pixels[sy+6][sx+2] = (d >> 0) & 0x01;
		pixels[sy+7][sx+2] = (d >> 1) & 0x01;
		pixels[sy+6][sx+1] = (d >> 2) & 0x01;
		pixels[sy+7][sx+1] = (d >> 3) & 0x01;
		pixels[sy+6][sx+0] = (d >> 4) & 0x01;
		pixels[sy+7][sx+0] = (d >> 5) & 0x01;
		// 9th byte: rows 7 and 8, right half
		d = imageData[offset+8];
		pixels[sy+6][sx+5] = (d >> 0) & 0x01;
		pixels[sy+7][sx+5] = (d >> 1) & 0x01;
		pixels[sy+6][sx+4] = (d >> 2) & 0x01;
		pixels[sy+7][sx+4] = (d >> 3) & 0x01;
		pixels[sy+6][sx+3] = (d >> 4) & 0x01;
		pixels[sy+7][sx+3] = (d >> 5) & 0x01;

	}


	/**
	 * Reads one byte per row for ten rows, eight pixels wide, with bit k going to column dx+k. A
	 * negative byte still yields its own bits, since the shift and mask drop the sign extension.
	 * dy is a local copy, so the caller's value is unchanged.
	 */
	public static void decodeV3HDModule(int[][] pixels, byte[] imageData, int offset, int dx, int dy)
	{
		for(int i=0; i<10; i++) // loop through all 10 rows of data
    	{
			int d = imageData[i+offset];
	        pixels[dy][dx+0] = (d >> 0) & 1;
	        pixels[dy][dx+1] = (d >> 1) & 1;
	        pixels[dy][dx+2] = (d >> 2) & 1;
	        pixels[dy][dx+3] = (d >> 3) & 1;
	        pixels[dy][dx+4] = (d >> 4) & 1;
	        pixels[dy][dx+5] = (d >> 5) & 1;
	        pixels[dy][dx+6] = (d >> 6) & 1;
	        pixels[dy][dx+7] = (d >> 7) & 1;
	        dy++;
	    }
	}

	/**
	 * Reads nine rows of six pixels, one byte per row with bit k at column dx+k; bits 6 and 7 are
	 * ignored.
	 */
	public static void decodeV3Module(int[][] pixels, byte[] imageData, int offset, int dx, int dy)
	{
		for(int i=0; i<9; i++) // loop through all 9 rows of data
    	{
			int d = imageData[i+offset];
	        pixels[dy][dx+0] = (d >> 0) & 1;
	        pixels[dy][dx+1] = (d >> 1) & 1;
	        pixels[dy][dx+2] = (d >> 2) & 1;
	        pixels[dy][dx+3] = (d >> 3) & 1;
	        pixels[dy][dx+4] = (d >> 4) & 1;
	        pixels[dy][dx+5] = (d >> 5) & 1;
            dy++;
	    }
	}

	/**
	 * Reads 18 bytes as two 6 by 9 blocks: the first 9 bytes fill columns dx to dx+5 and the next
	 * 9 fill columns dx+6 to dx+11.
	 */
	public static void decodeV5Module(int[][] pixels, byte[] imageData, int offset, int dx, int dy)
	{
		int pos = offset;
		int d;
		int x = dx;
		for(int j=0; j<2; j++)
		{
			int y = dy;
			for(int i=0; i<9; i++) // loop through all 9 rows of data
	    	{
				d = imageData[pos++];
		        pixels[y][x+0] = (d >> 0) & 1;
		        pixels[y][x+1] = (d >> 1) & 1;
		        pixels[y][x+2] = (d >> 2) & 1;
		        pixels[y][x+3] = (d >> 3) & 1;
		        pixels[y][x+4] = (d >> 4) & 1;
		        pixels[y][x+5] = (d >> 5) & 1;
	            y++;
	        }
			x += 6;
	    }
	}
    
	/**
	 * Reads 96 bytes into an area 32 wide and 24 tall, as three bands of 8 rows with one byte per
	 * column. The first band goes to rows dy+16 to dy+23 and each later band moves up by 8; within
	 * a byte, bit 7 is the band's top row.
	 */
	public static void decodeHorizontalV6HDModule(int[][] pixels, byte[] imageData, int offset, int dx, int dy) {
	
		int pos = offset;
		int d;

		int x,y;
		y = dy + 16;
		for(int j=0; j<3; j++) {
			x = dx;
			for(int i=0; i<32; i++ ) {
				d = imageData[pos++];
				pixels[y+7][x] = (d >> 0 ) & 1;
				pixels[y+6][x] = (d >> 1 ) & 1;
				pixels[y+5][x] = (d >> 2 ) & 1;
				pixels[y+4][x] = (d >> 3 ) & 1;
				pixels[y+3][x] = (d >> 4 ) & 1;
				pixels[y+2][x] = (d >> 5 ) & 1;
				pixels[y+1][x] = (d >> 6 ) & 1;
				pixels[y+0][x] = (d >> 7 ) & 1;
				x++;
			}
			y -= 8;
		}	
	}
	
	/**
	 * Reads 96 bytes into an area 24 wide and 32 tall, as three strips of 8 columns, left strip
	 * first. Each strip takes 32 bytes, one per row, with bit k at column x+k.
	 */
	public static void decodeVerticalV6HDModule(int[][] pixels, byte[] imageData, int offset, int dx, int dy) {
		int pos = offset;
		int d;
		int x,y;
		int stopX = dx+24;
		int stopY = dy+32;

		x = dx;
		while(x<stopX) {
			y = dy;
			while(y<stopY) {
                d = imageData[pos++];
		        pixels[y][x+0] = (d >> 0) & 1;
		        pixels[y][x+1] = (d >> 1) & 1;
		        pixels[y][x+2] = (d >> 2) & 1;
		        pixels[y][x+3] = (d >> 3) & 1;
		        pixels[y][x+4] = (d >> 4) & 1;
		        pixels[y][x+5] = (d >> 5) & 1;
		        pixels[y][x+6] = (d >> 6) & 1;
		        pixels[y][x+7] = (d >> 7) & 1;
				y++;
			}
			x += 8;
		}
	}
	
	/**
	 * Reads 24 bytes into an area 16 wide and 12 tall: two strips of 8 columns, each taking 12
	 * bytes, one per row, with bit k at column x+k.
	 */
	public static void decodeHorizontalV6LDModule(int[][] pixels, byte[] imageData, int offset, int dx, int dy) {
		int pos = offset;

		int x,y;
		x = dx;
		for(int j=0; j<2; j++) {
			y = dy;
			for(int i=0; i<12; i++) {

                int d = imageData[pos++];
		        pixels[y][x+0] = (d >> 0) & 1;
		        pixels[y][x+1] = (d >> 1) & 1;
		        pixels[y][x+2] = (d >> 2) & 1;
		        pixels[y][x+3] = (d >> 3) & 1;
		        pixels[y][x+4] = (d >> 4) & 1;
		        pixels[y][x+5] = (d >> 5) & 1;
		        pixels[y][x+6] = (d >> 6) & 1;
		        pixels[y][x+7] = (d >> 7) & 1;

				y++;
			}
			x += 8;
		}
	}

	/**
	 * Reads 24 bytes into an area 12 wide and 16 tall, as two bands of 8 rows. The lower band,
	 * rows dy+8 to dy+15, comes first; each byte is one column, with bit 7 at the band's top.
	 */
	public static void decodeVerticalV6LDModule(int[][] pixels, byte[] imageData, int offset, int dx, int dy) {
		int pos = offset;

		int x,y;
		y = dy+8;
		for(int j=0; j<2; j++) {
			x = dx;
			for(int i=0; i<12; i++ ) {
				int d = imageData[pos++];
				pixels[y+7][x] = (d >> 0 ) & 1;
				pixels[y+6][x] = (d >> 1 ) & 1;
				pixels[y+5][x] = (d >> 2 ) & 1;
				pixels[y+4][x] = (d >> 3 ) & 1;
				pixels[y+3][x] = (d >> 4 ) & 1;
				pixels[y+2][x] = (d >> 5 ) & 1;
				pixels[y+1][x] = (d >> 6 ) & 1;
				pixels[y+0][x] = (d >> 7 ) & 1;
				x++;
			}
			y -= 8;
		}		
	}


	/**
	 *  Outputs a textual representation of a monochrome image.
	 */
	public static void printImage(int[][] pix)
	{
		// Assumes at least one row and takes every row's width from the first row. Values above
		// zero print as '*', each row ends with '|', and a dashed rule one wider than the grid
		// closes the picture.
		int height = pix.length;
		int width = pix[0].length;
		for(int i=0; i<height; i++)
		{
			StringBuffer b = new StringBuffer();
			for(int j=0; j<width; j++)
			{
				
				if(pix[i][j] > 0)
				{ 
					b.append("*"); 
				}
				else
				{
					b.append(" ");
				}
			
			}
			System.out.println(b + "|");
		}
		StringBuffer b = new StringBuffer();
		for(int i=0; i<width+1; i++ ) 
		{ 
			b.append('-'); 
		}
		System.out.println(b.toString());
	
	}


	
}
