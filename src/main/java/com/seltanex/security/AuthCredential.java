package com.seltanex.security;

import com.seltanex.info.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The accounts of the sign and the credential of a logged-in user.
 * <p>
 * An account (Pass) has a user name, a password, roles and annotations. The touchscreen console's
 * accounts have an empty user name and are told apart by their password alone; their permission
 * level is 0 (quick picks), 1 (user), 2 (supervisor) or 3 (administrator). While no console
 * account exists, the console needs no login and every user has administrator rights.
 * <p>
 * The accounts are kept in a text file, one account a line, tab separated: user name, password,
 * roles, annotation names, annotations (lists comma separated). Its path is
 * /etc/solartech/accounts, or the system property seltanex.accounts.
 */
public class AuthCredential
{
    private static final String LOG_ID = "AUTH";

    /** Role names by permission level. */
    private static final String[] ROLES = { "quickpicks", "user", "supervisor", "admin" };
    /** Credential names by permission level, as the menu file's access checks use them. */
    private static final String[] NAMES = { "quickpicks", "user", "supervisor", "administrator" };

    public static final int QUICK_PICKS = 0;
    public static final int USER = 1;
    public static final int SUPERVISOR = 2;
    public static final int ADMINISTRATOR = 3;

    /** The credential of the console while nobody is logged in. */
    public static final AuthCredential LOGGED_OUT = new AuthCredential(-1);

    /** Permission level: 0 to 3, or -1 when logged out. */
    public final int level;

    public AuthCredential(int level)
    {
        this.level = level;
    }

    public boolean canSetSequence()
    {
        return level >= USER;
    }

    public boolean canControlNTCIP()
    {
        return level >= SUPERVISOR;
    }

    /**
     * An account of the sign.
     */
    public static class Pass
    {
        public final String username;
        public final String password;
        public final int permissionLevel;
        public final String[] roles;
        public final String[] annotationNames;
        public final String[] annotations;

        public Pass(String username, String password, int permissionLevel, String[] roles, String[] annotationNames, String[] annotations)
        {
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.permissionLevel = permissionLevel;
            this.roles = roles == null ? new String[0] : roles;
            this.annotationNames = annotationNames == null ? new String[0] : annotationNames;
            this.annotations = annotations == null ? new String[0] : annotations;
        }

        @Override
        public String toString()
        {
            return username + ":" + String.join(",", roles);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Login
    // ------------------------------------------------------------------------------------------

    /** The console needs a login once any console account exists. */
    public static synchronized boolean requireLogin()
    {
        for (Pass p : load())
            if ("".equals(p.username))
                return true;
        return false;
    }

    /**
     * Returns the credential of the console account with this password (the highest level when
     * several match), or null when none matches. While the console needs no login, any password
     * gives the administrator credential.
     */
    public static synchronized AuthCredential authenticate(String password)
    {
        if (!requireLogin())
            return new AuthCredential(ADMINISTRATOR);
        if (password == null)
            return null;
        int best = -1;
        for (Pass p : load())
            if ("".equals(p.username) && password.equals(p.password))
                best = Math.max(best, p.permissionLevel);
        return best >= 0 ? new AuthCredential(best) : null;
    }

    /** "administrator", "supervisor", "user", "quickpicks", or "none" when logged out. */
    public static String getCredentialName(AuthCredential c)
    {
        if (c == null || c.level < 0 || c.level >= NAMES.length)
            return "none";
        return NAMES[c.level];
    }

    /** The highest permission level of the roles, or -1 when none is known. */
    public static int translateRoleToPermissionLevel(String[] roles)
    {
        int level = -1;
        if (roles == null)
            return level;
        for (String r : roles) {
            if (r == null)
                continue;
            if ("admin".equalsIgnoreCase(r) || "administrator".equalsIgnoreCase(r))
                level = Math.max(level, ADMINISTRATOR);
            else if ("supervisor".equalsIgnoreCase(r))
                level = Math.max(level, SUPERVISOR);
            else if ("user".equalsIgnoreCase(r))
                level = Math.max(level, USER);
            else if ("quickpicks".equalsIgnoreCase(r))
                level = Math.max(level, QUICK_PICKS);
        }
        return level;
    }

    // ------------------------------------------------------------------------------------------
    // Accounts
    // ------------------------------------------------------------------------------------------

    public static synchronized Pass[] getAccounts()
    {
        return load().toArray(new Pass[0]);
    }

    /** The console accounts of one permission level. */
    public static synchronized Pass[] getAccounts(int level)
    {
        ArrayList<Pass> out = new ArrayList<Pass>();
        for (Pass p : load())
            if ("".equals(p.username) && p.permissionLevel == level)
                out.add(p);
        return out.toArray(new Pass[0]);
    }

    /** The account with this user name, or null. */
    public static synchronized Pass getAccount(String username)
    {
        if (username == null)
            return null;
        for (Pass p : load())
            if (username.equals(p.username))
                return p;
        return null;
    }

    /** Adds an account of the given permission level. */
    public static synchronized void addNewUser(String username, String password, int level) throws IOException
    {
        if (level < 0 || level >= ROLES.length)
            throw new IOException("No such permission level: " + level);
        ArrayList<Pass> accounts = load();
        accounts.add(new Pass(username, password, level, new String[] { ROLES[level] }, null, null));
        save(accounts);
    }

    /**
     * Creates or replaces an account. A named account replaces the one of the same name; a console
     * account (empty name) replaces the console accounts of the same level.
     */
    public static synchronized void updateUser(String username, String password, String[] roles, String[] annotationNames,
            String[] annotations) throws IOException
    {
        String name = username == null ? "" : username;
        int level = translateRoleToPermissionLevel(roles);
        ArrayList<Pass> accounts = load();
        if ("".equals(name))
            accounts.removeIf(p -> "".equals(p.username) && p.permissionLevel == level);
        else
            accounts.removeIf(p -> name.equals(p.username));
        accounts.add(new Pass(name, password, level, roles, annotationNames, annotations));
        save(accounts);
    }

    public static synchronized void deleteUser(Pass account) throws IOException
    {
        deleteUser(account.username, account.password, account.permissionLevel);
    }

    public static synchronized void deleteUser(String username, String password, int level) throws IOException
    {
        String name = username == null ? "" : username;
        ArrayList<Pass> accounts = load();
        boolean removed = accounts.removeIf(p -> name.equals(p.username) && p.password.equals(password) && p.permissionLevel == level);
        if (removed)
            save(accounts);
    }

    /** Removes every account, so that the console needs no login. */
    public static synchronized void clearAllPasswords() throws IOException
    {
        save(new ArrayList<Pass>());
    }

    // ------------------------------------------------------------------------------------------
    // Storage
    // ------------------------------------------------------------------------------------------

    static File accountsFile()
    {
        return new File(System.getProperty("seltanex.accounts", "/etc/solartech/accounts"));
    }

    private static ArrayList<Pass> load()
    {
        ArrayList<Pass> accounts = new ArrayList<Pass>();
        try (BufferedReader r = new BufferedReader(new FileReader(accountsFile()))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty())
                    continue;
                String[] f = line.split("\t", -1);
                String[] roles = list(f.length > 2 ? f[2] : "");
                accounts.add(new Pass(f[0], f.length > 1 ? f[1] : "", translateRoleToPermissionLevel(roles), roles,
                        list(f.length > 3 ? f[3] : ""), list(f.length > 4 ? f[4] : "")));
            }
        } catch (FileNotFoundException ex) {
            // no accounts yet
        } catch (IOException ex) {
            Log.error(LOG_ID, "Unable to read " + accountsFile(), ex);
        }
        return accounts;
    }

    private static String[] list(String s)
    {
        return s.isEmpty() ? new String[0] : s.split(",", -1);
    }

    private static void save(ArrayList<Pass> accounts) throws IOException
    {
        File f = accountsFile();
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Unable to create " + parent);
        File tmp = new File(f.getPath() + ".tmp");
        try (PrintWriter w = new PrintWriter(new FileWriter(tmp))) {
            for (Pass p : accounts)
                w.println(p.username + "\t" + p.password + "\t" + String.join(",", p.roles) + "\t"
                        + String.join(",", p.annotationNames) + "\t" + String.join(",", p.annotations));
            if (w.checkError())
                throw new IOException("Unable to write " + tmp);
        }
        if (!tmp.renameTo(f))
            throw new IOException("Unable to replace " + f);
        Log.info(LOG_ID, "Saved %d accounts", accounts.size());
    }

    @Override
    public String toString()
    {
        return getCredentialName(this);
    }

    /** Used by tests: the roles of a level. */
    static String roleOf(int level)
    {
        return ROLES[level];
    }

    static boolean sameRoles(String[] a, String[] b)
    {
        return Arrays.equals(a, b);
    }
}
