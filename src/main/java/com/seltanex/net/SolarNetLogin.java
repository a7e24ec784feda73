package com.seltanex.net;

import com.google.gson.Gson;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Logs a client in to a SolarNet server over a fresh connection (the client port of the server)
 * and, when the server accepts, starts the client's SecureProtocol on the same connection.
 * The login is a MsgLogin sent as long UTF JSON; the server answers with a MsgLoginResponse
 * (see solarnet.ClientConnection.doLogin).
 */
public final class SolarNetLogin
{
	private SolarNetLogin()
	{
	}

	/**
	 * @return the server's answer; the SecureProtocol is connected only when it says success
	 */
	public static MsgLoginResponse connect(SecureProtocol protocol, Connection connection, String organization,
			String username, String password, String softwareVersion) throws IOException
	{
		Gson gson = new Gson();
		InputStream in = connection.getInputStream();
		OutputStream out = connection.getOutputStream();

		MsgLogin login = new MsgLogin();
		login.organization = organization;
		login.username = username;
		login.password = password;
		login.version = softwareVersion;
		FileUtils.writeLongUTF(out, gson.toJson(login));
		out.flush();

		MsgLoginResponse response = gson.fromJson(FileUtils.readLongUTF(in), MsgLoginResponse.class);
		if(response == null)
			throw new IOException("The SolarNet server closed the connection without answering the login.");
		if(response.success)
		{
			protocol.connect(connection, in, out, response.protocolVersion, false);
		}
		return response;
	}
}
