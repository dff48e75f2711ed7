// Stand-in for the remote servers StampServer calls (auth.example, data.archive.example and
// pds-geosciences.wustl.edu, all pointed at 127.0.0.1 by stubs/hosts): plain HTTP on
// 127.0.0.1:80.
// - /jmarsauth/jmars_auth.php?user=U&pass=P is the sign-in service: "AUTH:true TYPE:<type>" for a
//   user and password listed in the users file, else "AUTH:false TYPE:public".
// - Any other path is a file under <folder>/<host name>/, as the CTX data server and the PDS HRSC
//   browse server would serve it.
// Each answer goes out in one write, headers and body together.
// Run: java stubs/StubServer.java <folder> <users file>
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServer {
	static Path folder;
	static Path users;

	public static void main(String[] args) throws Exception {
		folder = Paths.get(args[0]).toAbsolutePath().normalize();
		users = Paths.get(args[1]);
		ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Stand-in server on 127.0.0.1:80 serving " + folder);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> answer(socket)).start();
		}
	}

	static void answer(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			String host = "";
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				if (line.toLowerCase().startsWith("host:"))
					host = line.substring(5).trim().replaceFirst(":\\d+$", "");
			}
			String target = request[1];
			int q = target.indexOf('?');
			String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), StandardCharsets.UTF_8);
			String query = q < 0 ? "" : target.substring(q + 1);
			String status = "200 OK";
			byte[] body;
			if (path.equals("/jmarsauth/jmars_auth.php")) {
				body = signIn(parameter(query, "user"), parameter(query, "pass")).getBytes(StandardCharsets.UTF_8);
			} else {
				Path file = folder.resolve(host).resolve(path.substring(1)).normalize();
				if (file.startsWith(folder.resolve(host)) && Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
				} else {
					status = "404 Not Found";
					body = ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8);
				}
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			answer.write(body);
			OutputStream out = s.getOutputStream();
			out.write(answer.toByteArray());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String signIn(String user, String pass) throws Exception {
		for (String line : Files.readAllLines(users)) {
			String[] account = line.trim().split("\\s+");
			if (account.length == 3 && !line.startsWith("#") && account[0].equals(user) && account[1].equals(pass))
				return "AUTH:true TYPE:" + account[2] + "\n";
		}
		return "AUTH:false TYPE:public\n";
	}

	static String parameter(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return "";
	}
}
