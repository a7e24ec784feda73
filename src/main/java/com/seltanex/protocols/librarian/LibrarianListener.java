package com.seltanex.protocols.librarian;

/**
 * A librarian packet handler used by the GUIs' sequence choosers; it registers itself with
 * LibrarianProtocol.addListener and overrides the packets it waits for.
 */
public abstract class LibrarianListener extends LibrarianPacketHandler
{
	/** The protocol the listener is registered with (set by LibrarianProtocol.addListener). */
	protected LibrarianProtocol protocol;

	@Override
	public void setProtocolHandler(LibrarianProtocol protocol)
	{
		this.protocol = protocol;
	}
}
