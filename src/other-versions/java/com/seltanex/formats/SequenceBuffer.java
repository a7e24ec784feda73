/*
 * Holds an ordered playlist of stages, each pointing at a content block with a display time, a
 * transition effect and its own annotations, and plays it as one stream of frames. addStage adds
 * each distinct block to the block list once and records its position in the stage, so write can
 * emit every stage header followed by every distinct block. Frame playback walks the stages in
 * order through the inner iterator, which joins each stage's frames to the next stage's with the
 * outgoing stage's transition effect. Query methods such as getDisplayTime, getMessageText and
 * renderingProblem read the same stage list in playback order.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;

/**
 * Sequences are a list of displayable items. Each item is associated with a display time and an entry effect.
 */
@Entity(value = "messages")
final public class SequenceBuffer extends Sequence {
	/**
	 * Playback order; a block shown by several stages appears here once per stage.
	 */
	private final List<SequenceStage> stages; 
	/**
	 * Distinct blocks; each stage's index is a position in this list, and write emits blocks in
	 * this order.
	 */
	private final List<Sequence> blocks; 
	/**
	 * Sequence-wide annotations, written in the header ahead of the stage records.
	 */
	private final List<Annotation> annotations;
	
	/**
	 * Zero-length arrays passed to toArray so it returns a freshly sized typed array; the callers
	 * get copies, and changing them leaves the lists unchanged.
	 */
	private final static SequenceStage[] NULL_SEQUENCE_STAGE_ARRAY = new SequenceStage[0];
	private final static Sequence[] NULL_SEQUENCE_ARRAY = new Sequence[0];
	
	
	/**
	 * Creates a new Sequence.
	 */
	public SequenceBuffer() {
		stages = new Vector<SequenceStage>();
		blocks = new Vector<Sequence>();
		annotations = new Vector<Annotation>();
	}
	
	/**
	 * Creates a new Sequence.
	 */
	public SequenceBuffer(String title) {
		this.title = title;
		stages = new Vector<SequenceStage>();
		blocks = new Vector<Sequence>();
		annotations = new Vector<Annotation>();
	}

	@Override
	public void save(Datastore ds, ObjectId libraryID) {
		throw new UnsupportedOperationException("SequenceBuffers cannot be persisted in morphia");
	}

	
	public void addAnnotations(Annotation[] anntns) {
		for (Annotation a : anntns) {
			annotations.add(a);
		}
	}

	
	/**
	 * Adds a new block to the sequence.
	 * @param targetBlock
	 * @param displayTime in milliseconds
	 * @param transitionEffect
	 */
	public void addStage(Sequence targetBlock, int displayTime, int transitionEffect) {
		// indexOf matches by equals, so an equal block is reused. For example, adding A, B, A
		// gives blocks [A, B] and stage indices 0, 1, 0.
		int index = blocks.indexOf(targetBlock);
		if (index == -1) {
			index = blocks.size();
			blocks.add(targetBlock);
		}
		SequenceStage stage = new SequenceStage(index, displayTime, transitionEffect, Annotation.NULL_ARRAY, targetBlock);
		stages.add(stage);
	}
	
	
	/**
	 * Adds a new block to the sequence.
	 * @param targetBlock
	 * @param displayTime in milliseconds
	 * @param transitionEffect
	 * @param annotations annotations that affect only this stage.
	 */
	public void addStage(Sequence targetBlock, int displayTime, int transitionEffect, Annotation[] annotations) {
		// Same deduplication as the three-argument form; only the stage's annotation array
		// differs.
		int index = blocks.indexOf(targetBlock);
		if (index == -1) {
			index = blocks.size();
			blocks.add(targetBlock);
		}
		SequenceStage stage = new SequenceStage(index, displayTime, transitionEffect, annotations, targetBlock);
		stages.add(stage);
	}
	

	public void setTitle(String title) {
		this.title = title;
	}
	
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public void invalidateDisplayCaches() {
		// Each stage passes the call on to its target, so a block shown by several stages is
		// invalidated once per stage.
		for (SequenceStage stage : stages) {
			stage.invalidateDisplayCaches();
		}
	}
	
	
	@Override
	public Annotation[] getAnnotations() {
		return annotations.toArray(Annotation.NULL_ARRAY);
	}
	

	@Override
	public SequenceStage[] getStages() {
		return stages.toArray(NULL_SEQUENCE_STAGE_ARRAY);
	}
	
	
	@Override
	public Sequence[] getDataBlocks() {
		return blocks.toArray(NULL_SEQUENCE_ARRAY);
	}

	
	@Override
	public int getDisplayTime() {
		// Total of the stage times; for example, stages of 3000 ms and 5000 ms give 8000.
		// Transition effect frames are not counted.
		int dt = 0;
		for (SequenceStage stage : stages) {
			dt += stage.getDisplayTime();
		}
		return dt;
	}

	@Override
	public void write(DataOutput out, int formatVersion) throws IOException {
		// Layout: marker byte, version byte, title, annotations (when the version is not 0), stage
		// count, block count, an extra zero int (version 0 only), then all stage records, then all
		// blocks. A reader has to follow the same order, because each stage's index refers into
		// the block list that comes after the stages.
		out.writeByte(1);
		out.writeByte(formatVersion);
		out.writeUTF(title);
		if (formatVersion != 0) {
			out.writeByte(annotations.size()); // annotations are considered header material. There's a max of 255 easy.
			for (Annotation a : annotations) {
				a.write(out);
			}
		}
		out.writeInt(stages.size());
		out.writeInt(blocks.size());
		if (formatVersion == 0) {
			out.writeInt(0); // unused in our current implementation.
		}
		
		for (SequenceStage stage : stages) {
			stage.write(out, formatVersion);
		}
		
		for (Sequence b : blocks) {
			b.write(out, formatVersion);
		}
	}
	

	@Override
	public void dispose() {
		// Each distinct block is disposed once, because blocks holds no duplicates.
		for (Sequence b : blocks) {
			b.dispose();
		}
	}
	

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, com.seltanex.render.OperatingEnvironment env, int drawDelay) {
		// Needs at least one stage; with an empty list the iterator constructor fails on
		// stages.get(-1).
		return new SequenceFrameIterator(width, height, buffer, fontManager, env, drawDelay);
	}


	@Override
	public String renderingProblem() {
		// Returns the first non-null problem in stage order, or null when every target reports
		// none.
		for (int i=0; i<stages.size(); i++) {
			String ret = stages.get(i).getTarget().renderingProblem();
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}


	/**
	 * Joins the per-stage iterators into one stream. When a stage runs out of frames, it opens the
	 * next stage, takes that stage's first frame, and plays the outgoing stage's transition effect
	 * between the last frame shown and that first frame.
	 */
	private class SequenceFrameIterator implements Iterator<DisplayFrame> {
		final DisplayFontManager fontManager;
		final int width;
		final int height;
		final int drawDelay;
		
		/**
		 * Index of the stage being played; it is incremented after each transition is set up, so
		 * it reaches stageCount after the last stage's effect starts.
		 */
		int stage;
		Iterator<DisplayFrame> stageIterator;
		Iterator<DisplayFrame> effectIterator;
		DisplayFrame lastStageFrame;
		/**
		 * The most recent frame from a stage iterator; during a transition it holds the incoming
		 * stage's first frame, which is returned once the effect is done.
		 */
		DisplayFrame nextStageFrame = null;

		final int stageCount;
		final SequenceStage lastStage;
		final OperatingEnvironment env;
		final DisplayBuffer buffer;
		
		public SequenceFrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, com.seltanex.render.OperatingEnvironment env, int drawDelay) {
			this.width = width;
			this.height = height;
			this.fontManager = fontManager;
			this.env = env;
			this.buffer = buffer;
			this.drawDelay = drawDelay;
			
			stageCount = stages.size();
			lastStage = stages.get(stageCount-1);
			stage = 0;
			effectIterator = null;
			stageIterator = stages.get(0).frameIterator(width, height, buffer, fontManager, env, drawDelay);
		}
		
		
		public boolean hasNext() {
			// While a later stage remains, more frames are always available.
			if (stage < (stageCount-1)) {
				return true;
			}
			// This is the last stage... if the transition effect is 0, then we are done if 
			// the current stage iterator has no next. If we have a transition effect, we are
			// not done until we have also finished applying the effect.
			if (lastStage.getTransitionEffect() == 0) {
				if (stage == (stageCount-1))
					return stageIterator.hasNext();
				else 
					return false;
			}
			
			// only the last stage at effectIterator == null is finished.
			if (stage == stageCount-1) {
				// A last stage with an effect never ends the stream by itself; after stage passes
				// the last index, only the effect iterator's frames remain.
				return true;
			} else if (effectIterator != null) {
				return effectIterator.hasNext();
			} else {
				return false;
			}
		}

		public DisplayFrame next() {
			// is there a transition effect going on right now?
			if (effectIterator != null && effectIterator.hasNext()) {
				return effectIterator.next();
			} 
			
			if (effectIterator != null) {
				effectIterator = null;
				return nextStageFrame;
			}
			
			if (stageIterator.hasNext()) {
				nextStageFrame = stageIterator.next();
				lastStageFrame = nextStageFrame;
				return nextStageFrame;
			}
			
			if (stage < stageCount) {
				// The modulo wraps to stage 0 after the last stage, so the last stage's transition
				// leads into the first stage's opening frame.
				stageIterator = stages.get((stage+1) % stageCount).frameIterator(width, height, buffer, fontManager, env, drawDelay);
				lastStageFrame = nextStageFrame;
				nextStageFrame = stageIterator.next();
				effectIterator = stages.get(stage).effectFrameIterator(lastStageFrame, nextStageFrame);
				stage++;
				return next();
			}
			
			return null;
		}

		public void remove() {
			// do nothing
		}
	};


	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		
		if (!(o instanceof Sequence)) {
			return false;
		}

		Sequence s = (Sequence) o;
		
		// Stages and blocks are compared position by position, so the same contents in another
		// order are not equal.
		if (!title.equals(s.getTitle())) {
			return false;
		}
		
		SequenceStage[] s_stages = s.getStages();
		if (stages.size() != s_stages.length) {
			return false;
		}
		Sequence[] s_blocks = s.getDataBlocks();
		if (blocks.size() != s_blocks.length) {
			return false;
		}
		
		for (int i=0; i<stages.size(); i++) {
			if (!stages.get(i).equals(s_stages[i])) {
				return false;
			}
		}
		
		for (int i=0; i<blocks.size(); i++) {
			if (!blocks.get(i).equals(s_blocks[i])) {
				return false;
			}
		}
		
		// Annotations are compared as a set of members with equal counts, not in order; each of
		// ours has to equal some annotation of theirs.
		Annotation[] s_annotations = s.getAnnotations();
		if (annotations.size() == 0 && s_annotations.length == 0) 
			// both are empty, they are equal.
			return true;
		
		if (annotations.size() != s_annotations.length)
			return false;
		
		for (Annotation a : annotations) {
			boolean found = false;
			for (Annotation b : s_annotations) {
				if (a.equals(b)) 
					found = true;
			}
			if (!found)
				return false;
		}
		

		return true;
	}


	@Override
	public String getMessageText() {
		StringBuilder sb = new StringBuilder();
		
		// Joins each stage's target text with " | "; no stages gives an empty string, because stop
		// is -1 and the loop does not run.
		int stop = stages.size()-1;
		for (int i=0; i<=stop; i++) {
			SequenceStage s = stages.get(i);
			sb.append(s.getTarget().getMessageText());
			if (i<stop) {
				sb.append(" | ");
			}
		}
		
		return sb.toString();
	}

	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For title "T" and stage texts "A" and "B", this yields {"T": A / B}.
		sb.append("{\"");
		sb.append(title);
		sb.append("\": ");
		
		int stop = stages.size()-1;
		for (int i=0; i<=stop; i++) {
			SequenceStage s = stages.get(i);
			sb.append(s.getTarget().getMessageText());
			if (i<stop) {
				sb.append(" / ");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) {
		return null;
	}


	@Override
	public String debugAsText() {
		// Builds the same text as toString.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append(title);
		sb.append("\": ");
		
		int stop = stages.size()-1;
		for (int i=0; i<=stop; i++) {
			SequenceStage s = stages.get(i);
			sb.append(s.getTarget().getMessageText());
			if (i<stop) {
				sb.append(" / ");
			}
		}
		sb.append("}");
		return sb.toString();
	}
}  // end class SequenceBuffer
