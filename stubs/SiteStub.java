/*
 * Stand-in for the auction sites that the program scrapes (www.ebay.com and its bid-history and
 * image hosts, www.graysonline.com and its image host, www.trademe.co.nz and its image host),
 * none of which can be reached here. It is a small HTTP proxy: the program reaches it through the
 * JVM's standard proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), and every GET,
 * for any host, is answered from the files kept under stubs/sites/HOST/PATH. A file named after the
 * path with its query ("PATH?QUERY") is served before one named after the path alone; what is not
 * held gets 404.
 *
 * Run: java stubs/SiteStub.java PORT      (needs no build; stops on Ctrl+C)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SiteStub {

	private static final Path SITES = Paths.get(System.getProperty("stub.sites", "stubs/sites")).toAbsolutePath();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
		server.createContext("/", SiteStub::answer);
		server.start();
		System.out.println("SiteStub serving " + SITES + " on port " + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() || uri.getRawPath().equals("/") ? "/index.html" : uri.getRawPath();
		Path file = null;
		for (String name : new String[] { uri.getRawQuery() == null ? null : path + "?" + uri.getRawQuery(), path }) {
			Path candidate = name == null ? null : SITES.resolve(host + name).normalize();
			if (candidate != null && candidate.startsWith(SITES) && Files.isRegularFile(candidate)) {
				file = candidate;
				break;
			}
		}
		byte[] body = file == null ? ("Not found: " + uri).getBytes() : Files.readAllBytes(file);
		String name = file == null ? "" : file.getFileName().toString().toLowerCase();
		exchange.getResponseHeaders().set("Content-Type", name.matches(".*\\.(jpe?g)(\\?.*)?") ? "image/jpeg"
				: name.matches(".*\\.png(\\?.*)?") ? "image/png" : "text/html; charset=utf-8");
		exchange.sendResponseHeaders(file == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println((file == null ? 404 : 200) + " " + uri);
	}
}
