/*
 * Keeps the locally configured units in both an ID-keyed map and an ordered list, and serves the
 * list to Swing tables as five columns. With a base directory, the constructor loads units from an
 * encrypted file, or from a plaintext file when no encrypted one exists. Every add, replace or
 * delete then rewrites the whole set to the encrypted file using the current password. The
 * no-argument constructor keeps everything in memory only. The file holds a check line and then
 * blocks of "key: value" lines separated by blank lines, and table events follow each change so
 * attached views refresh.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.table.AbstractTableModel;

public class CmsUnitsData extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;
    /**
     * The map finds units by ID, while the list fixes table row order; every mutator updates both.
     */
    private final Map<String,UnitData> units = new HashMap<>();
    private final List<UnitData> unitsList = new ArrayList<>();

    private String dataFileName;
    private String password;
    private final boolean persistDataLocally;
    /**
     * Key is the run of characters up to the first space, tab or colon, and the rest after the
     * colon is the value, e.g. "connection_address: host:port" gives "connection_address" and
     * "host:port".
     */
    static final Pattern pattern = Pattern.compile("([^ \t:]+):\\s*(.*)");

    /**
     * @param baseDir
     * @return False if the encrypted file doesn't exist, opens with an empty password, or can't be read. True otherwise.
     */	
    public static boolean needPassword(String baseDir) {
        File f = new File(baseDir + "/cms_units_encrypted.data");
        BufferedReader in;
        if (!f.exists())
            return false;
        // Tries to decode with the cipher built for the empty password; a first line equal to the
        // check line means the file opens without a user password.
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, "");
        try {
            in = new BufferedReader(new InputStreamReader( new CipherInputStream( new FileInputStream(f), cipher)));
            String l = in.readLine();
            if( "It's Working.".equals(l))
                return false;
            else {
                return true;
            }
        } catch (IOException ex) {
            // When decoding fails with an IOException, the answer falls back to whether the file
            // is readable.
            return f.canRead();
        }
    }

    public CmsUnitsData()
    {
	persistDataLocally = false;
    }
    
    /**
     * Throws IOException with a translated message when the check line does not match; a missing
     * plaintext file leaves the set empty because FileNotFoundException is swallowed.
     */
    public CmsUnitsData(String baseDir, String password  ) throws IOException
    {
	persistDataLocally = true;
	
	this.password = password;
        BufferedReader in;
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, password);
        dataFileName = baseDir + "/cms_units_encrypted.data";
        try {
            File f = new File(dataFileName);
            if( f.exists() ) {
                in = new BufferedReader(new InputStreamReader( new CipherInputStream(
                        new FileInputStream(f), cipher)));
                String pass = in.readLine();
                // A different password decodes to a different first line, so loading stops before
                // any unit is parsed.
                if( !"It's Working.".equals( pass )) {
                    in.close();
                    throw new IOException(TR.get("Incorrect password!"));
                }
            } else { //Old, plaintext format in use.
                in = new BufferedReader(new FileReader(baseDir + "/cms_units.data"));
            }

            String line;
            HashMap<String,String> hash = new HashMap<String,String>();
            // Tracks whether lines have been read since the last blank line, so a run of blank
            // lines ends only one block.
            boolean inGroup = true;
            while((line = in.readLine()) != null)
            {
                if(line.length() == 0)
                {
                    if(inGroup) {
                        // Any fontset other than "International", including a missing one, becomes
                        // "US".
                        if ( !hash.containsKey("fontset") || !hash.get("fontset").equals("International") )
                            hash.put("fontset", "US");
                        // Blocks without an id are dropped; a block is stored only when a blank
                        // line follows it, and writeUnitsData ends each block with one.
                        if ( hash.containsKey("id") ) {
                            UnitData data = new UnitData(hash);
                            data.setParent(this);
                            units.put( data.id, data );
                            unitsList.add( data );
                        }
                        hash = new HashMap<String,String>();
                        inGroup = false;
                    }
                    continue;
                }
                
                inGroup = true;
                Matcher m = pattern.matcher(line);
                // Lines that do not match the pattern are skipped; a repeated key keeps its last
                // value.
                if(m.find())
                    hash.put(m.group(1), m.group(2));
            }
	    
            in.close();
        } catch (FileNotFoundException e) {}
    }
    
    public void addCmsUnit( UnitData unit )
    {
	if( unit == null ) {
	    return;
	}
        unit.setParent(this);
        units.put( unit.id, unit );
        // The row is the list size before the add, e.g. with 3 units the new one is row 3.
        int row = unitsList.size();
        unitsList.add( unit );
        // The file is rewritten before listeners are told, so a view reacting to the event sees
        // state already saved.
        writeUnitsData();
        fireTableRowsInserted(row, row);
    }
    
    public void setCmsUnit( UnitData unit )
    {
	if ( unit == null )
	{
	    return;
	}

        String id = unit.id;
        //If the id is already here, then just overwrite it.
        if( units.containsKey(id) )
        {
            UnitData oldUnit = units.get(id);
            // The replacement takes the old unit's row, so table order is kept.
            int row = unitsList.indexOf(oldUnit);
            units.put( id, unit );
            unitsList.set(row, unit);
            writeUnitsData();
            // All rows are reported as updated rather than only the replaced one.
            fireTableRowsUpdated(0, unitsList.size());
        } else { //Otherwise put it in the map and the table.
            units.put( unit.id, unit );
            unitsList.add( unit );
            writeUnitsData();
            fireTableRowsInserted(unitsList.size()-1, unitsList.size()-1);
        }
    }

    public boolean deleteCmsUnit( String unitID )
    {
	if( !units.containsKey(unitID) ) {
	    return false;
	}
	UnitData unit = units.get(unitID);
	// The row is looked up before removal, since the deleted event needs the old index.
	int row = unitsList.indexOf(unit);
	units.remove( unitID );
	unitsList.remove( unit );
	this.fireTableRowsDeleted(row, row);
        writeUnitsData();
	return true;
    }

    /**
     * Nothing is written here; the next write persists whatever the set then holds.
     */
    public void clear()
    {
        units.clear();
        unitsList.clear();
        this.fireTableDataChanged();
    }
    
    /**
     * Rewriting at once re-encrypts the file with the new password.
     */
    public void setPassword( String password )
    {
	this.password = password;
        this.writeUnitsData();  // if we add the password, write it out.
    }
    
    /**
     * Overwrites the file: the check line, each unit's map as "key: value" lines in HashMap order
     * plus a blank line, then one final blank line; IOExceptions are printed, not thrown.
     */
    public void writeUnitsData()
    {
	if( !persistDataLocally ) {
	    return;
	}
        try
        {
            PrintWriter df;
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, password);
            df = new PrintWriter(
                    new BufferedWriter(
                          new OutputStreamWriter(
                              new CipherOutputStream(new FileOutputStream(dataFileName, false),
                                                     cipher))));
            df.println("It's Working.");
            for ( UnitData ud:unitsList )
            {
                HashMap<String,String> m = ud.getAsHashMap();
                for( String key : m.keySet() )
                    df.println( key + ": " + m.get(key));
                df.println("");
            }
            df.println("");
            df.flush();
            df.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    // The given map is ignored; all units are written.
    public void writeUnitData( Map unit )
    {
	writeUnitsData();
    }
    /**
     * The given map is changed in place before every unit is written out.
     */
    public void setCmsUnitData( Map unit, String key, String value )
    {
        unit.put( key, value );
        writeUnitData( unit );
    }

    private static final Map[] NULL_MAP_ARRAY = new Map[0];
    private static final UnitData[] NULL_UNITDATA_ARRAY = new UnitData[0];
    private static final String LOG_ID = "CMS_DATA";

    /**
     * Order follows the map's values, not the table's row order.
     */
    public UnitData[] getCmsUnits() {
	return units.values().toArray( NULL_UNITDATA_ARRAY );
    }
    
    public UnitData getCmsUnit(String id)
    {
        return units.get(id);
    }
    
    public boolean containsUnit( String id )
    {
	return units.containsKey(id);
    }
   
    private static final String[] columnNames =
	{
	    TR.get("Unit ID"),
	    TR.get("Auto Open"),
	    TR.get("Connection Address"),
	    TR.get("Font set"),
	    TR.get("Location")
	};
    
    /**
     * Parallel to columnNames: column i shows the value stored under indexKeys[i].
     */
    private static final String[] indexKeys =
	{
	    "id",
	    "auto_open",
	    "connection_address",
	    "fontset",
	    "location"
	};

    public int getColumnCount()
    {
	return columnNames.length;
    }

    public String getColumnName( int col )
    {
	return columnNames[col];
    }

    public int getRowCount()
    {
	return units.size();
    }

    /**
     * Only the Auto Open column reports itself editable.
     */
    public boolean isCellEditable( int row, int col )
    {
	if( col == 1 )
	    return true;
	else
	    return false;
    }

    public Object getValueAt( int row, int col )
    {
	if( col == 1 ) {
	    // Auto Open is stored as text; Boolean.valueOf gives true only for "true" in any case, and
	    // false for null or anything else.
	    return Boolean.valueOf((String)((Map)unitsList.get(row)).get("auto_open"));
	} else {
	    return ((Map)unitsList.get(row)).get(indexKeys[col]);
	}
    }

    public void setValueAt( Object value, int row, int col )
    {
	boolean DEBUG = false;
	if (DEBUG) {
	    System.out.println("Setting value at " + row + "," + col
			       + " (an instance of "
			       + value.getClass() + ")");
	}
    }

    @Override
    public Class getColumnClass(int col) {
	// Boolean lets a JTable draw this column with its checkbox renderer.
	if( col == 1 )
	    return Boolean.class;
	else
	    return "".getClass();
    }

    /* Builds an AES cipher from a fixed 16-byte key whose leading bytes
       are replaced by the UTF-8 bytes of the password. */
    private static Cipher getCipher(int mode,String password) {
        byte[] keyBytes = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        byte[] initial = null;
        try {
            initial = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.error(LOG_ID, ex);
        }
        // At most 16 password bytes are used, so a 20-byte password keys the cipher with its first
        // 16.
        System.arraycopy(initial, 0, keyBytes, 0, Math.min(initial.length, keyBytes.length));
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(mode, key);
        } catch (NoSuchAlgorithmException ex) {
            Log.error(LOG_ID, ex);
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        }
        // Returns null when any of the setup steps above fails.
        return cipher;
    }

    /**
     * Linear scan of all units returning the first whose solarnetID matches, or null if none does.
     */
    public UnitData getCmsUnitBySolarnetID(String solarnetID) 
    {
	for ( UnitData unit : units.values())
	    if ( solarnetID.equals(unit.solarnetID))
		return unit;

	return null;
    }
}
