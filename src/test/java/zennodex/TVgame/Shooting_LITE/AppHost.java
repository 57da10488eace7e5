/*
 * Runs the app interactively on one loop thread. A daemon thread only fills a blocking queue with
 * stdin lines. Each turn of the loop advances the main looper by the real time that has passed and
 * applies at most one input line. When the activity finishes, the loop takes it through its last
 * lifecycle steps. It prints a one-line description of the screen whenever that line changes.
 * Inputs reuse AppTestBase's sensor and WiFi helpers, but touches are overridden so they land
 * where the views really are.
 */
package zennodex.TVgame.Shooting_LITE;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (./run-app): Robolectric is the Android host. It launches MainActivity, prints
 * the app's log, keeps the main looper in step with real time and delivers the phone's input, one
 * line of stdin each (see README). Not a test: surefire does not run it. AppTestBase's @Before
 * turns WiFi on and adds the phone's sensors, as for the tests.
 */
public class AppHost extends AppTestBase {
	/**
	 * Kept so the lifecycle can be driven for the resume and quit inputs and when the app
	 * finishes.
	 */
	ActivityController<MainActivity> controller;
	/**
	 * Nanosecond time of the last step. step idles the looper by the time since then, so delayed
	 * posts and animations run at about wall-clock pace.
	 */
	long clock = System.nanoTime();
	/**
	 * The last screen line printed. It is cleared after each input, so the screen is printed again
	 * after every command even if it did not change.
	 */
	String shown = "";

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output to the console, so the app's log shows up between the
		// screen lines.
		ShadowLog.stream = System.out;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Fills the field inherited from AppTestBase, which the shared helpers and screen() read.
		activity = controller.get();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// At end of input, or after a read error, a final quit is queued. The loop then
			// destroys the activity instead of polling forever.
			lines.add("quit");
		});
		// Daemon, so a blocked readLine never keeps the JVM alive on its own.
		reader.setDaemon(true);
		reader.start();
		System.out.println("[host] app started; type a line of input (README)");
		while (true) {
			// The 20 ms timeout keeps the looper stepping about fifty times a second even when no
			// input comes.
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			step();
			// Blank lines are skipped. Words are split on runs of whitespace, so "gyro 0  0 0.5"
			// gives gyro, 0, 0, 0.5.
			if (line != null && !line.trim().isEmpty()) {
				input(line.trim().split("\\s+"));
				// A second step lets the input's effects run before the screen is read.
				step();
				shown = "";
			}
			// Checked every turn, because an input such as yes on the exit dialog can finish the
			// activity.
			if (activity.isFinishing()) {
				System.out.println("[host] the app finishes");
				controller.pause().stop().destroy(); // onDestroy ends the process
			}
			String screen = screen();
			if (!screen.equals(shown)) {
				System.out.println(screen);
				shown = screen;
			}
		}
	}

	/** Runs what is due on the main looper, with the clock moved on by the real time passed. */
	void step() {
		long now = System.nanoTime();
		// For example, if 20 ms of real time passed since the last step, everything due within
		// those 20 ms runs now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
		clock = now;
	}

	void input(String[] word) {
		switch (word[0]) {
		case "touch":
			// "touch pad" hits menu_click. Any other second word, or none, hits gamescreen_enter.
			touch(word.length > 1 && word[1].equals("pad") ? activity.menu_click : activity.gamescreen_enter);
			break;
		case "gyro":
		case "accel":
		case "magnet":
			int type = word[0].equals("gyro") ? Sensor.TYPE_GYROSCOPE
					: word[0].equals("accel") ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_MAGNETIC_FIELD;
			float[] values = new float[3];
			for (int i = 0; i < 3; i++) {
				// Needs three numbers after the sensor name. Fewer throws an
				// ArrayIndexOutOfBoundsException, and a non-number throws a NumberFormatException;
				// either one ends run().
				values[i] = Float.parseFloat(word[i + 1]);
			}
			sensor(type, values);
			break;
		case "back":
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "menu":
			// A fresh menu is created and prepared each time, so item visibility reflects the
			// app's current state.
			Menu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
			if (word.length > 1) {
				activity.onOptionsItemSelected(menu.findItem(Integer.parseInt(word[1])));
			} else {
				// With no id given, this lists the visible items and their ids, for use as "menu
				// <id>".
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.isVisible()) {
						System.out.println("[menu] " + item.getItemId() + " " + item.getTitle());
					}
				}
			}
			break;
		case "yes":
		case "no":
			Dialog dialog = topDialog();
			// Only an AlertDialog has yes and no buttons; with no such dialog on top, the input
			// does nothing.
			if (dialog instanceof AlertDialog) {
				((AlertDialog) dialog).getButton(word[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE
						: AlertDialog.BUTTON_NEGATIVE).performClick();
				// Stepping first lets the click's handler run. Then any activity it started, such
				// as WiFi settings, is reported by its action.
				step();
				Intent started = shadowOf(activity).getNextStartedActivity();
				if (started != null) {
					System.out.println("[host] started activity " + started.getAction());
				}
			}
			break;
		case "tap":
			// JobsTest shows that touching this view closes the help dialog.
			touch(activity.help_dialog.howtoplay);
			break;
		case "wifi":
			// "wifi off" marks WiFi disconnected and sends both broadcasts. Anything else goes
			// through connecting and prints the screen in between, then marks WiFi connected and
			// sends only the connectivity broadcast.
			if (word.length > 1 && word[1].equals("off")) {
				setWifi(NetworkInfo.State.DISCONNECTED);
				wifiBroadcasts(WifiManager.WIFI_STATE_DISABLED);
			} else {
				setWifi(NetworkInfo.State.CONNECTING);
				wifiBroadcasts(WifiManager.WIFI_STATE_ENABLED);
				System.out.println(screen());
				setWifi(NetworkInfo.State.CONNECTED);
				wifiBroadcasts(-1);
			}
			break;
		case "resume":
			// Takes the activity through leaving and coming back, without destroying it.
			controller.pause().stop().restart().resume();
			break;
		case "quit":
			controller.pause().stop().destroy(); // onDestroy ends the process
			break;
		default:
			System.out.println("[host] input: touch game|pad, gyro|accel|magnet x y z, back, menu [id], yes, no, tap, wifi off|on, resume, quit");
		}
	}

	/** A touch on the middle of the view, where the window's top view at that place gets it. */
	@Override
	void touch(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The middle of the view in window coordinates. For example, a view at 100;200 that is 80
		// by 40 is touched at 140;220.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		// Dispatched from the root, so hit-testing picks the view that is on top at that point.
		// AppTestBase's touch sends straight to the view at 1;1 instead.
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down.
		root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The WiFi state broadcast (none for -1), then the connectivity one. */
	void wifiBroadcasts(int wifiState) {
		if (wifiState >= 0) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState));
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the registered receivers before returning.
		step();
	}

	Dialog topDialog() {
		Dialog top = null;
		// The last dialog in the shown list that is still showing is taken as the top one.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				top = dialog;
			}
		}
		return top;
	}

	/** One line of what the screen shows. */
	String screen() {
		StringBuilder s = new StringBuilder("[screen] ");
		// The first visible layout in this order decides the line. If none is visible, only the
		// cursor and the dialog are shown.
		if (activity.main_layout.getVisibility() == View.VISIBLE) {
			s.append("main");
			s.append(activity.connect_image.getVisibility() == View.VISIBLE ? ", connecting animation" : "");
		} else if (activity.joystick_layout.getVisibility() == View.VISIBLE) {
			s.append("joystick ").append(image(activity.player_image));
			s.append(activity.joy_enter.getVisibility() == View.VISIBLE ? ", enter flash" : "");
		} else if (activity.game_screen_layout.getVisibility() == View.VISIBLE) {
			s.append("game ").append(image(activity.game_title)).append(" ").append(image(activity.game_image));
			s.append(", ").append(shotsShown()).append(" x ").append(image(activity.shot_num_image[0]));
			s.append(activity.game_shot.getVisibility() == View.VISIBLE ? ", shot flash" : "");
			s.append(activity.shot_reload.getVisibility() == View.VISIBLE ? ", reload hint" : "");
		}
		// Both positions are null after AppTestBase's reset until the app sets them, which prints
		// as null;null.
		s.append("; cursor ").append(MainActivity.gyro_x_position).append(";").append(MainActivity.gyro_y_position);
		Dialog dialog = topDialog();
		// Compared by identity, so the help dialog is named as such rather than by its title.
		if (dialog == activity.help_dialog) {
			s.append("; help dialog");
		} else if (dialog != null) {
			s.append("; dialog \"").append(shadowOf(dialog).getTitle()).append("\"");
		}
		return s.toString();
	}
}
