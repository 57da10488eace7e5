/*
 * Checks how HttpAsyncTask turns the outcome of a post into its callback. A JDK HttpServer on a
 * free local port answers with a chosen status. The task's doInBackground and onPostExecute are
 * called directly on the test thread, so no executor or looper is involved.
 */
package zennodex.TVgame.Shooting_LITE;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {

	/** Posts to a server answering with the status, or to a closed port for 0; the result handed on. */
	String post(int status) throws Exception {
		// Port 0 lets the system choose a free port; the chosen port is read back to build the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/count";
		// Stopping the server before the post makes the connection fail, which is the I/O error
		// case behind post(0).
		if (status == 0) {
			server.stop(0);
		}
		StringBuilder result = new StringBuilder();
		HttpAsyncTask task = new HttpAsyncTask();
		task.url = url;
		task.setOnResult(new HttpAsyncTask.OnResult() {
			public void handleSuccess() {
				result.append("success");
			}

			public void handleFail(int errorCode) {
				result.append("fail ").append(errorCode);
			}
		});
		task.doInBackground();
		task.onPostExecute(null);
		if (status != 0) {
			server.stop(0);
		}
		return result.toString();
	}

	@Test
	public void okIsSuccessOtherAnswersAndNoServerFail() throws Exception {
		assertEquals("success", post(200));
		assertEquals("fail " + HttpAsyncTask.RS_HTTP_ERROR, post(500));
		assertEquals("fail " + HttpAsyncTask.RS_IO_ERROR, post(0));
	}
}
