/*
 * Posts one APPS_NAME form field to a fixed analytics URL through HttpAsyncTask, whose
 * doInBackground reads url and pairs.
 */
package zennodex.TVgame.Shooting_LITE;

import org.apache.http.message.BasicNameValuePair;

public class CounterAsyncTask extends HttpAsyncTask {
	private static final String TAG = "CounterAsyncTask";
	private static final String URL = "http://analytics.example/APP_ANALYSIS/AquaTV_day_counter.php";
	
	public CounterAsyncTask() {
		super();
		url = URL;
	}
	
	@Override
	protected Long doInBackground(String... aurl) {
		// 서버에 디비 전송
		pairs.add(new BasicNameValuePair("APPS_NAME", "3DShooting_SS_Mobile"));
		return super.doInBackground(aurl);
	}

}
