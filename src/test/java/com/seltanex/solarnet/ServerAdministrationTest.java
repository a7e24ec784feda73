package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.solarnet.messages.MsgCreateOrganization;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Administration through the SolarNet control protocol as root: an organization and a user
 * account are created and listed and the new user can log in; a
 * message board is created, listed and found by its address; the library's font family is set and
 * read back with the families the server offers.
 */
public class ServerAdministrationTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerFixture.start();
	}

	@Test
	public void organizationAndAccountAreCreatedAndListed() throws Exception
	{
		String orgID;
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);

			MsgCreateOrganization org = new MsgCreateOrganization();
			org.name = "Acme Works";
			org.enabled = true;
			org.comment = "test";
			org.enterprise = true;
			root.send(org);
			MsgResponse created = root.next(MsgResponse.class);
			assertTrue(created.reason, created.success);
			orgID = created.reason;

			root.send(org); // the same name again is refused
			MsgResponse again = root.next(MsgResponse.class);
			assertFalse(again.success);

			MsgCreateAccount acct = new MsgCreateAccount();
			acct.organization = orgID;
			acct.enabled = true;
			acct.username = "alice";
			acct.password = "alice-pw";
			acct.fullName = "Alice";
			acct.email = "alice@mailer.example";
			acct.canConfigureUnit = true;
			acct.canCreateMessages = true;
			root.send(acct);
			MsgResponse acctDone = root.next(MsgResponse.class);
			assertTrue(acctDone.reason, acctDone.success);

			root.send(new MsgGetOrganizationList());
			MsgOrganizationList list = root.next(MsgOrganizationList.class);
			assertTrue(Arrays.stream(list.organizations).anyMatch(o -> "Acme Works".equals(o.name) && orgID.equals(o.id)));
		}

		try (SolarNetTestClient alice = new SolarNetTestClient("Acme Works", "alice", "alice-pw")) {
			assertTrue(alice.login.explanation, alice.login.success);
			assertEquals(orgID, alice.login.organizationID);
		}
	}

	@Test
	public void unitIsCreatedListedAndFound() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);

			MsgCreateUnit unit = new MsgCreateUnit();
			unit.assetType = 0;
			unit.name = "Board 7";
			unit.description = "test board";
			unit.connectionType = "secure";
			unit.connectionAddress = "127.0.0.1:3001";
			unit.active = false; // not contacted by the server in this test
			root.send(unit);
			MsgResponse created = root.next(MsgResponse.class);
			assertTrue(created.reason, created.success);

			root.send(new MsgGetUnitList());
			MsgUnitList list = root.next(MsgUnitList.class);
			assertTrue(Arrays.stream(list.units).anyMatch(u -> "Board 7".equals(u.name)));

			MsgFindUnit find = new MsgFindUnit();
			find.ipAddress = "127.0.0.1:3001";
			root.send(find);
			MsgFindUnit found = root.next(MsgFindUnit.class);
			assertTrue(Arrays.toString(found.results), Arrays.stream(found.results).anyMatch(r -> r.contains("SolarTech.Board 7")));
		}
	}

	@Test
	public void libraryDescriptionFollowsTheLibrarySettings() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			String family = Fonts.FONT_FAMILIES[Fonts.FONT_FAMILIES.length - 1];

			MsgLibraryDescription set = new MsgLibraryDescription();
			set.query = false;
			set.width = 48;
			set.height = 27;
			set.fontFamily = family;
			root.send(set);

			String got = null;
			long end = System.currentTimeMillis() + 30_000;
			while (!family.equals(got) && System.currentTimeMillis() < end) {
				MsgLibraryDescription q = new MsgLibraryDescription();
				q.query = true;
				q.availableFontFamilies = true;
				root.send(q);
				MsgLibraryDescription answer;
				do {
					answer = root.next(MsgLibraryDescription.class);
				} while (answer.fontFamilies == null);
				assertEquals(Arrays.asList(Fonts.FONT_FAMILIES), Arrays.asList(answer.fontFamilies));
				got = answer.fontFamily;
			}
			assertEquals(family, got);

			// The plain query describes the library's sign panel: with no active full-matrix board
			// in the organization it is the default 48 x 27.
			MsgLibraryDescription panel = new MsgLibraryDescription();
			panel.query = true;
			root.send(panel);
			MsgLibraryDescription d;
			do {
				d = root.next(MsgLibraryDescription.class); // skips the answers to the queries above
			} while (d.fontFamilies != null);
			assertEquals(48, d.width);
			assertEquals(27, d.height);
		}
	}
}
