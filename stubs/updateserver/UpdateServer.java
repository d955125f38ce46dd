// Stand-in for the program's update server (a host that can't be had here). It serves a version
// file over HTTP. The program reaches it as an HTTP proxy: run the program with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, and the request for the update URL comes
// here. Run: java stubs/updateserver/UpdateServer.java <port> <version file>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer
{
	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args[0]);
		Path file = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// A proxied request names the whole URL; only its path selects the context.
		server.createContext("/", ex -> answer(ex, file));
		server.start();
		System.out.println("Serving " + file + " on 127.0.0.1:" + port);
	}

	/** Answers GET .../version.json with the file (read anew each time), anything else with 404. */
	private static void answer(HttpExchange ex, Path file) throws IOException
	{
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		boolean ok = ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().endsWith("/version.json");
		byte[] body = ok ? Files.readAllBytes(file) : "Not found\n".getBytes();
		ex.getResponseHeaders().set("Content-Type", ok ? "application/json" : "text/plain");
		ex.sendResponseHeaders(ok ? 200 : 404, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
