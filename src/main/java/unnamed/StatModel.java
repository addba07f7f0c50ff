/*
 * Singleton holding the in-memory statistics, counted beans, page views and timed events, in
 * static synchronized lists alongside session state such as boot count and activity id. Page and
 * event callbacks stamp times, notify listeners and call postSave, which debounces a write onto a
 * private handler thread. saveData serialises the lists as JSON into statData.st, and loadData
 * reads that file back, appends its contents to the lists and deletes it. The callbacks set
 * filesPath, the directory the delayed save writes under.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.nordaza.statservice.StatConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public final class StatModel {
	
	/**
	 * These lists are shared across threads. Code that iterates them synchronizes on the list
	 * itself, as saveData and onPageEnd do, because Collections.synchronizedList only guards
	 * single calls.
	 */
	public static volatile List statBeans = Collections.synchronizedList(new ArrayList());
	static volatile List pageViews = Collections.synchronizedList(new LinkedList());
	public static volatile List eventTimes = Collections.synchronizedList(new LinkedList());
	/**
	 * Created eagerly when the class loads, so the handler thread starts the first time StatModel
	 * is used.
	 */
	private static volatile StatModel instance = new StatModel();
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public List listeners = new ArrayList();
	String activityId = null;
	int bootCount = 0;
	String filesPath = null;
	private HandlerThread handlerThread = null;
	private Handler handler = null;
	private Runnable saveRunnable = new SaveRunnable(this);
	int pid = -1;
	public long lastActiveTime = -1L;
	String sessionId = "";

	/**
	 * Starts the background looper thread on which SaveRunnable is run after postSave's delay.
	 */
	private StatModel()
	{
		if (this.handlerThread == null)
		{
			this.handlerThread = new HandlerThread("statmodel");
			this.handlerThread.start();
			this.handler = new Handler(this.handlerThread.getLooper());
		}
	}

	public static List getStatBeans()
	{
		return statBeans;
	}

	public static List getPageViews()
	{
		return pageViews;
	}

	public static List getEventTimes()
	{
		return eventTimes;
	}

	/**
	 * Pending means a nonzero boot count or at least one stored item in any list.
	 */
	public final boolean hasPendingData()
	{
		return (this.bootCount != 0) || (pageViews.size() != 0) || (eventTimes.size() != 0) || (statBeans.size() != 0);
	}

	/**
	 * Each call cancels any queued save and reposts it five seconds out, so a burst of calls
	 * yields a single write. Nothing is queued when the service is disabled, when data is to be
	 * uploaded instantly instead, or before an activity id is known.
	 */
	public void postSave()
	{
		if (!StatConfig.enableStatService)
		{
			StatUtils.logError("StatService is disable!! so dont execute save opreate");
			return;
		}
		if (StatUtils.isInstantUploadEnabled())
		{
			StatUtils.logDebug("StatModel.postSave isInstantUploadData is true , so dont execute save opreate");
			return;
		}
		if (TextUtils.isEmpty(this.activityId))
		{
			StatUtils.logDebug("StatModel.postSave activityId is null , so dont execute save opreate");
			return;
		}
		if (this.handler != null)
		{
			StatUtils.logDebug("postSave Data");
			this.handler.removeCallbacks(this.saveRunnable);
			this.handler.postDelayed(this.saveRunnable, 5000L);
		}
	}

	// Writes the pending stats as JSON into statData.st under the given directory
	static void saveData(StatModel model, String path)
	{
		DataOutputStream out = null;
		try
		{
			JSONObject object = new JSONObject();
			object.put("bootcount", model.bootCount);
			if (statBeans.size() > 0)
			{
				JSONObject beanList = new JSONObject();
				object.put("statBeanList", beanList);
				// Holding the list lock across the loop keeps size and get consistent while other
				// threads add items.
				synchronized (statBeans)
				{
					for (int k = 0; k < statBeans.size(); k++)
					{
						JSONObject obj = new JSONObject();
						StatBean bean = (StatBean) statBeans.get(k);
						obj.put("key", bean.eventId);
						obj.put("value", bean.label);
						obj.put("count", bean.count);
						// Beans are keyed by their index as a string, so keys 0..statBeanSize-1
						// line up with loadData's loop.
						beanList.put(String.valueOf(k), obj);
					}
				}
			}
			object.put("statBeanSize", statBeans.size());
			int viewCount = 0;
			if (pageViews.size() > 0)
			{
				JSONObject viewList = new JSONObject();
				object.put("statViewList", viewList);
				synchronized (pageViews)
				{
					for (int m = 0; m < pageViews.size(); m++)
					{
						JSONObject obj = new JSONObject();
						PageView view = (PageView) pageViews.get(m);
						// Only views with a positive duration are written. For example, three
						// views with one still open give statViewPageSize 2 and keys 0 and 1.
						if (view.getDuration() > 0L)
						{
							viewCount++;
							obj.put("pageName", view.pageName);
							obj.put("time", view.getDuration());
							// keyed by the saved count so loadData can read keys 0..size-1
							viewList.put(String.valueOf(viewCount - 1), obj);
						}
					}
				}
			}
			object.put("statViewPageSize", viewCount);
			int eventCount = 0;
			if (eventTimes.size() > 0)
			{
				JSONObject eventList = new JSONObject();
				object.put("statEventTimeList", eventList);
				synchronized (eventTimes)
				{
					for (int i1 = 0; i1 < eventTimes.size(); i1++)
					{
						JSONObject obj = new JSONObject();
						StatEvent event = (StatEvent) eventTimes.get(i1);
						// Events follow the same rule as page views: unfinished ones are left out
						// of both the list and statEventTimeSize.
						if (event.getDuration() > 0L)
						{
							eventCount++;
							obj.put("eventId", event.eventId);
							obj.put("time", event.getDuration());
							obj.put("args", event.label);
							// keyed by the saved count so loadData can read keys 0..size-1
							eventList.put(String.valueOf(eventCount - 1), obj);
						}
					}
				}
			}
			object.put("statEventTimeSize", eventCount);
			File file = new File(path + File.separator + "statData.st");
			if (!file.exists())
				file.createNewFile();
			String data = object.toString();
			// FileOutputStream truncates the file, so each save replaces the previous snapshot.
			out = new DataOutputStream(new FileOutputStream(file));
			// writeUTF writes a two-byte length before the modified UTF-8 text. JSON longer than
			// 65535 encoded bytes throws UTFDataFormatException, which the catch below logs.
			out.writeUTF(data);
			StatUtils.logDebug("serialize string is " + data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			StatUtils.logError("StatModel serialize " + e.toString());
		}
		finally
		{
			StatUtils.closeStream(out);
		}
	}

	/**
	 * Returns true when the file held a positive boot count or at least one entry. Saved values
	 * are added to what is already in memory: the boot count is summed and the items are appended,
	 * so existing entries are kept.
	 */
	final boolean loadData(Context context)
	{
		boolean restored = false;
		File file = new File(context.getFilesDir().getPath() + File.separator + "statData.st");
		if (!file.exists())
			return false;
		DataInputStream in = null;
		String result;
		try
		{
			in = new DataInputStream(new FileInputStream(file));
			// readUTF mirrors saveData's writeUTF, reading the length prefix and then that many
			// bytes.
			if (TextUtils.isEmpty(result = in.readUTF()))
				return false;
			JSONObject object = new JSONObject(result);
			// For example, a current bootCount of 1 plus a saved 2 gives 3.
			bootCount += object.optInt("bootcount");
			if (bootCount > 0)
				restored = true;
			int beanSize = object.optInt("statBeanSize");
			int viewSize = object.optInt("statViewPageSize");
			int eventSize = object.optInt("statEventTimeSize");
			if (beanSize > 0)
			{
				JSONObject beanList = object.optJSONObject("statBeanList");
				// The saved size fields decide how many keys are read. Each key 0..size-1 is
				// expected to be present in the matching list object.
				for (int k = 0; k < beanSize; k++)
				{
					StatBean b = new StatBean();
					JSONObject obj = beanList.optJSONObject(String.valueOf(k));
					String key = obj.optString("key");
					String value = obj.optString("value");
					int count = obj.optInt("count");
					b.count = count;
					b.eventId = key;
					b.label = value;
					statBeans.add(b);
				}
				restored = true;
			}
			if (viewSize > 0)
			{
				JSONObject viewList = object.optJSONObject("statViewList");
				for (int m = 0; m < viewSize; m++)
				{
					PageView b = new PageView();
					JSONObject obj = viewList.optJSONObject(String.valueOf(m));
					String pageName = obj.optString("pageName");
					long duration = obj.optLong("time");
					b.pageName = pageName;
					// Restored views carry only their duration, with start and end left at -1.
					// getDuration then returns this cached positive value instead of recomputing.
					b.duration = duration;
					pageViews.add(b);
				}
				restored = true;
			}
			if (eventSize > 0)
			{
				JSONObject eventList = object.optJSONObject("statEventTimeList");
				for (int i1 = 0; i1 < eventSize; i1++)
				{
					StatEvent b = new StatEvent();
					JSONObject obj = eventList.optJSONObject(String.valueOf(i1));
					String eventId = obj.optString("eventId");
					long duration = obj.optLong("time");
					String args = obj.optString("args");
					b.eventId = eventId;
					b.duration = duration;
					b.label = args;
					eventTimes.add(b);
				}
				restored = true;
			}
			StatUtils.logDebug("deSerialize string is " + result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			StatUtils.logError("StatModel deserialize " + e.toString());
		}
		finally
		{
			StatUtils.closeStream(in);
			// Deleting in finally means the file is consumed by one load whether parsing succeeded
			// or not.
			if (file.exists())
				file.delete();
		}
		return restored;
	}

	/**
	 * The actual loading runs in LoadDataTask. When the service is disabled, nothing is loaded.
	 */
	public static void startLoadTask(Context context)
	{
		if (!StatConfig.enableStatService)
			StatUtils.logError("StatSevice is disable !");
		else
		{
			LoadDataTask task = new LoadDataTask();
			task.context = context;
			task.execute();
		}
	}

	public static StatModel getInstance()
	{
		return instance;
	}

	/**
	 * SessionTracker calls this for each new session. Listeners hear onSessionStart before the
	 * save is scheduled.
	 */
	public final void incrementBootCount()
	{
		bootCount++;
		for (Object l : this.listeners)
		{
			StatListener listener = (StatListener) l;
			listener.onSessionStart();
		}
		postSave();
	}

	/**
	 * Each call appends a new entry, even for a page that is already open. onPageEnd later closes
	 * the first open entry with that name.
	 */
	public final void onPageStart(Context context, String pageName)
	{
		initFilesPath(context);
		PageView view = new PageView();
		view.pageName = pageName;
		view.startTime = System.currentTimeMillis();
		pageViews.add(view);
	}

	/**
	 * Uses the context's class name as the page name, so it only closes pages that were started
	 * under that same name.
	 */
	public final void onPageEnd(Context context)
	{
		onPageEnd(context, context.getClass().getName());
	}

	public final void onPageEnd(Context paramContext, String pageName)
	{
		initFilesPath(paramContext);
		synchronized (pageViews)
		{
			for (Object pv : pageViews)
			{
				PageView pageView = (PageView) pv;
				// Skips entries for other pages, entries never started, and entries already ended,
				// since endTime stays -1 until it is set here.
				if (!pageName.equals(pageView.pageName) || pageView.startTime <= 0L || pageView.endTime >= 0L)
					continue;
				pageView.endTime = System.currentTimeMillis();
				Iterator listenerIterator = this.listeners.iterator();
				while (listenerIterator.hasNext())
				{
					StatListener listener = (StatListener) listenerIterator.next();
					listener.onSessionEnd();
				}
				postSave();
				break;
			}
		}
	}

	/**
	 * Stamps the end time on the first event with the same id and label that has a start time.
	 * Unlike onPageEnd, it does not skip events that already ended, so a repeated end overwrites
	 * that event's endTime.
	 */
	public final void onEventEnd(Context context, String eventId, String args)
	{
		initFilesPath(context);
		synchronized (eventTimes)
		{
			Iterator iterator = eventTimes.iterator();
			while (true)
			{
				if (!iterator.hasNext())
					return;
				StatEvent event = (StatEvent) iterator.next();
				if ((!eventId.equals(event.eventId)) || (!args.equals(event.label)) || (event.startTime <= 0L))
					continue;
				event.endTime = System.currentTimeMillis();
				Iterator listenerIterator1 = this.listeners.iterator();
				while (listenerIterator1.hasNext())
				{
					StatListener listener = (StatListener) listenerIterator1.next();
					listener.onEventRecorded();
				}
				postSave();
				return;
			}
		}
	}

	/**
	 * Set from the first context seen and reused for every later save.
	 */
	public void initFilesPath(Context paramContext)
	{
		if (TextUtils.isEmpty(this.filesPath))
			this.filesPath = paramContext.getFilesDir().getPath();
	}

	/**
	 * Only an Activity provides window metrics. Other contexts leave the last values in place,
	 * which are 0 until an Activity is seen.
	 */
	public static void readScreenSize(Context paramContext)
	{
		if ((paramContext instanceof Activity))
		{
			Activity localActivity = (Activity) paramContext;
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			localActivity.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
			screenWidth = localDisplayMetrics.widthPixels;
			screenHeight = localDisplayMetrics.heightPixels;
		}
	}
}
