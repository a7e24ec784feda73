package com.seltanex.protocols.control;

/**
 * Receives the packets read by a ControlProtocol, one method per packet type. Every callback does
 * nothing by default, so a handler overrides only the packets it cares about.
 */
public abstract class ControlPacketHandler
{
	/**
	 * The protocol this handler listens on; handlers answer through it.
	 */
	protected ControlProtocol protocol;

	/**
	 * Called by ControlProtocol.addListener.
	 */
	public void setProtocolHandler(ControlProtocol protocol)
	{
		this.protocol = protocol;
	}

	public void switchUserPacket(ControlSwitchUserPacket packet)
	{
	}

	public void authenticationPacket(ControlAuthenticationPacket packet)
	{
	}

	public void resultPacket(ControlResultPacket packet)
	{
	}

	public void createUserPacket(ControlCreateUserPacket packet)
	{
	}

	public void destroyUserPacket(ControlDestroyUserPacket packet)
	{
	}

	public void listUserPacket(ControlListUserPacket packet)
	{
	}

	public void userListPacket(ControlUserListPacket packet)
	{
	}

	public void loggingTagPacket(ControlLoggingTagPacket packet)
	{
	}

	public void userRoleQueryPacket(ControlUserRoleQueryPacket packet)
	{
	}

	public void userRolePacket(ControlUserRolePacket packet)
	{
	}
}
