// Stand-in for the app's virus-definitions web server: serves the files in one folder over plain HTTP.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Usage: java stubs/virusdb/VirusDbServer.java [port] [folder] */
public class VirusDbServer {
	private static final String PREFIX = "/antivirus/virusdb/";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		final Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/virusdb");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PREFIX, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Works for proxy requests too: the path is taken from the URI, not the raw line.
				String path = exchange.getRequestURI().getPath();
				String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
				Path file = folder.resolve(name);
				byte[] body = null;
				if (!name.isEmpty() && !name.contains("/") && !name.contains("..")
						&& Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
				}
				exchange.getRequestBody().close();
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		System.out.println("VirusDbServer listening on " + server.getAddress().getPort());
		System.out.flush();
	}
}
