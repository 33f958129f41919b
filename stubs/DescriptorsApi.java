// A stand-in for the API server that INDEXIMA_API names, which is not rebuilt here. On loopback it
// answers GET /descriptors/ with the lines of the file it is given, read anew on each request.
// Run: java stubs/DescriptorsApi.java stubs/descriptors.txt 8080
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DescriptorsApi {

	public static void main(String args[]) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/descriptors/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get(args[0]));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
