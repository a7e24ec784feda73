/*
 * Collects the stages of a sequence in memory and plays them back as one stream of display frames.
 * Each stage points at a data block. addStage keeps the blocks list free of equal duplicates and
 * gives each stage the position of its block in that list. The inner frame iterator walks the
 * stages in order and asks each one for its frames. When a stage runs out, it inserts that stage's
 * transition effect between the stage's last frame and the next stage's first frame. write
 * serializes the title, annotations, stages and blocks in that order, and persisting through the
 * Datastore is refused.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;

/**
 * SequenceBuffer holds the state of a sequence while it is in the process of being built.
 * 
 */
@Entity(value = "messages")
public final class SequenceBuffer extends Sequence {
	
	/**
	 * Walks all stages as one frame stream. stage counts the transitions started so far, so it
	 * reaches stageCount only after the transition out of the last stage.
	 */
	private class SequenceFrameIterator implements Iterator<DisplayFrame> {
		final DisplayFontManager fontManager;
		final int width, height, drawDelay;
		int stage; // index of the stage we are drawing.
		Iterator<DisplayFrame> stageIterator, effectIterator;
		/**
		 * lastStageFrame is the final frame of the stage being left and nextStageFrame is the
		 * first frame of the stage being entered; the transition effect is built from this pair,
		 * and nextStageFrame is held back until the effect's frames are used up.
		 */
		DisplayFrame lastStageFrame, nextStageFrame = null;
		final int stageCount;
		final SequenceStage lastStage;
		final OperatingEnvironment env;
		final DisplayBuffer buffer;
		
		/**
		 * Needs at least one stage: both the last stage and stage 0 are looked up here, so an
		 * empty list makes Vector.get throw.
		 */
		public SequenceFrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
			this.width = width;
			this.height = height;
			this.fontManager = fontManager;
			this.env = env;
			this.buffer = buffer;
			this.drawDelay = drawDelay;
			this.stageCount = stages.size();
			this.lastStage = stages.get(stageCount - 1);		
			stage = 0;
			effectIterator = null;
			stageIterator = stages.get(0).frameIterator(width, height, buffer, fontManager, env, drawDelay);
		}
		
		@Override
		public boolean hasNext() {
			// Every stage before the last still has a transition ahead, so no iterator needs to be
			// asked.
			if ( stage < stageCount - 1 ) 
				return true;
			// A transition into a stage is still playing: its frames, then the stage's first frame
			// (already fetched to seed the effect), are still to come.
			if ( stage < stageCount && effectIterator != null )
				return true;
			else if (lastStage.getTransitionEffect() == 0) {
				// With no transition out of the last stage, the stream ends when the last stage's
				// own frames run out.
				if (stage == stageCount -1)
					return stageIterator.hasNext();
				return false;
			}
			else {
				// A transition out of the last stage wraps back to stage 0 and is still to be
				// played; once it has started, the stream ends when the effect has no frames left,
				// so the stage 0 frame it leads into is not emitted.
				if ( stage == stageCount - 1) 
					return true;
				if (effectIterator != null)
					return effectIterator.hasNext();
				return false;
			}
		}

		@Override
		public DisplayFrame next() {
			// Effect frames come first; once an effect is used up it is cleared and the held-back
			// first frame of the new stage is returned in its place.
			if ( effectIterator != null && effectIterator.hasNext() )
				return effectIterator.next();
			else if (effectIterator != null) {
				effectIterator = null;
				return nextStageFrame;
			}
			// Each ordinary frame is remembered so it can become the starting frame of the next
			// transition.
			if (stageIterator.hasNext()) {
				nextStageFrame = stageIterator.next();
				lastStageFrame = nextStageFrame;
				return nextStageFrame;
			}
			else if (stage < stageCount) {
				// Move on to the next stage and play the transition effect between the two stages.
				stageIterator = stages.get((stage + 1) % stageCount).frameIterator(width, height, buffer, fontManager, env, drawDelay);
				lastStageFrame = nextStageFrame;
				nextStageFrame = stageIterator.next();
				// The transition played is the one stored on the stage being left, not the one
				// being entered.
				effectIterator = stages.get(stage).effectFrameIterator(lastStageFrame, nextStageFrame);
				stage++;
				// effectIterator is now set, so the recursive call returns either the effect's
				// first frame or, when the effect yields none, nextStageFrame directly.
				return next();
			}
			// Reached only once stage has reached stageCount and the current stage iterator is
			// used up.
			return null;
		}

		@Override
		public void remove() {
		}
	}
	
	//======================
	// FIELDS
	//======================

	private final List<SequenceStage> stages;
	/**
	 * Distinct data blocks referenced by stages; a stage's index is a position in this list.
	 */
	private final List<Sequence> blocks;
	private final List<Annotation> annotations;
	
	//======================
	// CTOR
	//======================
	
	public SequenceBuffer() {
		stages = new Vector<>();
		blocks = new Vector<>();
		annotations = new Vector<>();
	}
	
	public SequenceBuffer(String title) {
		this.title = title;
		stages = new Vector<>();		
		blocks = new Vector<>();
		annotations = new Vector<>();
	}
	
	//======================
	// METHODS
	//======================
	@Override
	public void save(Datastore ds, ObjectId libraryID) {
		throw new UnsupportedOperationException("SequenceBuffers cannot be persisted in morphia");
	}
	
	public void addAnnotations( Annotation[] newAnnotations ) {
		for ( Annotation annotation : newAnnotations )
			annotations.add(annotation);
	}
	
	public void addAnnotation( Annotation annotation ) {
		annotations.add(annotation);
	}
	
	/**
	 * Adds a page shown for the usual 2000 ms with no transition.
	 */
	public void addStage( Message page ) {
		addStage(page, 2000, 0);
	}
	
	public void addStage( Sequence targetBlock, int displayTime, int transitionEffect) {
		// Blocks are matched with equals, so adding A, B, A stores blocks [A, B] and stage indices
		// 0, 1, 0.
		int index = blocks.indexOf(targetBlock);
		if ( index == -1 ) {
			index = blocks.size();
			blocks.add(targetBlock);
		}
		SequenceStage stage = new SequenceStage(index, displayTime, transitionEffect, Annotation.NULL_ARRAY, targetBlock);
		stages.add(stage);
	}
	
	/**
	 * Works like the overload above but attaches the given annotations to the stage instead of the
	 * empty array.
	 */
	public void addStage( Sequence targetBlock, int displayTime, int transitionEffect, Annotation[] annotations ) {
		int index = blocks.indexOf(targetBlock);
		if ( index == -1 ) {
			index = blocks.size();
			blocks.add(targetBlock);
		}
		SequenceStage stage = new SequenceStage(index, displayTime, transitionEffect, annotations, targetBlock);
		stages.add(stage);
	}
	
	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void invalidateDisplayCaches() {
		for ( SequenceStage stage : stages )
			stage.invalidateDisplayCaches();
	}
	
	@Override
	public Annotation[] getAnnotations() {
		return this.annotations.toArray(Annotation.NULL_ARRAY);
	}

	private static final SequenceStage[] NULL_SEQUENCE_STAGE_ARRAY = new SequenceStage[0];

	@Override
	public SequenceStage[] getStages() {
		return stages.toArray(NULL_SEQUENCE_STAGE_ARRAY);
	}

	private static final Sequence[] NULL_SEQUENCE_ARRAY = new Sequence[0];
	
	@Override
	public Sequence[] getDataBlocks() {
		return blocks.toArray( NULL_SEQUENCE_ARRAY );
	}

	@Override
	public int getDisplayTime() {
		// Sum of the stages' display times, with transition frames not counted: stages of 2000 and
		// 3000 ms give 5000.
		int dt = 0;
		for ( SequenceStage stage : stages ) {
			dt += stage.getDisplayTime();
		}			
		return dt;
	}

	@Override
	public void write( DataOutput out, int formatVersion ) throws IOException {
		// Layout: type byte, format version byte, title, then for versions other than 0 an
		// annotation count byte and the annotations, stage count, block count, an extra zero int
		// for version 0 only, then every stage and every block.
		out.writeByte(1); //sequence is type one...
		out.writeByte(formatVersion);
		out.writeUTF(title);
		if ( formatVersion != 0 ) {
			// The count takes one byte, so only the low 8 bits of the size are stored.
			out.writeByte(annotations.size());
			for ( Annotation annotation : annotations ) {
				annotation.write(out);
			}
		}
		out.writeInt(stages.size());
		out.writeInt(blocks.size());
		if ( formatVersion == 0 )
			out.writeInt(0);
		// Stages carry only block indices, so blocks are written afterwards in list order, which
		// keeps those indices valid.
		for ( SequenceStage stage : stages )
			stage.write(out, formatVersion);
		for ( Sequence block : blocks )
			block.write(out, formatVersion);
	}

	@Override
	public void dispose() {
		// Only blocks are disposed; a stage added through addStage targets one of these same
		// blocks.
		for ( Sequence block : blocks )
			block.dispose();
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		return new SequenceFrameIterator(width, height, buffer, fontManager, env, drawDelay);
	}
	
	@Override
	public String renderingProblem() {
		// Returns the first non-null problem reported by a stage's target, in stage order, or null
		// if none reports one.
		for (int i=0; i<stages.size(); i++) {
			String ret = stages.get(i).getTarget().renderingProblem();
			if (ret!=null) return ret;
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		// Accepts any Sequence and compares through its getters, so a SequenceBuffer can equal
		// another Sequence type that holds the same title, stages and blocks.
		if (!(o instanceof Sequence)) return false;
		
		Sequence other = (Sequence) o;

		if (!title.equals(other.getTitle()))
			return false;
		
		SequenceStage[] s_stages = other.getStages();
		if (stages.size() != s_stages.length) {
			return false;
		}
		
		Sequence[] s_blocks = other.getDataBlocks();
		if (blocks.size() != s_blocks.length) {
			return false;
		}
		
		// Stages and blocks must match position by position.
		for ( int i=0; i<stages.size(); i++ ) {
			SequenceStage stage = stages.get(i);
			if ( !stage.equals(s_stages[i]) )
				return false;
		}
		
		for ( int i=0; i<blocks.size(); i++ ) {
			Sequence block = blocks.get(i);
			if ( !block.equals(s_blocks[i]) )
				return false;			
		}
		
		Annotation[] s_annotations = other.getAnnotations();
		// Annotations are compared without regard to order: the counts must be equal, and each
		// annotation here must equal some annotation in the other sequence.
		if ( annotations.size() != 0 || s_annotations.length != 0 ) {
			if ( annotations.size() != s_annotations.length )
				return false;
			for (Annotation annotation : annotations) {
				boolean found = false;
				for (Annotation other_annotation : s_annotations) {
					if ( annotation.equals(other_annotation) ) {
						found = true;
					}
				}
				if ( !found )
					return false;
			}
			return true;
		} else
			return true;
	}

        @Override
        public String getMessageText(){
            StringBuilder sb = new StringBuilder();

				// Joins the stage targets' texts with " | ": stages showing A and B give "A | B",
				// and no stages give an empty string.
				int stop = stages.size() - 1;
				for (int i=0; i<=stop; i++) {
					SequenceStage stage = stages.get(i);
                                        sb.append(stage.getTarget().getMessageText());
					if (i<stop) sb.append(" | ");
				}                        

                        return sb.toString();
        }

        @Override 
	public String toString() {
		// A title T with stages showing A and B produces {"T": A / B}.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append(title);
		sb.append("\": ");
		{
			int stop = stages.size() - 1;
			for (int i=0; i<=stop; i++) {
				SequenceStage stage = stages.get(i);
                                sb.append(stage.getTarget().getMessageText());
				if (i<stop) sb.append(" / ");
			}
		}
		sb.append("}");			
		return sb.toString();
	}
	
    @Override
    public MultiBuilder toMulti( MessageBoardDisplayInfo mbDisplayInfo ) {
        return null;
    }

	@Override
	public String debugAsText() {
		// Builds the same text as toString.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append(title);
		sb.append("\": ");
		{
			int stop = stages.size() - 1;
			for (int i=0; i<=stop; i++) {
				SequenceStage stage = stages.get(i);
				sb.append(stage.getTarget().getMessageText());
				if (i<stop) sb.append(" / ");
			}
		}
		sb.append("}");			
		return sb.toString();
	}
}
