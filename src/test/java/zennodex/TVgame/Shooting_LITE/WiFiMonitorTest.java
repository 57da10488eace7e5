/*
 * Feeds WiFiMonitor every WiFi state and then every network state. It checks that the listener
 * gets the statuses 0 to 10 in exactly that order.
 */
package zennodex.TVgame.Shooting_LITE;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WiFiMonitorTest extends AppTestBase {

	@Test
	public void broadcastsBecomeStatusNumbers() {
		List<Integer> statuses = new ArrayList<Integer>();
		WiFiMonitor monitor = new WiFiMonitor(RuntimeEnvironment.getApplication());
		// The list's add serves as the listener, so statuses are recorded in the order they are
		// reported.
		monitor.setOnChangeNetworkStatusListener(statuses::add);
		for (int state : new int[] { WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_DISABLING,
				WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_UNKNOWN }) {
			// A null context is enough here, because the monitor uses the application context it
			// was built with.
			monitor.onReceive(null, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_STATE, state));
		}
		for (NetworkInfo.State state : new NetworkInfo.State[] { NetworkInfo.State.CONNECTED,
				NetworkInfo.State.CONNECTING, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTING,
				NetworkInfo.State.SUSPENDED, NetworkInfo.State.UNKNOWN }) {
			// Only the faked TYPE_WIFI info changes; the connectivity broadcast itself carries no
			// state.
			setWifi(state);
			monitor.onReceive(null, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), statuses);
	}
}
