/*
 * Declares a receiver that takes byte arrays and an output stream to use.
 */
package com.seltanex.util;

import java.io.OutputStream;

public interface DataConsumer
{
	public void consumeData(byte[] data);
	public void setOutput(OutputStream out);
}
