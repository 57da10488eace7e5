/*
 * Listens for WiFi state broadcasts and connectivity broadcasts, and reduces each one to a single
 * integer status that it hands to one listener. Nothing is reported until a listener is set. For
 * connectivity changes it does not use the broadcast's contents: it looks up the current WiFi
 * NetworkInfo through the context given at construction.
 */
package zennodex.TVgame.Shooting_LITE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Turns the network broadcasts into the status numbers that the listener switches on: WiFi state 0
 * disabled, 1 disabling, 2 enabled, 3 enabling, 4 unknown; the WiFi network's state 5 connected,
 * 6 connecting, 7 disconnected, 8 disconnecting, 9 suspended, 10 unknown.
 */
public class WiFiMonitor extends BroadcastReceiver {

	public interface OnChangeNetworkStatusListener {
		public void OnChanged(int status);
	}

	/**
	 * Used for the ConnectivityManager lookup instead of onReceive's context, so onReceive works
	 * even when it is passed a null context, as WiFiMonitorTest does.
	 */
	private Context mContext;
	private OnChangeNetworkStatusListener mListener = null;

	public WiFiMonitor(Context context) {
		mContext = context;
	}

	public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before a listener is set are dropped, not queued.
		if (mListener == null) {
			return;
		}
		String action = intent.getAction();
		// Only these two actions report a status; any other action reaches the end without calling
		// the listener.
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra defaults to WIFI_STATE_UNKNOWN, which falls to the default case and
			// gives status 4.
			switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
			case WifiManager.WIFI_STATE_DISABLED:
				mListener.OnChanged(0);
				break;
			case WifiManager.WIFI_STATE_DISABLING:
				mListener.OnChanged(1);
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				mListener.OnChanged(2);
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				mListener.OnChanged(3);
				break;
			default:
				mListener.OnChanged(4);
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			NetworkInfo wifi = ((ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A null NetworkInfo for TYPE_WIFI is treated as UNKNOWN, giving status 10, instead of
			// throwing on getState.
			switch (wifi == null ? NetworkInfo.State.UNKNOWN : wifi.getState()) {
			case CONNECTED:
				mListener.OnChanged(5);
				break;
			case CONNECTING:
				mListener.OnChanged(6);
				break;
			case DISCONNECTED:
				mListener.OnChanged(7);
				break;
			case DISCONNECTING:
				mListener.OnChanged(8);
				break;
			case SUSPENDED:
				mListener.OnChanged(9);
				break;
			default:
				mListener.OnChanged(10);
			}
		}
	}
}
