/*
 * Shared setup and helpers for tests that drive MainActivity as the phone and play the TV side of
 * its socket protocol. @Before resets MainActivity's statics, which outlive each activity, and
 * fakes WiFi and the sensors; @After closes the TV socket and the server thread. The helpers poll
 * rather than block. waitFor idles the main looper and re-checks every 10 ms, and read() adds
 * whatever bytes have arrived to received, which expect() then consumes.
 */
package zennodex.TVgame.Shooting_LITE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

/**
 * Launches MainActivity as the app does, with WiFi on and the phone's sensors, and plays the TV over
 * a real socket to 127.0.0.1:9333. The activity is never destroyed (onDestroy ends the JVM): the
 * server is closed after each test instead.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	MainActivity activity;
	Socket tv;
	/**
	 * Bytes from the phone that expect has not consumed yet. Leftovers stay in place, so a later
	 * expect can match text sent earlier.
	 */
	StringBuilder received = new StringBuilder();

	@Before
	public void resetStatics() {
		// These statics survive between tests in the same JVM, so every test starts from the same
		// values.
		MainActivity.GameState = -1;
		MainActivity.Gyro_Direction = 0;
		MainActivity.gyro_pre_x_position = "0";
		MainActivity.gyro_pre_y_position = "0";
		MainActivity.gyro_x_position = null;
		MainActivity.gyro_y_position = null;
		// Connected, so launch shows no WiFi dialog. A test that needs another state calls setWifi
		// before launch.
		setWifi(NetworkInfo.State.CONNECTED);
		for (int type : new int[] { Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
			// Registers one sensor of each type, so getDefaultSensor finds them in sensor().
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
		}
	}

	@After
	public void closeServer() throws Exception {
		if (tv != null) {
			tv.close();
		}
		if (MainActivity.server != null) {
			MainActivity.server.close();
			// Waits up to 2 s for the server thread to end before the next test starts.
			MainActivity.server.join(2000);
		}
	}

	void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the server socket to exist, so a following tvConnect does not try to connect
		// before there is a socket to connect to.
		waitFor(() -> ChatServerThread_AND.server_socket != null);
	}

	/** Launches the app, connects the TV as player 1 and sets the cursor at its start, 480;270. */
	void connect() throws Exception {
		launch();
		tvConnect();
		tvSend("Connected1");
		// In these tests, a ConnectedN message is answered with "2;0640;360;".
		expect("2;0640;360;");
		activity.help_dialog.dismiss();
		// A zero gyro reading sets the cursor to its start, which the phone sends as 3;0480;0270;.
		sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		expect("3;0480;0270;");
	}

	void choose(String game) throws Exception {
		tvSend(game);
		waitFor(() -> activity.game_screen_layout.getVisibility() == View.VISIBLE);
	}

	void tvConnect() throws Exception {
		tv = new Socket("127.0.0.1", ChatServerThread_AND.server_port);
		// The 50 ms timeout makes read() return 0 when nothing has come, instead of blocking.
		tv.setSoTimeout(50);
	}

	/** One message as the Flash TV game sends it, ending in a NUL byte. */
	void tvSend(String message) throws Exception {
		tv.getOutputStream().write((message + "\0").getBytes(StandardCharsets.UTF_8));
		tv.getOutputStream().flush();
	}

	/** Reads what the phone sent until it holds text, and takes it off. */
	void expect(String text) throws Exception {
		// Stops waiting either when the text arrives or when the stream ends. The assert then
		// reports everything received.
		waitFor(() -> read() < 0 || received.indexOf(text) >= 0);
		int at = received.indexOf(text);
		assertTrue("the phone sent " + received + ", not " + text, at >= 0);
		// Drops everything up to the end of the match. For example, received
		// "3;0445;0270;4;0445;0270;" with expect("3;0445;0270;") leaves "4;0445;0270;".
		received.delete(0, at + text.length());
	}

	void expectNothingSent() throws Exception {
		// Ten rounds of idle and read, each read waiting up to 50 ms, give the phone about half a
		// second to send anything.
		for (int i = 0; i < 10; i++) {
			idle();
			read();
		}
		// Text that an earlier expect did not consume also fails here.
		assertEquals("", received.toString());
	}

	/** Reads what has come, -1 at the end of the stream. */
	int read() {
		try {
			InputStream in = tv.getInputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream. A timeout is caught and returns 0, and any
			// other failure, such as a closed socket, gives -1.
			int size = in.read(buffer);
			if (size > 0) {
				received.append(new String(buffer, 0, size, StandardCharsets.UTF_8));
			}
			return size;
		} catch (SocketTimeoutException e) {
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	void waitFor(BooleanSupplier condition) {
		// 500 rounds of 10 ms is about 5 s, plus the time spent idling.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the test then fails as timed out.
				break;
			}
		}
		fail("timed out");
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(View view) {
		long time = SystemClock.uptimeMillis();
		// Sent straight to the view at 1;1, with no hit-testing, so a view covered by another
		// still gets the touch.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	void sensor(int type, float... values) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors().getDefaultSensor(type)).setValues(values).build());
		idle();
	}

	/** An accelerometer and a magnetic field reading with the phone upright (pitch -pi/2). */
	void tilt() {
		sensor(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
		sensor(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, -40);
	}

	SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	void setWifi(NetworkInfo.State state) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the TYPE_WIFI info only. Nothing is broadcast, so receivers see the change only
		// on the next connectivity broadcast.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/** How many shot icons the game screen shows. */
	int shotsShown() {
		int shown = 0;
		for (View shot : activity.shot_num_image) {
			shown += shot.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	/** The name of the drawable resource that an image view shows. */
	String image(android.widget.ImageView view) {
		// A view with no drawable gives "", so a comparison fails instead of throwing.
		return view.getDrawable() == null ? ""
				: activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
