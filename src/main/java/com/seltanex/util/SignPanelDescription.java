package com.seltanex.util;

import org.mongodb.morphia.annotations.Embedded;

@Embedded
public final class SignPanelDescription {
	public int			boardWidth			= -1;
	/**
	 * Height of each frame in pixels.
	 */
	public int			boardHeight			= -1;
	public int 			frameDelay;
	/**
	 * This is the total number of bits per pixel.
	 */
	public int			bitsPerPixel;
	/**
	 * Bits to represent each color component.
	 */
	public int			bitsPerColor;

	/**
	 * Compares all five fields; hashCode is not overridden to match.
	 */
	public boolean equals(Object other) {

		if(!(other instanceof SignPanelDescription))
			return false;
		
		SignPanelDescription o = (SignPanelDescription)other;
		
		if(this.boardWidth == o.boardWidth &&
				this.boardHeight == o.boardHeight &&
				this.frameDelay == o.frameDelay &&
				this.bitsPerPixel == o.bitsPerPixel &&
				this.bitsPerColor == o.bitsPerColor) {
			return true;
		}
		
		return false;
	}
}
