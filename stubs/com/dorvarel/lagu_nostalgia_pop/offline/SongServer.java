package com.dorvarel.lagu_nostalgia_pop.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the app's song server, which can't be had here: a small static file server on this
 * machine (127.0.0.1) that serves the files of one folder, each with the Content-Type its name
 * gives, and 404 for any other path.
 */
public final class SongServer implements Closeable
{
	private final HttpServer server;

	/**
	 * port 0 takes a free port.
	 */
	public SongServer(int port, final File folder) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile() || !file.getParentFile().equals(folder))
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type", (type != null) ? type : "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody())
			{
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
	}

	public String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
