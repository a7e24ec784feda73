package com.seltanex.solarnet;

import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.SolarNetLogin;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.solarnet.messages.MsgLoginResponse;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client of the server's application port (2001) built the way the SmartzoneMonitor does it:
 * a DirectConnectionManager connection, the JSON login (net.SolarNetLogin), then a
 * SecureProtocol with the SolarNet control protocol on channel 4. Answers are queued.
 */
final class SolarNetTestClient implements AutoCloseable
{
	final LinkedBlockingQueue<SolarNetControlMessage> received = new LinkedBlockingQueue<>();
	/** Packets of the info channel (unit data the server passes on). */
	final LinkedBlockingQueue<InfoPacket> infoReceived = new LinkedBlockingQueue<>();
	/** The unit's display sizes the server passes on. */
	final LinkedBlockingQueue<CapabilitiesPacket> capabilities = new LinkedBlockingQueue<>();
	final EmbededInfoProtocol info;
	/** Answers of the librarian channel (insertion acknowledgements and errors). */
	final LinkedBlockingQueue<LibrarianPacket> librarianReceived = new LinkedBlockingQueue<>();
	final EmbededLibrarianProtocol librarian;
	final MsgLoginResponse login;
	private final DirectConnectionManager cm;
	final SecureProtocol sp;
	private final SolarNetControlProtocol control;

	SolarNetTestClient(String organization, String username, String password) throws Exception
	{
		cm = new DirectConnectionManager("127.0.0.1", 5, null, false);
		cm.start();
		cm.connect(null);
		sp = new SecureProtocol(cm, false, true);
		control = new SolarNetControlProtocol(sp, 4);
		sp.setSolarNetControlProtocol(control);
		// The unit channels a client has, which the server uses once a unit is selected.
		sp.setControlProtocol(new ControlProtocol(sp, 0));
		info = new EmbededInfoProtocol(sp, 1);
		info.addListener(new InfoPacketHandler() { // the info channel only reads with a listener
			@Override public void fontsDescriptionPacket(InfoFontsDescriptionPacket p) { infoReceived.add(p); }
			@Override public void fontPacket(InfoFontPacket p) { infoReceived.add(p); }
			@Override public void configurationPacket(InfoConfigurationPacket p) { infoReceived.add(p); }
		});
		sp.setInfoProtocol(info);
		librarian = new EmbededLibrarianProtocol(sp, 2);
		librarian.addListener(new LibrarianPacketHandler() {
			@Override public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) { librarianReceived.add(p); }
			@Override public void errorPacket(LibrarianErrorPacket p) { librarianReceived.add(p); }
		});
		sp.setLibrarianProtocol(librarian);
		sp.setSourceProtocol(new EmbededSourceProtocol(sp, 3));
		EmbededDisplayDriverProtocol display = new EmbededDisplayDriverProtocol(sp, 16);
		display.addListener(new PacketHandler() {
			@Override public void capabilitiesPacket(CapabilitiesPacket p) { capabilities.add(p); }
		});
		sp.setDisplayDriverProtocol(display, 0);
		sp.setSchedulerProtocol(new EmbededSchedulerProtocol(sp, 32, new SchedulerPacketHandler() { }), 0);
		control.addListener(new SolarNetControlPacketHandler() {
			@Override public void handlePacket(MsgResponse msg) { received.add(msg); }
			@Override public void organizationList(MsgOrganizationList msg) { received.add(msg); }
			@Override public void userList(MsgUserList msg) { received.add(msg); }
			@Override public void unitList(MsgUnitList msg) { received.add(msg); }
			@Override public void findUnit(MsgFindUnit msg) { received.add(msg); }
			@Override public void executionRecord(MsgExecutionRecord msg) { received.add(msg); }
			@Override public void reportConnectedness(MsgReportConnectedness msg) { received.add(msg); }
			@Override public void connectedToUnit(MsgUnitConnected msg) { received.add(msg); }
			@Override public void libraryDescription(MsgLibraryDescription msg) { received.add(msg); }
			@Override public void font(MsgFont msg) { received.add(msg); }
			@Override public void itsDataSources(MsgItsDataSources msg) { received.add(msg); }
			@Override public void sensorHistory(MsgSensorHistory msg) { received.add(msg); }
			@Override public void sensorArchive(MsgSensorArchive msg) { received.add(msg); }
		});
		ConnectionManagerConnection c = cm.getConnection(2001);
		login = SolarNetLogin.connect(sp, c, organization, username, password, "test");
		if (login.success) {
			Thread t = new Thread(sp::run, "test-client");
			t.setDaemon(true);
			t.start();
		}
	}

	void send(SolarNetControlMessage m) throws Exception
	{
		control.sendMessage(m);
	}

	/** The next answer of the given type (others are skipped), waiting up to 30 s. */
	<T extends SolarNetControlMessage> T next(Class<T> type) throws Exception
	{
		return next(type, 30000);
	}

	<T extends SolarNetControlMessage> T next(Class<T> type, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			SolarNetControlMessage m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (type.isInstance(m))
				return type.cast(m);
		}
		throw new AssertionError("no " + type.getSimpleName() + " from the server");
	}

	/** The next info packet of the given type, waiting up to 30 s. */
	<T extends InfoPacket> T nextInfo(Class<T> type) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			InfoPacket p = infoReceived.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (type.isInstance(p))
				return type.cast(p);
		}
		throw new AssertionError("no " + type.getSimpleName() + " from the server");
	}

	/** The next librarian answer, waiting up to 60 s. */
	LibrarianPacket nextLibrarian() throws Exception
	{
		LibrarianPacket p = librarianReceived.poll(60, TimeUnit.SECONDS);
		if (p == null)
			throw new AssertionError("no librarian answer from the server");
		return p;
	}

	@Override
	public void close()
	{
		try {
			sp.dispose();
		} catch (Exception ignore) {
		}
		try {
			cm.disconnect();
		} catch (Exception ignore) {
		}
	}
}
