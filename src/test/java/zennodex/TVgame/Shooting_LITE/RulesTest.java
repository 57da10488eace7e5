/*
 * Pins down smaller rules that JobsTest's scenarios depend on: how TV messages are matched, the
 * player image, how the cursor is clamped and formatted, and when a reload is allowed.
 */
package zennodex.TVgame.Shooting_LITE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.Sensor;
import android.view.View;

import org.junit.Test;

/** The rules that the jobs rest on: the TV handler's order, the cursor, the reload's conditions. */
public class RulesTest extends AppTestBase {

	@Test
	public void handlerMatchesInOrder() throws Exception {
		connect();
		// CheckConnect answers 99 and does not reopen the help dialog.
		tvSend("CheckConnect");
		expect("99;0480;0270;");
		assertFalse(activity.help_dialog.isShowing());
		// A message holding both "Clay" and "end" is taken as the game choice: GameState is 0 and
		// the main screen stays hidden.
		choose("Clay end");
		assertEquals(0, MainActivity.GameState);
		assertEquals(View.INVISIBLE, activity.main_layout.getVisibility());
	}

	@Test
	public void connectedWithAnotherPlayerKeepsTheImage() throws Exception {
		launch();
		tvConnect();
		// A player number other than 1 or 2 still opens the joystick screen, but with the joy_1p
		// image.
		tvSend("Connected3");
		expect("2;0640;360;");
		assertEquals("joy_1p", image(activity.player_image));
		assertEquals(View.VISIBLE, activity.joystick_layout.getVisibility());
	}

	@Test
	public void cursorIsClampedAndFourDigits() throws Exception {
		connect();
		// Large rates clamp x to 0..1280 and y to 0..720, always sent as four zero-padded digits.
		sensor(Sensor.TYPE_GYROSCOPE, 20, 0, -20);
		expect("3;1280;0000;");
		sensor(Sensor.TYPE_GYROSCOPE, -20, 0, 20);
		expect("3;0000;0720;");
		// Readings that leave the cursor at the clamp send nothing, and x stays "0000".
		sensor(Sensor.TYPE_GYROSCOPE, -20, 5, 20);
		sensor(Sensor.TYPE_GYROSCOPE, -21, 0, 21);
		expectNothingSent();
		assertEquals("0000", MainActivity.gyro_x_position);
	}

	@Test
	public void reloadNeedsAShotAndATilt() throws Exception {
		connect();
		choose("Range");
		// A tilt before any shot does not reload.
		tilt();
		expectNothingSent();
		sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		sensor(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
		touch(activity.gamescreen_enter);
		expect("4;0480;0270;");
		// After a shot, a flat accelerometer reading alone does not reload, so nine shots remain.
		sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		expectNothingSent();
		assertEquals(9, activity.shot_num);
	}
}
