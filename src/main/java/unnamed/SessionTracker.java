/*
 * Decides on each app launch whether a new session starts, either because this is the first launch
 * in the process or because the session timeout has passed since the last recorded activity. A new
 * session checks the network and restores the activity id from shared preferences if none is held.
 * It then increments the boot count and starts loading saved stats. Whenever no activity id is
 * known afterwards, a config fetch is started at most once per five minutes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaza.statservice.StatConfig;

public final class SessionTracker
{
  public void onAppLaunch(Context context)
  {
    boolean newBoot;
    // pid stays -1 until the first launch in this process, so that launch always counts as a new
    // session.
    if (StatModel.getInstance().pid == -1)
    {
      newBoot = true;
      StatModel.getInstance().pid = android.os.Process.myPid();
    }
    else if ((StatModel.getInstance().lastActiveTime > 0L) && (System.currentTimeMillis() - StatModel.getInstance().lastActiveTime > StatConfig.getSessionTimeoutMillis()))
    {
      // A timed-out session drops every in-memory list, the boot count and the session id before
      // it starts over.
      newBoot = true;
      StatModel.getInstance().lastActiveTime = -1L;
      StatModel.statBeans.clear();
      StatModel.eventTimes.clear();
      StatModel.pageViews.clear();
      StatModel.getInstance().bootCount = 0;
      StatModel.getInstance().sessionId = "";
    }
    else
    {
      newBoot = false;
    }
    if (newBoot)
    {
      StatUtils.logDebug("new boot");
      StatUtils.checkNetwork(context);
      StatModel localStatModel = StatModel.getInstance();
      if (!TextUtils.isEmpty(localStatModel.activityId))
      {
        StatUtils.logInfo("have activity id  " + localStatModel.activityId);
      }
      else
      {
        SharedPreferences localSharedPreferences = context.getSharedPreferences("NORDAZA_SF", Context.MODE_PRIVATE);
        localStatModel.activityId = localSharedPreferences.getString("activityid", "");
        StatUtils.logInfo("read activity id  " + localStatModel.activityId);
      }
      // Zeroing the fetch time lets the config fetch below run at once in a new session instead of
      // waiting out the five-minute throttle.
      UploadScheduler.getInstance().lastFetchTime = 0L;
      StatModel.getInstance().incrementBootCount();
      StatModel.startLoadTask(context);
    }
    if (TextUtils.isEmpty(StatModel.getInstance().activityId))
    {
      UploadScheduler localUploadScheduler = UploadScheduler.getInstance();
      if (System.currentTimeMillis() - localUploadScheduler.lastFetchTime > 300000L)
      {
        localUploadScheduler.lastFetchTime = System.currentTimeMillis();
        ConfigFetchTask localConfigFetchTask = new ConfigFetchTask();
        localConfigFetchTask.context = context;
        localConfigFetchTask.execute();
      }
    }
  }
}
