/*
 * Builds the exit dialog and the recommendation links for an app. A remote config value is parsed
 * into RecommendApp entries, entries whose package is already installed are dropped, and the rest
 * are shown as an icon grid whose taps open the market and log an analytics event. showExitDialog
 * is the main entry: it assembles Exit, Rate and More buttons, and isShowing blocks a second
 * dialog until Rate, More or cancel clears it. The static mContext is set by getRecommendAppList
 * and read by isNeedRecommend, so the list must be fetched before the install check can work.
 * Separate static helpers open the rating page, a market search and share targets.
 */
package com.dordato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nordaza.statservice.StatService;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JXTGEngine {
    /**
     * Application context stored by getRecommendAppList and read by isNeedRecommend for the
     * package lookup. Until it is set, that lookup throws inside the try there, and the URL counts
     * as needing recommendation.
     */
    private static Context mContext;
    public static final String PACKAGE_NAME_TWITTER = "com.twitter.android";
    public static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    public static final ArrayList<Intent> sShareIntentList = new ArrayList<Intent>();
    /**
     * Created eagerly, and the private constructor makes getInstance the only way to reach it, so
     * isShowing and pendingExitRunnable are shared by every caller.
     */
    private static JXTGEngine sInstance = new JXTGEngine();
    private GridView mExitGridView = null;
    public Runnable pendingExitRunnable = null;
    /**
     * Guards showExitDialog against opening a second dialog. It is set true before the dialog is
     * built and reset by the Rate, More and cancel handlers.
     */
    public boolean isShowing = false;
    /**
     * Market search link used by showRecommend. A non-empty remote "recommend" value replaces it,
     * and the replacement stays for later calls.
     */
    public static String defaultString = "market://search?q=pub:\"Example Studio\"";

    public static void preLoadRecommendIcon(Context context) {
        List<RecommendApp> appList = getRecommendAppList(context);
        for (RecommendApp app : appList) {
            if (!TextUtils.isEmpty(app.iconUrl)) {
                // No ImageView is given, so the task only fills the on-disk cache. Once it
                // finishes, grid cells with the same URL decode the cached file instead of
                // downloading.
                new DownloadImageTask(context, null).execute(app.iconUrl);
            }
        }
    }

    public static boolean isNeedRecommend(String url) {
        boolean isNeed = false;

        if (!TextUtils.isEmpty(url)) {
            isNeed = true;
            int index = url.indexOf("id=");

            if (index != -1) {
                // The greedy first pattern drops everything up to the last "id=", and the second
                // drops the first "&" and all that follows, leaving only the package name.
                url = url.replaceAll(".*id=", "").replaceAll("&.*", "");
                try {
                    PackageInfo packageInfo =
                            mContext.getPackageManager().getPackageInfo(url, PackageManager.GET_META_DATA);

                    if (packageInfo != null) {
                        isNeed = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isNeed;
    }

    public static JXTGEngine getInstance() {
        return sInstance;
    }

    private JXTGEngine() {
    }

    /**
     * Refreshes the static context before parsing, so every path that builds the list also makes
     * the install check in parse usable.
     */
    public static List<RecommendApp> getRecommendAppList(Context context) {
        mContext = context.getApplicationContext();
        // The list comes from a remote config parameter, which parse expects to be a JSON array of
        // objects.
        String string = MobclickAgent.getConfigParams(context, "recommendAppList");

        return RecommendApp.parse(string);
    }

    public boolean showExitIntersistial(Activity context) {
        return false;
    }

    /**
     * Returns null when no uninstalled app is listed, and showExitDialog then falls back to a text
     * message.
     */
    public GridView createGridView(final Activity activity) {
        GridView gridView = null;
        final List<RecommendApp> appList = getRecommendAppList(activity);
        if (appList != null && !appList.isEmpty()) {
            gridView = new GridView(activity);
            gridView.setNumColumns(4);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setAdapter(new JxtgListAdapter(activity, appList));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    RecommendApp app = appList.get(position);
                    Uri uri = Uri.parse(app.url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    String key = app.url.replaceAll(".*id=", "").replace(".", "");
                    // Both events are logged before startActivity, so a failed launch still counts
                    // as a click. Any exception in this block shows the toast.
                    try {
                        Log.i("System.outs", "key " + key);
                        MobclickAgent.onEvent(activity, key);
                        StatService.trackCustomEvent(activity, "click", key);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Couldn't launch the market !",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        return gridView;
    }

    public void showExitDialog(final Activity activity) {
        // Returns early while a dialog from this instance is still marked as open.
        if (isShowing) {
            return;
        }
        MobclickAgent.onEvent(activity,"showExitDialog");
        StatService.trackCustomEvent(activity, "click", "showExitDialog");
        isShowing = true;
        // The body is wrapped in a Runnable and run at once on the calling thread, so the call
        // must come from the UI thread. The Runnable also clears pendingExitRunnable once the
        // dialog is shown.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Are you sure to exit?");
                GridView gridView = createGridView(activity);

                if (gridView != null) {
                    builder.setView(gridView);
                } else {
                    builder.setMessage(
                            "Do you enjoy this free app? Let us know how many stars this app should receive.");
                }

                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Kills this process outright instead of finishing the activity, with
                        // System.exit as a second step.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        isShowing = false;
                    }
                });

                // The preferences name must stay exactly as written. A different name reads a
                // fresh file, where the rate flag is back to its default of true.
                final SharedPreferences preferences =
                        activity.getSharedPreferences("preferentce", Context.MODE_PRIVATE);

                // Rate is offered only until the user has pressed it once. The default of true
                // shows it on first run.
                boolean rate = preferences.getBoolean("rate", true);
                if (rate) {
                    builder.setNegativeButton("Rate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MobclickAgent.onEvent(activity, "Rate");
                            JXTGEngine.rate(activity);
                            // Clears the flag so later exit dialogs leave out the Rate button;
                            // commit writes it synchronously.
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putBoolean("rate", false);
                            StatService.trackCustomEvent(activity, "click", "Rate");
                            edit.commit();
                            isShowing = false;
                        }
                    });
                }

                builder.setNeutralButton("More", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showExitIntersistial as shown returns false, so More opens the market
                        // link from showRecommend.
                        if (!showExitIntersistial(activity)) {
                            JXTGEngine.showRecommend(activity);
                        }
                        MobclickAgent.onEvent(activity, "More");
                        StatService.trackCustomEvent(activity, "click", "More");
                        isShowing = false;
                    }
                });

                // The back key cancels because setCancelable is true, but a touch outside does
                // not, as set after show. Only cancel logs the "Exit" event.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isShowing = false;
                        MobclickAgent.onEvent(activity, "Exit");
                        StatService.trackCustomEvent(activity, "click", "Exit");
                    }
                });
                builder.setCancelable(true);

                // setCanceledOnTouchOutside is a Dialog method, so it is applied to the shown
                // dialog rather than on the builder.
                Dialog dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
                pendingExitRunnable = null;
            }
        };
        runnable.run();
    }

    public static void rate(Context context) {
        // Opens this app's own market page, built from the calling context's package name.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(context, "Couldn't launch the market !", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void showRecommend(Context context) {
        // A non-empty remote value overwrites the static default, so it is still used even when a
        // later fetch comes back empty.
        String string = MobclickAgent.getConfigParams(context, "recommend");
        if (!TextUtils.isEmpty(string)) {
            defaultString = string;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(defaultString));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(context, "Couldn't launch the market !", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * One entry from the remote list. Any field missing from its JSON object is null.
     */
    public static class RecommendApp {
        public String url;
        public String iconUrl;
        public String title;
        public String tag;

        /**
         * Input that is not a JSON array yields an empty list, and an error partway through keeps
         * the entries already added. Entries whose URL names an installed package are skipped and
         * only printed.
         */
        public static List<RecommendApp> parse(String string) {
            List<RecommendApp> lst = new ArrayList<RecommendApp>();
            try {
                JSONArray jsonArray = new JSONArray(string);
                for (int i = 0; i < jsonArray.length(); i++) {
                    RecommendApp app = new RecommendApp();
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    app.url = jsonObj.optString("url", null);
                    app.iconUrl = jsonObj.optString("iconUrl", null);
                    app.title = jsonObj.optString("title", null);
                    app.tag = jsonObj.optString("tag", null);

                    if (isNeedRecommend(app.url)) {
                        lst.add(app);
                    } else {
                        System.out.println("installed = " + app.url);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return lst;
        }
    }

    public static Dialog share(final Context context, final String msg) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        // The item order must match the switch below: position 0 shares to Twitter and position 1
        // to any app that accepts text.
        ab.setItems(new CharSequence[] {
                "Twitter", "Other"
        },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                shareToTwitter(context, msg);
                                break;
                            case 1:
                                shareToOthers(context, msg);
                                break;
                            default:break;
                        }
                    }
                });
        return ab.show();
    }

    protected static void shareToOthers(Context context, final String msg) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.setType("text/*");
            // NEW_TASK lets these helpers start from a non-activity context such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the Twitter app first through setPackage. If startActivity throws, for instance
     * because the app is absent, it falls back to the web tweet page with the message URL-encoded,
     * so "hi there" becomes "hi+there".
     */
    protected static void shareToTwitter(final Context context, final String msg) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(PACKAGE_NAME_TWITTER);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.setType("text/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(msg, "utf-8");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(i);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Same as the Twitter path but aimed at the Facebook package, and there is no fallback when
     * the launch fails.
     */
    protected static void shareToFacebook(final Context context, final String msg) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(PACKAGE_NAME_FACEBOOK);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.setType("text/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
