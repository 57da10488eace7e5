/*
 * Drives MainActivity end to end through AppTestBase. Each test launches it, often connects a TV
 * socket, and then checks the screens, dialogs and analytics logs, plus the messages the phone
 * sends back. The TV sends NUL-ended words: ConnectedN, a game name, main, end and CheckConnect.
 * The phone answers "code;x;y;" with the cursor, where 2 follows a connect, 3 a cursor move, 4 a
 * shot or menu press, 5 a shot with none left, 6 a reload and 99 a link check.
 */
package zennodex.TVgame.Shooting_LITE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** One test for each thing that the phone, its user or the TV game does with the app. */
public class JobsTest extends AppTestBase {

	/**
	 * Matches a substring of any log entry under the tag. Entries pile up over the whole test.
	 */
	boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	@Test
	public void launchShowsMainScreen() throws Exception {
		launch();
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationClass);
		assertEquals(View.VISIBLE, activity.main_layout.getVisibility());
		assertEquals(View.INVISIBLE, activity.joystick_layout.getVisibility());
		assertEquals(View.VISIBLE, activity.connect_image.getVisibility());
		assertTrue(((AnimationDrawable) activity.connect_image.getBackground()).isRunning());
		assertTrue(logged("GoogleAnalytics", "screen=MAIN"));
		assertTrue(logged("test", "Action_Counter_DB"));
		// No alert on launch, because @Before set WiFi to connected.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tvConnect();
		assertTrue(tv.isConnected());
	}

	@Test
	public void wifiCheck() {
		// Must come before launch, so the check at start-up sees WiFi off.
		setWifi(NetworkInfo.State.DISCONNECTED);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("WiFi is not enabled !!!", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
	}

	@Test
	public void wifiMonitor() {
		setWifi(NetworkInfo.State.DISCONNECTED);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.INVISIBLE, activity.connect_image.getVisibility());
		setWifi(NetworkInfo.State.CONNECTING);
		// setWifi alone sends nothing, so the broadcast is sent by hand, and idle lets the
		// receiver run.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("Connecting WiFi...", shadowOf(dialog).getMessage());
		assertTrue(dialog.isShowing());
		setWifi(NetworkInfo.State.CONNECTED);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, activity.connect_image.getVisibility());
	}

	@Test
	public void tvConnects() throws Exception {
		launch();
		tvConnect();
		// Player 2 gets the joy_2p image. The help dialog opens with the joystick screen.
		tvSend("Connected2");
		expect("2;0640;360;");
		assertEquals("joy_2p", image(activity.player_image));
		assertEquals(View.VISIBLE, activity.joystick_layout.getVisibility());
		assertEquals(View.INVISIBLE, activity.main_layout.getVisibility());
		assertTrue(activity.help_dialog.isShowing());
		touch(activity.help_dialog.howtoplay);
		assertFalse(activity.help_dialog.isShowing());
	}

	@Test
	public void flashPolicy() throws Exception {
		launch();
		tvConnect();
		tvSend("<policy-file-request/>");
		// The policy request is answered with the policy file and a NUL, and then the stream is
		// closed, which read() sees as -1.
		waitFor(() -> read() < 0);
		// A Client is built only to read its policyFile field.
		assertEquals(new Client(null, null).policyFile + "\0", received.toString());
	}

	@Test
	public void gameChosen() throws Exception {
		connect();
		// Each row holds the word the TV sends, then the expected title, screen and shot-icon
		// drawable names.
		String[][] games = { { "Clay", "clay_tilte", "clay_screen", "shot_cray" },
				{ "Bottle", "bottle_title", "bottle_screen", "shot_gun" },
				{ "Range", "range_title", "range_screen", "shot_gun" },
				{ "Doll", "doll_title", "doll_screen", "shot_gun" } };
		for (String[] game : games) {
			tvSend(game[0]);
			// Waits on the title, because the switch happens on the main thread after the socket
			// message is handled.
			waitFor(() -> image(activity.game_title).equals(game[1]));
			assertEquals(View.VISIBLE, activity.game_screen_layout.getVisibility());
			assertEquals(View.INVISIBLE, activity.joystick_layout.getVisibility());
			assertEquals(game[2], image(activity.game_image));
			// Every game starts with all ten shot icons showing.
			assertEquals(10, shotsShown());
			assertEquals(game[3], image(activity.shot_num_image[9]));
		}
		// One Clay choice logs exactly one CLAY screen hit.
		assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").stream()
				.filter(log -> log.msg.contains("screen=CLAY")).count());
	}

	@Test
	public void backToTvMenu() throws Exception {
		connect();
		choose("Clay");
		// "main" goes back to the joystick screen without reopening the help dialog.
		tvSend("main");
		waitFor(() -> activity.joystick_layout.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, activity.game_screen_layout.getVisibility());
		assertFalse(activity.help_dialog.isShowing());
	}

	@Test
	public void linkCheck() throws Exception {
		connect();
		// A gyro z rate of 0.5 moves x from 480 to 445. CheckConnect is answered with 99 and the
		// current cursor.
		sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0.5f);
		expect("3;0445;0270;");
		tvSend("CheckConnect");
		expect("99;0445;0270;");
	}

	@Test
	public void disconnect() throws Exception {
		connect();
		choose("Bottle");
		// After "end", gyro readings and menu touches send nothing until the TV sends ConnectedN
		// again.
		tvSend("end");
		waitFor(() -> activity.main_layout.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, activity.game_screen_layout.getVisibility());
		sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0.5f);
		touch(activity.menu_click);
		expectNothingSent();
		tvSend("Connected1");
		expect("2;0640;360;");
		// When the TV socket closes, the app goes back to the main screen and GameState is -1.
		tv.close();
		waitFor(() -> activity.main_layout.getVisibility() == View.VISIBLE);
		assertEquals(-1, MainActivity.GameState);
	}

	@Test
	public void aim() throws Exception {
		connect();
		// The expected values show each reading moving the cursor by -70 times the rate: z 0.5
		// takes x from 480 to 445, x 0.5 takes y from 270 to 235, and -1 on both then gives
		// 515;305.
		sensor(Sensor.TYPE_GYROSCOPE, 0.5f, 0, 0.5f);
		expect("3;0445;0235;");
		sensor(Sensor.TYPE_GYROSCOPE, -1, 0, -1);
		expect("3;0515;0305;");
	}

	@Test
	public void aimDirection() throws Exception {
		connect();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				shown.add(menu.getItem(i).getItemId());
			}
		}
		// While connected, only items 6 and 7 are visible.
		assertEquals(List.of(6, 7), shown);
		// Item 7 reverses the direction, so the same 0.5 readings move the cursor by +35 each,
		// from 480;270 to 515;305.
		activity.onOptionsItemSelected(menu.findItem(7));
		sensor(Sensor.TYPE_GYROSCOPE, 0.5f, 0, 0.5f);
		expect("3;0515;0305;");
		activity.onOptionsItemSelected(menu.findItem(6));
		// The zero reading puts the cursor back at 480;270, as in connect.
		sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		sensor(Sensor.TYPE_GYROSCOPE, 0.5f, 0, 0.5f);
		expect("3;0480;0270;");
	}

	@Test
	public void shoot() throws Exception {
		connect();
		choose("Clay");
		sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0.5f);
		expect("3;0445;0270;");
		touch(activity.gamescreen_enter);
		// A shot sends 4 with the cursor and takes one icon away. The shot flash is hidden again
		// after 300 ms of looper time.
		expect("4;0445;0270;");
		assertEquals(9, shotsShown());
		assertEquals(View.VISIBLE, activity.game_shot.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.INVISIBLE, activity.game_shot.getVisibility());
		for (int i = 0; i < 9; i++) {
			touch(activity.gamescreen_enter);
		}
		assertEquals(0, shotsShown());
		// With no shots left, a touch sends 5 instead of 4, and the reload hint shows.
		touch(activity.gamescreen_enter);
		expect("5;0445;0270;");
		assertEquals(0, activity.shot_num);
		assertEquals(View.VISIBLE, activity.shot_reload.getVisibility());
	}

	@Test
	public void reload() throws Exception {
		connect();
		choose("Bottle");
		touch(activity.gamescreen_enter);
		expect("4;0480;0270;");
		// Tilting upright after a shot reloads: the phone sends 6 and all ten icons come back.
		tilt();
		expect("6;0480;0270;");
		assertEquals(10, shotsShown());
		assertEquals("shot_gun", image(activity.shot_num_image[0]));
		// Right after a reload, a touch does not shoot and a tilt does not reload; shooting works
		// again once 1000 ms of looper time has passed.
		touch(activity.gamescreen_enter);
		tilt();
		assertEquals(10, shotsShown());
		expectNothingSent();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(activity.gamescreen_enter);
		expect("4;0480;0270;");
		assertEquals(9, shotsShown());
	}

	@Test
	public void menuSelect() throws Exception {
		connect();
		// On the joystick screen, menu_click sends 4 and shows the joy_enter flash.
		touch(activity.menu_click);
		expect("4;0480;0270;");
		assertEquals(View.VISIBLE, activity.joy_enter.getVisibility());
	}

	@Test
	public void exit() throws Exception {
		launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.back_button_dialog.isShowing());
		assertEquals("Download 3DOcean", activity.goto_Airforce.getText().toString());
		// The negative button on the back dialog keeps the app running.
		activity.back_button_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
		tvConnect();
		tvSend("Connected1");
		expect("2;");
		// Once a TV has connected, back shows a different exit dialog, and yes finishes the
		// activity.
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit ?", shadowOf(exit).getTitle());
		assertTrue(exit != activity.back_button_dialog);
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dayCounter() throws Exception {
		ByteArrayOutputStream posted = new ByteArrayOutputStream();
		// Listens on port 80 on the path that the launch's day-counter post is expected to reach.
		HttpServer counter = HttpServer.create(new InetSocketAddress(80), 0);
		counter.createContext("/APP_ANALYSIS/AquaTV_day_counter.php", exchange -> {
			exchange.getRequestBody().transferTo(posted);
			// Answers 200 with the one-byte body "1". The test then waits for "counter success" in
			// the log.
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write('1');
			exchange.close();
		});
		counter.start();
		try {
			launch();
			waitFor(() -> logged("test", "counter success"));
			assertEquals("APPS_NAME=3DShooting_SS_Mobile", posted.toString(StandardCharsets.UTF_8));
		} finally {
			counter.stop(0);
		}
	}
}
