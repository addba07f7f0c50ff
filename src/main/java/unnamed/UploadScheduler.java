/*
 * Singleton that decides when to upload and performs the HTTP calls. It registers itself as a
 * StatModel listener. When StatUtils reports instant upload as enabled, each callback posts
 * UploadRunnable to the main looper with a 10-second delay, and uploadPending absorbs further
 * requests until that run finishes. asyncUploadData moves finished records out of StatModel into a
 * new UploadDataTask. doHttpGet and doHttpPost serve both ConfigFetchTask and UploadDataTask.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nordaza.statservice.StatConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class UploadScheduler implements StatListener {

    /**
     * Created when the class loads, and the constructor registers it with StatModel at that point.
     */
    private static UploadScheduler instance = new UploadScheduler();

    public static String reportHost = "http://i.tracker.example";
    public static String trackHost = "http://t.tracker.example";

    public static UploadScheduler getInstance() {
        return instance;
    }

    /**
     * One runnable is reused for every post, and it clears uploadPending when it runs.
     */
    private Runnable uploadRunnable = new UploadRunnable(this);
    private Handler handler = null;

    long lastFetchTime = 0;
    volatile boolean uploadPending = false;

    private UploadScheduler() {
        StatModel sModel = StatModel.getInstance();
        // The contains check keeps the same listener from being added twice.
        if (!sModel.listeners.contains(this)) {
            sModel.listeners.add(this);
        }
    }

    @Override
    public void onSessionStart() {
        if (StatUtils.isInstantUploadEnabled()) {
            scheduleUpload(10000);
        }
    }

    @Override
    public void onSessionEnd() {
        if (StatUtils.isInstantUploadEnabled()) {
            scheduleUpload(10000);
        }
    }

    @Override
    public void onEventRecorded() {
        if (StatUtils.isInstantUploadEnabled()) {
            scheduleUpload(10000);
        }
    }

    @Override
    public void onFlush() {
        if (StatUtils.isInstantUploadEnabled()) {
            scheduleUpload(10000);
        }
    }

    public void scheduleUpload(int delay) {
        if (!StatConfig.enableStatService) {
            StatUtils.logError("StatSevice is disable!");
        } else if (!uploadPending) {
            uploadPending = true;
            if (handler == null) {
                // Bound to the main looper, so the runnable, and with it asyncUploadData, runs on
                // the main thread wherever scheduleUpload was called from.
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(uploadRunnable, delay);
        } else {
            StatUtils.logDebug("PostUploadData must have 10 seconds left");
        }
    }

    public static void asyncUploadData() {
        StatUtils.logDebug("HttpManager.asyncUploadData ");
        StatModel sModel = StatModel.getInstance();

        if (!sModel.hasPendingData()) {
            StatUtils.logDebug("StatModel no Data");
            return;
        }

        // Uploads wait until ConfigFetchTask has stored an activity id, and the data stays in
        // StatModel in the meantime.
        if (TextUtils.isEmpty(sModel.activityId)) {
            StatUtils
                    .logDebug("HttpManager.asyncUploadData error: activityid is null");
            return;
        }

        UploadDataTask task = new UploadDataTask();
        task.context = StatUtils.appContext;
        // Copy and clear happen under one lock, so code that locks the same list cannot add an
        // entry between the two steps.
        synchronized (StatModel.getStatBeans()) {
            task.customEvents.addAll(StatModel.getStatBeans());
            StatModel.getStatBeans().clear();
        }
        Iterator iterator = StatModel.getPageViews().iterator();
        synchronized (StatModel.getPageViews()) {
            while (iterator.hasNext()) {
                PageView pageview = (PageView) iterator.next();
                // Only page views with a positive duration are moved. Pages still open remain in
                // the model.
                if (pageview.getDuration() > 0) {
                    task.pageRecords.add(pageview);
                    iterator.remove();
                }
            }
        }

        Iterator eventIterator = StatModel.getEventTimes().iterator();
        synchronized (StatModel.getEventTimes()) {
            while (eventIterator.hasNext()) {
                StatEvent event = (StatEvent) eventIterator
                        .next();
                // A timed event is moved only once getDuration is positive, meaning its end time
                // is later than its start.
                if (event.getDuration() > 0) {
                    task.timedEvents.add(event);
                    eventIterator.remove();
                }
            }
        }

        // The count is moved rather than copied, and UploadDataTask.onPostExecute adds it back if
        // every attempt fails.
        task.sessionCount = StatModel.getInstance().bootCount;
        StatModel.getInstance().bootCount = 0;

        task.execute();
    }

    public static HttpResponse doHttpGet(String urlString, List params) {
        HttpResponse response = null;
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Connect and socket read timeouts are both 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                10000);
        HttpConnectionParams.setSoTimeout(httpParameters,
                10000);

        String paramString = "";
        // An empty list sends the bare URL. Otherwise the pairs are URL-encoded as UTF-8 after
        // "?".
        if (!params.isEmpty()) {
            paramString = "?"
                    + URLEncodedUtils.format(params, "UTF-8");
        }
        StatUtils.logDebug("doHttpGet url " + urlString + paramString);
        HttpGet httpRequest = new HttpGet(urlString + paramString);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        try {
            // Protocol and I/O errors are printed and leave response null, which callers treat as
            // failure.
            response = httpClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public static HttpResponse doHttpPost(String urlString,
            String content) {
        HttpResponse response = null;
        // ****设置HTTP-POST的超时属性
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                10000);
        HttpConnectionParams.setSoTimeout(httpParameters,
                10000);
        try {

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(urlString);

            // 设置post的内容
            StringEntity se = new StringEntity(content, "utf-8");
            httpPost.setEntity(se);
            response = httpClient.execute(httpPost);
        } catch (Exception e) {
            StatUtils.logDebug("HttpResponse.doHttpPost--- " + e.toString());
            e.printStackTrace();
        }
        return response;
    }
}
