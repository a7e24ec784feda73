package com.seltanex.render;

import com.seltanex.display.DisplayDriver;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.util.Utilities;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Background thread that plays one Sequence on a board panel: it waits for a start signal, then
 * loops over frames and transition frames, drawing each and sleeping out its display time until
 * rendering is switched off.
 */
public class SequenceRenderer extends Thread {
    private static final String LOG_ID = "RENDER";

    private BoardDisplayPanel displayPanel;
    private DisplayDriver displayPanelDisplayDriver;
    private final Object renderLock = new Object();
    private final Object startSequenceLock = new Object();
    private volatile boolean render = false;
    private volatile boolean running = true;
    private volatile boolean startSequence = false;
    
    // true while a frame is being sent to the display panel
    private volatile boolean currentlyDrawing = false;

    private volatile DisplayFontManager fontManager;
    private Sequence sequence; // The sequence we're drawing....
    private final Object sequenceLock = new Object();
    
    // used to sleep between frames; notified when rendering is turned off
    private final Object waitObject = new Object(); 

    private volatile Scheduler repeatListener; // notified when a display cycle of the sequence completes
    public boolean recordForensicData = false; 
    public volatile boolean errorDisplayingMessage = false; // set when displaying the current message failed

    private int minDrawDelay; // minimum allowed frame delivery time
    private long displayLatency; // measured frame delivery time

    private int theoreticalFrameTransmissionTime; // How long to send the frame?

    private OperatingEnvironment environment;

    private volatile DisplayBuffer displayBuffer;

    private SpecialEffects specialEffects;
    private boolean activateAnnotations = false;

    private static volatile int indexGenerator = 0;
    private final int rendererIndex;
	private DisplayFrame blankFrame;
	
    // sequences whose first clean display cycle has already been logged
    private final HashSet<Sequence> loggedMessageCompletions = new HashSet<Sequence>();

    private volatile boolean abortFirstCycle = false;

    private volatile boolean debug = false;
    

    public SequenceRenderer() {
        rendererIndex = indexGenerator++;
    }

    /**
     * Sets up various parameters used for animation and other situation based details
     * for this renderer.
     * 
     * @param displayPanel
     * @param fontManager
     * @param latency
     * @param minDelay
     * @param env
     * @param fx
     */
    public void setParameters(BoardDisplayPanel displayPanel, DisplayFontManager fontManager, int latency, int minDelay,
            OperatingEnvironment env, SpecialEffects fx) {
        this.displayPanel = displayPanel;
        if (this.displayPanel instanceof DisplayDriver)
            displayPanelDisplayDriver = (DisplayDriver)this.displayPanel;
        else
            displayPanelDisplayDriver = null;
        this.fontManager = fontManager;
        this.theoreticalFrameTransmissionTime = latency;
        this.minDrawDelay = minDelay;
        // The starting latency estimate is the larger of the minimum delay and the given latency
        // plus 10ms, e.g. minDelay 8 and latency 30 give 40ms. It is replaced by measured draw
        // times once frames play.
        this.displayLatency = Math.max(minDelay, latency) + 10;
        this.environment = env;
        // Frames are pre-rendered into a buffer backed by a NullDisplayPanel of the board's size,
        // so building a frame never writes to the real panel.
        displayBuffer = new DisplayBuffer(new NullDisplayPanel(displayPanel.boardWidth(), displayPanel.boardHeight()), fontManager);
        blankFrame = new DisplayFrame(displayPanel.boardWidth(), displayPanel.boardHeight());
        blankFrame.blank(); // This is for completing error handling.
        this.specialEffects = fx;
        // A sequence that was already set is disposed, because its cached frames were built with
        // the old parameters.
        if (sequence != null) {
            sequence.dispose();
        }
    }

    /**
     * @param name the thread name
     * @param displayPanel This is the display panel that we draw to.
     * @param fontManager
     * @param latency
     * @param env
     * @param fx
     * @param activateAnnotations whether the annotations of a sequence are activated while it plays
     */
    public SequenceRenderer(String name, BoardDisplayPanel displayPanel, DisplayFontManager fontManager, int latency,
            OperatingEnvironment env, SpecialEffects fx, boolean activateAnnotations) {
        super(name);
        this.displayPanel = displayPanel;
        if (this.displayPanel instanceof DisplayDriver)
            this.displayPanelDisplayDriver = (DisplayDriver) this.displayPanel;
        else
            this.displayPanelDisplayDriver = null;

        this.fontManager = fontManager;
        minDrawDelay = 8; // minimum render time of 8ms

        // Until the first frame is measured, the latency estimate is the given latency plus 10ms
        // of margin.
        displayLatency = latency + 10;
        theoreticalFrameTransmissionTime = latency;

        this.displayBuffer = new DisplayBuffer(new NullDisplayPanel(displayPanel.boardWidth(), displayPanel.boardHeight(), displayPanel.getDrawTime()), fontManager);

        blankFrame = new DisplayFrame(displayPanel.boardWidth(), displayPanel.boardHeight());
		blankFrame.blank(); // This is for completing error handling.

        environment = env;

        this.specialEffects = fx;

        this.activateAnnotations = activateAnnotations;

        this.rendererIndex = indexGenerator++;
    }

    /**
     * Same as the named constructor, for callers that do not name the renderer thread.
     */
    public SequenceRenderer(BoardDisplayPanel displayPanel, DisplayFontManager fontManager, int latency,
            OperatingEnvironment env, SpecialEffects fx, boolean activateAnnotations) {
        this("SequenceRenderer", displayPanel, fontManager, latency, env, fx, activateAnnotations);
    }

    /**
     * The main loop for playing animation.
     */
    @Override
    public void run() {
    	
        // This is carried across frames. Once a cycle finishes it becomes errorDisplayingMessage,
        // so a message counts as failed only for the whole cycle in which an exception happened.
        boolean renderThrewException = false; // did the last cycle of the message throw exceptions?
        // The counter starts at -1 because the very first iterator fetch also increments it. After
        // that, 1 means one full cycle has completed.
        int timesWeveCompletedTheMessage = -1; // How many times have we played this message?
        long loopLatency = 8;
        Sequence lastMessage = null;
        
        while (running) {
        	// wait until a sequence is started
            synchronized (startSequenceLock) {
                while (!startSequence && running) {
                    try {
                        startSequenceLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            if (!running)
                break;
            
			// This runs only when the sequence object changes. Annotations are moved from the old
			// sequence to the new one, and the error state and cycle count are reset. A plain
			// restart of the same sequence keeps them.
			if (sequence != lastMessage) {
				if (debug)
					Log.info(LOG_ID, "Current sequence is not equal to the last message");
				
				if (activateAnnotations) {
					if (lastMessage != null)
						for (Annotation annotation : lastMessage.getAnnotations())
							annotation.deactivate();

					if (sequence != null)
						for (Annotation annotation : sequence.getAnnotations())
							annotation.activate();
				}
				lastMessage = sequence;
				errorDisplayingMessage = false;
				timesWeveCompletedTheMessage = -1;
			}

			// The start flag is cleared before render is set to true. A setRender(false) arriving
			// during a frame then ends the inner loop, and the thread waits for the next start.
			setStartSequence(false);
			setRender(true);

			// Initialize the frame and iterator for the loop...
			boolean loop = true;
			Iterator<DisplayFrame> frameIterator = null;
			Iterator<DisplayFrame> transitionIterator = null;
			DisplayFrame sequenceFrame = null;
			DisplayFrame frame = null;
			long beforeLoop = System.currentTimeMillis(), afterLoop = 0, beforeDraw, afterDraw;
			
			// the actual animation loop.
			while (loop) {
				try {
					afterLoop = System.currentTimeMillis();
					if (afterLoop >= beforeLoop) {
						// The time spent between the end of one frame and the start of the next is
						// clamped to 8..10000ms. A backwards clock jump (after < before) keeps the
						// previous value.
						loopLatency = Math.min(10000, Math.max(8, afterLoop - beforeLoop));
					}
					if (debug)
						Log.info(LOG_ID, "loop latency is %dms", afterLoop - beforeLoop);

					beforeDraw = System.currentTimeMillis();
					final Sequence loopStartSequence; // this is the sequence at the beginning of one loop
					// The sequence is read once under the lock so every step of this frame uses
					// the same object, even if setSequence swaps it meanwhile.
					synchronized(sequenceLock) {
						loopStartSequence = sequence;
					}

					if (debug)
						Log.info(LOG_ID, "handle whether we're finished with the message cycle.");
					if (frameIterator != null && frameIterator.hasNext()) {
						// The iterator is restarted when rendering was stopped in the middle of a
						// cycle. When the sequence is resumed, it then plays from its first frame
						// and does not continue from a stale position.
						if (abortFirstCycle) {
							if (debug)
								Log.info(LOG_ID, "aborting the first cycle.");
							abortFirstCycle = false;
							frameIterator = loopStartSequence.frameIterator( // reset the frame iterator
								displayPanel.boardWidth(), displayPanel.boardHeight(), 
								displayBuffer, fontManager, environment, (int)displayLatency
							);
						} else if (debug) {
							Log.info(LOG_ID, "There is another frame in the cycle.");
						}
					} else {
						if (debug)
							Log.info(LOG_ID, "Getting a frame iterator from the start of the cycle.");
						
						// A new cycle begins here, either the first one or because the previous
						// iterator is exhausted. Only at this point are the error flag and the
						// completion counter updated.
						frameIterator = loopStartSequence.frameIterator(
								displayPanel.boardWidth(), displayPanel.boardHeight(), 
								displayBuffer, fontManager, environment, (int)displayLatency
						);
						
						abortFirstCycle = false;
						if (debug)
							Log.info(LOG_ID, "got the frame iterator.");

						// the error state of the finished cycle becomes the message's error state
						errorDisplayingMessage = renderThrewException;
						renderThrewException = false;
						timesWeveCompletedTheMessage++;

						// log the first clean display cycle of each sequence once
						if(recordForensicData && timesWeveCompletedTheMessage == 1 && !errorDisplayingMessage) 
						{
							try 
							{ 
								// Each sequence object is logged only once for the lifetime of the
								// renderer. The set holds references to every sequence logged this
								// way.
								if(!loggedMessageCompletions.contains(loopStartSequence)) 
								{
									DiskLog.log("Completed one display cycle of \"%s\" without incident.", loopStartSequence.getTitle());
									loggedMessageCompletions.add(loopStartSequence);
								}
							} 
							catch(Error|Exception ex) 
							{
								Log.error(LOG_ID, "Unable to log the successful completion of the current message.");
							}
						}
					}

					if (frameIterator == null) {
						Log.error(LOG_ID, "With sequence %s (%s), we got a null frame iterator!",
								loopStartSequence, loopStartSequence.getClass().getName());
					}
					if (debug)
						Log.info(LOG_ID, "figuring out which frame to display.");

					int wait = 0;

					try {
						if (transitionIterator == null) {
							DisplayFrame oldFrame = sequenceFrame;

							// When no transition is in progress, the next sequence frame is
							// fetched. The effect is built from the previous sequence frame to
							// this one, and a null old frame is passed for the first frame.
							sequenceFrame = frameIterator.next();
							if (debug) {
								Log.info(LOG_ID, "Next Sequence Frame is:\n"+sequenceFrame);
							}

							transitionIterator = specialEffects.getEffect(oldFrame, sequenceFrame, (int) displayLatency);
							if (transitionIterator.hasNext()) {
								frame = transitionIterator.next();
							} else {
								transitionIterator = null;
								frame = sequenceFrame;
							}
						} else if (transitionIterator.hasNext()) {
							frame = transitionIterator.next();
							if (debug)
								Log.info(LOG_ID, "transition frame == %s", frame);
						} else {
							transitionIterator = null;
							frame = sequenceFrame;
							if (debug)
								Log.info(LOG_ID, "message frame == %s", frame);
						}
						// If a frame's cache is invalid, its stored transition effect is dropped
						// and is not reused.
						if (!frame.cacheValid)
							frame.transitionEffect = null;

						// A frame is shown for at least minDrawDelay, even if it asks for 0ms.
						wait = Math.max(frame.getDisplayTime(), minDrawDelay);
						if (debug)
							Log.info(LOG_ID, "displaying frame for %dms (fame: %d, minDrawDelay: %d)", wait, frame.getDisplayTime(), minDrawDelay);

						// Rendering can be turned off in the middle of a frame. In that case the
						// frame is still computed but not sent.
						if (render) {
							if (debug)
								Log.info(LOG_ID, "drawing the frame");

							// The currentlyDrawing flag lets setRender(false, true) wait up to
							// about 1s (200 × 5ms) for a draw in progress to finish.
							currentlyDrawing = true;
							if (displayPanelDisplayDriver != null)
								displayPanelDisplayDriver.draw(frame, frame.getCachedPixelDensity());
							else
								displayPanel.draw(frame, frame.getPixelDensity());
							currentlyDrawing = false;
						}
					} catch (Exception ex) {
						// Only the first failure of a message is written to the disk log. After
						// that, errorDisplayingMessage stays true until the next cycle or sequence
						// change.
						if (recordForensicData && !errorDisplayingMessage) {
							DiskLog.log(ex, "While playing message \"%s\":", sequence.getTitle());
						}
						renderThrewException = true;
						errorDisplayingMessage = true;
						Log.warn(LOG_ID, ex);
						if (render) {
							try {
								if (debug)
									Log.info(LOG_ID, "drawing the frame");

								currentlyDrawing = true;
								if (displayPanelDisplayDriver != null)
									displayPanelDisplayDriver.draw(blankFrame, 0);
								else
									displayPanel.draw(blankFrame, 0);
								currentlyDrawing = false;
							} catch (Exception ex2) {
								Log.error(LOG_ID, ex2);
							}
						}

						Utilities.sleep(1000);
					}
					afterDraw = System.currentTimeMillis();
					if (afterDraw >= beforeDraw) {
						// The measured draw time becomes the latency given to iterators and
						// effects, with a cap of 10s.
						displayLatency = Math.min(10000, afterDraw - beforeDraw);
					}

					if (displayLatency < minDrawDelay) {
						try {
							// Draws faster than minDrawDelay are padded out to it, so frames are
							// never delivered faster than that rate.
							Thread.sleep(minDrawDelay - displayLatency);
						} catch (Exception ign) {
						}
						displayLatency = minDrawDelay;
					}

					long latency = displayLatency + loopLatency;

					// The time already used by drawing and by the loop overhead is taken off the
					// frame's display time. For example, wait 1000, draw 40, loop 10 leaves 950ms
					// to sleep.
					long timeRemaining = wait - latency;

					// wait out the rest of the frame's display time
					while (timeRemaining > 0 && render) {
						if (timeRemaining <= 3000) { 
							// For waits up to 3s on a DisplayDriver, the idle time over 50ms is
							// first given to commParanoia, and only what is left is slept.
							if (displayPanel instanceof DisplayDriver && timeRemaining > 50) {
								long paranoiaStart = System.currentTimeMillis();

								((DisplayDriver) displayPanel).commParanoia(timeRemaining);
								long paranoiaEnd = System.currentTimeMillis();
								timeRemaining -= (paranoiaEnd - paranoiaStart);
								if (timeRemaining <= 0)
									break;
							}
							synchronized (waitObject) {
								try {
									// This wait ends early when setRender(false) notifies
									// waitObject, so a stop does not wait for a long frame to
									// finish.
									waitObject.wait(timeRemaining); 
								} catch (InterruptedException ex) {
								}
								timeRemaining = 0;
								continue;
							}
						}
						
						// long waits are split into 2 second steps with a redraw after each
						synchronized (waitObject) {
							try {
								// Longer waits are split into roughly 2s slices, and the frame is
								// redrawn after each slice. If latency is 2000 or more, the
								// argument is 0 or negative: wait(0) blocks until notified, and a
								// negative value throws IllegalArgumentException.
								waitObject.wait(2000 - latency);
								timeRemaining -= 2000;
							} catch (InterruptedException ex) {
							}
						}
						if (!render)
							break;
						try {
							displayPanel.draw(frame, frame.getPixelDensity());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					beforeLoop = System.currentTimeMillis();

					boolean sequenceStable;
					synchronized (sequenceLock) {
						sequenceStable = (sequence == loopStartSequence);
					}

					// a full cycle of an unchanged sequence is done; tell the scheduler
					if (sequenceStable && frameIterator != null && !frameIterator.hasNext() && repeatListener != null) {
						repeatListener.firstCycleCompleted();
						repeatListener.calculateScheduledSequence();
					}

					if (!render) {
						loop = false;
					}
				} catch (Exception ex) {
					Log.warn(LOG_ID, ex);
					errorDisplayingMessage = true;
					renderThrewException = true;
					if (!render) {
						loop = false;
					}
				}
			} // End: Animation loop
        } // End: User sequence loop
    } // end of run

    /**
     * Sets the font manager for the renderer and also configures the buffer. Also
     * disposes the current sequence and restarts playback.
     */
    public void setFontManager(DisplayFontManager manager) {
        fontManager = manager;
        displayBuffer.setFontManager(manager);
        setRender(false);
        // This throws NullPointerException if no sequence has been set.
        sequence.dispose();
        setStartSequence(true);
    }

    /**
     * Sets if the render should render or not...
     */
    public void setRender(boolean render) {
        synchronized (renderLock) {
            if (debug)
                Log.info(LOG_ID, "Turning render to %b", render);
            this.render = render;
            if (!render) {
                // When rendering stops, the loop is flagged to restart the cycle from the
                // beginning the next time this sequence plays.
                abortFirstCycle = true;
            }
            renderLock.notify();
            if (!render) {
                synchronized (waitObject) {
                    waitObject.notifyAll();
                }
            }
        }
    }

    /**
     * Additionally waits until the state is completed.
     * @param render
     * @param wait
     */
    public void setRender(boolean render, boolean wait) {
        synchronized (renderLock) {
            this.render = render;
            renderLock.notify();

            if (!render) {
                abortFirstCycle = true;
                synchronized (waitObject) {
                    waitObject.notifyAll();
                }
            }

            if (!render && wait) {
                // The thread waits at most 200 × 5ms. renderLock.wait releases the lock while
                // waiting.
                for (int i = 0; currentlyDrawing && i < 200; i++) {
                    try {
                        renderLock.wait(5); // wait for the current draw to finish
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public void setStartSequence(boolean start) {
        synchronized (startSequenceLock) {
            if (debug)
                Log.info(LOG_ID, "setStartSequence(%b)", start);
            startSequence = start;
            errorDisplayingMessage = false;
            startSequenceLock.notify();
        }
    }

    public boolean getRender() { return render; }
    public boolean getStartSequence() { return startSequence; }

    public void setRepeatListener(Scheduler s) {
        repeatListener = s;
    }

    /**
     * Sets the sequence with no repeat listener.
     * @param sequence
     */
    public void setSequence(Sequence sequence) {
        setSequence(sequence, null);
    }

    /**
     * Given a sequence and a repeat listener, turn off playback, and start the new sequence.
     * The repeat listener is notified when a display cycle of the sequence completes.
     * @param sequence
     * @param repeatListener
     */
    public void setSequence(Sequence sequence, Scheduler repeatListener) {
        if (sequence == null)
            throw new IllegalArgumentException("SequenceRenderer.setSequence() may not be called with a null value.");

        if (sequence instanceof Message && ((Message) sequence).getData() instanceof MultiString)
            ((MultiString) ((Message) sequence).getData()).reparse();
        if (debug)
            Log.info(LOG_ID, "setSequence(%s, %s)", sequence, repeatListener);
        // The sequence and its listener are swapped together under sequenceLock, so the loop never
        // pairs a new sequence with the old listener.
        synchronized (sequenceLock) {
            this.sequence = sequence; 
            this.repeatListener = repeatListener;
            errorDisplayingMessage = false;
        }
        // Render is turned off before start is set, so the current animation loop exits and the
        // thread picks up the new sequence on its next pass.
        setRender(false); 
        setStartSequence(true);
    }

    /**
     * Loads a sequence.
     * @param sequence
     */
    public void loadSequence(Sequence sequence) {
        loadSequence(sequence, null);
    }

    /**
     * Loads a sequence and its repeat listener without starting playback.
     * @param sequence
     * @param repeatListener
     */
    public void loadSequence(Sequence sequence, Scheduler repeatListener) {
        if (sequence == null)
            throw new NullPointerException("setSequence() may not be called with a null value.");

        if (sequence instanceof Message && ((Message) sequence).getData() instanceof MultiString)
            ((MultiString) ((Message) sequence).getData()).reparse();
        synchronized (sequenceLock) {
            this.sequence = sequence;
            this.repeatListener = repeatListener;
        }
        errorDisplayingMessage = false;
        // The sequence is only staged: with start false and render false, the thread stays idle
        // until setStartSequence(true).
        setStartSequence(false);
        setRender(false);
    }

    /**
     * Replaces the current sequence with seq if their titles match, and restarts playback.
     * @param seq
     */
    public void reloadSequence(Sequence seq) {
        if (seq == null)
            throw new NullPointerException("reloadSequence() may not be called with a null value.");
        // The swap happens only when the titles match. Otherwise the call does nothing.
        if (sequence != null && sequence.getTitle().equals(seq.getTitle())) {
            if (seq instanceof Message && ((Message) seq).getData() instanceof MultiString)
                ((MultiString) ((Message) seq).getData()).reparse();
            Sequence old;
            synchronized (sequenceLock) {
                old = sequence;
                sequence = seq;
                errorDisplayingMessage = false;
            }
            setRender(false);
            try {
                if (old != null)
                    old.dispose();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            setStartSequence(true);
        }
    }

    public SpecialEffects getSpecialEffects() {
        return specialEffects;
    }

    public Sequence getSequence() {
        return sequence;
    }

    public void setMinimumDrawDelay(int delay) {
        minDrawDelay = delay;
    }

    public void setDrawDelay(int delay) {
        if (theoreticalFrameTransmissionTime != delay) {
            theoreticalFrameTransmissionTime = delay;
            // Cached frames depend on the transmission time, so changing it invalidates them. This
            // throws NullPointerException if no sequence has been set.
            sequence.invalidateDisplayCaches();
        }
    }

    public void finish() {
        running = false;
        setRender(false);
        synchronized (startSequenceLock) {
            startSequenceLock.notifyAll();
        }
    }

    public void setDebug(boolean d) {
        debug = d;
    }
}
