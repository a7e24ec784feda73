package com.seltanex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthCredentialTest
{
    private File accounts;

    @Before
    public void useTemporaryAccounts() throws Exception
    {
        accounts = File.createTempFile("accounts", ".txt");
        accounts.delete();
        System.setProperty("seltanex.accounts", accounts.getPath());
    }

    @After
    public void cleanUp()
    {
        accounts.delete();
        System.clearProperty("seltanex.accounts");
    }

    /** Without console accounts anyone gets in with full rights; once one exists, only its password does. */
    @Test
    public void consolePasswordsDecideLoginAndLevel() throws Exception
    {
        assertFalse(AuthCredential.requireLogin());
        assertEquals(AuthCredential.ADMINISTRATOR, AuthCredential.authenticate(null).level);

        AuthCredential.addNewUser("", "1234", AuthCredential.SUPERVISOR);
        assertTrue(AuthCredential.requireLogin());
        assertNull(AuthCredential.authenticate("9999"));
        AuthCredential c = AuthCredential.authenticate("1234");
        assertEquals(AuthCredential.SUPERVISOR, c.level);
        assertEquals("supervisor", AuthCredential.getCredentialName(c));
        assertTrue(c.canControlNTCIP());

        AuthCredential.deleteUser(AuthCredential.getAccounts(AuthCredential.SUPERVISOR)[0]);
        assertFalse(AuthCredential.requireLogin());
    }

    /** Network accounts are replaced by name and keep their roles and annotations in the file. */
    @Test
    public void updateUserReplacesNamedAccount() throws Exception
    {
        AuthCredential.updateUser("ops", "a", new String[] { "user" }, new String[] { "zone" }, new String[] { "north" });
        AuthCredential.updateUser("ops", "b", new String[] { "admin" }, new String[] { "zone" }, new String[] { "south" });

        AuthCredential.Pass[] all = AuthCredential.getAccounts();
        assertEquals(1, all.length);
        AuthCredential.Pass p = AuthCredential.getAccount("ops");
        assertEquals("b", p.password);
        assertEquals(AuthCredential.ADMINISTRATOR, p.permissionLevel);
        assertEquals("south", p.annotations[0]);
        // a named account does not make the console ask for a password
        assertFalse(AuthCredential.requireLogin());
    }
}
