package com.seltanex.util;

import com.seltanex.formats.Image;

/**
 * Callback that receives an image created or edited in answer to a request.
 */
public interface ImageRequester {

	public void handleImage(Image image);

}
