/*
 * Builds one line-based text report of counted events, timed events and page durations, then POSTs
 * it to the track host, with up to StatConfig.maxSendRetryCount attempts. UploadScheduler fills
 * the four fields from StatModel before execute and removes those records from the shared lists.
 * If every attempt fails, onPostExecute puts the records and the session count back into StatModel
 * for the next upload.
 */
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
	/**
	 * Number of sessions taken from StatModel.bootCount and sent as bc.
	 */
	int sessionCount;
	List pageRecords;
	List timedEvents;

	/**
	 * 主要的网络操作写在了这里
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		// Refreshes StatUtils.networkType, which is written into the ns field below.
		StatUtils.checkNetwork(context);
		for (int i = 0; i < StatConfig.maxSendRetryCount; i++) {
			// The report is rebuilt on every attempt, so a retry picks up the current network type
			// and session id.
			StringBuilder report = new StringBuilder();
			// Each report line holds one record type: "t=..." followed by tab-separated key=value
			// pairs.
			report.append("v:").append(StatConfig.sdkVersion).append('\n');
			report.append("c:")
					.append(StatModel.getInstance().activityId).append("\n");
			report.append(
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
			StringBuilder bootLine = new StringBuilder();
			bootLine.append("t=bd\t").append("bi=");
			StatModel model = StatModel.getInstance();
			String bootId;
			if (!TextUtils.isEmpty(model.sessionId)) {
				StatUtils.logInfo("no need bootid :" + model.sessionId);
				bootId = model.sessionId;
			} else {
				// When no session id exists yet, a random int is made non-negative and used; for
				// example, -42 becomes "42".
				int nextInt = new Random().nextInt();
				if (nextInt < 0) {
					nextInt = -nextInt;
				}
				// Stored on the model, so later reports reuse the same id.
				model.sessionId = String.valueOf(nextInt);
				StatUtils.logError("bootid :" + model.sessionId);
				bootId = model.sessionId;
			}
			report.append(bootLine
					.append(bootId)
					.append('\t').append("bc=").append(this.sessionCount)
					.append('\n'));

			report.append("t=cec\t");
			for (Iterator beanIterator = customEvents.iterator(); beanIterator
					.hasNext();) {
				StatBean bean = (StatBean) beanIterator
						.next();
				// Each bean adds e, k and v (its count). An empty list leaves only "t=cec\t"
				// followed by the newline.
				report.append("e=" + bean.eventId + "\t" + "k="
						+ bean.label + "\t" + "v=" + bean.count
						+ "\t");
			}
			report.append('\n');

			report.append("t=cet\t");
			for (Iterator eventIterator = timedEvents.iterator(); eventIterator
					.hasNext();) {
				StatEvent event = (StatEvent) eventIterator
						.next();
				report.append("e=" + event.eventId + "\t" + "k="
						+ event.label + "\t" + "v="
						+ event.getDuration()).append('\t');
			}
			report.append('\n');

			report.append("t=pt\t");
			Iterator viewIterator = pageRecords.iterator();
			// Same walk as the loops above, written as a do/while that breaks once the iterator is
			// exhausted.
			do {
				if (!viewIterator.hasNext())
					break;
				PageView view = (PageView) viewIterator
						.next();
				report.append("e=" + view.pageName + "\t" + "v="
						+ view.getDuration()).append('\t');
			} while (true);

			report.append('\n');
			String content = report.toString();
			StatUtils.logDebug("AsyncTaskUploadData.doInBackground \n"
					+ content);
			// A null response leaves code at 0, which counts as a failed attempt.
			HttpResponse response = UploadScheduler.doHttpPost(UploadScheduler.trackHost + "/mb_track/push", content);
			int code = 0;
			if (response != null)
			{
				code = response.getStatusLine().getStatusCode();
			}
			StatUtils.logDebug("AsyncTaskUploadData " + code);
			if (code == HttpStatus.SC_OK)
			{
				// Only HTTP 200 ends the loop early. Any other status moves on to the next
				// attempt.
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
		// On success nothing is restored, and the records taken from StatModel go away with this
		// task.
		if (!((Boolean) obj).booleanValue()) {
			// Adds rather than assigns, because sessions counted while this upload ran are already
			// in bootCount.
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
