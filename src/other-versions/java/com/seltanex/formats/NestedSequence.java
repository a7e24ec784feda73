/*
 * Holds a sign sequence whose stages point by index into an array of embedded data blocks, where
 * each block is either a Message or another NestedSequence. Instances are built by deep-copying
 * another Sequence, by reading the binary stream layout, or by Morphia loading followed by a
 * post-load pass that turns stored stage indexes back into block references. The write method
 * emits a 0x01 block-type byte followed by the same layout the stream constructor reads, so nested
 * blocks round-trip through the block-type switch. Frame iteration chains the per-stage iterators
 * through one cached inner iterator object.
 */
package com.seltanex.formats;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.PostLoad;
import org.mongodb.morphia.annotations.Transient;

/**
 * A NestedSequence is a sequence (i.e., a series of steps that are displayed 
 * on one sign, perhaps with transitions in between.  A nested (i.e., nested
 * within a series of other Sequences) is similar to a Sequence, except that
 * it alos bundles its member data blocks into itself, rather than simply
 * referencing them.  To write one out to a binary file, use its
 * 'write' method.  Alternatively, use the constructor that accepts a
 * (Nested) Sequence to set up all the internal fields.
 */

@Entity("messages")
public final class NestedSequence extends Sequence
{
    /**
     * Tag passed to Log.warn when a sequence with no stages is iterated.
     */
    public static final String LOG_ID = "NEST_SEQ";

    /**
     * Each stage's target index must fall within blocks; stages hold references into this array
     * rather than their own copies.
     */
    @Embedded
    private SequenceStage    stages[];
    @Embedded
    private Sequence      blocks[];
    /**
     * Empty annotation lists use the shared NULL_ARRAY instance, which lets equals take its
     * identity shortcut.
     */
    @Embedded
    Annotation[] annotations = Annotation.NULL_ARRAY;
    
    public NestedSequence() {
    }
    
    /**
     * Rebinds each stage to the block at its stored target index, so blocks must already be loaded
     * when this runs.
     */
    @PostLoad
    private void morphiaPostLoad() {
    	if (stages != null) {
        	for (SequenceStage stage : stages) {
        		stage.setTarget(blocks[stage.getTargetIndex()]);
        	}
    	}
    }
    
	/**
	 * The library ID is set before the save so that it is persisted with the document.
	 */
	@Override
	public void save(Datastore ds, ObjectId libraryID) {
		this.libraryID = libraryID;
		ds.save(this);
	}


    /**
     * Builds a deep copy: blocks are copied first because the copied stages are retargeted to the
     * new block at the same index, so the copy shares no block objects with the source. Message
     * blocks go through the Message copy constructor and every other block type is rebuilt as a
     * NestedSequence.
     */
    public NestedSequence(Sequence seq) {
        SequenceStage[] stagesToCopy = seq.getStages();
        Sequence[] blocksToCopy = seq.getDataBlocks();
        
        title = seq.getTitle();
        stages = new SequenceStage[stagesToCopy.length];
        blocks = new Sequence[blocksToCopy.length];
        
        for (int i=0; i<blocks.length; i++) {
            if (blocksToCopy[i] instanceof Message) {
                blocks[i] = new Message((Message)blocksToCopy[i]);	
            } else {
                blocks[i] = new NestedSequence(blocksToCopy[i]);
            }
        }
        for (int i=0; i<stages.length; i++) {
            stages[i] = new SequenceStage(stagesToCopy[i]);
            stages[i].setTarget(blocks[stagesToCopy[i].getTargetIndex()]);
        }
        Annotation[] seq_annotations = seq.getAnnotations();
        
        // Each annotation is copied through copy(); an empty source falls back to NULL_ARRAY.
        if(seq_annotations.length > 0)
        {
        	annotations = new Annotation[seq_annotations.length];
        	for(int i = 0; i < seq_annotations.length; i++)
        	{
        		annotations[i] = seq_annotations[i].copy();
        	}
        }
        else
        {
        	annotations = Annotation.NULL_ARRAY;
        }
    }
    
    /**
     * Create a new NestedSequence from the given stream.  This method
     * is _not_ synchronized, since it's the caller who has to lock the
     * stream.
     */
    public NestedSequence(DataInput in) throws IOException {
        // The caller has already consumed the 0x01 block-type byte. Version 0 streams have no
        // annotation section and carry an extra int after the counts.
        final int formatVersion;
        
        formatVersion = in.readUnsignedByte();
        
        title = in.readUTF();
        
        if(formatVersion > 0)
        {
        	// The annotation count is one unsigned byte, matching the single byte written by
        	// write.
        	int count = in.readUnsignedByte();
        
        	if(count > 0)
        	{
        		annotations = new Annotation[count];
        		for(int i = 0; i < count; i++)
        		{
        			annotations[i] = Annotation.read(in);
        		}
        	}
        	else
        	{
        		annotations = Annotation.NULL_ARRAY;
        	}
        }
        else
        {
        	annotations = Annotation.NULL_ARRAY;
        }
        
        
        int stageCount = in.readInt();
        int blockCount = in.readInt(); 
        // Negative counts are rejected here, before any array is sized from them.
        if (stageCount < 0 || blockCount < 0) {
            throw new IOException( "Invalid sequence size (" + stageCount + " stages, " + blockCount + " blocks)" );
        }
        // Skips the version 0 placeholder int that write emits.
        if (formatVersion==0) in.readInt();
        
        List<SequenceStage> stageList = new ArrayList<SequenceStage>();
        for (int i=0; i<stageCount; i++) {
            // All stages are read before any block exists, so targets are resolved only after the
            // block loop finishes.
            stageList.add(SequenceStage.read(in, formatVersion));
        }
        stages = stageList.toArray(new SequenceStage[stageList.size()]);
        List<Sequence> blockList = new ArrayList<Sequence>();
        for (int i=0; i<blockCount; i++) {
            // Type 0 is a Message and type 1 is a nested sequence, which recursively reads its own
            // header.
            int blockType = in.readUnsignedByte();
            switch (blockType) {
                case 0x00:
                    blockList.add(new Message(in));
                    break;
                case 0x01:
                    blockList.add(new NestedSequence(in));
                    break;
                default:
                    throw new IOException( "Unknown sequence block type (" + blockType + ")" );
            }
        }
        blocks = blockList.toArray(new Sequence[blockList.size()]);
        // For example, a target of 3 with 3 blocks fails, because the valid indexes run from 0 to
        // 2.
        for (int i=0; i<stages.length; i++) {
            int target = stages[i].getTargetIndex();
            if (target < 0 || target >= blocks.length) {
                throw new IOException( "Sequence stage target out of range (" + target + ")" );
            }
            stages[i].setTarget(blocks[target]);
        }
    }


    public void write (DataOutput out, int formatVersion) throws IOException {
        // This is the block-type byte that the reading loop switches on before calling the stream
        // constructor.
        out.writeByte(0x01);
        out.writeByte(formatVersion);
        out.writeUTF(title);
        
        if(formatVersion != 0)
        {
        	// The count is written as one byte to match the unsigned byte that the reader expects.
        	out.writeByte(annotations.length);
        	for(Annotation a : annotations)
        	{
        		a.write(out);
        	}
        }
        
        out.writeInt(stages.length);
        out.writeInt(blocks.length);
        // Version 0 placeholder, skipped by the reader.
        if (formatVersion==0) out.writeInt(0);
        
        for (SequenceStage stage : stages) {
            stage.write(out, formatVersion);
        }
        for (Sequence block : blocks) {
            block.write(out, formatVersion);
        }
        
    }

    
    public void invalidateDisplayCaches() {
        for (SequenceStage stage : stages) {
            stage.invalidateDisplayCaches();
        }
    }

    public void dispose() {
        // Dropping the cached iterator means the next frameIterator call builds a fresh one with
        // new parameters.
        itr = null; // make sure we release our reference to any iterator we might have
        for (int i=0; i<blocks.length; i++) {
            blocks[i].dispose();
        }
    }
    
    
    public SequenceStage[] getStages() {
        return stages;
    }

    public Sequence[] getDataBlocks() { return blocks; }

    public String getTitle() {
        return title;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }
    
    public Annotation[] getAnnotations()
    {
    	return annotations;
    }
    
    /**
     * Adds up the stage display times; with no stages the result is 0.
     */
    public int getDisplayTime() {
        int dt=0;
        for (int i=0; i<stages.length; i++) {
            dt += stages[i].getDisplayTime();
        }
        return dt;
    }


    /**
     * Child stages are checked only after an iterator has been created; before that the answer is
     * null.
     */
    public String renderingProblem() {
        // Check out all our child stages.
        if (itr==null) // no iterator, don't know.
            return null;

        for (int i=0; i<stages.length; i++) {
            String ret = stages[i].getTarget().renderingProblem();
            if (ret!=null)
                return ret;
        }
            
        return null;
    }
    
    @Transient
    SequenceFrameIterator itr = null;

    /**
     * Only the first call's width, height, buffer and other arguments are used; later calls reset
     * and return the same iterator, so for example a later call with a different width still
     * renders at the first width until dispose clears the cache.
     */
    public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
        if (itr == null) {
            itr = new SequenceFrameIterator(width, height, buffer, fontManager, env, drawDelay);
            return itr;
        } else {
            itr.reset();
            return itr;
        }
    }
    
    private class SequenceFrameIterator implements Iterator<DisplayFrame> {

        final DisplayFontManager fontManager;
        final int width, height, drawDelay;

        int   stage;
        Iterator<DisplayFrame>  iterator;
        final OperatingEnvironment env;
        final DisplayBuffer buffer;

        public SequenceFrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
            this.width = width;
            this.height = height;
            this.buffer = buffer;
            this.fontManager = fontManager;
            this.env = env;
            this.drawDelay = drawDelay;
            reset();
        }

        /**
         * Restarts at stage 0 with a new stage iterator. With no stages the iterator is left
         * unchanged (null on first use) and a warning is logged.
         */
        public void reset() {
            stage = 0;
            if(stages.length > 0)
            	iterator = stages[stage].frameIterator(width, height, buffer, fontManager, env, drawDelay);
            else
            {
            	Log.warn(LOG_ID, "Sequence " + title + " has a stage length of " + stages.length);
            }
        }

        /**
         * Before the last stage this returns true without checking, on the assumption that a later
         * stage yields a frame. On the last stage it defers to that stage's iterator, and with no
         * stages it returns false.
         */
        public boolean hasNext() {
            if (stage>=stages.length-1)
            	if(stages.length > 0)
            		return iterator != null && iterator.hasNext();
            	else
            		return false;
            return true;
        }

        /**
         * A stage's transition effect is attached only to its final frame. When the current stage
         * is exhausted, the iterator advances one stage and returns that stage's first frame,
         * setting its transition as well if it is also the stage's only frame.
         */
        public DisplayFrame next() {
            DisplayFrame next = null;

            if (iterator.hasNext()) {
                next = iterator.next();
                // If that was the last frame from this stage, then put the transition effect
                // for this stage on the frame.
                if (!iterator.hasNext()) {
                    next.transition = stages[stage].transitionEffect;
                }
            }
            else if (stage<stages.length-1) {
                // ran out of frames, you can have the first frame from the next stage above and beyond any transition on this stage.
                stage++;
                iterator = stages[stage].frameIterator(width, height, buffer, fontManager, env, drawDelay);
                next = iterator.next();
                if (!iterator.hasNext()) {
                    next.transition = stages[stage].transitionEffect;
                }
            } else {
                // Returns null here instead of throwing NoSuchElementException.
                System.out.println("NestedSequence.FrameIterator.next: ERROR! Someone has called next when hasNext returned false!");
                next = null;
            }
            return next;
        }

        public void remove() { throw new UnsupportedOperationException("removing is not supported"); }
    }

    /** The text for identifying this as a nested sequence */
    @Override
    public String toString() {
        return title;
    }

    /**
     * Accepts any Sequence, comparing stages and blocks pairwise in order. Annotations are
     * compared by equal length plus each of ours matching some entry of theirs, so for example [A,
     * A] and [A, B] compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o==null) return false;
        if (this==o) return true;
        if (!(o instanceof Sequence)) return false;

        Sequence s = (Sequence)o;
        SequenceStage[] s_stages = s.getStages();
        Sequence[] s_blocks = s.getDataBlocks(); 
        Annotation[] s_annotations = s.getAnnotations();
                
        if (!title.equals(s.title)               ) return false;
        if (stages.length != s_stages.length ) return false;
        if (blocks.length != s_blocks.length ) return false;
        
        for (int i=0; i<stages.length; i++) {
            if (!stages[i].equals(s_stages[i])) return false;
        }

        for (int i=0; i<blocks.length; i++) {
            if (!blocks[i].equals(s_blocks[i])) return false;
        }
        
        // we're fine with both annotations arrays being NULL_ARRAY, so test
        // that first then do the heavy lifting if needed
        if(annotations == s_annotations)
        {
        	return true;
        }
        else
        {
        	if(annotations.length != s_annotations.length)
        	{
        		return false;
        	}
        	else
        	{
        		for(Annotation a : annotations)
        		{
        			boolean found = false;
        			
        			for(Annotation b : s_annotations)
        			{
        				if(a.equals(b))
        				{
        					found = true;
        				}
        			}
        			
        			if(!found)
        			{
        				return false;
        			}
        		}
        	}
        }

        return true;
    }
    
    /**
     * Folds stages, then blocks, then annotations in order with shift-and-xor mixing, so
     * reordering stages changes the hash.
     */
    @Override
    public int hashCode() {
        int code = 0;
        for (SequenceStage s : stages)
            code = (code << 3) ^ s.hashCode() ^ (code >> 5);
        for (Sequence s : blocks)
            code = (code << 3) ^ s.hashCode() ^ (code >> 5);
        for(Annotation a : annotations)
        	code = (code << 3) ^ a.hashCode() ^ (code >> 5);
        
        return code;
    }

    public String getMessageText() {
        StringBuilder sb = new StringBuilder();
        // With no stages, stop is -1, the loop does not run, and the result is an empty string.
        final int stop = stages.length-1;
        
        for (int i=0; i<=stop; i++) {
            SequenceStage s = stages[i];
            sb.append(s.getTarget().getMessageText());
            if (i<stop) {
                sb.append(" | "); 
            }
        }

        return sb.toString();
    }

    /**
     * Same walk as getMessageText, but uses each target's toString and breaks lines between
     * stages.
     */
    public String debugAsText() {
        StringBuilder sb = new StringBuilder();
        final int stop = stages.length-1;
        
        for (int i=0; i<=stop; i++) {
            SequenceStage s = stages[i];
            sb.append(s.getTarget().toString());
            if (i<stop) {
                sb.append(" |\n ");
            }
        }

        return sb.toString();
    }
    
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
			throws TextDoesNotFitOnDisplayException {
		// Adds one MULTI fragment per stage in stage order; a TextDoesNotFitOnDisplayException
		// from any stage's target propagates out unchanged.
		MultiBuilder mb = new MultiBuilder();
		
		for(SequenceStage s : stages)
		{
			mb.add(s.getTarget().toMulti(mbDisplayInfo));
		}
		
		return mb;
	}
}
