/*
 * Holds process-wide static settings that the rest of the SDK reads: session timeout, report
 * policy, the on/off and debug switches, app key, install channel and retry count. The app key and
 * install channel can be set in code. If either is still empty when it is read, it is looked up
 * from the application's manifest meta-data and cached in its static field.
 */
package com.nordaza.statservice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class StatConfig {
	/* 上发sdk 版本信息 */
	public static String sdkVersion = "1.0";

	
	/* 结束session 时长 */
	private static long sessionTimeoutMillis = 30 * 1000;

	/* 上报策略*/
	private static int reportPolicy = 2;

	public static boolean enableStatService = true;
	public static boolean debugEnable = false;

	private static String installChannel = "";
	private static String appKey = "";

	/**
	 * Serves as the loop bound for both the config fetch and the upload retries, so a value of 3
	 * means up to three HTTP attempts per task.
	 */
	public static int maxSendRetryCount = 3;

	public static void setSessionTimeoutMillis(long sessionTimeoutMillis) {
		StatConfig.sessionTimeoutMillis = sessionTimeoutMillis;
	}

	public static long getSessionTimeoutMillis() {
		return sessionTimeoutMillis;
	}

	public static void setDebugEnable(boolean debugEnable) {
		StatConfig.debugEnable = debugEnable;
	}

	public static void setInstallChannel(String installChannel) {
		StatConfig.installChannel = installChannel;
	}

	public static void setAppKey(String appKey) {
		StatConfig.appKey = appKey;
	}

	public static void setEnableStatService(boolean enableStatService) {
		StatConfig.enableStatService = enableStatService;
	}

	public static void setReportPolicy(int reportPolicy) {
		StatConfig.reportPolicy = reportPolicy;
	}

	public static int getReportPolicy() {
		return reportPolicy;
	}

	public static String getAppKey(Context context) {
		// A non-empty value set through setAppKey takes precedence. The manifest is consulted only
		// while the field is null or empty.
		if (!TextUtils.isEmpty(appKey))
			return appKey;
		try {
			appKey = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA).metaData
					.getString("ST_APPKEY");
		} catch (Exception e) {
			// On failure, such as a missing meta-data bundle, the exception is printed and the
			// field keeps its previous value, so the method can return null or an empty string.
			e.printStackTrace();
		}
		return appKey;
	}

	public static String getInstallChannel(Context context) {
		if (!TextUtils.isEmpty(installChannel))
			return installChannel;
		try {
			installChannel = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA).metaData
					.getString("ST_InstallChannel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return installChannel;
	}

	public static void setMaxSendRetryCount(int maxCount) {
		// Zero or negative counts fall back to 3, which keeps at least one attempt in the retry
		// loops.
		if (maxCount <= 0) {
			maxCount = 3;
		}
		StatConfig.maxSendRetryCount = maxCount;
	}

}
