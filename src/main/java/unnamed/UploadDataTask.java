package unnamed;

import android.text.TextUtils;

import com.nordaza.statservice.StatConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

final class UploadDataTask extends StatAsyncTask {
	List customEvents;
	int sessionCount;
	List pageRecords;
	List timedEvents;

	/**
	 * 主要的网络操作写在了这里
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		StatUtils.checkNetwork(context);
		for (int i = 0; i < StatConfig.maxSendRetryCount; i++) {
			StringBuilder jsonData = new StringBuilder();
			jsonData.append("v:").append(StatConfig.sdkVersion).append('\n');
			jsonData.append("c:")
					.append(StatModel.getInstance().activityId).append("\n");
			jsonData.append(
					"t=adi\t"
							+ "ak="
							+ StatConfig.getAppKey(context)
							+ "\t"
							+ "ic="
							+ StatConfig
									.getInstallChannel(context)
							+ "\t"
							+ "si="
							+ String.valueOf(android.os.Build.VERSION.SDK_INT)
							+ "\t" + "sr="
							+ String.valueOf(android.os.Build.VERSION.RELEASE)
							+ "\t" + "m=" + android.os.Build.MODEL + "\t"
							+ "ns=" + StatUtils.networkType + "\t" + "ai="
							+ StatUtils.getAndroidId(context) 
							+ "\t" + "sw="
							+ StatModel.screenWidth 
							+ "\t" + "sh="
							+ StatModel.screenHeight 
							+ "\n");

			// bootid
			StringBuilder localStringBuilder2 = new StringBuilder();
			localStringBuilder2.append("t=bd\t").append("bi=");
			StatModel model = StatModel.getInstance();
			String bootId;
			if (!TextUtils.isEmpty(model.sessionId)) {
				StatUtils.logInfo("no need bootid :" + model.sessionId);
				bootId = model.sessionId;
			} else {
				int nextInt = new Random().nextInt();
				if (nextInt < 0) {
					nextInt = -nextInt;
				}
				model.sessionId = String.valueOf(nextInt);
				StatUtils.logError("bootid :" + model.sessionId);
				bootId = model.sessionId;
			}
			jsonData.append(localStringBuilder2
					.append(bootId)
					.append('\t').append("bc=").append(this.sessionCount)
					.append('\n'));

			jsonData.append("t=cec\t");
			for (Iterator iterator2 = customEvents.iterator(); iterator2
					.hasNext();) {
				StatBean statbeans = (StatBean) iterator2
						.next();
				jsonData.append("e=" + statbeans.eventId + "\t" + "k="
						+ statbeans.label + "\t" + "v=" + statbeans.count
						+ "\t");
			}
			jsonData.append('\n');

			jsonData.append("t=cet\t");
			for (Iterator iterator5 = timedEvents.iterator(); iterator5
					.hasNext();) {
				StatEvent timedevents = (StatEvent) iterator5
						.next();
				jsonData.append("e=" + timedevents.eventId + "\t" + "k="
						+ timedevents.label + "\t" + "v="
						+ timedevents.getDuration()).append('\t');
			}
			jsonData.append('\n');

			jsonData.append("t=pt\t");
			Iterator iterator6 = pageRecords.iterator();
			do {
				if (!iterator6.hasNext())
					break;
				PageView pageviews = (PageView) iterator6
						.next();
				jsonData.append("e=" + pageviews.pageName + "\t" + "v="
						+ pageviews.getDuration()).append('\t');
			} while (true);

			jsonData.append('\n');
			String content = jsonData.toString();
			StatUtils.logDebug("AsyncTaskUploadData.doInBackground \n"
					+ content);
			HttpResponse response = UploadScheduler.doHttpPost(UploadScheduler.trackHost + "/mb_track/push", content);
			int code = 0;
			if (response != null)
			{
				code = response.getStatusLine().getStatusCode();
			}
			StatUtils.logDebug("AsyncTaskUploadData " + code);
			if (code == HttpStatus.SC_OK)
			{
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * 重写了StatAsyncTask的onPostExecute方法，发送失败的时候将统计的 数据恢复，等待下次发送
	 * 
	 */
	@Override
	protected final void onPostExecute(Object obj) {
		if (!((Boolean) obj).booleanValue()) {
			StatModel.getInstance().bootCount += sessionCount;
			StatModel.getStatBeans()
					.addAll(customEvents);
			StatModel.getPageViews().addAll(
					pageRecords);
			StatModel.getEventTimes().addAll(
					timedEvents);
			customEvents.clear();
			pageRecords.clear();
			timedEvents.clear();
			sessionCount = 0;
		}
	}

	UploadDataTask() {
		customEvents = new ArrayList();
		pageRecords = new LinkedList();
		timedEvents = new LinkedList();
	}
}
