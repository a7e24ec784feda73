/*
 * Watches a message board's currently playing sequence title, or an arrow board's pattern, and
 * sends a notice through the inherited notify whenever the shown value differs from the one last
 * seen.
 */
package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;
import com.seltanex.util.ArrowBoardPatterns;

import org.mongodb.morphia.annotations.Entity;

@Entity("notifications")
public class MessageChangedCondition extends NotificationCondition
{
	/**
	 * The start values "" and -1 mean the first real title or pattern seen counts as a change.
	 */
	public String lastDisplayedMessage = "";
	public int lastDisplayedPattern    = -1;
	
	public MessageChangedCondition()
	{
		notificationTypeID = "Message Changes";
	}
	
	public MessageChangedCondition(boolean mobile)
	{
		if (mobile) {
			notificationTypeID = "M Message Changes";
		}
		else {
			notificationTypeID = "Message Changes";
		}
	}
	
	@Override
	void evaluate(Asset asset, boolean fetchDataIfNecessary)
	{
		if (asset instanceof MessageBoard) {
			MessageBoard messageBoard = (MessageBoard) asset;
			Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(0, fetchDataIfNecessary);
			// When no sequence is known, the last title is kept, so nothing is sent for a board
			// that cannot report.
			if (currentlyPlaying == null)
				return;
		
			String currentTitle = currentlyPlaying.getTitle();
			if (!lastDisplayedMessage.equals(currentTitle)) {
				lastDisplayedMessage = currentTitle;
				notify(asset, " now showing " + currentTitle, 0);
			}
		}
		if (asset instanceof ArrowBoard) {
			int pattern = ((ArrowBoard)asset).getPattern();
			if (pattern != lastDisplayedPattern) {
				lastDisplayedPattern = pattern;
				notify(asset, " now showing " + ArrowBoardPatterns.PATTERN_NAMES[pattern], 0);
			}
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		return o instanceof MessageChangedCondition && super.equals(o);
	}
}
