/*
 * Reconfigures each power unit as a radar speed display. It uploads five display sequences to the
 * unit's librarian, replaces old radar-triggered schedules with new ones keyed to speed bands, and
 * can set the radar units variable. The inner Manager is registered as a listener before the
 * schedule list is requested. When the list arrives, it removes terminated-event schedules whose
 * source is "Radar" and finishes a wait lock. processUnit waits on that lock after the uploads, so
 * the new schedules are inserted only once waitUntilFinished returns. The listener is removed
 * whether or not setup succeeds, and the method returns null on success or the error message on
 * failure.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.WaitLock;

public class ConfigureRadarSpeedTrailerAction extends MessageBoardAction
{
	public static final String LOG_ID = "CONFIG_RST";

	/**
	 * Seconds per frame of the normal sequence, multiplied by 1000 into milliseconds, so 0.5 gives
	 * 500 ms.
	 */
	private final double refreshRate;
	/**
	 * Seconds that each on and off stage of the flashing sequences lasts; 0.25 becomes a flashTime
	 * of 250 ms.
	 */
	private final double flashRate;
	private final boolean extremeAlternate;
	private final boolean extremeBlank;
	private final boolean extremeFlash;
	/**
	 * How far below speedLimit the normal band starts; with speedLimit 45 and underSpeed 10 the
	 * band is 35 to 45.
	 */
	private final int underSpeed;
	private final int speedLimit;
	/**
	 * Used two ways: as an offset above speedLimit that ends the flashing band, and as the literal
	 * number shown by RST_max_flashing.
	 */
	private final int extremeSpeed;
	/**
	 * Value for the "Radar Gun Units" variable; null skips sending it.
	 */
	private final String radarSpeedUnit;
	
	public ConfigureRadarSpeedTrailerAction(PowerUnit[] comms, double refreshRate, double flashRate,
		boolean extremeBlank, boolean extremeAlternate, boolean extremeFlash, 
		int underSpeed, int speedLimit, int extremeSpeed, String newRadarUnits)
	{
		super(comms);
		this.refreshRate = refreshRate;
		this.flashRate = flashRate;
		this.extremeAlternate = extremeAlternate;
		this.extremeBlank = extremeBlank;
		this.extremeFlash = extremeFlash;
		this.underSpeed = underSpeed;
		this.speedLimit = speedLimit;
		this.extremeSpeed = extremeSpeed;
		this.radarSpeedUnit = newRadarUnits;
	}

	@Override
	protected String processUnit(PowerUnit unit)
	{
		Manager m = new Manager(unit);
		LibrarianProtocol librarian = unit.communicator.getLibrarian();
		// Registered before requestScheduleList so the manager is already listening when the list
		// reply comes in.
		unit.communicator.addListener(m);

		try
		{
			unit.communicator.requestScheduleList(0);
			{
				SequenceBuffer buf;

				// Kept in default_message because this same buffer is later passed to
				// setDefaultMessage; buf is then reused for each following sequence.
				Sequence default_message = buf = new SequenceBuffer("RST Default");
				buf.addStage(new Message(new StaticString(""), "", 1000), 1000, 0);
				librarian.sendItem(buf);

				buf = new SequenceBuffer("RST_normal");
				// Shows the live <Radar> field in one stage lasting refreshRate seconds, converted
				// to milliseconds.
				buf.addStage(new Message(new DynamicString("<Radar>"), "", (int)(refreshRate * 1000)), (int)(refreshRate * 1000), 0);
				librarian.sendItem(buf);

				buf = new SequenceBuffer("RST_flashing");
				int flashTime = (int)(1000 * flashRate);
				// Two stages of flashTime each, radar value then empty text, so the reading
				// blinks.
				buf.addStage(new Message(new DynamicString("<Radar>"), "", flashTime), flashTime, 0);
				buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
				librarian.sendItem(buf);

				buf = new SequenceBuffer("RST_max_flashing");
				// Shows extremeSpeed as fixed text rather than the measured speed, blinking like
				// RST_flashing.
				buf.addStage(new Message(new StaticString(Integer.toString(extremeSpeed)), "", flashTime), flashTime, 0);
				buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
				librarian.sendItem(buf);

				// Must run before the stages below read m.panel1 and m.panel2, which are unset
				// until then.
				m.initAlternatingRectangles(unit.unitData.boardWidth, unit.unitData.boardHeight);
				buf = new SequenceBuffer("RST_alternating");
				buf.addStage(new Message(new Image(m.panel1, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
				// A 100 ms blank follows each half-board image, so one cycle lasts 2 * flashTime +
				// 200 ms.
				buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
				buf.addStage(new Message(new Image(m.panel2, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
				buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
				librarian.sendItem(buf);

				// Wait for the manager to delete old radar schedules.
				m.deletedLock.waitUntilFinished(30000L);

				// Now create the new schedules.
				Log.info(LOG_ID, "sending the new schedules");
				// default_message was uploaded to the librarian above before it is named as the
				// default here.
				unit.communicator.setDefaultMessage(0, default_message);

				// With speedLimit 45, underSpeed 10 and extremeSpeed 20 the bands are: normal
				// 35-45, flashing 46-65, extreme 66-999. The bands meet without gaps.
				Schedule s = new EventSchedule(30, "Radar", speedLimit - underSpeed, speedLimit, 0, "RST_normal");
				unit.communicator.insertSchedule(0, s);

				s = new EventSchedule(30, "Radar", speedLimit + 1, speedLimit + extremeSpeed, 0, "RST_flashing");
				unit.communicator.insertSchedule(0, s);

				// When both extremeFlash and extremeAlternate are set, two schedules cover the
				// same extreme band.
				if(extremeFlash)
				{
					s = new EventSchedule(30, "Radar", speedLimit + extremeSpeed + 1, 999, 0, "RST_max_flashing");
					unit.communicator.insertSchedule(0, s);
				}

				if(extremeAlternate)
				{
					s = new EventSchedule(30, "Radar", speedLimit + extremeSpeed + 1, 999, 0, "RST_alternating");
					unit.communicator.insertSchedule(0, s);
				}

				if (radarSpeedUnit != null)
				{
					unit.communicator.sendConfigurationVariable("Radar Gun Units", radarSpeedUnit);
				}
			}
		}
		catch (Exception | Error ex)
		{
			// Any Exception or Error ends this unit's setup, and its message becomes the result
			// reported for the unit.
			ex.printStackTrace();
			return ex.getMessage();
		}
		finally
		{
			// Runs on both success and failure, so the manager stops receiving events once this
			// unit is done.
			unit.communicator.removeListener(m);
		}

		return null;
	}

	/**
	 * Listener that clears old radar schedules once and holds the two half-board images for the
	 * alternating sequence.
	 */
	class Manager extends MessageBoardManager
	{
		boolean deleteSchedules = true;
		final WaitLock deletedLock = new WaitLock();
		PictureElement[][] panel1;
		PictureElement[][] panel2;

		Manager(PowerUnit u)
		{
			super(u.communicator, false);
		}

		@Override
		public void scheduleList(int which, SchedulerPacket[] schedules)
		{
			if (deleteSchedules) // Only do this once
			{
				// Cleared before the removals, so a later scheduleList call does nothing even if
				// this one throws.
				deleteSchedules = false;
				try
				{
					for (SchedulerPacket p: schedules)
					{
						// Only terminated-event packets whose schedule source is "Radar" are
						// removed; other schedules stay.
						if (p instanceof SchedulerTerminatedEventPacket)
						{
							Schedule s = p.getSchedule();
							if ("Radar".equals(s.getSourceID()))
							{
								communicator.removeSchedule(0, s);
							}
						}
					}
				}
				catch (Exception ex)
				{
					Log.warn(LOG_ID, ex);
				}
				finally
				{
					// In finally, so processUnit's wait is released even when a removal throws.
					deletedLock.finish(true);
				}
			}
		}

		/**
		 * Splits the board at width/2. For width 7, breakIndex 3 makes columns 0-2 one half and
		 * columns 3-6 the other. panel1 is white then black and panel2 the reverse, so alternating
		 * them swaps the lit side.
		 */
		private void initAlternatingRectangles(int width, int height)
		{
			int breakIndex = width/2;
			panel1 = new PictureElement[height][width];
			for(int i = 0; i < height; i++)
			{
				for(int j = 0; j < breakIndex; j++)
					panel1[i][j] = GrayscalePictureElement.WHITE;
				for(int j = breakIndex; j < width; j++)
					panel1[i][j] = GrayscalePictureElement.BLACK;
			}

			panel2 = new PictureElement[height][width];
			for(int i = 0; i < height; i++)
			{
				for(int j=0; j < breakIndex; j++)
					panel2[i][j] = GrayscalePictureElement.BLACK;
				for(int j= breakIndex; j < width; j++)
					panel2[i][j] = GrayscalePictureElement.WHITE;
			}
		}
	}

	@Override
	public String toString()
	{
		return "Configuring RST";
	}
}
