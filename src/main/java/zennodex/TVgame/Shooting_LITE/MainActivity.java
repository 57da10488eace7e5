/*
 * Turns the phone into a gun controller for a shooting game shown on a TV. Gyroscope readings move
 * a cursor clamped to a 1280x720 field, and semicolon-separated commands such as "3;0445;0270;"
 * are sent through the static ChatServerThread_AND server. Text messages from that server arrive
 * on TVhandler and switch between the menu, joystick and game-screen layers. Taps fire shots while
 * shot_num lasts, and tilting the phone past a pitch threshold reloads. GameState -1 means no TV
 * session, and commands are written only while it is 0 or more.
 */
package zennodex.TVgame.Shooting_LITE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MainActivity extends Activity implements SensorEventListener {

	/**
	 * Gate for shooting and tilt reloading: 1 lets both through, 0 blocks them; onSensorChanged
	 * clears it before reload_gun, which sets it back after one second.
	 */
	int hand_input_acceable = 1;

	private MediaPlayer background_sound = null;
	/**
	 * 0 subtracts scaled gyro rates from the cursor and 1 adds them, flipping the aiming axes;
	 * menu items 6 and 7 pick the value.
	 */
	static int Gyro_Direction = 0;
	static SoundPool sound_pool = null;
	/**
	 * Starting as "0" guarantees the first padded position (for example "0480") differs, so move
	 * sends it.
	 */
	static String gyro_pre_x_position = "0", gyro_pre_y_position = "0"; // 前次
																		// x y
																		// 座標
	static String gyro_x_position = null, gyro_y_position = null;
	TextView position_menu, position_game;
	int shot_type = 0;

	FrameLayout activity_main;
	RelativeLayout joystick_layout, back_button_layout, main_layout;
	FrameLayout game_screen_layout;
	ImageView game_title, game_image;

	ImageView connect_image, game_shot, shot_reload, player_image, game_reload;

	ImageView Test_Connect_with_TV, Test_disconnect;
	ImageView menu_click, gamescreen_enter;

	ImageView joy_enter;

	AnimationDrawable joy_enter_ani, reload_ani;

	AnimationDrawable shot_ani, connecting_ani;

	static String gyro_string_x, gyro_string_y;
	/**
	 * Lock that serialises onSensorChanged so sensor arrays and reload checks are not interleaved.
	 */
	static Object key = new Object();

	public static SensorManager sensorManager = null;
	public static Sensor sensor_check = null;
	static int GameState = -1; // -1: not connected, >= 0: connected to TV
	/**
	 * Latest accelerometer and magnetometer vectors; orientation is computed only once both flags
	 * below are true.
	 */
	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet = false;

	private float[] mR = new float[9];
	private float[] mOrientation = new float[3];
	private float gyro_x = 0; // 紀錄前一次 X 值用
	private float gyro_z = 0; // 紀錄前一次 Z 值用
	private float gyro_pre_x = 0;
	private float gyro_pre_y = 0;
	private float gyro_pre_z = 0;
	int gyro_gap = 0;
	/**
	 * Cursor position in TV pixels, starting at 480,270 and kept within 0..1280 by 0..720 by move.
	 */
	private float gyro_init_x = 480;
	private float gyro_init_y = 270;
	/**
	 * Remaining shots, 0 to 10; display_shot_num shows exactly this many of the shot_num_image
	 * icons.
	 */
	int shot_num = 10;
	ImageView[] shot_num_image = new ImageView[10];

	/**
	 * Link to the TV side, created and started at the end of onCreate with TVhandler as its
	 * message target.
	 */
	public static ChatServerThread_AND server = null;
	public static String Phone_IP = null;

	String debug_msg = "Debug";

	public Handler TVhandler = null;
	WiFiMonitor m_WiFiMonitor = null;
	public AlertDialog WiFi_Check_Dialog = null;
	AlertDialog.Builder back_button_builder;
	AlertDialog back_button_dialog;
	TextView goto_Airforce;
	CustomDialog help_dialog;
	/**
	 * Whether display_connect shows help_dialog; cleared when the TV sends "main" and set again on
	 * disconnect.
	 */
	private boolean Need_Help_Dialog = true;
	/**
	 * Sample ids returned by SoundPool.load and passed to SoundPool.play.
	 */
	int clay_gun, shoot_gun, reload_gun, reload_voice;

	/*** Menu Start ***/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 1 to 7 are the keys onPrepareOptionsMenu looks up and onOptionsItemSelected
		// switches on.
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, 1, Menu.NONE, "Connect with TV");
		menu.add(Menu.NONE, 2, Menu.NONE, "Clay");
		menu.add(Menu.NONE, 3, Menu.NONE, "Bottle");
		menu.add(Menu.NONE, 4, Menu.NONE, "Range");

		menu.add(Menu.NONE, 5, Menu.NONE, "Doll");
		menu.add(Menu.NONE, 6, Menu.NONE, "Cell Phone");
		menu.add(Menu.NONE, 7, Menu.NONE, "GUN Case");
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem Connect = menu.findItem(1);
		MenuItem Clay = menu.findItem(2);
		MenuItem Bottle = menu.findItem(3);
		MenuItem Range = menu.findItem(4);
		MenuItem Doll = menu.findItem(5);
		MenuItem Cell_Phone = menu.findItem(6);
		MenuItem Gun_Case = menu.findItem(7);

		// The connect item is hidden in both states; the branches differ only in its title, and in
		// each only items 6 and 7 are shown.
		Connect.setVisible(false);
		if (GameState == -1) {
			Connect.setTitle("Connect with TV");
			Clay.setVisible(false);
			Bottle.setVisible(false);
			Range.setVisible(false);
			Doll.setVisible(false);
			Cell_Phone.setVisible(true);
			Gun_Case.setVisible(true);
		} else {
			Connect.setTitle("Disconnect with TV");
			Clay.setVisible(false);
			Bottle.setVisible(false);
			Range.setVisible(false);
			Doll.setVisible(false);
			Cell_Phone.setVisible(true);
			Gun_Case.setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void display_clay() {
		// Besides the layout change, clay records an analytics screen view named "CLAY".
		Tracker t = ((ApplicationClass) getApplication())
				.getTracker(ApplicationClass.TrackerName.APP_TRACKER);
		GoogleAnalytics.getInstance(this).getLogger()
				.setLogLevel(Logger.LogLevel.VERBOSE);
		t.setScreenName("CLAY");
		t.send(new HitBuilders.AppViewBuilder().build());
		// A full magazine is restored, and shot_type 0 selects the clay icons that reload_gun
		// redraws later.
		shot_num = 10;
		shot_type = 0;
		for (int i = 0; i < 10; i++) {
			shot_num_image[i].setImageResource(R.drawable.shot_cray);
			shot_num_image[i].setVisibility(View.VISIBLE);

		}
		game_title.setImageResource(R.drawable.clay_tilte);
		game_image.setImageResource(R.drawable.clay_screen);

		joystick_layout.setVisibility(View.INVISIBLE);
		game_screen_layout.setVisibility(View.VISIBLE);

	}

	public void display_bottle() {

		// Bottle, range and doll share shot_type 1, so their icons and reloads use the gun image.
		shot_num = 10;
		shot_type = 1;
		for (int i = 0; i < 10; i++) {
			shot_num_image[i].setImageResource(R.drawable.shot_gun);
			shot_num_image[i].setVisibility(View.VISIBLE);

		}

		game_title.setImageResource(R.drawable.bottle_title);
		game_image.setImageResource(R.drawable.bottle_screen);

		joystick_layout.setVisibility(View.INVISIBLE);
		game_screen_layout.setVisibility(View.VISIBLE);

	}

	public void display_range() {
		shot_num = 10;
		shot_type = 1;
		for (int i = 0; i < 10; i++) {
			shot_num_image[i].setImageResource(R.drawable.shot_gun);
			shot_num_image[i].setVisibility(View.VISIBLE);

		}

		game_title.setImageResource(R.drawable.range_title);
		game_image.setImageResource(R.drawable.range_screen);

		joystick_layout.setVisibility(View.INVISIBLE);
		game_screen_layout.setVisibility(View.VISIBLE);
	}

	public void display_doll() {
		shot_num = 10;
		shot_type = 1;
		for (int i = 0; i < 10; i++) {
			shot_num_image[i].setImageResource(R.drawable.shot_gun);
			shot_num_image[i].setVisibility(View.VISIBLE);

		}

		game_title.setImageResource(R.drawable.doll_title);
		game_image.setImageResource(R.drawable.doll_screen);

		joystick_layout.setVisibility(View.INVISIBLE);
		game_screen_layout.setVisibility(View.VISIBLE);

	}

	public void display_disconnect() {
		// Setting -1 stops every server_write call, since each one is guarded by GameState >= 0.
		GameState = -1;

		main_layout.setVisibility(View.VISIBLE);

		joystick_layout.setVisibility(View.INVISIBLE);
		game_screen_layout.setVisibility(View.INVISIBLE);

	}

	public void display_connect() {
		// The help dialog is shown before the switch to the joystick layer unless the TV already
		// reported the "main" state.
		if (Need_Help_Dialog) {
			help_dialog.show();
		}
		GameState = 0;
		main_layout.setVisibility(View.INVISIBLE);

		joystick_layout.setVisibility(View.VISIBLE);
		game_screen_layout.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean bRet = true;

		switch (item.getItemId()) {

		case 1: {
			// Item 1 toggles: an active session is dropped and re-arms the help dialog, otherwise
			// the joystick layer opens.
			if (GameState >= 0) {
				Need_Help_Dialog = true;
				display_disconnect();
			} else {

				display_connect();

			}
		}
			break;

		case 2: {
			display_clay();
		}
			break;
		case 3: {
			display_bottle();
		}
			break;
		case 4: {
			display_range();
		}
			break;
		case 5: {
			display_doll();
		}
			break;
		case 6: {
			// Items 6 and 7 only change the sign used by move, taking effect on the next gyroscope
			// event.
			Gyro_Direction = 0;

		}
			break;

		case 7: {
			Gyro_Direction = 1;

		}
			break;

		default:
			// Returning false reports the item as not handled.
			bRet = false;
			break;
		}

		return bRet;
	}

	/* Option Menu End */

	/*
	 * Override Activity's funciton
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// connect_image is shown only while the menu layer is visible and WiFi is connected, and
		// it is hidden whenever WiFi is down.
		if (main_layout != null && main_layout.isShown()) {
			if (IsWifiAvailable(this)) {
				connect_image.setVisibility(View.VISIBLE);
			} else {
				connect_image.setVisibility(View.INVISIBLE);
			}
		} else if (!IsWifiAvailable(this)) {
			connect_image.setVisibility(View.INVISIBLE);
		}

		// May open the WiFi settings prompt, so it runs after the image state is settled.
		Display_Wifi_State();
	}

	@Override
	public void onBackPressed() {
		Log.i("test", "##### onBackPressed ##### ");

		// Without a session the prebuilt dialog with its store link is reused; in a session a
		// plain confirmation is built each time.
		if (GameState == -1) {
			back_button_dialog.show();
		} else if (GameState == 0) {
			DialogInterface.OnClickListener ok_button_Listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};

			DialogInterface.OnClickListener cancel_button_Listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			new AlertDialog.Builder(this)
					.setTitle("Do you want to exit ?")
					.setIcon(R.drawable.icon)
					.setPositiveButton("Yes", ok_button_Listener)
					.setNegativeButton("No", cancel_button_Listener).show();

		}
	}

	/*
	 * Override Activity's funciton End
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tracker t = ((ApplicationClass) getApplication())
				.getTracker(ApplicationClass.TrackerName.APP_TRACKER);
		GoogleAnalytics.getInstance(this).getLogger()
				.setLogLevel(Logger.LogLevel.VERBOSE);
		t.setScreenName("MAIN");
		t.send(new HitBuilders.AppViewBuilder().build());

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		
		// Keeps the display awake while the phone is used as a controller.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Hardware volume keys adjust the music stream, the stream the SoundPool plays on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Window features must be requested before setContentView, so this call cannot move below
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Starts the counter request; its result is only logged.
		startCounterTask();

		// 音效
		sound_pool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// Up to three effects can play at once; load is asynchronous, so a very early play call
		// may find a sample not yet ready.
		clay_gun = sound_pool.load(getBaseContext(), R.raw.cray, 1);
		shoot_gun = sound_pool.load(getBaseContext(), R.raw.gun, 1);
		reload_gun = sound_pool.load(getBaseContext(), R.raw.reload, 1);
		reload_voice = sound_pool.load(getBaseContext(), R.raw.reload_voice, 1);
		/*######### Init Wifi Monitor ####*/
		m_WiFiMonitor = new WiFiMonitor(this);
		// Status codes from the monitor are handled by WiFiwChangedListener.
		m_WiFiMonitor.setOnChangeNetworkStatusListener(WiFiwChangedListener);

		/******* Register to System Msg ********/
		registerReceiver(m_WiFiMonitor, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		// One receiver is registered under two filters; the single unregisterReceiver call in
		// onDestroy removes both.
		registerReceiver(m_WiFiMonitor, new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION));

		// Created up front so display_connect can show it whenever a session starts.
		help_dialog = new CustomDialog(this);

		activity_main = (FrameLayout) findViewById(R.id.activity_main);

		game_screen_layout = (FrameLayout) findViewById(R.id.gamescreen_layer);
		main_layout = (RelativeLayout) findViewById(R.id.mainLayer);
		joystick_layout = (RelativeLayout) findViewById(R.id.joystick_layer);

		position_menu = (TextView) findViewById(R.id.position_menu);
		position_game = (TextView) findViewById(R.id.position_game);
		game_title = (ImageView) findViewById(R.id.game_title);
		game_image = (ImageView) findViewById(R.id.game_image);

		// The order matters: display_shot_num shows icons 0 to shot_num-1, so index 0 is the last
		// icon to disappear.
		shot_num_image[0] = (ImageView) findViewById(R.id.shot1);
		shot_num_image[1] = (ImageView) findViewById(R.id.shot2);
		shot_num_image[2] = (ImageView) findViewById(R.id.shot3);
		shot_num_image[3] = (ImageView) findViewById(R.id.shot4);
		shot_num_image[4] = (ImageView) findViewById(R.id.shot5);
		shot_num_image[5] = (ImageView) findViewById(R.id.shot6);
		shot_num_image[6] = (ImageView) findViewById(R.id.shot7);
		shot_num_image[7] = (ImageView) findViewById(R.id.shot8);
		shot_num_image[8] = (ImageView) findViewById(R.id.shot9);
		shot_num_image[9] = (ImageView) findViewById(R.id.shot10);

		shot_reload = (ImageView) findViewById(R.id.reload);

		player_image = (ImageView) findViewById(R.id.joy_player);

		gamescreen_enter = (ImageView) findViewById(R.id.gamescreen_bg2);
		// Game-screen taps act on finger down only; ACTION_UP is ignored, and returning true keeps
		// receiving the gesture.
		gamescreen_enter.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// Ignored during the second after a tilt reload.
					if (hand_input_acceable != 0) {
						if (shot_num > 0) {
							// For example, with 3 shots left a tap leaves 2, and display_shot_num
							// shows icons 0 and 1.
							shot_num--;
							sound_pool.play(clay_gun, 1, 1, 1, 0, 1);
							display_shot_num();
							Log.i("test", "#### Connected0 #####");

							if (GameState >= 0) {

								// Command 4 reports a shot at the current cursor coordinates.
								server.server_write("4;" + gyro_x_position
										+ ";" + gyro_y_position + ";");

							}

							game_shot.setVisibility(View.VISIBLE);
							// The muzzle flash is hidden again after 300 ms on the UI thread.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									game_shot.setVisibility(View.INVISIBLE);
								}
							}, 300);

						} else {
							// With an empty magazine the tap sends command 5 and shows the reload
							// hint instead of firing.
							if (GameState >= 0) {
								server.server_write("5;" + gyro_x_position
										+ ";" + gyro_y_position + ";");
							}
							shot_reload.setVisibility(View.VISIBLE);
							game_reload.setVisibility(View.VISIBLE);
							sound_pool.play(reload_voice, 1, 1, 1, 0, 1);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									shot_reload.setVisibility(View.INVISIBLE);
									game_reload.setVisibility(View.INVISIBLE);
								}
							}, 300);

						}
					}

				}
				return true;
			}
		});

		game_reload = (ImageView) findViewById(R.id.reload_ani);
		game_reload.setVisibility(View.INVISIBLE);
		game_reload.setBackgroundResource(R.drawable.anim_reload_enter);
		// The animation is started from a posted Runnable so it begins after the view is attached
		// and laid out; the same pattern follows for the shot, joystick and connecting animations.
		reload_ani = (AnimationDrawable) game_reload.getBackground();
		game_reload.post(new Runnable() {
			@Override
			public void run() {
				reload_ani.start();
			}
		});

		game_shot = (ImageView) findViewById(R.id.shooting);
		game_shot.setVisibility(View.INVISIBLE);
		game_shot.setBackgroundResource(R.drawable.anim_shot_enter);
		shot_ani = (AnimationDrawable) game_shot.getBackground();

		game_shot.post(new Runnable() {
			@Override
			public void run() {
				shot_ani.start();
			}
		});

		menu_click = (ImageView) findViewById(R.id.joy_bg2);
		// Joystick-layer taps send a shot command and flash joy_enter but do not use ammunition.
		menu_click.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (GameState >= 0) {
						sound_pool.play(clay_gun, 1, 1, 1, 0, 1);
					}

					if (GameState >= 0) {
						server.server_write("4;" + gyro_x_position + ";"
								+ gyro_y_position + ";");
					}
					// joy_enter is assigned further down in onCreate; this only runs on a later
					// touch, when it is already set.
					joy_enter.setVisibility(View.VISIBLE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							joy_enter.setVisibility(View.INVISIBLE);
						}
					}, 300);
				}
				return true;
			}
		});

		joy_enter = (ImageView) findViewById(R.id.menu_enter);
		joy_enter.setVisibility(View.INVISIBLE);
		joy_enter.setBackgroundResource(R.drawable.anim_joy_enter);
		joy_enter_ani = (AnimationDrawable) joy_enter.getBackground();

		joy_enter.post(new Runnable() {
			@Override
			public void run() {
				joy_enter_ani.start();
			}
		});

		connect_image = (ImageView) findViewById(R.id.Connect_image);

		connect_image.setBackgroundResource(R.drawable.anim_connecting);
		connecting_ani = (AnimationDrawable) connect_image.getBackground();
		connect_image.post(new Runnable() {
			@Override
			public void run() {
				connecting_ani.start();
			}
		});

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The gyroscope, at UI rate, drives the cursor, while the accelerometer and magnetometer,
		// at normal rate, feed the tilt reload check.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_UI);

		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);

		mLastAccelerometerSet = false;
		mLastMagnetometerSet = false;
		// set Sensor check
		sensor_check = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		/*################## MY TV Handler Start #####################*/
		TVhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what == 0 is handled, and obj is expected to be a String.
				String message = (String) msg.obj;

				switch (msg.what) {
				case 0:

					// Each test is a case-insensitive substring check, and the first match wins;
					// for example "Clay end" shows the clay screen and never reaches the "end"
					// branch.
					if (message.matches("(?i).*Clay.*")) {

						display_clay();

					} else if (message.matches("(?i).*Doll.*")) {

						display_doll();

					} else if (message.matches("(?i).*Range.*")) {
						display_range();
					} else if (message.matches("(?i).*Bottle.*")) {
						display_bottle();
					} else if (message.matches("(?i).*CheckConnect.*")) {

						if (GameState >= 0) {

							// Command 99 answers the TV's connection check with the current
							// cursor.
							server.server_write("99;" + gyro_x_position + ";"
									+ gyro_y_position + ";");

						}

					} else if (message.matches("(?i).*main.*")) {

						// A "main" message opens the joystick layer without the help dialog.
						Need_Help_Dialog = false;
						display_connect();

					} else if (message.matches("(?i).*gs0.*")) {
						String data = message.substring(3, 4);

					} else if (message.matches("(?i).*gs1.*")) {
						// nothing to do for gs1
					} else if (message.matches("(?i).*Connected.*")) {
						Log.i("test", "#### Connected #####");
						// Index 9 is the character right after "Connected" only if the message
						// starts with that word; for example "Connected2" selects joy_2p, while a
						// non-digit there makes parseInt throw.
						int player = Integer.parseInt(message.substring(9, 10));
						if (player == 1) {
							player_image.setImageResource(R.drawable.joy_1p);
						} else if (player == 2) {
							player_image.setImageResource(R.drawable.joy_2p);
						}
						display_connect();

						// Acknowledges the connection with a fixed command 2.
						server.server_write("2;0640;360;");
					} else if (message.matches("(?i).*end.*")) {
						Log.i("test", "######end ##############");

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {

							}
						}, 6500);
						// Session end re-arms the help dialog and returns to the menu layer.
						Need_Help_Dialog = true;
						display_disconnect();
					}

					break;

				}
			}
		};

		/******************** My TV Handler End***** ****/
		init_back_button_Dialog();

		// The handler must exist before the server thread starts, since the thread delivers TV
		// messages to it.
		server = new ChatServerThread_AND(TVhandler);
		server.start();

	}

	@Override
	protected void onStart() {
		Log.e("TEST", "============Main-onStart==============");
		super.onStart();
		// Start and stop reports are paired with onStop for analytics session tracking.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		Log.e("TEST", "============Main-onStop==============");
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public void startCounterTask() {
		Log.i("test", "#### Action_Counter_DB(); ####");

		CounterAsyncTask task = new CounterAsyncTask();

		task.setOnResult(new HttpAsyncTask.OnResult() {

			public void handleSuccess() {

				Log.i("test", "##### counter success ##### ");

			}

			public void handleFail(int errorType) {

				Log.i("test", "##### counter error ##### ");

			}
		});

		// Runs with an empty argument array; success and failure are only logged.
		task.execute(new String[0]);
	}

	public void init_back_button_Dialog() {
		// The back dialog is built once from an inflated layout and reused by onBackPressed
		// whenever no session is active.
		back_button_layout = (RelativeLayout) View.inflate(this,
				R.layout.backbutton, null);

		goto_Airforce = (TextView) back_button_layout
				.findViewById(R.id.goto_Airforce_txt);
		// Html.fromHtml turns the anchor into a link, and LinkMovementMethod below makes it
		// respond to taps.
		goto_Airforce
				.setText(Html
						.fromHtml("<a href= \"https://play.google.com/store/apps/details?id=com.example.seaapp\">Download 3DOcean"));
		// Opaque ARGB colour for the link text.
		goto_Airforce.setTextColor(0xFFFE953D);
		goto_Airforce.setMovementMethod(LinkMovementMethod.getInstance());
		back_button_builder = new AlertDialog.Builder(this);
		back_button_builder.setView(back_button_layout);
		back_button_builder.setTitle("Do you want to exit ?");
		back_button_builder.setIcon(R.drawable.icon)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								MainActivity.this.finish();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

		back_button_dialog = back_button_builder.create();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Only defers to the default handling.
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * Sensor Override
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (key) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// Values are copied because the framework may reuse the event's array after the
				// callback returns.
				System.arraycopy(event.values, 0, mLastAccelerometer, 0,
						event.values.length);
				mLastAccelerometerSet = true;
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

				System.arraycopy(event.values, 0, mLastMagnetometer, 0,
						event.values.length);
				mLastMagnetometerSet = true;
			} else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
				move(event.values, Sensor.TYPE_GYROSCOPE);

			}
			// mOrientation[1] is pitch in radians; above 0.7 (about 40 degrees) in either
			// direction, with input allowed and the magazine not full, a reload starts.
			if (mLastAccelerometerSet && mLastMagnetometerSet) {
				SensorManager.getRotationMatrix(mR, null, mLastAccelerometer,
						mLastMagnetometer);
				SensorManager.getOrientation(mR, mOrientation);

				// tilting the phone (pitch) reloads the gun
				if (Math.abs(mOrientation[1]) > 0.7F && hand_input_acceable == 1
						&& shot_num != 10) {

					// Cleared before the reload so later sensor events during the tilt do not
					// trigger it again.
					hand_input_acceable = 0;

					reload_gun();

				}
			}

		}

	}

	/**
	 * Sends command 6, refills to 10 shots, redraws the icons for the current shot_type, and
	 * re-enables input one second later.
	 */
	public synchronized void reload_gun() {

		if (GameState >= 0) {
			server.server_write("6;" + gyro_x_position + ";" + gyro_y_position
					+ ";");
		}

		shot_num = 10;

		sound_pool.play(reload_gun, 1, 1, 1, 0, 1);

		Log.i("test", "############ reload_gun ");
		if (shot_type == 0) {
			for (int i = 0; i < 10; i++) {
				shot_num_image[i].setImageResource(R.drawable.shot_cray);
				shot_num_image[i].setVisibility(View.VISIBLE);

			}
		} else {
			for (int i = 0; i < 10; i++) {
				shot_num_image[i].setImageResource(R.drawable.shot_gun);
				shot_num_image[i].setVisibility(View.VISIBLE);

			}
		}

		// The Handler posts to the looper of the thread that calls reload_gun, which is the sensor
		// callback thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				hand_input_acceable = 1;
			}
		}, 1000);

	}

	/************** Calculate Postion Start ****************/

	public void move(float[] Sensor_value, int Sensor_type) {

		// Only gyroscope readings move the cursor; each reading's angular rate (rad/s) is scaled
		// by 70 pixels, with x rotation moving the vertical coordinate and z rotation the
		// horizontal one.
		switch (Sensor_type) {
		case Sensor.TYPE_GYROSCOPE:

			gyro_pre_x = Sensor_value[0];
			gyro_pre_y = Sensor_value[1];
			gyro_pre_z = Sensor_value[2];
			gyro_gap = Math.round(Math.abs(gyro_pre_x + gyro_pre_y + gyro_pre_z));
			// A reading equal to the previous one is skipped, so repeated identical rates do not
			// keep moving the cursor.
			if (gyro_x != Sensor_value[0]) {
				// sensor x of difference
				gyro_x = Sensor_value[0];
				if (Gyro_Direction == 0) {
					gyro_init_y = gyro_init_y - (Sensor_value[0] * 70.0f);
				} else {
					gyro_init_y = gyro_init_y + (Sensor_value[0] * 70.0f);
				}

			}

			if (gyro_z != Sensor_value[2]) {
				// sensor z of difference
				gyro_z = Sensor_value[2];
				if (Gyro_Direction == 0) {
					// For example, from x = 480 with Gyro_Direction 0 and a z rate of 0.5, x
					// becomes 480 - 35 = 445.
					gyro_init_x = gyro_init_x - (Sensor_value[2] * 70.0f);
				} else {
					gyro_init_x = gyro_init_x + (Sensor_value[2] * 70.0f);
				}

			}

			break;
		}
		// Clamped to the 1280 by 720 field.
		if (gyro_init_x > 1280) {
			gyro_init_x = 1280;
		}
		if (gyro_init_x < 0) {
			gyro_init_x = 0;
		}
		if (gyro_init_y > 720) {
			gyro_init_y = 720;
		}
		if (gyro_init_y < 0) {
			gyro_init_y = 0;

		}

		// The cast truncates and %04d pads, so 445.7 becomes "0445".
		gyro_x_position = String.format("%04d", ((int) gyro_init_x));
		gyro_y_position = String.format("%04d", (int) gyro_init_y);

		// Command 3 is sent only when a padded coordinate actually changed, which keeps sub-pixel
		// drift from flooding the link.
		if (!gyro_x_position.equals(gyro_pre_x_position)
				|| !gyro_y_position.equals(gyro_pre_y_position)) {

			if (!gyro_y_position.equals(gyro_pre_y_position)) {
				gyro_pre_y_position = gyro_y_position;
			}

			if (!gyro_x_position.equals(gyro_pre_x_position)) {
				gyro_pre_x_position = gyro_x_position;
			}
			if (GameState >= 0) {

				server.server_write("3;" + gyro_x_position + ";"
						+ gyro_y_position + ";");
			}
		}

	}

	/************** Calculate Postion End ****************/

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("test", "####### Main ondestroy#########");

		// Sensors, the WiFi receiver, pending TV messages and the server are released before the
		// process ends.
		sensorManager.unregisterListener(this);
		unregisterReceiver(m_WiFiMonitor);
		TVhandler.removeMessages(0);
		server.close();

		System.gc();
		System.exit(0);
	}

	/**
	 * Status codes 0 to 10 are only logged, except 5 (connected) and 6 (connecting), which act on
	 * WiFi_Check_Dialog.
	 */
	WiFiMonitor.OnChangeNetworkStatusListener WiFiwChangedListener = new WiFiMonitor.OnChangeNetworkStatusListener() {
		public void OnChanged(int status) {
			switch (status) {
			case 0:
				Log.i("", "[WifiMonitor] WIFI_STATE_DISABLED");
				break;
			case 1:
				Log.i("", "[WifiMonitor] WIFI_STATE_DISABLING");
				break;
			case 2:
				Log.i("", "[WifiMonitor] WIFI_STATE_ENABLED");
				break;
			case 3:
				Log.i("", "[WifiMonitor] WIFI_STATE_ENABLING");
				break;
			case 4:
				Log.i("", "[WifiMonitor] WIFI_STATE_UNKNOWN");
				break;
			case 5:
				Log.i("", "[WifiMonitor] NETWORK_STATE_CONNECTED");

				// The dialog, image and Phone_IP are touched only if a WiFi prompt was created
				// earlier.
				if (WiFi_Check_Dialog != null) {
					WiFi_Check_Dialog.dismiss();
					connect_image.setVisibility(View.VISIBLE);
					Phone_IP = getLocalIpAddress();

				}

				break;
			case 6:
				// The existing prompt is reused as a progress notice while WiFi connects.
				if (WiFi_Check_Dialog != null) {
					WiFi_Check_Dialog.setTitle("Setting WiFi");
					WiFi_Check_Dialog.setMessage("Connecting WiFi...");
					WiFi_Check_Dialog.show();
				}

				Log.i("", "[WifiMonitor] NETWORK_STATE_CONNECTING");
				break;
			case 7:
				Log.i("", "[WifiMonitor] NETWORK_STATE_DISCONNECTED");
				break;
			case 8:
				Log.i("", "[WifiMonitor] NETWORK_STATE_DISCONNECTING");
				break;
			case 9:
				Log.i("", "[WifiMonitor] NETWORK_STATE_SUSPENDED");
				break;
			case 10:
				Log.i("", "[WifiMonitor] WIFI_STATE_DISABLED");
			}

		}
	};

	/**
	 * Hides all ten icons and then shows the first shot_num, so shot_num must stay between 0 and
	 * 10.
	 */
	public void display_shot_num() {

		for (int i = 0; i < 10; i++) {
			shot_num_image[i].setVisibility(View.INVISIBLE);
		}

		for (int j = 0; j < shot_num; j++) {
			shot_num_image[j].setVisibility(View.VISIBLE);
		}

	}

	public void Display_Wifi_State() {

		// Each call with WiFi off builds and shows a new prompt; the field keeps the latest one,
		// which the WiFi listener later dismisses.
		if (IsWifiAvailable(this) && WiFi_Check_Dialog != null) {
			WiFi_Check_Dialog.dismiss();
		} else if (!IsWifiAvailable(this)) {
			WiFi_Check_Dialog = new AlertDialog.Builder(this)
					.setTitle("WiFi is not enabled !!!")
					.setMessage("Go to settings and enable WiFi ?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startActivity(new Intent(
											android.provider.Settings.ACTION_WIFI_SETTINGS));
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();

		}

	}

	/**
	 * True only when the WiFi network is both available and connected; any exception, such as a
	 * null NetworkInfo, leaves it false.
	 */
	public boolean IsWifiAvailable(Context context) {
		boolean bConnect = false;
		ConnectivityManager m_NetConnectMgr = null;

		m_NetConnectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (null != m_NetConnectMgr) {
			try {
				NetworkInfo m_NetInfo = m_NetConnectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (m_NetInfo.isAvailable() && m_NetInfo.isConnected()) {
					bConnect = true;
				} else {
					bConnect = false;
				}
			} catch (Exception e) {

			}
		}

		return bConnect;
	}

	/**
	 * Same test as IsWifiAvailable, for the mobile data network.
	 */
	public boolean Is3GAvailable(Context context) {
		boolean bConnect = false;
		ConnectivityManager m_NetConnectMgr = null;

		m_NetConnectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != m_NetConnectMgr) {
			try {
				NetworkInfo m_NetInfo = m_NetConnectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				if (m_NetInfo.isAvailable() && m_NetInfo.isConnected()) {
					bConnect = true;
				} else {
					bConnect = false;
				}
			} catch (Exception e) {

			}
		}
		return bConnect;
	}

	/**
	 * Takes the first non-loopback address, then lets any later address on an interface named with
	 * "eth" or "wlan" replace it, so the last such address wins; "N/A" if nothing matches or
	 * enumeration fails.
	 */
	public String getLocalIpAddress() {
		String LocalIP = "N/A";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (LocalIP.equals("N/A"))
							LocalIP = inetAddress.getHostAddress().toString();
						else if (intf.getDisplayName().contains("eth")
								|| intf.getDisplayName().contains("wlan"))
							LocalIP = inetAddress.getHostAddress().toString();

					}
				}
			}
		} catch (SocketException ex) {
			Log.e("ERROR", ex.toString());
		}
		return LocalIP;
	}

}
