/*
 * Sends the collected name/value pairs as a UTF-8 form POST to url on a background thread and
 * reports the outcome to optional callbacks on the UI thread. Subclasses set url, fill pairs, and
 * may override parseResponse, which receives the body split into CRLF lines. onPreExecute calls
 * prepare. doInBackground stores the outcome in errCode and response. onPostExecute then uses
 * errCode to call handleSuccess or handleFail, and skips both when the context Activity is
 * finishing. Set the callbacks before execute.
 */
package zennodex.TVgame.Shooting_LITE;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpAsyncTask extends AsyncTask<String, Integer, Long>{
	private static final String TAG = "HttpAsyncTask";
	protected Context context;	
	public static final int RS_SUCCESS = 0,			// 성공
							RS_HTTP_ERROR = 1,		// 서버 에러
							RS_IO_ERROR = 2,		// IO 에러
							RS_ADD_ERROR = 3,		// 서버에서 Values 추가하기 실패
							RS_ADD_FAIL = 4,
							RS_UPDATE_ERROR = 5,
							RS_PURCHAGE_FAIL = 6;
							
	protected String url;
	protected String response = "";
	/**
	 * -1 means no outcome yet; doInBackground replaces it on each path shown, with RS_SUCCESS only
	 * for HTTP 200.
	 */
	protected int errCode = -1;
	protected HttpClient client = new DefaultHttpClient();
	protected OnPreExecute onPreExecute;
	protected OnResult onResult;
	protected List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	
	public HttpAsyncTask() {
		super();
	}
	
	public HttpAsyncTask(Context c) {
		super();
		context = c;
	}

	public interface OnResult {
		public void handleSuccess();
		public void handleFail(int errorCode);
	}
	
	public interface OnPreExecute {
		public void prepare();
	}
	
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		if(onPreExecute != null) {
			onPreExecute.prepare();
		}
		super.onPreExecute();
	}
	
	@Override
	protected Long doInBackground(String... aurl) {
		Log.d(TAG, "doInBackground");
		
		// A missing url is reported as RS_HTTP_ERROR without any network call.
		if(url == null) {
			Log.e(TAG, "httpPost is null!!");
			errCode = RS_HTTP_ERROR;
		} else {
			HttpPost httpPost = new HttpPost(url);
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
				httpPost.setEntity(entity);
				
				/* 서버에 메시지 전송 */
				HttpResponse httpRes = client.execute(httpPost);
				
				/* 서버에서 받은 결과 값 처리 */
				Log.i(TAG, "status code="+httpRes.getStatusLine().getStatusCode());
				if(httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
					errCode = RS_SUCCESS;
					response = EntityUtils.toString(httpRes.getEntity()); 
					
					// \r\n을 기준으로 뜯어오기
					String[] splitArr = response.split("\r\n");
					Log.d(TAG, "split length="+splitArr.length);
					Log.i(TAG, response);
					parseResponse(splitArr);
					
				} else { 
					errCode = RS_HTTP_ERROR;
				}
			} catch (ClientProtocolException e) {
				errCode = RS_HTTP_ERROR;
				Log.w(TAG, e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				errCode = RS_IO_ERROR;
				Log.w(TAG, e.getMessage());
				e.printStackTrace();
			}
			// Runs after both success and caught errors, so this client cannot send again; each
			// request needs a new task.
			client.getConnectionManager().shutdown();
		}
		// The Long result is always null; outcomes reach callers only through errCode and the
		// callbacks.
		return null;
	}
	
	public void parseResponse(String[] db_token){
		
	}
	
	@Override
	protected void onPostExecute(Long result) {
		Log.d(TAG, "onPostExecute");
		if(onResult != null) {
			if(errCode == RS_SUCCESS) {
				if(context != null) {
					// The constructor's Context must be an Activity, because it is cast here.
					if(((Activity) context).isFinishing() == false) {
						onResult.handleSuccess();
					} else {
						Log.d(TAG, "isFinishing="+((Activity) context).isFinishing());
					}
				} else {
					onResult.handleSuccess();
				}
			} else {
				if(context != null) {
					if(((Activity) context).isFinishing() == false) {
						onResult.handleFail(errCode);
					} else {
						Log.d(TAG, "isFinishing="+((Activity) context).isFinishing());
					}
				} else {
					onResult.handleFail(errCode);
				}
			}
		} else {
			Log.w(TAG, "onResult is null");
			Log.d(TAG, "onPostExecute errCode="+errCode);
		}
		super.onPostExecute(result);
	}
	
	public void setOnResult(OnResult or) {
		this.onResult = or;
	}
	
	public void setOnPreExecute(OnPreExecute pe) {
		this.onPreExecute = pe;
	}

	public static void addNameValuePair(List<NameValuePair> pairs, String name, String value) {
		pairs.add(new BasicNameValuePair(name, value));
	}
	
	public static void addNameValuePair(List<NameValuePair> pairs, String name, int value) {
		pairs.add(new BasicNameValuePair(name, Integer.toString(value)));
	}
	
	/**
	 * Booleans are sent as "1" or "0".
	 */
	public static void addNameValuePair(List<NameValuePair> pairs, String name, boolean bValue) {
		if(bValue) {
			addNameValuePair(pairs, name, 1);
		} else {
			addNameValuePair(pairs, name, 0);
		}
	}
}
