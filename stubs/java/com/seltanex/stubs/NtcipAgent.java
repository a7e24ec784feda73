package com.seltanex.stubs;

/*
 * Stand-in for the SNMP agent of an NTCIP sign (NTCIP 1203 objects over SNMPv1/UDP), for tests of
 * net.ntcip.NtcipCommunicator without a sign. It answers GET and SET requests from a table of
 * OID values on a loopback UDP port: a GET of an OID it does not hold is answered with the SNMPv1
 * noSuchName error, a SET stores the value. Requests with another community are ignored, as a
 * sign does. Built on snmp4j (the project's SNMP library); snmp4j-agent 3.x needs snmp4j 3.
 */

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class NtcipAgent implements CommandResponder, Closeable
{
	private final String community;
	private final DefaultUdpTransportMapping transport;
	private final Snmp snmp;
	private final Map<OID, Variable> values = new ConcurrentHashMap<OID, Variable>();

	public NtcipAgent(String community) throws IOException
	{
		this.community = community;
		transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		transport.listen();
	}

	public int getPort()
	{
		return transport.getListenAddress().getPort();
	}

	public void put(String oid, Variable value)
	{
		values.put(new OID(oid), value);
	}

	public Variable get(String oid)
	{
		return values.get(new OID(oid));
	}

	@Override
	public void processPdu(CommandResponderEvent event)
	{
		PDU request = event.getPDU();
		if(request == null || !community.equals(new String(event.getSecurityName())))
			return;
		if(request.getType() != PDU.GET && request.getType() != PDU.SET)
			return;

		PDU response = new PDU();
		response.setType(PDU.RESPONSE);
		response.setRequestID(request.getRequestID());
		int index = 0;
		for(VariableBinding vb : request.getVariableBindings())
		{
			index++;
			if(request.getType() == PDU.SET)
			{
				values.put(vb.getOid(), vb.getVariable());
				response.add(new VariableBinding(vb.getOid(), vb.getVariable()));
			}
			else
			{
				Variable v = values.get(vb.getOid());
				if(v == null && response.getErrorStatus() == PDU.noError)
				{
					response.setErrorStatus(PDU.noSuchName);
					response.setErrorIndex(index);
				}
				response.add(new VariableBinding(vb.getOid(), v != null ? v : vb.getVariable()));
			}
		}
		try
		{
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		event.setProcessed(true);
	}

	@Override
	public void close() throws IOException
	{
		snmp.close();
	}
}
