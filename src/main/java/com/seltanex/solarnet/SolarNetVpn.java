package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class SolarNetVpn
{
	private static final String LOG_ID = "SolarNetVpnInfo";

	static File conditionalTestFile = new File("/home/appuser/conditional_test_file.txt");
	
	public static boolean isAddressOnSolarTechVpn(String address)
	{
		// TODO: do this right
		if(address.startsWith("vpn:"))
		{
			return false;
		}
		
		if(address.equals("ntcip.vendor.example:161"))
		{
			// well known SNMP address
			return false;
		}

		
		try
		{
			// Drops a ":port" suffix before the host lookup.
			int port_specifier_index = address.indexOf(':');
			if(port_specifier_index != -1)
			{
				address= address.substring(0, port_specifier_index);
			}
			
			InetAddress address4 = InetAddress.getByName(address);
			// Anything not IPv4 is treated as on the VPN.
			if(!(address4 instanceof Inet4Address))
				return true;
			else
			{
				byte[] addr = address4.getAddress();
				if(addr[0] == 10) return true;
				// Masking the second byte with 0xfe matches both 18 and 19, so 172.18.x.x through
				// 172.19.x.x match.
				if(((addr[0] & 0xff) == 172) && ((addr[1] & 0xfe) == 18))
				{
					return true;
				}
				if((addr[0] & 0xff) == 192 && ((addr[1] & 0xff) == 168) && ((addr[2] & 0xff) == 76))
				{
					// keeping this here for testing, but this address is on the leasedline (we don't use this for anything)
					return true;  
				}
			}
		}
		catch(Exception ex)
		{
			
			// The test file only silences the log; the result is still true.
			if(!conditionalTestFile.exists())
				Log.error(LOG_ID, ex);
			// fail high, assume that the address is on the VPN
			return true;
		}
		// An IPv4 address that matches none of the ranges above is not on the VPN.
		return false;
	}
	
	private static class Network
	{
		public static final Network[] NULL_ARRAY = new Network[0];
		public final String name;
		public final String[] servers;
		public byte[] address;
		public int address_significant_bits;
		
		public Network(final String name, final String network, final String[] servers)
			throws UnknownHostException
		{
			this.name = name;
			this.servers = servers;
			if(network.indexOf('/') != -1)
			{
				String[] parts = network.split("/");
				InetAddress addr = InetAddress.getByName(parts[0]);
				address = addr.getAddress();
				address_significant_bits = Integer.parseInt(parts[1]);
			}
			else
			{
				// With no "/" the address stays null, so contains throws on it and
				// getServersForAddress skips this network.
				Log.error(LOG_ID, "Unrecognized network specification: \"%s\"", network);
			}
		}
		
		
		/**
		 * Entry n keeps the top n bits of a byte; for example, a /20 compares two whole bytes,
		 * then byte 3 with index 4, 0b11110000.
		 */
		private static final int [] MASKS = { 0, 0b10000000, 0b11000000, 0b11100000, 0b11110000, 0b11111000, 0b11111100, 0b11111110, 0b11111111 };
		
		public boolean contains(InetAddress iaddr) throws UnknownHostException
		{
			byte[] addr = iaddr.getAddress();
			// IPv4 and IPv6 addresses never match each other.
			if(addr.length != address.length)
				return false;
			int bits_remaining = address_significant_bits;
			for(int pos = 0;
				bits_remaining > 0 && pos < address.length;
				pos++, bits_remaining -= 8)
			{
				int mask = MASKS[Math.min(8, bits_remaining)];
				if((address[pos] & mask) != (addr[pos] & mask))
				{
					return false;
				}
			}
			return true;
		}
	}
	
	public static String[] getServersForAddress(String address)
		throws java.net.UnknownHostException
	{
		InetAddress addr = InetAddress.getByName(address);
		// The file is reread on every call, so edits take effect without a restart.
		Network[] networks = getNetworks();
		for(Network net : networks)
		{
			try
			{
				if(net.contains(addr))
				{
					return net.servers;
				}
			}
			catch(Exception|Error ex)
			{
				// if there was a problem in the network specification file, skip it and continue.
			}
		}
		
		// Callers get an empty array, never null, when no network matches.
		return new String[0]; // Make sure to return SOMETHING
	}
	
	private static Network[] getNetworks()
	{
		ArrayList<Network> networks = new ArrayList<>();
		final String data = FileUtils.slurpAnyway("/etc/sthosts/ingress.txt");
		
		for(String line: data.split("\n"))
		{
			line = line.trim();
			String [] parts = line.split("\t");
			// Lines with fewer than three fields, blank ones included, are logged and skipped.
			if(parts.length < 3)
			{
				// 3 because of name, network, and at least one server
				Log.error(LOG_ID, "mal-formed line: %s", line); 
			}
			else
			{
				String name = parts[0];
				String network = parts[1];
				String [] servers = Arrays.copyOfRange(parts, 2, parts.length);
				try
				{
					networks.add(new Network(name, network, servers));
				}
				catch(Exception|Error ex)
				{
					Log.error(LOG_ID, ex);
				}
				
			}
		}
		return networks.toArray(Network.NULL_ARRAY);
	}
	

}
