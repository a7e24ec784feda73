/*
 * Declares a set of board-event callbacks, each taking the event's data as arguments and each with
 * an empty body, so an unoverridden event is silently dropped. The only state is the communicator
 * reference and a flag, both set in the constructor; no method reads or changes them, so callbacks
 * can be invoked in any order and any number of times. Several events come in overloaded pairs or
 * triples that differ only in argument types, letting a subclass choose which form of the data to
 * handle.
 */
package com.seltanex.commandcenter;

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
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgForeignSensorData;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.protocols.solarnetcontrol.MsgUnitFeatures;
import com.seltanex.protocols.solarnetcontrol.MsgUnitIsSmartZoneSensor;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import java.awt.Color;
import java.awt.Rectangle;
import com.seltanex.render.DisplayFont;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.GpsPosition;

import java.util.TimeZone;

/**
 * Callback base for board events; every method is an empty default, so subclasses override only
 * the events they care about.
 */
public abstract class MessageBoardManager {
	/**
	 * Public and not final, so it can be reassigned after construction; nothing here uses it, and
	 * whatever the constructor received, including null, is stored unchecked.
	 */
	public MessageBoardCommunicator communicator;
	/**
	 * Whether callbacks are meant to be delivered on the Swing event thread; stored here and only
	 * read by callers.
	 */
	public final boolean invokeInSwingThread;

	/**
	 * Only stores its two arguments; it neither connects nor registers with the communicator.
	 */
	public MessageBoardManager(MessageBoardCommunicator comm, boolean invokeInSwing) {
		communicator = comm;
		invokeInSwingThread = invokeInSwing;
	}

	public void connectionChanged(boolean connected) {
	}

	public void connectionStatus(MsgUnitConnected msg) {
	}

	public void message(String library, Sequence message) {
	}

	public void noSuchMessage(String library, String message) {
	}

	public void librarianError(int errorCode, String encodedForm) {
	}

	public void nowPlaying(int boardId, Sequence message) {
	}

	public void pattern(int id) {
	}

	public void batteryVoltage(double vpc) {
	}

	/**
	 * Overloaded with the double form below; a subclass overriding one does not receive calls made
	 * to the other.
	 */
	public void projectedRuntime(String formattedForDisplay) {
	}

	public void projectedRuntime(double runtimeMinutes) {
	}

	public void operationStatus(int id, int status) {
	}

	/**
	 * The two-argument form is separate from the three-argument one that adds a highlight colour,
	 * so overriding one leaves the other empty.
	 */
	public void statusDescription(String description, int type) {
	}

	/** The unit's status text, its severity and the colour to show it in. */
	public void statusDescription(String description, int severity, Color highlightColor) {
	}

	public void characterCells(Rectangle[][] cells) {
	}

	public void compassReading(double bearing) {
	}

	public void digiRadioModemFunctional(boolean portWasUpdated) {
	}

	public void dopplerRadar(MsgUnitFeatures msg) {
	}

	/**
	 * One form takes the whole message, the other already-extracted fields; each must be
	 * overridden on its own.
	 */
	public void lostPower(MsgLostPower msg) {
	}

	public void lostPower(long time, double lowVoltage) {
	}

	public void recoveryRebootPerformedByUnit(String reason) {
	}

	public void solarTrakUnitData(MsgSolarTrakUnitData msg) {
	}

	public void foreignSensorUnitData(MsgForeignSensorData msg) {
	}

	public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket commandPacket) {
	}

	public void temporaryMessage(int librarianId, String library, String title, int duration) {
	}

	public void unitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg) {
	}

	/**
	 * Position arrives either as text or as a GpsPosition; the overloads are independent.
	 */
	public void position(String position) {
	}

	public void position(GpsPosition position) {
	}

	/**
	 * History arrives either as plain doubles or as records; overriding one form does not cover
	 * the other.
	 */
	public void batteryHistory(double [] history) {
	}

	public void batteryHistory(AverageDailyVoltageRecord [] record) {
	}

	public void defaultNTCIPMultiFont(int fontId) {
	}

	public void photocellReading(int value) {
	}

	public void photocellLimits(int low, int high) {
	}

	/**
	 * The value is passed through as given; nothing here converts units.
	 */
	public void temperature(double tempF) {
	}

	/**
	 * Uptime, runtime and lifetime runtime below are all long millisecond counts, so callers can
	 * pass large totals without int overflow.
	 */
	public void uptime(long uptimeMilliseconds) {
	}

	public void runtime(long runtimeMilliseconds) {
	}

	public void lifetimeRuntime(long lifetimeRuntimeMilliseconds) {
	}

	/**
	 * The time zone travels with the millisecond value, so a receiver can render local time
	 * without assuming the default zone.
	 */
	public void currentTime(long currentTimeMilliseconds, TimeZone tz) {
	}

	public void signDescription(int boardIndex, int boardWidth, int boardHeight, int frameDelay, int bitsPerPixel, int bitsPerColor) {
	}

	public void flashingBeaconsOn(boolean state) {
	}

	public void configurationVariable(String variable, String value) {
	}

	public void libraryList(String library, String[] messages) {
	}

	public void passthroughInfoProtocolPacket(InfoPacket packet) {
	}

	public void passthroughSourceProtocolPacket(EventsPacket packet) {
	}

	public void passthroughSchedulerProtocolPacket(SchedulerPacket packet) {
	}

	public void passthroughLibrarianProtocolPacket(LibrarianPacket packet) {
	}

	public void passthroughDisplayProtocolPacket(DisplayDriverPacket packet) {
	}

	public void fontList(String[] list) {
	}

	/**
	 * The digest array is received as is; a subclass that keeps it may need its own copy if the
	 * sender reuses the buffer.
	 */
	public void fontsDigest(byte[] digest) {
	}

	public void fontsDescription(InfoFontsDescriptionPacket desc){
	}

	public void font(DisplayFont font) {
	}

	public void pixelFailureReport(PixelFailureReportPacket report) {
	}

	public void energyData(double batteryVoltage,
						   double ampsConsumed,
						   double solarVoltage,
						   double solarAmperage) {
	}

	public void energyReport(InfoEmsDataLogPacket report) {
	}

	public void sensorLogs(InfoSensorLogPacket report) {
	}

	public void overrideMessage(int priority, String message) {
	}

	public void schedule(int boardId, Schedule schedule) {
	}

	public void scheduleCanceled(int scheduleId, Schedule schedule) {
	}

	public void defaultMessage(int signNumber, String message) {
	}

	public void arrowBoardIntensityControl(int intensityControl) {
	}

	public void debugLogs(InfoDebugLogPacket packet) {
	}

	public void ntcipStatus(boolean status) {
	}

	/**
	 * Three overloads share this name; Java picks one at compile time from the argument's declared
	 * type, so a call made with a supertype reference does not reach these.
	 */
	public void sourceDescription(EventsEventDescriptionPacket packet) {
	}

	public void sourceDescription(EventsTextSourceInformationPacket packet) {
	}

	public void sourceDescription(EventsGraphicsSourceInformationPacket packet) {
	}

	public void listOfLibraries(String[] libraryNames) {
	}

	public void softwareVersion(String dateVersion) {
	}

	public void messageDeleted(String libraryName, String messageName) {
	}

	public void adaptiveBlankingLevel(int level) {
	}

	public void unitID(long id) {
	}

	public void ntcipCommunityString(String value) {
	}

	public void baseNtcipUnitData(String make, String model, String version) {
	}

	public void transportType(String type) {
	}

	public void scheduleList(int signNumber, SchedulerPacket[] schedules) {
	}

	public void messageBoardType(String type) {
	}

	public void fontSetId(int fontSetId) {
	}

	public void antennaHistory(MsgAntennaHistory msg) {
	}

	public void radarBinary(InfoRadarBinaryPacket packet) {
	}

	public void batteryInfo(MsgBatteryInfo batteryInfo) {
	}

	/**
	 * Takes no arguments, so a subclass learns only that something arrived, not what.
	 */
	public void dataReceived() {
	}

}
