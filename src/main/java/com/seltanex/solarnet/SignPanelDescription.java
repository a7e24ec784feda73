/*
 * Holds a sign panel's size, frame delay and colour depth, and Morphia stores it embedded in its
 * parent document. Width and height stay -1 until they are set.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Embedded;

@Embedded
public final class SignPanelDescription {
	public int boardWidth = -1;
	public int boardHeight = -1;
	
	public int frameDelay;
	public int bitsPerPixel;
	public int bitsPerColor;

	@Override
	public boolean equals(Object other) {
		// Null also fails this instanceof check and returns false.
		if (!(other instanceof SignPanelDescription)) {
			return false;
		}
		
		SignPanelDescription o = (SignPanelDescription) other;
		
		return boardWidth == o.boardWidth &&
		boardHeight == o.boardHeight &&
		frameDelay == o.frameDelay &&
		bitsPerPixel == o.bitsPerPixel &&
		bitsPerColor == o.bitsPerColor;
	}
}
