package com.seltanex.solarnet;

import static org.junit.Assert.assertTrue;

import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sign controller (started in this JVM by the sign part's SignControllerFixture, on TCPMUX port
 * 1 with its stand-ins) is registered as a message board; the server connects to it as a unit,
 * and a client that selects the unit through the server is told that it is connected.
 */
public class SignThroughServerTest
{
	static String signPassword;

	@BeforeClass
	public static void start() throws Exception
	{
		ServerFixture.start();
		Class<?> fixture = Class.forName("com.seltanex.display.SignControllerFixture");
		Method start = fixture.getDeclaredMethod("start");
		start.setAccessible(true);
		start.invoke(null);
		Field pw = fixture.getDeclaredField("ROOT_PASSWORD");
		pw.setAccessible(true);
		signPassword = (String) pw.get(null);
	}

	@Test
	public void serverConnectsToTheSignForItsClient() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			MsgCreateUnit unit = new MsgCreateUnit();
			unit.assetType = 0;
			unit.name = "Sign 1";
			unit.connectionType = "secure";
			unit.connectionAddress = "127.0.0.1:1";
			unit.password = signPassword;
			unit.active = true;
			root.send(unit);
			MsgResponse created = root.next(MsgResponse.class);
			assertTrue(created.reason, created.success);

			boolean connected = false;
			long end = System.currentTimeMillis() + 120_000;
			while (!connected && System.currentTimeMillis() < end) {
				MsgSetCurrentUnit select = new MsgSetCurrentUnit();
				select.unitID = created.reason;
				root.send(select);
				connected = root.next(MsgUnitConnected.class).connected;
				if (!connected)
					Thread.sleep(3000);
			}
			assertTrue("the server did not connect to the sign", connected);
		}
	}
}
