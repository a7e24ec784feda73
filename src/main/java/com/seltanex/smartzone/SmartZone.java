/*
 * Starts the command-center application after setting the SMARTZONE flag, so startup already sees
 * it, and gives per-user preferences stored under this package's node.
 */
package com.seltanex.smartzone;

import com.seltanex.commandcenter.CommandCenter;

import java.io.IOException;
import java.util.prefs.Preferences;

public class SmartZone extends CommandCenter
{
  public static void main(String[] args)
  {
    SMARTZONE = true;
    CommandCenter.main(args);
  }
  
  public SmartZone() throws IOException
  {
    super();
  } 
  
  public static Preferences getPreferences()
  {
    return Preferences.userNodeForPackage(SmartZone.class);
  }
}
