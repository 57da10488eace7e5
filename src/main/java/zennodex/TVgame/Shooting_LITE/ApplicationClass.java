/*
 * Keeps the app-wide Google Analytics trackers, one per TrackerName, each built the first time it
 * is asked for.
 */
package zennodex.TVgame.Shooting_LITE;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class ApplicationClass extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Read and written only inside the synchronized getTracker, so two threads asking at once
	 * still share one tracker per key.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * The tracker is made on the first call, for the analytics property id in R.string.ga_trackingId,
	 * and the same one is handed back after.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
