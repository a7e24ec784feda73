package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.PasswordFetcher;

import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 An implementation of PasswordFetcher that shows a password dialog box when it needs
 a password.
*/
public class WiFiPasswordProvider
   implements PasswordFetcher
{
   /**
    * Passwords are saved in Preferences under a key built from the unit ID, so each unit keeps its
    * own entry.
    */
   JFrame parent;
   Preferences preferences;

   public WiFiPasswordProvider(JFrame parent, Preferences prefs)
   {
      this.parent = parent;
      this.preferences = prefs;
   }

   /**
    * The answer is saved before it is checked, so a wrong password stays until recheckPassword
    * asks again.
    */
   private String requestPassword(String id)
   {
      String pass = JOptionPane.showInputDialog(parent,TR.get("Please input the password for")+" "+id+":");
      // A cancelled dialog gives null, which Preferences cannot store.
      if (pass != null)
         preferences.put("WiFi Unit Password for "+id,pass);
      return pass;
   }

   public String getPassword(String uniqID)
   {
      String pass = preferences.get("WiFi Unit Password for "+uniqID,null);
      if (pass == null)
         return requestPassword(uniqID);
      else
         return pass;
   }

   /**
    * Always asks the user again and overwrites the saved value; the password that failed is not
    * used.
    */
   public String recheckPassword(String uniqID, String password)
   {
      return requestPassword(uniqID);
   }

   public boolean requireUniqueID()
   {
      return true;
   }

   public void passwordWorked(String password)
   {
      // don't care
   }
}
