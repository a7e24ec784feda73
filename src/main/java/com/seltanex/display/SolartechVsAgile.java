/*
 * Sets two static flags once, when the class is initialised, and always leaves them opposite:
 * agility is true only when the flag file or one of three classpath lookups finds the marker, and
 * solartech is true otherwise.
 */
package com.seltanex.display;

import java.io.File;

// Decides the branding by looking for an "agile_displays_unit" flag file or classpath resource.

public class SolartechVsAgile {
    public static boolean solartech;
    public static boolean agility;
    
    static {
        try {
            boolean found = new File("/etc/agile_displays_unit").exists();

            if (!found) {
                found = SolartechVsAgile.class.getResource("agile_displays_unit") != null;
                if (!found) {
                    found = SolartechVsAgile.class.getResource("/agile_displays_unit") != null;
                }
                if (!found) {
                    found = SolartechVsAgile.class.getResource("./agile_displays_unit") != null;
                }
            }

            if (found) {
                solartech = false;
                agility = true;
            } else {
                solartech = true;
                agility = false;
            }
        } catch (Exception ex) {
            solartech = true;
            agility = false;
            ex.printStackTrace();
        }
        System.out.println("SolartechVsAgile: " + (solartech ? "solartech" : "agile"));
    }
}
