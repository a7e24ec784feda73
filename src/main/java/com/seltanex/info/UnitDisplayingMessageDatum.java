package com.seltanex.info;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;

import java.io.IOException;

/**
 * The message the sign started showing.  It goes out at once, as a display notification on
 * the connectionless scheduler protocol, ahead of the batched data.
 */
public class UnitDisplayingMessageDatum extends UnitDatum
{
	private final String title;
	private final int flags;

	public UnitDisplayingMessageDatum(Sequence message, int flags)
	{
		dateTypeID = ID_DISPLAYING_MESSAGE;
		this.title = message == null ? "" : message.getTitle();
		this.flags = flags;
	}

	/** Sent right away. */
	public long getSendingWindow()
	{
		return 0;
	}

	@Override
	public boolean isConfigVariable()
	{
		return false;
	}

	@Override
	public boolean isHighPriority()
	{
		return true;
	}

	public String getConfigurationID()
	{
		return "Displaying Message";
	}

	public String getConfigurationValue()
	{
		return title;
	}

	@Override
	public void send(InfoProtocol ip, DisplayDriverProtocol dp, LibrarianProtocol lp, SchedulerProtocol sp, SourceProtocol srcp) throws IOException
	{
		if (sp != null)
			sp.displayNotification(flags, -1, title);
	}

	/** A newer displayed message makes this one obsolete. */
	public boolean isReplaceable(UnitDatum u)
	{
		return u instanceof UnitDisplayingMessageDatum;
	}

	public void replacing(UnitDatum d)
	{
	}
}
