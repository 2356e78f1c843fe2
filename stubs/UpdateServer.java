/* Stand-in for the vendor's update site, also reached as an HTTP proxy. Start: UpdateServer <port> <page file> [user:password] */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		String wanted = args.length > 2 ? "Basic " + java.util.Base64.getEncoder().encodeToString(args[2].getBytes()) : null;
		while (true) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String request = in.readLine(), auth = null, line;
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					if (line.toLowerCase().startsWith("proxy-authorization:")) {
						auth = line.substring(20).trim();
					}
				}
				System.out.println(request + " Proxy-Authorization: " + auth);
				boolean allowed = wanted == null || wanted.equals(auth);
				// Every allowed request gets the same page file whatever URL it names, whereas a
				// real proxy fetches the requested target.
				byte[] page = allowed ? Files.readAllBytes(Paths.get(args[1])) : new byte[0];
				OutputStream out = socket.getOutputStream();
				out.write(((allowed ? "HTTP/1.0 200 OK\r\nContent-Type: text/html"
					: "HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"update\"") + "\r\nContent-Length: " + page.length + "\r\nConnection: close\r\n\r\n").getBytes());
				out.write(page);
			}
		}
	}
}
