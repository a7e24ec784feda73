/*
 * Hands a message for a unit or user to the handler's setMessage; the message travels as a binary
 * blob, with the query, override and library flags alongside it.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MsgSetMessage extends CarrierControlPacket {
	public static final int ID = 34;
	private static final String LOG_ID = "MSG_SET_MESSAGE";
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.setMessage(this); }	

	public boolean query;
	public boolean insertIntoUserLibrary = false;
	public String unitID;
	public String userID;
	public boolean override;
	
	// Blob
	public transient Sequence message;

	@Override public boolean needBinaryBlob() { return true; }
	@Override public void readBinaryBlob(byte[] blob) {
		if(blob.length == 0) {
			message = null;
			return;
		}
		try(DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob))) {
			// The first byte picks the type, 0 for Message and anything else for NestedSequence;
			// on IOException the warning is logged and message keeps its earlier value.
			int type = in.readByte();
			if (type == 0)
				message = new Message(in);
			else 
				message = new NestedSequence(in);
		} catch(IOException ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	@Override public byte[] getBinaryBlob() {
		if(message != null) {
			try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				DataOutputStream dout = new DataOutputStream(out);
				message.write(dout, -1);
				return out.toByteArray();
			} catch(Exception ex) {
				Log.warn(LOG_ID, ex);
				return new byte[0];
			}
		} else {
			// An empty blob stands for no message, matching readBinaryBlob, which sets message to
			// null for zero bytes; a failed write above also yields it.
			return new byte[0];
		}
	}
	
	@Override public String toString() {
		return "{" + unitID + ", " + userID + ", " + query + ", " + override + ", " + insertIntoUserLibrary + ": " + message + "}";
	}
}
