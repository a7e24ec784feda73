package com.seltanex.util;

import com.seltanex.formats.Annotation;

/**
 * Callback that receives the edited annotations (special effects) of a message and of its page.
 * Both arrays are null when the edit was cancelled.
 */
public interface AnnotationRequester {

	public boolean handleRequestedAnnotations(Annotation[] message, Annotation[] page);

}
