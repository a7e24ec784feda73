package com.seltanex.partnerfeed.server;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Serves the Waze partner feed over HTTP: GET /waze answers with the current incidents
 * (WazeResponseBuilder). The port is read from waze_feed_port.txt (default 9198).
 */
public class WazeHttpServer
{
	private static final String LOG_ID = "WazeHttpServer";

	public static final int DEFAULT_PORT = 9198;

	private HttpServer server;

	public WazeHttpServer()
	{
		this(readPort());
	}

	public WazeHttpServer(int port)
	{
		try
		{
			server = HttpServer.create(new InetSocketAddress(port), 0);
			server.createContext("/waze", WazeHttpServer::handle);
			server.setExecutor(Executors.newFixedThreadPool(2));
			server.start();
			Log.info(LOG_ID, "Waze partner feed listening on port %d", port);
		}
		catch(Exception ex)
		{
			Log.error(LOG_ID, "Unable to start the Waze partner feed on port " + port, ex);
		}
	}

	private static int readPort()
	{
		try
		{
			File f = new File("waze_feed_port.txt");
			if(f.exists())
				return Integer.parseInt(FileUtils.slurp(f.getPath()).trim());
		}
		catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
		return DEFAULT_PORT;
	}

	private static void handle(HttpExchange exchange)
	{
		try
		{
			byte[] body;
			int status;
			if(!"GET".equals(exchange.getRequestMethod()))
			{
				status = 405;
				body = new byte[0];
			}
			else
			{
				StringBuffer xml = WazeResponseBuilder.generate();
				if(xml.length() == 0)
					xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><incidents></incidents>");
				status = 200;
				body = xml.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if(body.length > 0)
			{
				try(OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
			try
			{
				exchange.sendResponseHeaders(500, -1);
			}
			catch(Exception ignore)
			{
			}
		}
		finally
		{
			exchange.close();
		}
	}

	public void stop()
	{
		if(server != null)
			server.stop(0);
	}
}
