/*
 * Holds a stored display sequence whose stages each point, by index, at one of its blocks, where a
 * block is either a Message or another NestedSequence. An instance is built by a Morphia load, by
 * deep copy from another Sequence, or by reading the binary layout that write produces. In each
 * case the stage targets are resolved against this object's own blocks array, and getTarget is
 * used by rendering and the text methods afterwards. Frames are produced by one cached inner
 * iterator that walks the stages in order, chaining each stage's frame iterator.
 */
package com.seltanex.formats;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.PostLoad;
import org.mongodb.morphia.annotations.Transient;

@Entity(value="messages")
public final class NestedSequence extends Sequence
{
    public static final String LOG_ID = "NEST_SEQ";
    
    /**
     * Stages are the ordered steps that get shown; each one names a block by its target index
     * rather than owning it.
     */
    @Embedded private SequenceStage[] stages;
    /**
     * Content the stages point at; one block may be targeted by several stages, or by none.
     */
    @Embedded private Sequence[] blocks;
    
    /**
     * After a Morphia load each stage's target index is turned back into a reference into blocks;
     * a null stages array means there is nothing to wire up.
     */
    @PostLoad
    private void morphiaPostLoad()
    {
        if(this.stages == null)
        {
            return;
        }

        for(SequenceStage stage : stages)
        {
            stage.setTarget(this.blocks[stage.getTargetIndex()]);
        }
    }
    
    //////////////////////////////////
    // Library items
    //////////////////////////////////
    
    @Override
    public void save(Datastore ds, ObjectId libraryID)
    {
        // Set before saving so the library reference is persisted with the document.
        this.libraryID = libraryID;
        ds.save(this);
    }    
    
    //////////////////////////////////
    // Construction
    //////////////////////////////////
    
    public NestedSequence()
    {
        // no-arg constructor needed for ORM methods
    }

    /**
     * Deep copy: blocks are copied first so the copied stages can be pointed at the new blocks
     * rather than the source's.
     */
    public NestedSequence(Sequence seq)
    {
        // Deep copy of another sequence.
        SequenceStage[] stagesToCopy = seq.getStages();
        Sequence[] blocksToCopy = seq.getDataBlocks();
        
        this.title = seq.getTitle();
        
        this.stages = new SequenceStage[stagesToCopy.length];
        this.blocks = new Sequence[blocksToCopy.length];
        
        // Copy the blocks first so the stages can point at them.
        for(int i = 0; i < blocks.length; ++i)
        {
            // A Message block gets a Message copy; any other Sequence block is copied as a
            // NestedSequence from its stages and blocks.
            if(blocksToCopy[i] instanceof Message)
            {
                this.blocks[i] = new Message((Message)blocksToCopy[i]);
            }
            else // Sub-sequence!!!
            {
                this.blocks[i] = new NestedSequence(blocksToCopy[i]);
            }
        }
        
        // Configure the steps.
        for(int i = 0; i < stages.length; ++i)
        {
            this.stages[i] = new SequenceStage(stagesToCopy[i]);
            // The target is reset from the copied blocks using the same index, so the copy never
            // refers to the source's block objects.
            this.stages[i].setTarget(this.blocks[stagesToCopy[i].getTargetIndex()]);
        }

        // Copy annotations.
        Annotation[] seq_annotations = seq.getAnnotations();
        // An empty annotation list maps to Annotation.NULL_ARRAY rather than a new zero-length
        // array.
        if(seq_annotations.length > 0)
        {
            this.annotations = new Annotation[seq_annotations.length];
            for(int j = 0; j < seq_annotations.length; ++j)
            {
                this.annotations[j] = seq_annotations[j].copy();
            }
        }
        else
        {
            this.annotations = Annotation.NULL_ARRAY;
        }
    }
    
    /**
     * Reads the layout written by write, starting after the leading type byte, which the caller
     * has already consumed (see the switch below).
     */
    public NestedSequence(DataInput in) throws IOException
    {
        // Version 0 has no annotation section and carries one extra int after the counts; later
        // versions store the annotation count as one unsigned byte, 0 to 255.
        int formatVersion = in.readUnsignedByte();
        this.title = in.readUTF();

        if (formatVersion > 0) {
            // Read Annotations
            int count = in.readUnsignedByte();
            if (count > 0) {
                this.annotations = new Annotation[count];
                for(int i = 0; i < count; ++i)
                {
                    this.annotations[i] = Annotation.read(in);
                }
            }
            else
            {
                this.annotations = Annotation.NULL_ARRAY;
            }
        } else {
            this.annotations = Annotation.NULL_ARRAY;
        }


        // Stage count then block count, in the same order write emits them.
        this.stages = new SequenceStage[in.readInt()];
        this.blocks = new Sequence[in.readInt()];
        
        // Discards the extra int that version 0 writes after the counts.
        if(formatVersion == 0)
        {
            in.readInt();  // throw away the unused count of text blocks at the end of the blocks.
        }

        for(int i = 0; i < stages.length; ++i)
            this.stages[i] = SequenceStage.read(in, formatVersion);
        
        
        // Each block starts with its own type byte: 0 builds a Message, 1 recurses into another
        // NestedSequence, and anything else aborts the read.
        for(int i = 0; i < blocks.length; ++i)
        {
            int blockType = in.readUnsignedByte();

            switch(blockType)
            {
                case 0:
                    this.blocks[i] = new Message(in);
                    break;

                case 1:
                    this.blocks[i] = new NestedSequence(in);
                    break;

                default:
                    throw new IOException("Unknown sequence block type ("+blockType+")");
            }
        }
        
        // Configure the steps.
        for(int i = 0; i < stages.length; ++i)
        {
            // Targets are set only after every block exists, because a stage may refer to any
            // block index, including later ones; an index outside blocks throws.
            this.stages[i].setTarget(this.blocks[stages[i].getTargetIndex()]);
        }
    }  
    
    //////////////////////////////////
    // Database
    //////////////////////////////////
    
    
    @Override
    public void write(DataOutput out, int formatVersion) throws IOException
    {
        // The type byte 1 lets a reader like the switch above recognise a nested sequence; the
        // format version follows it.
        out.write(1);
        out.write(formatVersion);
        out.writeUTF(title);
        
        // The annotation count is written with writeByte, which keeps only the low eight bits,
        // matching the readUnsignedByte on the read side.
        if (formatVersion != 0) {
            // Save annotations.
            out.writeByte(this.annotations.length);
            for(Annotation a : this.annotations)
            {
                a.write(out);
            }
        }

        out.writeInt(this.stages.length);
        out.writeInt(this.blocks.length);
        
        if(formatVersion == 0)
        {
            // Keeps the version 0 layout the same shape as what the reader expects to skip.
            out.writeInt(0);  // placeholder for the unused count of text blocks at the end of the blocks.
        }

        for(SequenceStage stage : this.stages)
        {
            stage.write(out, formatVersion);
        }
        
        for(Sequence block : this.blocks)
        {
            block.write(out, formatVersion);
        }
    }

    /** Drops the cached display state of every stage. */
    @Override
    public void invalidateDisplayCaches()
    {
        for(SequenceStage stage : this.stages)
        {
            stage.invalidateDisplayCaches();
        }
    }

    /**
     * Drops the cached iterator so the next frameIterator call builds a fresh one, then disposes
     * each block in turn.
     */
    @Override
    public void dispose() {
        itr = null;
        for(int i = 0; i < blocks.length; ++i) {
            blocks[i].dispose();
        }
    }
    
    @Override
    public SequenceStage[] getStages()
    {
        return stages;
    }

    @Override
    public Sequence[] getDataBlocks()
    {
        return blocks;
    }

    @Override
    public String getTitle()
    {
        return this.title;
    }
    
    @Override
    public void setTitle(String newTitle)
    {
        this.title = newTitle;
    }
    
    @Override
    public Annotation[] getAnnotations()
    {
        return this.annotations;
    }
    
    /**
     * Sum of the stages' display times; for example stages of 2000, 2000 and 1000 give 5000. A
     * block shown by two stages counts twice.
     */
    @Override
    public int getDisplayTime()
    {
        int dt = 0;
        for(int i = 0; i < stages.length; ++i)
        {
            dt += stages[i].getDisplayTime();
        }
        
        return dt;
    }
    
    @Override
    public String renderingProblem()
    {
        // Until a frame iterator has been created this reports no problem without asking the
        // stages.
        if(this.itr == null)
        {
            return null;
        }
        
        for(int i = 0; i < stages.length; ++i)
        {
            // Stages are checked in order and the first non-null problem from a target is
            // returned.
            String ret = stages[i].getTarget().renderingProblem();
            if(ret != null)
            {
                return ret;
            }
        }

        return null;
    }
    
    /**
     * Walks the stages in order, creating each stage's frame iterator only when the previous one
     * runs dry.
     */
    private class SequenceFrameIterator implements Iterator<DisplayFrame>
    {
        final DisplayFontManager fontManager;
        final int width;
        final int height;
        final int drawDelay;

        /**
         * Index of the current stage, paired with that stage's frame iterator.
         */
        int stage;
        Iterator<DisplayFrame> iterator;
        final OperatingEnvironment env;
        final DisplayBuffer buffer;
        
        public SequenceFrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
        {
            this.width = width;
            this.height = height;
            this.buffer = buffer;
            this.fontManager = fontManager;
            this.env = env;
            this.drawDelay = drawDelay;
            
            reset();
        }
        
        /**
         * Rewinds to stage 0; with no stages the iterator is left as it was and a warning is
         * logged.
         */
        public void reset()
        {
            stage = 0;
            if (stages.length > 0)
            {
                this.iterator = stages[stage].frameIterator(width, height, buffer, fontManager, env, drawDelay);
            }
            else
                Log.warn(LOG_ID,"Sequence "+title+" has a stage length of "+stages.length);
        }

        public boolean hasNext()
        {
            // Any later stage makes this true without asking whether that stage has frames; on the
            // last stage the answer comes from its iterator.
            if(stage < (stages.length-1)) 
            {
                return true;
            }
            else
            {
                if (stages.length > 0)
                {
                    if(iterator != null && iterator.hasNext())
                        return true;
                    else
                        return false;
                }
                else
                {
                    return false;
                }
            }
        }
        
        public DisplayFrame next()
        {
            DisplayFrame next = null;

            // When the current stage is exhausted, next moves forward exactly one stage and
            // returns that stage's first frame. For example, with stages of two frames and one
            // frame the calls return A1, A2, then B1.
            if (!iterator.hasNext())
            	{
    	            if(stage < (stages.length-1)) // Not the last stage.
    	            {
    	                stage += 1;

    	                iterator = stages[stage].frameIterator(width, height, buffer, fontManager, env, drawDelay);
    	                
    	                next = iterator.next();
    	                
    	                if(!iterator.hasNext())
    	                {
    	                    // The last frame of a stage carries that stage's transition effect.
    	                    next.transition = stages[stage].transitionEffect;
    	                }
    	            }
    	            else
    	            {
    	                // Past the last frame of the last stage, this prints a message and returns
    	                // null instead of throwing.
    	                System.out.println("NestedSequence.FrameIterator.next: ERROR! Someone has called next when hasNext returned false!");
    	                next = null;
    	                
    	            }
            }
            else
            {
                next = iterator.next();

                if(!iterator.hasNext())
                {
                    next.transition = stages[stage].transitionEffect;
                }
            }

            return next;
        }
        
        public void remove() {throw new UnsupportedOperationException("removing is not supported");}
    }

    /**
     * Starts as Annotation.NULL_ARRAY so the loops in write, equals and hashCode never see null.
     */
    @Embedded Annotation[] annotations = Annotation.NULL_ARRAY;
    
    /**
     * Transient, so it is not persisted; one iterator is shared by every frameIterator call.
     */
    @Transient SequenceFrameIterator itr = null;
    
    @Override
    public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        // Only the first call's width, height, buffer, fonts, environment and delay are kept;
        // later calls rewind the same iterator with those values until dispose clears it.
        if(itr == null)
        {
            itr = new SequenceFrameIterator(width,height,buffer,fontManager,env,drawDelay);
            return itr;
        }
            
        itr.reset();
        
        return itr;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Overides
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString()
    {
        return this.title;
    }

    @Override
    public boolean equals(Object o)
    {
        // Any Sequence can compare equal, judged by title, stages and blocks in order, and
        // annotations.
        if(o == null) return false;
        if(this == o) return true;
        
        if(! (o instanceof Sequence))
        {
            return false;
        }

        Sequence s = (Sequence)o;

        SequenceStage s_stages[] = s.getStages();
        Sequence s_blocks[] = s.getDataBlocks();
        Annotation s_annotations[] = s.getAnnotations();

        // Compare title.
        if(! title.equals(s.title)) return false;
        
        // Same number of stages?
        if(stages.length != s_stages.length) return false;
	
        // Same number of blocks?
        if(blocks.length != s_blocks.length) return false;

        // Compare stages.
        for(int i = 0; i < stages.length; ++i)
        {
            if(!stages[i].equals(s_stages[i])) return false;
        }

        // Compare blocks.
        for(int i = 0; i < blocks.length; ++i)
        {
            if(!blocks[i].equals(s_blocks[i])) return false;
        }

       // Compare annotations, but only if their objects aren't the same.
        if(this.annotations != s_annotations)
        {
            // Annotations must be the same length.
            if(this.annotations.length != s_annotations.length) return false;

            // All of this's annotations must be found in s's set.
            for(Annotation a : this.annotations)
            {
                boolean found = false;
                for(Annotation b : s_annotations)
                {
                    if(a.equals(b))
                    {
                        found = true;
                    }
                }

                if(!found) return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds stages, then blocks, then annotations with shift-and-xor, so order affects the
        // result; the title is not included.
        int code = 0;

        for(SequenceStage s : stages)
        {
            code = ((code << 3) ^ s.hashCode()) ^ (code >> 5);
        }
        
        for(Sequence s : blocks)
        {
            code = ((code << 3) ^ s.hashCode()) ^ (code >> 5);
        }

        for(Annotation a : annotations)
        {
            code = ((code << 3) ^ a.hashCode()) ^ (code >> 5);
        }

        return code;
    }

    @Override
    public String getMessageText()
    {
        StringBuilder sb = new StringBuilder();

        // Joins each stage's target text with " | ", so two stages showing "A" and "B" give "A |
        // B"; with no stages stop is -1 and the result is empty.
        int stop = stages.length-1;
        for(int i = 0; i <= stop; i++)
        {
            SequenceStage s = stages[i];
            sb.append(s.getTarget().getMessageText());

            if(i < stop) sb.append(" | ");
        }

        return sb.toString();
    }

    @Override
    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException
    {
        // Each stage's target adds its MULTI output in stage order; a target that does not fit
        // throws, and the exception passes to the caller.
        MultiBuilder mb = new MultiBuilder();

        for(SequenceStage s : stages)
        {
            mb.add(s.getTarget().toMulti(mbDisplayInfo));
        }

        return mb;
    }

    @Override
    public String debugAsText()
    {
        StringBuilder sb = new StringBuilder();

        // Like getMessageText, but uses each target's toString and puts a line break between
        // entries.
        int stop = stages.length-1;
        for(int i = 0; i <= stop; i++)
        {
            SequenceStage s = stages[i];
            sb.append(s.getTarget().toString());

            if(i < stop) sb.append(" |\n ");
        }

        return sb.toString();
    }
}
