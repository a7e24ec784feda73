/*
 * Sends and receives control packets through an enclosing SecureProtocol under a fixed integer
 * identifier. To receive, setInput supplies the stream and version; each readPacket call then
 * reads one id byte, builds the matching packet class from the rest of the stream and hands it to
 * every registered ControlPacketHandler. To send, each method takes the SecureProtocol's sendLock,
 * opens a packet for the identifier, lets the packet class's static writePacket fill protocol.out
 * and closes the packet. The listeners list is the state that registration and dispatch share, and
 * both lock on it.
 */
package com.seltanex.protocols.control;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.security.AuthCredential;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ControlProtocol
{
	/**
	 * Stays zero until setInput runs; it is passed to every writePacket call.
	 */
	private int protocolVersion;
	
	final SecureProtocol protocol;
	/**
	 * Passed to startPacket and finishPacket on every send.
	 */
	final int identifier;

	/* Packet Handling */

	protected ArrayList<ControlPacketHandler> listeners = new ArrayList<ControlPacketHandler>();

	protected DataInputStream in;
	
	public final static int    SUCCESS               = 0x00;
	public final static int    FAILURE               = 0x01;
	public final static int    ERROR                 = 0x02;
	
	public ControlProtocol( SecureProtocol sp, int ident )
	{
		this.protocol = sp;
		this.identifier = ident;
	}
	
	/**
	 * Must run before readPacket, since in is null until then.
	 */
	public void setInput(DataInputStream in,int version )
	{
		this.in              = in;
		this.protocolVersion = version;
	}
	
	public int getProtocolVersion() { return protocolVersion; }

	/**
	 * Sets the tag the enclosing secure connection puts in front of its log lines.
	 */
	public void setLogTag(String tag)
	{
		protocol.setLogTag(tag);
	}

	/**
	 * Also calls setProtocolHandler so the handler holds a reference to this protocol. Because
	 * dispatchPacket holds the listeners lock while it runs the handlers, registration from
	 * another thread waits until the current dispatch finishes.
	 */
	public synchronized void addListener(ControlPacketHandler handler)
	{
		synchronized(listeners)
		{
			listeners.add(handler);
			handler.setProtocolHandler(this);
		}
	}
	
	public synchronized void removeListener(ControlPacketHandler handler)
	{
		synchronized(listeners)
		{
			listeners.remove(handler);
		}
	}

	// Read in the command type and call the appropriate constructor.
	public void readPacket() throws IOException
	{
		// Every version takes the default branch, so the version does not change the id mapping
		// yet. The id is read unsigned (0–255), and each constructor consumes the rest of its own
		// packet from in. An unknown id throws IOException once only the id byte has been read.
		switch(protocolVersion)
		{
		default:
			int id = in.readUnsignedByte();
			switch(id)
			{
				case 0: // switch user
					dispatchPacket(new ControlSwitchUserPacket(in));
					break;
				case 1: // authentication
					dispatchPacket(new ControlAuthenticationPacket(in));
					break;
	     		case 2: // result
					dispatchPacket(new ControlResultPacket(in));
					break;
				case ControlCreateUserPacket.PACKET_ID:
					dispatchPacket(new ControlCreateUserPacket(in));
					break;
				case 4: // destroy user
					dispatchPacket(new ControlDestroyUserPacket(in));
					break;
				case 5: // list users
					dispatchPacket(new ControlListUserPacket(in));
					break;
				case ControlUserListPacket.PACKET_ID:
					dispatchPacket(new ControlUserListPacket(in));
					break;
	     		case 7: // logging tag
					dispatchPacket(new ControlLoggingTagPacket(in));
					break;
				case 8: // user role query
					dispatchPacket(new ControlUserRoleQueryPacket(in));
					break;
				case ControlUserRolePacket.PACKET_ID:
					dispatchPacket(new ControlUserRolePacket(in));
					break;
				default:
					throw new IOException("Unrecognized Packet Type ("+id+")");
			}
		}
	}
	
	public void dispatchPacket(ControlPacket packet)
	{
		synchronized(listeners)
		{
			for(ControlPacketHandler l : listeners)
			{
				// Each handler's exception is caught and printed, so one failing handler does not
				// keep the packet from the remaining ones.
				try { packet.runHandler(l); } catch(Exception ex ){ ex.printStackTrace(); }
			}
		}
	}
	
	// Send control packets over the secure protocol.
	public void switchUser(String user) throws IOException
	{
		// Holding sendLock from startPacket to finishPacket stops another sender that takes the
		// same lock from writing into protocol.out between them.
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlSwitchUserPacket.writePacket(protocol.out, protocolVersion, user);
			protocol.finishPacket(identifier);
		}
	}

	public void authenticate(String user, String password) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlAuthenticationPacket.writePacket(protocol.out, protocolVersion, user, password);
			protocol.finishPacket(identifier);
		}
	}

	public void sendResults(int result) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlResultPacket.writePacket(protocol.out, protocolVersion, result);
			protocol.finishPacket(identifier);
		}
	}

	/**
	 * Sends a ControlCreateUserPacket (id 3); on the receiving side this reaches each handler's
	 * createUserPacket.
	 */
	public void updateUser(String user, String password, String[] roles, String[] annotationNames, String[] annotations) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlCreateUserPacket.writePacket(protocol.out, protocolVersion, user,password,roles,annotationNames,annotations);
			protocol.finishPacket(identifier);
		}
	}


	public void destroyUser(String user) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlDestroyUserPacket.writePacket(protocol.out, protocolVersion, user);
			protocol.finishPacket(identifier);
		}
	}

	public void requestUserList() throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlListUserPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}


	public void sendUserList(AuthCredential.Pass[] p) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlUserListPacket.writePacket(protocol.out, protocolVersion, p);
			protocol.finishPacket(identifier);
		}
	}

	public void setLoggingTag(String tag) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlLoggingTagPacket.writePacket(protocol.out, protocolVersion, tag);
			protocol.finishPacket(identifier);
		}
	}

	public void queryRole(String user) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlUserRoleQueryPacket.writePacket(protocol.out, protocolVersion, user);
			protocol.finishPacket(identifier);
		}
	}

	public void sendRoles(String user, String[] roles) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			ControlUserRolePacket.writePacket(protocol.out, protocolVersion, user,roles);
			protocol.finishPacket(identifier);
		}
	}
	
}
