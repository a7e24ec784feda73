/*
 * Holds an IPv4 setting made of mode, address, netmask and gateway, and converts it to and from a
 * semicolon-separated KEY=value string; toString() produces text that fromString() parses back.
 */
package com.seltanex.info;

public class NetworkConfiguration
{
	private String mode;
	private String ipAddress;
	private String netmask;
	private String gateway;
	
	public NetworkConfiguration(String mode, String ipAddress, String netmask, String gateway){
		this.mode = mode;
		this.ipAddress = ipAddress;
		this.netmask = netmask;
		this.gateway = gateway;
	}

	/**
	 * Unknown keys and pairs without '=' are skipped, a repeated key keeps its last value, and the
	 * split limit of 2 leaves any further '=' inside the value. Returns null unless all four keys
	 * appear, so a string holding only IPV4_MODE and IPV4_ADDRESS yields null.
	 */
	public static NetworkConfiguration fromString(String str)
	{
		String mode = null;
		String ipAddress = null;
		String netmask = null;
		String gateway = null;

		String pairs[] = str.split(";");
		for(String pair : pairs)
		{
			String parts[] = pair.split("=", 2);
			if(parts.length >= 2)
			{
				String key = parts[0];
				String value = parts[1];

				if("IPV4_MODE".equals(key)) mode = value;
				else if("IPV4_ADDRESS".equals(key)) ipAddress = value;
				else if("IPV4_GATEWAY".equals(key)) gateway = value;
				else if("IPV4_NETMASK".equals(key)) netmask = value;
			}
		}

		if(mode != null && ipAddress != null && netmask != null && gateway != null)
			return new NetworkConfiguration(mode, ipAddress, netmask, gateway);
		else
			return null;
	}

	/**
	 * Writes the keys in a fixed order; a null field is printed as the text null, which
	 * fromString() would read back as that literal value.
	 */
	@Override public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("IPV4_MODE=");
		str.append(this.mode);
		str.append(";IPV4_ADDRESS=");
		str.append(this.ipAddress);
		str.append(";IPV4_NETMASK=");
		str.append(this.netmask);
		str.append(";IPV4_GATEWAY=");
		str.append(this.gateway);

		return str.toString();
	}

	public void setMode(String mode){
		this.mode = mode;
	}

	public String getMode(){
		return this.mode;
	}

	public void setIPAddress(String ipAddress){
		this.ipAddress = ipAddress;
	}

	public String getIPAddress(){
		return this.ipAddress;
	}

	public void setNetmask(String netmask){
		this.netmask = netmask;
	}

	public String getNetmask(){
		return this.netmask;
	}

	public void setGateway(String gateway){
		this.gateway = gateway;
	}

	public String getGateway(){
		return this.gateway;
	}

	
}
