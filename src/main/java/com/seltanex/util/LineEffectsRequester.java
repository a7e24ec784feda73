package com.seltanex.util;

import com.seltanex.formats.LineEffects;

/**
 * Callback that receives edited line effects.
 */
public interface LineEffectsRequester {

	public void handleLineEffects(LineEffects lineEffects);

}
