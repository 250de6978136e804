/*
 * Stand-in for the nuclear-data web site (by default http://t2.lanl.gov) that Neptune.data.ENDF6
 * and Neptune.data.ENDFDirectory download from. It serves the files under a folder (default
 * stubs/endf/site) on 127.0.0.1 with the JDK's com.sun.net.httpserver; a request's query and
 * doubled slashes are ignored, a missing file gives 404. It prints "port N" once it listens.
 *
 * Run from the project root:  java stubs/endf/Serve.java [port [folder]]   (port 0: any free port)
 * and point the programs at it with -Dneptune.endf.host=http://127.0.0.1:<port>
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class Serve {
	public static void main(String[] a) throws Exception {
		int port = a.length > 0 ? Integer.parseInt(a[0]) : 8000;
		Path root = Path.of(a.length > 1 ? a[1] : "stubs/endf/site").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			// The raw request target, so that "//cgi-bin/x" is not read as a host name.
			String path = ex.getRequestURI().toString().replaceFirst("\\?.*", "").replaceFirst("^/+", "");
			Path f = root.resolve(path).normalize();
			byte[] body = f.startsWith(root) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
			System.out.println(ex.getRequestMethod() + " /" + path + (body == null ? " 404" : " 200"));
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.out.println("port " + server.getAddress().getPort());
	}
}
