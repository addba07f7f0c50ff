/*
 * Public entry points the host app calls to record page views, screen resume and pause, and
 * counted or timed custom events. Each call stores the context in StatUtils.appContext and hands
 * the data to the StatModel singleton for later upload. startStatService sets the app key, reads
 * the screen size and reports a launch to the session tracker. onResume and onPause are called as
 * a pair, as are the begin and end variants.
 */
package com.nordaza.statservice;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import unnamed.SessionTracker;
import unnamed.StatBean;
import unnamed.StatEvent;
import unnamed.StatListener;
import unnamed.StatModel;
import unnamed.StatUtils;

public class StatService {
	/**
	 * A single tracker for the whole process. Both startStatService and onResume report a launch
	 * to it.
	 */
	private static SessionTracker sessionTracker = new SessionTracker();

	public static void startStatService(Context context, String appKey) {
		StatUtils.appContext = context;
		StatModel.getInstance();
		StatModel.readScreenSize(context);
		StatConfig.setAppKey(appKey);
		sessionTracker.onAppLaunch(context);
	}

	/**
	 * 记录page的开始
	 * @param context
	 * @param pageName
	 * */
	public static void trackBeginPage(Context context,String pageName) {
		// A call with a null context or an empty page name is only logged, and nothing is
		// recorded.
		if (context != null && !TextUtils.isEmpty(pageName)) {
			StatUtils.appContext = context;
			StatModel.getInstance().onPageStart(context, pageName);
		} else {
			StatUtils.logError("context or page name is null");
		}
	}
	
	/**
	 * 记录page的结束
	 * @param context
	 * @param pageName
	 * */
	public static void trackEndPage(Context context,String pageName) {
		if (context != null && !TextUtils.isEmpty(pageName)) {
			StatUtils.appContext = context;
			StatModel.getInstance().onPageEnd(context, pageName);
		} else {
			StatUtils.logError("context or page name is null");
		}
	}
	
	/**
	 * 记录页面的resume
	 * @param context
	 * */
	public static void onResume(Context context) {
		if (context == null) {
			StatUtils.logError("context is null");
		} else {
			StatUtils.appContext = context;
			sessionTracker.onAppLaunch(context);
			// The page name used here is the context's fully qualified class name, so each
			// Activity is identified by its class.
			StatModel.getInstance().onPageStart(context, context.getClass().getName());
		}
	}
	
	/**
	 * 记录页面的pause
	 * @param context
	 * */
	public static void onPause(Context context) {
		if (context == null) {
			StatUtils.logError("context is null");
		} else {
			StatUtils.appContext = context;
			// The pause time is stored on the model before the page is ended.
			StatModel.getInstance().lastActiveTime = System.currentTimeMillis();
			StatModel.getInstance().onPageEnd(context);
		}
	}

	/**
	 * 记录自定义事件
	 * @param context
	 * @param eventID
	 * @param args 事件标签
	 * */
	public static void trackCustomEvent(Context context, String eventID,
			String args) {
		if (context != null) {
			// An event id and a non-empty label are both required. A counted event without a label
			// is rejected with a log line.
			if (!TextUtils.isEmpty(eventID) && !TextUtils.isEmpty(args)) {
				StatModel model = StatModel.getInstance();
				StatBean bean = new StatBean();
				bean.eventId = eventID;
				bean.label = args;
				// StatBean equality uses only eventId and label, so indexOf finds an existing
				// entry with the same pair. For example, two calls with ("share","wechat") leave
				// one bean with count 2 rather than two beans. The lock keeps the lookup and the
				// update together against other code that locks the same list.
				synchronized (StatModel.statBeans) {
					int indexOf = StatModel.statBeans.indexOf(bean);
					if (indexOf != -1) {
						((StatBean) StatModel.statBeans.get(indexOf)).count++;
					} else {
						bean.count++;
						StatModel.statBeans.add(bean);
					}
				}
				// Listeners, including UploadScheduler, are notified after the count changes so
				// they can schedule an upload.
				for (StatListener listener : (List<StatListener>) model.listeners) {
					listener.onEventRecorded();
				}
				model.postSave();
				return;
			}
			// Reached only when the context was non-null. A null context is ignored without any
			// log line.
			StatUtils.logError("eventID is null or args is null");
		}
	}

	/**
	 * <p>统计计时事件开始计时.
	 * <p>此接口用于计时事件的开始计时,与trackCustomEndEvent配对.
	 * <p>eventID和args描述的含义需一致,并遵循eventID先于args的规则.
	 * @param context
	 * @param eventID
	 * @param args
	 */
	public static void trackCustomBeginEvent(Context context, String eventID,
			String args) {
		if (context == null) {
			StatUtils.logError("context is null");
		} else if (!TextUtils.isEmpty(eventID) && !TextUtils.isEmpty(args)) {
			StatModel.getInstance().initFilesPath(context);
			StatEvent event = new StatEvent();
			event.eventId = eventID;
			event.label = args;
			event.startTime = System.currentTimeMillis();
			// A second begin for the same id and label restarts the existing entry's clock instead
			// of adding a duplicate.
			int indexOf = StatModel.eventTimes.indexOf(event);
			if (indexOf != -1) {
				((StatEvent) StatModel.eventTimes.get(indexOf)).startTime = System.currentTimeMillis();
			} else {
				StatModel.eventTimes.add(event);
			}
		} else {
			StatUtils.logError("eventID is null or args is null");
		}
	}

	/**
	 * <p>统计计时事件结束计时.
	 * <p>此接口用于计时事件的结束计时,与trackCustomBeginEvent配对.
	 * <p>eventID和args描述的含义需一致,并遵循eventID先于args的规则.
	 * @param context
	 * @param eventID
	 * @param args
	 */
	public static void trackCustomEndEvent(Context context, String eventID,
			String args) {
		if (context == null) {
			StatUtils.logError("context is null");
		} else if (!TextUtils.isEmpty(eventID) && !TextUtils.isEmpty(args)) {
			// Finding the matching begin entry and computing its duration are left to
			// StatModel.onEventEnd.
			StatModel.getInstance().onEventEnd(context, eventID, args);
		} else {
			StatUtils.logError("eventID is null or args is null");
		}
	}
}
