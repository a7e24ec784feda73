package com.seltanex.cc3000;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 This class stores data about a PCMS unit which Control Center needs to remember.
 <p>
 An internal HashMap is used to store the data.  Whenever a property is put, the
 properties are stored immediately in the store file.  If the file doesn't exist, it will be
 created.  On construction, if the file exists, its contents will be read into the
 internal map.
*/
public class UnitProperties
{
   final File storeFile;
   final HashMap<String,String> map;

   public UnitProperties(File store)
      throws IOException
   {
      storeFile = store;
      HashMap<String,String> loaded = null;
      try
      {
         // A missing file gives an empty map. Any other read error, such as a truncated file, is
         // thrown from the constructor.
         DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(storeFile),4*1024));

         int count = in.readInt();
         loaded = new HashMap<String,String>(count);
         for (int i=0; i < count; i++)
         {
            String key = in.readUTF();
            String value = in.readUTF();
            loaded.put(key,value);
         }
         in.close();
      }
      catch (FileNotFoundException ex)
      {
         // The file doesn't exist yet.
      }
      finally
      {
         if (loaded == null)
            map = new HashMap<String,String>();
         else
            map = loaded;
      }
   }

   /**
    * Rewrites the whole file every time. Only one parent level is created, and an error from mkdir
    * is not checked.
    */
   public void store()
      throws IOException
   {
      File parent = storeFile.getParentFile();
      if (!parent.exists())
         parent.mkdir();
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(storeFile),4*1024));

      try
      {
         Set<String> keys = map.keySet();
         // The count is written first because the reader uses it to know how many pairs follow.
         out.writeInt(keys.size());
         for (String key: keys)
         {
            out.writeUTF(key);
            out.writeUTF(map.get(key));
         }
      }
      finally
      {
         out.close();
      }
   }

   public boolean get(String key, boolean def)
   {
      if (map.containsKey(key))
      {
         // Any stored value other than exactly "true" reads as false.
         return "true".equals(map.get(key));
      }
      else
         return def;
   }

   public int get(String key, int def)
   {
      try
      {
         if (map.containsKey(key))
         {
            // A stored value that is not a number gives the default instead of an exception.
            return Integer.parseInt(map.get(key));
         }
         else
            return def;
      }
      catch (NumberFormatException ex)
      {
         return def;
      }
   }

   public String get(String key, String def)
   {
      if (map.containsKey(key))
         return map.get(key);
      else
         return def;
   }

   /**
    * A missing or non-numeric value counts as 0, so the first call stores 1.
    */
   public int increment(String key)
      throws IOException
   {
      int value = get(key,0)+1;

      put(key,value);
      return value;
   }

   /**
    * Every put writes to disk straight away, so a batch of puts means the same number of full
    * rewrites.
    */
   public void put(String key, int value)
      throws IOException
   {
      map.put(key,Integer.toString(value));
      store();
   }

   public void put(String key, boolean value)
   throws IOException
   {
      map.put(key,value ? "true" : "false");
      store();
   }


   public void put(String key, String value)
      throws IOException
   {
      map.put(key,value);
      store();
   }

   public static String translateNameToPath(String unitID)
      throws IOException
   {
      // Turns both kinds of path separator into '_' and puts a space inside "..", so the ID cannot
      // move up or across directories.
      return unitID.replace('/','_').replace('\\','_').replaceAll("\\.\\.",". .");
   }
}
