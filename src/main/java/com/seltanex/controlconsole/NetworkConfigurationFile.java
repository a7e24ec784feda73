/*
 * Stores and loads the IPv4 settings of a NetworkConfiguration as KEY=VALUE lines in a fixed file.
 * write replaces the whole file, including comment lines; read scans it for four keys and falls
 * back to defaults for any that are absent.
 */
package com.seltanex.controlconsole;

import com.seltanex.info.NetworkConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class NetworkConfigurationFile
{
	private final static File NETWORK_CONF = new File("/etc/network.conf");
	
	// Writes the configuration to the file system.
	static public void write(NetworkConfiguration configuration) throws IOException {
		FileWriter fileWriter = new FileWriter(NETWORK_CONF, false); // false means overwrite.
		BufferedWriter writer = new BufferedWriter(fileWriter);
		PrintWriter conf = new PrintWriter(writer);
	
		conf.println("# Can be one of 'dhcp', 'static', 'dhcp_server', or 'disabled'");
		conf.println("IPV4_MODE="+configuration.getMode());
		
		conf.println("");
		conf.println("# These are only used when IPV4_MODE is 'static'");
		conf.println("IPV4_ADDRESS="+configuration.getIPAddress());
		conf.println("IPV4_GATEWAY="+configuration.getGateway());
		conf.println("IPV4_NETMASK="+configuration.getNetmask());
		
		conf.println("");
		// PrintWriter swallows I/O errors, so checkError after close, which also flushes the
		// buffers, is the only way a failed write surfaces.
		conf.close();
		if (conf.checkError()) {
			throw new IOException("Could not write " + NETWORK_CONF);
		}
	}
	
	// Reads current configuration from the file system.
	static public NetworkConfiguration read() throws IOException, FileNotFoundException {
		// Defaults used when the file is missing or a key never appears.
		String mode   = "disabled";
		String ipAddr = "";
		String netmask = "";
		String gateway = "";
		
		if (NETWORK_CONF.exists()) {
			// We only read exactly what we need.
			FileReader fileReader = new FileReader(NETWORK_CONF);
			// Try-with-resources closes the BufferedReader and with it the FileReader, even if
			// reading fails.
			try (BufferedReader r = new BufferedReader(fileReader)) {
				String line;
				while ((line = r.readLine()) != null) {
					// Matches a key only at the start of a line, so "#" comment lines never match.
					// The substring offset equals the key length: "IPV4_MODE=static" yields
					// "static". Values are not trimmed, and a repeated key keeps its last value.
					if (line.indexOf("IPV4_MODE=") == 0) {
						mode = line.substring(10);
					}
					// All three remaining keys are 13 characters long, hence the shared offset.
					if (line.indexOf("IPV4_ADDRESS=") == 0) {
						ipAddr = line.substring(13);
					}
					if (line.indexOf("IPV4_NETMASK=") == 0) {
						netmask = line.substring(13);
					}
					if (line.indexOf("IPV4_GATEWAY=") == 0) {
						gateway = line.substring(13);
					}
				}
			}
		}
		
		return new NetworkConfiguration(mode, ipAddr, netmask, gateway);
	}
}
