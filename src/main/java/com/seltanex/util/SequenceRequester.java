package com.seltanex.util;

import com.seltanex.formats.Sequence;

/**
 * Callback that receives a sequence (message) composed, edited or chosen in answer to a request.
 */
public interface SequenceRequester {

	/**
	 * Called with the requested sequence, or null when the request was cancelled. Returns true
	 * when the sequence was accepted, false when it was refused and the editor should stay open.
	 */
	public boolean handleRequestedSequence(Sequence sequence);

}
