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

/**
	This class stores information about all the CMS units that can connect to this
	computer.  It stores the data in a password protected file.
*/
public class CmsUnitsData extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	private final Map<String,UnitData> units = new HashMap<String,UnitData>();
	private final List<UnitData> unitsList = new ArrayList<UnitData>();
	private String dataFileName;
	private String password;
	private final boolean persistDataLocally;
	
	
	private final static String PASSWORD_CHECK_STRING = "It's Working.";

	final static Pattern pattern = Pattern.compile("([^ \t:]+):\\s*(.*)");

	private static final String[] columnNames = {
		TR.get("Unit ID"),
		TR.get("Auto Open"),
		TR.get("Connection Address"),
		TR.get("Font set"),
		TR.get("Location")
		};
	private static final String[] indexKeys = {
		"id",
		"auto_open",
		"connection_address",
		"fontset",
		"location"
		};


	/** Checks to see if we need to prompt the user to get the password to load the CMS unit 
	 * data. Basically, if the encrypted file does not exist, or if the password is blank, 
	 * then we say no.
	 */
	public static boolean needPassword(String base_directory)
	{
		File input_file = new File(base_directory + "/cms_units_encrypted.data");

		if (!input_file.exists())
			return false;
		else
		{
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE,"");
			try
			{
				BufferedReader input = new BufferedReader(new InputStreamReader(new CipherInputStream(new FileInputStream(input_file), cipher)));
								
				String line = input.readLine();

				if (!PASSWORD_CHECK_STRING.equals(line))
					return true;
			}
			catch (IOException e)
			{
				// A file that opens but fails to decrypt with the empty password needs one. If
				// the file can't be read, no password is asked for.
				return input_file.canRead();
			}
		}

		return false;
	}


	/**
		Constructs a CmsUnitsData object that does not keep the data
		for future use.
	 */
	public CmsUnitsData()
	{
		this.persistDataLocally = false;
	}

	
	/** Creates and loads a data file. */
	public CmsUnitsData(String base_directory, String use_password) throws IOException
	{
		persistDataLocally = true;
		password = use_password;
		String line;
		Matcher m;
		BufferedReader input;
		Cipher cipher;

		cipher = getCipher(Cipher.DECRYPT_MODE,password);
		dataFileName = base_directory + "/cms_units_encrypted.data";

		try
		{
			File encrypted = new File(dataFileName);

			if (encrypted.exists())
			{
				input = new BufferedReader(new InputStreamReader(new CipherInputStream(new FileInputStream(encrypted), cipher)));
				String passwordCheckFromFile = input.readLine();
				if (!PASSWORD_CHECK_STRING.equals(passwordCheckFromFile))
				{
					input.close();
					throw new IOException(TR.get("Incorrect password!"));
				}
			}
			else
				input = new BufferedReader(new FileReader(base_directory + "/cms_units.data"));

			HashMap<String,String> hash = new HashMap<String,String>();

			boolean new_entry = true;
			while ((line = input.readLine()) != null)
			{
				if (line.length() == 0)
				{
					if (new_entry)
					{
						// Make sure both the units maps and the list get the new entry.
						if (!hash.containsKey("fontset") || !hash.get("fontset").equals("International"))
						{
							// make sure all entries have an entry in the 'fontset' key
							// even if they don't in the file.
							hash.put("fontset", "US");
						}
						if (hash.containsKey("id"))
						{
							UnitData unit = new UnitData(hash);
							unit.setParent(this);
							units.put(unit.id, unit);
							unitsList.add(unit);
						}
						hash = new HashMap<String,String>();
						new_entry = false;
					}
				}
				else
				{
					new_entry = true;
					m = pattern.matcher(line);

					if (m.find())
						hash.put(m.group(1), m.group(2));
				}
			}
			input.close();
		}
		catch (FileNotFoundException e)
		{
			// Pass.
		}
	}


	/** Simple function to add a CMS unit and have it written to the data file. 

	@param unit The map that describes the CMS unit.
	*/
	public void addCmsUnit(UnitData unit)
	{
		if (unit == null) return;
		unit.setParent(this);
		units.put(unit.id, unit);
		int row = unitsList.size();
		unitsList.add(unit);
		writeUnitsData();
		fireTableRowsInserted(row, row);
	}


	public void setCmsUnit(UnitData unit)
	{
		if (unit == null) return;

		String address = unit.id;

		if (units.containsKey(address))
		{
			UnitData oldVal = units.get(address);
			int row = unitsList.indexOf(oldVal);
			units.put(address, unit);
			unitsList.set(row, unit);
			writeUnitsData();
			fireTableRowsUpdated(0, unitsList.size());
		}
		else
		{
			unit.setParent(this);
			units.put(address, unit);
			unitsList.add(unit);
			writeUnitsData();
			fireTableRowsInserted(unitsList.size()-1, unitsList.size()-1);
		}
	}


	/**
		Deletes the specified CMS unit and updates the data file.
	*/
	public boolean deleteCmsUnit(String address)
	{
		if (!units.containsKey(address))
			return false;

		UnitData oldVal = units.get(address);
		int row = unitsList.indexOf(oldVal);
		units.remove(address);
		unitsList.remove(oldVal);

		fireTableRowsDeleted(row, row);

		writeUnitsData();

		return true;
	}


	/**
		Removes all the units from the table and data set.
	*/
	public void clear()
	{
		units.clear();
		unitsList.clear();
		fireTableDataChanged();
	}

	
	public void setPassword(String password)
	{
		this.password = password;
		writeUnitsData();
	}


	/**
		Writes the data back to the data file, with modifications or
		without them.  This can be called if someone changes a value
		in the returned hash table and you want to serialize the
		changes.
	*/
	public void writeUnitsData()
	{
		if (!persistDataLocally) return;
		try
		{
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE,password);
			PrintWriter output 
				= new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(
						new CipherOutputStream(
							new FileOutputStream(dataFileName,false),
							cipher
						)
					)
				));

			output.println(PASSWORD_CHECK_STRING);

			for (UnitData unit : unitsList)
			{
				HashMap<String,String> fields = unit.getAsHashMap();
				for (String key : fields.keySet())
				{
					output.println(key + ": " + fields.get(key));
				}
				output.println("");
			}

			output.println("");

			output.flush();
			output.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	/**
		Writes the units data file; the whole data set is written.
	*/
	public void writeUnitData(Map unit)
	{
		writeUnitsData();
	}


	/**
		Sets one of the CMS unit values and writes out changes.
	*/	
	public void setCmsUnitData(Map unit, String key, String value)
	{
		unit.put(key, value);
		writeUnitData(unit);
	}

	private static final Map[] NULL_MAP_ARRAY = new Map[0];
	private static final UnitData[] NULL_UNITDATA_ARRAY = new UnitData[0];

	/**
		Returns all the CMS units that are in the CMS unit data file.
	*/
	public UnitData[] getCmsUnits()
	{
		return units.values().toArray(NULL_UNITDATA_ARRAY);
	}


	/**
		Returns the CMS unit data with the given ID.
	*/
	public UnitData getCmsUnit(String unitId)
	{	
		return units.get(unitId);
	}
	
	
	public boolean containsUnit(String unitID)
	{
		return units.containsKey(unitID);
	}

	
	/**
		Returns the number of columns this table model represents.
	*/
	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}


	/**
		Returns the name of the column specified.
	*/
	@Override
	public String getColumnName(int col)
	{
		return columnNames[col];
	}


	/**
		Returns the number of rows this table model represents.
	*/
	@Override
	public int getRowCount()
	{
		return units.size();
	}
	
	
	@Override
	public boolean isCellEditable(int row, int col)
	{
		if (col == 1)
			return true;
		else
			return false;
	}
	

	/**
		Returns the value of the specified row and column.
	*/
	@Override
	public Object getValueAt(int row, int col)
	{
		// Special case for the checkbox.
		if (col == 1)
			return Boolean.valueOf((String)((Map)unitsList.get(row)).get("auto_open"));
		else
			return ((Map)unitsList.get(row)).get(indexKeys[col]);
	}


	/**
		Sets the value at the specified row and column.
	*/
	@Override
	public void setValueAt(Object value, int row, int col)
	{
		boolean DEBUG = false;
		if (DEBUG)
		{
			System.out.println("Setting value at " + row + "," + col
			                       + " (an instance of " 
			                       + value.getClass() + ")");
		}
	}


	/**
		Returns the class of the requested column.
	*/
	@Override
	public Class getColumnClass(int col)
	{
		// Special case for the checkbox.
		if (col == 1)
			return Boolean.class;			
		else
			return "".getClass();
	}

	private final static String LOG_ID = "CMS_DATA";

	private static Cipher getCipher(int mode, String password)
	{
		byte key[] = {'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','!'};
		byte[] passwordBytes = null;
		try {
			passwordBytes = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			Log.error(LOG_ID, ex);
		}
		System.arraycopy(passwordBytes, 0, key, 0, Math.min(passwordBytes.length, key.length));
		SecretKeySpec aeskey = new SecretKeySpec(key, "AES");

		Cipher cipher = null;

		try
		{
			cipher = Cipher.getInstance("AES");
			cipher.init(mode, aeskey);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Log.error(LOG_ID, ex);
		}
		catch (NoSuchPaddingException ex)
		{
			ex.printStackTrace();
		}
		catch (InvalidKeyException ex)
		{
			ex.printStackTrace();
		}

		return cipher;
	}
	
	/**
		Finds a CMS unit based on its SolarNet ID.
	*/
	public UnitData getCmsUnitBySolarnetID(String address)
	{
		for (UnitData unit : units.values())
		{
			if (address.equals(unit.solarnetID))
				return unit;
		}
		
		return null;
	}
}
