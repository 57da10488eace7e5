// Stand-in for the TV game: it connects to the phone, sends each line typed as one message ending
// in a NUL byte, as a Flash socket does, and prints what the phone sends back.
// java stubs/TvGame.java [host] [port]   (default 127.0.0.1 9333)
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TvGame {
	public static void main(String[] args) throws Exception {
		Socket socket = new Socket(args.length > 0 ? args[0] : "127.0.0.1",
				args.length > 1 ? Integer.parseInt(args[1]) : 9333);
		System.out.println("[tv] connected to " + socket.getRemoteSocketAddress());
		Thread replies = new Thread(() -> {
			try {
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[1024];
				for (int size; (size = in.read(buffer)) > 0;) {
					String text = new String(buffer, 0, size, StandardCharsets.UTF_8);
					System.out.println("[tv] phone sent: " + text.replace("\0", "\\0"));
				}
			} catch (Exception e) {
				// the socket was closed
			}
			System.out.println("[tv] the phone closed the connection");
			System.exit(0);
		});
		replies.setDaemon(true);
		replies.start();
		OutputStream out = socket.getOutputStream();
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = typed.readLine()) != null;) {
			out.write((line + "\0").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		socket.close();
	}
}
