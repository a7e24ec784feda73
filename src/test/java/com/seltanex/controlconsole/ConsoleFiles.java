package com.seltanex.controlconsole;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The console's files as the run step installs them on the sign (resources sign-root/): the menu
 * file, the on-screen keyboard and the help texts. Tests install those the system lacks and
 * remove them again afterwards.
 */
final class ConsoleFiles
{
    static final String[] FILES = { "etc/menus.txt", "usr/share/keyboards/english.kbd", "usr/share/doc/console_help.txt",
            "usr/share/doc/sign_test.txt", "usr/share/doc/conserving_power.txt" };

    private final List<File> installed = new ArrayList<File>();

    /** Installs the missing files; returns false when the system's directories cannot be written. */
    boolean install() throws Exception
    {
        for (String name : FILES) {
            File f = new File("/" + name);
            if (f.exists())
                continue;
            File dir = f.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite())
                return false;
            try (InputStream in = ConsoleFiles.class.getClassLoader().getResourceAsStream("sign-root/" + name)) {
                Files.copy(in, f.toPath());
            }
            installed.add(f);
        }
        return true;
    }

    void remove()
    {
        for (File f : installed)
            f.delete();
        installed.clear();
    }
}
