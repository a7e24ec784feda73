package com.seltanex.protocols.arrowboard;

/**
 * Every method does nothing by default; a subclass overrides the ones it needs.
 */
public class ArrowBoardPacketHandler {
	public void pattern(MsgPattern msg) { }
	public void intensityControl(MsgIntensityControl msg) { }
	public void arrowBoardError(MsgArrowBoardError msg) { }
}
