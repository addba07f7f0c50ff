/*
 * Background task that asks the report host for an activity id, sending device and app identifiers
 * as query parameters. It runs on the StatAsyncTask pool and repeats the request up to
 * StatConfig.maxSendRetryCount times until a non-empty id comes back. On success it stores the id
 * on the StatModel singleton and in the private "NORDAZA_SF" preferences.
 * UploadScheduler.asyncUploadData uploads nothing until that activityId is set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaza.statservice.StatConfig;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * <p>从服务器获取 activityid
 * */

final class ConfigFetchTask extends StatAsyncTask {

	/**
	 * doInBackground的实现,失败时最多尝试 maxSendRetryCount 次
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		StatUtils.logError("doInBackground Process.myTid() " + android.os.Process.myTid());
		String activityId = null;
		// With maxSendRetryCount at 3 and every attempt failing, three requests are made and the
		// last empty result is returned.
		for (int i = 0; i < StatConfig.maxSendRetryCount; i++) {
			activityId = fetchActivityId(); // 失败时返回空
			if (!TextUtils.isEmpty(activityId)) // 获取成功
				break;
		}
		return activityId;
	}

	/**
	 * 使用HttpGet获取activityid
	 */
	private String fetchActivityId() {
		// Starts empty, so every failure path (no response, a non-200 status, unreadable JSON,
		// success=false) returns "".
		String activityId = "";
		List localList = new LinkedList();
		localList.add(new BasicNameValuePair("imei", StatUtils.getDeviceId(context)));
		localList.add(new BasicNameValuePair("mac", StatUtils.getMacAddress(context)));
		localList.add(new BasicNameValuePair("android-id", StatUtils.getAndroidId(context)));
		localList.add(new BasicNameValuePair("ak", StatConfig.getAppKey(context)));
		localList.add(new BasicNameValuePair("ic", StatConfig.getInstallChannel(context)));
		localList.add(new BasicNameValuePair("si", String.valueOf(android.os.Build.VERSION.SDK_INT)));
		localList.add(new BasicNameValuePair("sr", String.valueOf(android.os.Build.VERSION.RELEASE)));
		localList.add(new BasicNameValuePair("m", android.os.Build.MODEL));
		// doHttpGet URL-encodes the pairs into the query string and returns null on a network
		// error.
		HttpResponse localHttpResponse = UploadScheduler.doHttpGet(UploadScheduler.reportHost + "/mb_track/get_campaign_info" , localList);
		if (localHttpResponse != null)
		{
			int code = localHttpResponse.getStatusLine().getStatusCode();
			StatUtils.logDebug("AsyncTaskGetId " + code);
			if (code == HttpStatus.SC_OK)
			{
				try {
					String responseString = EntityUtils.toString(localHttpResponse.getEntity(), "utf-8");
					StatUtils.logDebug("AsyncTaskGetId " + responseString);
					if (!TextUtils.isEmpty(responseString))
					{
						JSONObject jsonObject = new JSONObject(responseString);
						// The body must be JSON with a boolean "success" and the id as a string in
						// "data". Otherwise the "message" field is logged.
						if (jsonObject.optBoolean("success"))
						{
							activityId = jsonObject.optString("data");
							if (!TextUtils.isEmpty(activityId))
							{
								StatModel.getInstance().activityId = activityId;
								// commit writes to disk synchronously, on this worker thread.
								SharedPreferences.Editor localEditor = this.context.getSharedPreferences("NORDAZA_SF" , Context.MODE_PRIVATE).edit();
								localEditor.putString("activityid", activityId);
								localEditor.commit();
							}
						} else {
							StatUtils.logDebug("AsyncTaskGetId error info " + jsonObject.optString("message"));
						}
					}
				} catch (Exception e) {
					// Read or parse errors happen before activityId is assigned, so it stays empty
					// and the caller retries.
					e.printStackTrace();
				}
			}
		}
		return activityId;
	}
}
