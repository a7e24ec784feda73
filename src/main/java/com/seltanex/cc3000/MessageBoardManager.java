/*
 * Defines a base type in which every member is an empty instance method that takes board data such
 * as power, energy, schedules, fonts, libraries and raw protocol packets. A subclass overrides
 * only the methods it cares about and inherits a do-nothing body for the rest. Because the class
 * is abstract but has no abstract members, it cannot be created directly, yet a subclass need
 * implement nothing. The constructor fixes one flag and stores a communicator, and none of the
 * methods shown reads either.
 */
package com.seltanex.cc3000;

import com.seltanex.formats.Sequence;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.render.DisplayFont;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.GpsPosition;

import java.util.TimeZone;

public abstract class MessageBoardManager
{
	/**
	 * Final, so it is fixed for the life of the object. Nothing in this class reads it, so what it
	 * selects depends wholly on the code that does.
	 */
	public final boolean invokeInSwingThread;
	
	/**
	 * Public and non-final, so other code may replace the communicator after construction. It
	 * holds whatever the constructor was given, including null.
	 */
	public MessageBoardCommunicator communicator;

	/**
	 * Stores both arguments exactly as given, without any checks.
	 */
	public MessageBoardManager(MessageBoardCommunicator communicator, boolean invokeInSwingThread)
	{
		this.communicator = communicator;
		this.invokeInSwingThread = invokeInSwingThread;
	}

	public void connectionChanged(boolean connected)
	{
	}

	public void connectionStatus(MsgUnitConnected msg)
	{
	}

	public void lostPower(MsgLostPower msg)
	{
	}

	public void message(String libraryName, Sequence message)
	{
	}

	public void noSuchMessage(String libraryName, String messageName)
	{
	}

	public void librarianError(int code, String error)
	{
	}

	public void nowPlaying(int boardNumber, Sequence message)
	{
	}

	public void pattern(int pattern)
	{
	}

	public void batteryVoltage(double voltage)
	{
	}

	/**
	 * Overloaded with the double form below. Overriding one does not cover the other, and which
	 * one runs is chosen from the static type of the argument at the call site.
	 */
	public void projectedRuntime(String runtime)
	{
	}

	public void projectedRuntime(double runtime)
	{
	}

	public void operationStatus(int which, int status)
	{
	}

	public void statusDescription(String status, int severity)
	{
	}

	/**
	 * The same overload rule applies as for projectedRuntime: a subclass that wants both the text
	 * and the GpsPosition forms must override both.
	 */
	public void position(String text)
	{
	}

	public void position(GpsPosition position)
	{
	}

	public void batteryHistory(double[] history)
	{
	}

	public void photocellReading(int reading)
	{
	}

	public void photocellLimits(int lower, int higher)
	{
	}

	public void temperature(double tempF)
	{
	}

	public void uptime(long uptime)
	{
	}

	public void runtime(long runtime)
	{
	}

	public void lifetimeRuntime(long runtime)
	{
	}

	public void currentTime(long time, TimeZone timezone)
	{
	}

	public void signDescription(int boardIndex, int boardWidth, int boardHeight, int frameDelay, int bitsPerPixel, int bitsPerColor)
	{
	}

	public void flashingBeaconsOn(boolean on)
	{
	}


	public void configurationVariable(String id, String value)
	{
	}

	public void libraryList(String library, String[] items)
	{
	}

	/**
	 * Each passthrough method takes one protocol's packet type. A subclass can therefore watch raw
	 * traffic for a single protocol by overriding just that method.
	 */
	public void passthroughInfoProtocolPacket(InfoPacket p)
	{
	}
	public void passthroughSourceProtocolPacket(EventsPacket p)
	{
	}
	public void passthroughSchedulerProtocolPacket(SchedulerPacket p)
	{
	}
	public void passthroughLibrarianProtocolPacket(LibrarianPacket p)
	{
	}
	
	public void passthroughDisplayProtocolPacket(DisplayDriverPacket p)
	{
	}

	public void fontList(String[] list)
	{
	}
	public void fontsDigest(byte[] digest)
	{
	}
	public void fontsDescrption(InfoFontsDescriptionPacket desc)
	{
	}
	public void font(DisplayFont font)
	{
	}

	public void pixelFailureReport(PixelFailureReportPacket report)
	{
	}
	public void energyData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage)
	{
	}
	public void energyReport(InfoEmsDataLogPacket report)
	{
	}
	public void overrideMessage(int which, String title)
	{
	}
	public void schedule(int which, Schedule schedule)
	{
	}
	public void scheduleCanceled(int which, Schedule schedule)
	{
	}
	public void defaultMessage(int which, String title)
	{
	}
	public void arrowBoardIntensityControl(int i)
	{
	}
	
	public void debugLogs(InfoDebugLogPacket p)
	{
	}

	public void ntcipStatus(boolean ntcipActive)
	{
	}

	/**
	 * Three overloads, one per events packet class. Overriding one of them leaves the other two
	 * empty.
	 */
	public void sourceDescription(EventsEventDescriptionPacket p)
	{
	}
	public void sourceDescription(EventsTextSourceInformationPacket p)
	{
	}
	public void sourceDescription(EventsGraphicsSourceInformationPacket p)
	{
	}

	public void listOfLibraries(String[] list)
	{
	}

	public void softwareVersion(String version)
	{
	}

	public void messageDeleted(String libraryName, String messageName)
	{
	}
	/**
	 * Takes a long, so identifiers beyond the int range pass through unchanged.
	 */
	public void unitID(long id)
	{
	}
}
