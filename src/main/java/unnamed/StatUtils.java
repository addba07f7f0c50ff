/*
 * Shared helpers for the stats code. They cover logging gated by the debug flag under the tag
 * StatService, null-tolerant stream closing, and a throttled network check that sets networkType.
 * They also hold the instant-upload decision built on that check and device identifier lookups
 * that return an empty string instead of null. networkType is 0 before any check, 1 for wifi, 2
 * for mobile and -1 when neither is available.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.nordaza.statservice.StatConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class StatUtils
{
	public static Context appContext;
	public static int networkType = 0;
	private static long lastNetworkCheck = 0L;

    public static void logError(String paramString)
    {
      if (StatConfig.debugEnable)
        Log.e("StatService", paramString);
    }

    public static void logInfo(String paramString)
    {
      if (StatConfig.debugEnable)
        Log.i("StatService", paramString);
    }

    /**
     * Debug messages are logged at the info level.
     */
    public static void logDebug(String paramString)
    {
      if (StatConfig.debugEnable)
        Log.i("StatService", paramString);
    }

    /**
     * Flush and close are tried separately, so a failed flush still lets close run. Errors are
     * printed, not thrown.
     */
    public static void closeStream(OutputStream paramOutputStream)
    {
      if (paramOutputStream != null)
      {
        try
        {
          paramOutputStream.flush();
        }
        catch (IOException localIOException1)
        {
          localIOException1.printStackTrace();
        }
        try
        {
          paramOutputStream.close();
        }
        catch (IOException localIOException2)
        {
          localIOException2.printStackTrace();
        }
      }
    }

    public static void closeStream(DataInputStream paramDataInputStream)
    {
      if (paramDataInputStream != null)
      {
        try
        {
          paramDataInputStream.close();
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
        }
      }
    }

    /**
     * Decides whether to upload now instead of saving. It is false when offline (-1) or when no
     * activity id is known, false for policy 3, and true for policy 1. Any other policy is true
     * only on wifi, so policy 2 on mobile or with networkType still 0 gives false.
     */
    public static boolean isInstantUploadEnabled()
    {
      boolean instant = false;
      if (networkType != -1)
      {
        if (TextUtils.isEmpty(StatModel.getInstance().activityId))
        {
          logDebug("activity is null");
        }
        else
        {
          int policy = StatConfig.getReportPolicy();
          if (policy == 3)
            logDebug("policy is AppLaunch");
          else if (policy == 1)
            instant = true;
          else if (networkType == 1)
            instant = true;
          else
            logDebug("no need instant upload data " + networkType);
        }
      }
      return instant;
    }

    public static boolean checkNetwork(Context paramContext)
    {
      
      // Calls within five minutes of lastNetworkCheck return false without querying and leave
      // networkType as it was.
      if (System.currentTimeMillis() - lastNetworkCheck < 300000L)
      {
        lastNetworkCheck = System.currentTimeMillis();
        return false;
      }
      ConnectivityManager localConnectivityManager;
      NetworkInfo wifiInfo;
      NetworkInfo mobileInfo;
      boolean wifiAvailable;
      boolean mobileAvailable;
      try
      {
        localConnectivityManager = (ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is checked last so it wins over mobile.
        wifiInfo = localConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobileInfo = localConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null)
        	mobileAvailable = mobileInfo.isAvailable();
        else
        { 
        	mobileAvailable = false;
        }
        if(mobileAvailable)
        	networkType = 2;
        if (wifiInfo != null)
        	wifiAvailable = wifiInfo.isAvailable();
        else
        	wifiAvailable = false;
        if(wifiAvailable)
        	networkType = 1;
        // With neither network available, the type becomes -1, which isInstantUploadEnabled treats
        // as offline.
        if (wifiAvailable || mobileAvailable)
        	return true;
        else
        {
        	networkType = -1;
        	return false;
        }
      }
      catch (Exception localException)
      {
    	  // On an exception, networkType keeps whatever value it had before this call.
    	  localException.printStackTrace();
        return false;
      }
    }

    public static String getDeviceId(Context paramContext)
    {
      String str = ((TelephonyManager)paramContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      if (str == null)
    	  str = "";
      return str;
    }

    public static String getMacAddress(Context paramContext)
    {
      WifiManager manager = (WifiManager)paramContext.getSystemService(Context.WIFI_SERVICE);
      String str = manager.getConnectionInfo().getMacAddress();
      // Colons are stripped, for example 00:11:22:33:44:55 becomes 001122334455.
      if (str != null)
    	  str = str.replace(":", "");
      if (str == null)
    	  str = "";
      return str;
    }

    public static String getAndroidId(Context paramContext)
    {
      String str = Settings.Secure.getString(paramContext.getContentResolver(), Settings.Secure.ANDROID_ID);
      logInfo("android_id " + str);
      if (str == null)
    	  str = "";
      return str;
    }
}
