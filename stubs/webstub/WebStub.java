/*
 * Stand-in for the app's web servers (notices.example and www.solo-downloads.example, which
 * stubs/hosts maps to 127.0.0.1). It listens on 127.0.0.1:80 and serves:
 *   POST /cgi-bin/message.py  form field v = Base64("edition,versionCode,dismissedNo");
 *                             answers the notice it was given ("*<n> text"), or nothing.
 *   POST /cgi-bin/update.py   form field v = Base64("edition,versionCode");
 *                             answers the update reply it was given (format: UpdateChecker).
 *   GET  /download/<name>     a placeholder APK file of APK_SIZE bytes (other methods: 405).
 * The replies and the last decoded requests live in system properties, so that every class
 * loader in the JVM (each Robolectric sandbox has its own) sees the one server on port 80.
 */
package webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;

public class WebStub
{
	public static final int APK_SIZE = 100 * 1024;
	/** The update reply when the starter gives none: no newer version than 2.4.2 (2420). */
	public static final String NO_UPDATE = "2420,0,http://www.solo-downloads.example/download/Solo.apk\n<p>Solo is up to date.</p>";

	/** Starts the server once per JVM (if not yet running) and sets its notice and update reply. */
	public static synchronized void start(String notice, String update) throws IOException
	{
		System.setProperty("webstub.notice", notice == null ? "" : notice);
		System.setProperty("webstub.update", update == null ? NO_UPDATE : update);
		if (System.getProperty("webstub.running") != null)
		{
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/cgi-bin/message.py", ex -> script(ex, "notice"));
		server.createContext("/cgi-bin/update.py", ex -> script(ex, "update"));
		server.createContext("/download/", WebStub::download);
		server.start();
		System.setProperty("webstub.running", "true");
	}

	/** The decoded payload of the last request to a script ("notice" or "update"), or null. */
	public static String lastRequest(String script)
	{
		return System.getProperty("webstub.last." + script);
	}

	/** The method and path of the last download request, e.g. "GET /download/Solo.apk". */
	public static String lastDownload()
	{
		return System.getProperty("webstub.last.download");
	}

	/** Start command: java webstub.WebStub [notice [update reply]]; serves until killed. */
	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? args[0] : "", args.length > 1 ? args[1] : null);
		System.out.println("WebStub serving on 127.0.0.1:80");
	}

	private static void script(HttpExchange ex, String name) throws IOException
	{
		if (!"POST".equals(ex.getRequestMethod()))
		{
			reply(ex, 405, new byte[0]);
			return;
		}
		String body = new String(readAll(ex.getRequestBody()), "UTF-8");
		try
		{
			String v = null;
			for (String pair : body.split("&"))
			{
				if (pair.startsWith("v="))
				{
					v = URLDecoder.decode(pair.substring(2), "UTF-8");
				}
			}
			System.setProperty("webstub.last." + name, new String(Base64.getDecoder().decode(v), "UTF-8"));
		}
		catch (Exception e)
		{
			reply(ex, 400, new byte[0]);
			return;
		}
		reply(ex, 200, System.getProperty("webstub." + name, "").getBytes("UTF-8"));
	}

	private static void download(HttpExchange ex) throws IOException
	{
		System.setProperty("webstub.last.download", ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
		if (!"GET".equals(ex.getRequestMethod()))
		{
			reply(ex, 405, new byte[0]);
			return;
		}
		byte[] apk = new byte[APK_SIZE];
		apk[0] = 'P';
		apk[1] = 'K';
		reply(ex, 200, apk);
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException
	{
		readAll(ex.getRequestBody());
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) != -1; )
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
