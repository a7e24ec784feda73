package com.seltanex.util;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;
import com.seltanex.scheduler.Schedule;

import java.util.Calendar;
import java.util.Set;

import javax.swing.JComponent;

/**
 * The user interface a component works in: it shows text, choices and progress to the user, and
 * opens the editors (messages, images, effects, schedules, strings) whose results come back
 * through the *Requester callbacks.
 */
public interface MediaFetcher {

	/* Schedules. */
	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c);

	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r);

	/* Messages and their parts. */
	public void getNewSequence(String prompt, SequenceRequester r);

	public void getSequence(String prompt, SequenceRequester r, Sequence sequence);

	public void getLibrarySequence(String prompt, SequenceRequester r);

	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects,
			AnnotationRequester r, LineEffectsRequester ler);

	public void getLineEffects(LineEffects defaults, LineEffectsRequester r);

	public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps);

	public void getImage(String prompt, ImageRequester r, Image image);

	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds);

	/* Strings. */
	public void getString(String prompt, TextRequester r, String text);

	public void getString(JComponent parent, String prompt, TextRequester r, String text);

	public void getMultiString(String prompt, TextRequester r);

	public void getDynamicString(String prompt, TextRequester r, String ds);

	public void getLongString(String prompt, TextRequester r);

	public void getTextAreaBlock(String prompt);

	/* Presentation. */
	public boolean useTooltips();

	public boolean framed();

	public void showText(String text);

	public void showTemporaryText(String text);

	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r);

	/**
	 * Starts a progress display running from 0 to max and returns its id.
	 */
	public int initializeProgressDisplay(String label, int max);

	public void displayProgress(int progress);

	public void clearProgress();

	public void clearProgress(int id);

	/**
	 * Fills sizes (at least three entries) with the pixel sizes used to draw a board of the given
	 * size: sizes[0] for the main preview, sizes[1] and sizes[2] for the smaller ones.
	 */
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing);

	/**
	 * Asks the user whether the named sequence should be displayed now as an override schedule.
	 */
	public void askToSetOverrideSchedule(String sequenceTitle, boolean initiateProgressDisplay);

}
