/*
 * Robolectric tests of JXTGEngine's exit dialog, recommended-icon cache and its rate, recommend
 * and share helpers. The recommended-app list and other online parameters are fed in through the
 * "online_config" SharedPreferences, and click counts are read back from StatModel's stat beans.
 * Each test drives the UI through Robolectric shadows, then idles the main looper so that posted
 * listeners run before it checks started intents, toasts, preferences or counts.
 */
package com.dordato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.StatBean;
import unnamed.StatModel;
import unnamed.StatTestState;

@RunWith(RobolectricTestRunner.class)
public class JXTGEngineTest {
    private static final String APP_URL = "market://details?id=com.example.game";
    private Activity activity;
    /**
     * The engine is a process-wide singleton shared by every test, so its isShowing flag has to be
     * cleared in setUp.
     */
    private JXTGEngine engine = JXTGEngine.getInstance();

    @Before
    public void setUp() {
        // Clears the stat beans, so that count() starts from zero in each test.
        StatTestState.reset();
        // A dialog left open by an earlier test would keep this true; while it is true,
        // showExitDialog hands back the same dialog, as the first test checks.
        engine.isShowing = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Stores recommendAppList as the online config would: one app, and one that is installed. */
    private void recommend(String iconUrl) {
        // Installing this package makes the second list entry an installed app, which the exit
        // dialog is expected to leave out of its grid.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // Two entries: the first with an icon url, title and tag, the second with only a url and a
        // title.
        String list = "[{\"url\":\"" + APP_URL + "\",\"iconUrl\":\"" + iconUrl + "\",\"title\":\"Game\",\"tag\":\"new\"},"
                + "{\"url\":\"market://details?id=com.example.installed\",\"title\":\"Installed\"}]";
        // commit() writes synchronously, so the engine sees the list as soon as this returns.
        activity.getSharedPreferences("online_config", 0).edit().putString("recommendAppList", list).commit();
    }

    /**
     * Looks the bean up with List.indexOf and a probe that has only eventId and label set, so it
     * relies on StatBean equality matching on those two; returns 0 when no such event was counted.
     */
    private static int count(String eventId, String label) {
        StatBean bean = new StatBean();
        bean.eventId = eventId;
        bean.label = label;
        int index = StatModel.getStatBeans().indexOf(bean);
        return index == -1 ? 0 : ((StatBean) StatModel.getStatBeans().get(index)).count;
    }

    private Uri nextStartedUri() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // started activity.
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitDialogListsTheAppsNotInstalledOnceAtATime() {
        // An empty icon url keeps this test away from the icon loading.
        recommend("");
        engine.showExitDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to exit?", shadowOf(dialog).getTitle());
        GridView grid = (GridView) shadowOf(dialog).getView();
        // Only one of the two entries is shown, because the second one's package is installed.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(APP_URL, ((JXTGEngine.RecommendApp) grid.getAdapter().getItem(0)).url);
        // A second call while the dialog is up reuses that dialog and does not count
        // "showExitDialog" again.
        engine.showExitDialog(activity);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, count("click", "showExitDialog"));

        // Clicking an item opens its url and counts a click labelled with the package name without
        // dots: "com.example.game" becomes "comexamplegame".
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APP_URL, intent.getDataString());
        assertEquals(1, count("click", "comexamplegame"));

        dialog.cancel();
        // The cancel listener is posted to the main looper, so isShowing and the "Exit" count
        // change only after it idles.
        idle();
        assertFalse(engine.isShowing);
        assertEquals(1, count("click", "Exit"));
    }

    @Test
    public void exitDialogButtonsRateOnceAndShowMore() {
        // No list is stored here, so the test checks only the dialog's message and buttons.
        engine.showExitDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you enjoy this free app? Let us know how many stars this app should receive.",
                shadowOf(dialog).getMessage());
        // The negative button opens the market page of the host's own package, stores rate=false
        // in "preferentce" and counts "Rate".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("market://details?id=" + activity.getPackageName(), nextStartedUri().toString());
        assertFalse(activity.getSharedPreferences("preferentce", 0).getBoolean("rate", true));
        assertEquals(1, count("click", "Rate"));

        engine.showExitDialog(activity);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Once rate is false, the next dialog hides the negative button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button opens defaultString, counts "More" and clears isShowing.
        assertEquals(JXTGEngine.defaultString, nextStartedUri().toString());
        assertEquals(1, count("click", "More"));
        assertFalse(engine.isShowing);
    }

    @Test
    public void iconIsCachedByPreloadAndShownFromTheCache() throws Exception {
        File icon = new File(activity.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // A 3 x 2 PNG in the files dir, whose file URI serves as the icon url.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String iconUrl = icon.toURI().toString();
        recommend(iconUrl);
        // The cache file is named by the decimal hashCode of the icon url string, inside the cache
        // dir.
        File cached = new File(activity.getCacheDir(), String.valueOf(iconUrl.hashCode()));
        JXTGEngine.preLoadRecommendIcon(activity);
        // The preload runs in the background, so the test waits until the cached file is as long
        // as the source.
        StatTestState.await(() -> cached.length() == icon.length());
        // With the source gone, the icon shown later can only come from the cache.
        icon.delete();

        GridView grid = engine.createGridView(activity);
        LinearLayout item = (LinearLayout) grid.getAdapter().getView(0, null, grid);
        ImageView image = (ImageView) item.getChildAt(0);
        StatTestState.await(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A 3 x 2 bitmap proves that the cached PNG was decoded.
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
    }

    @Test
    public void rateRecommendAndShareOpenTheirPages() {
        JXTGEngine.rate(activity);
        assertEquals("market://details?id=" + activity.getPackageName(), nextStartedUri().toString());
        // The "recommend" online parameter sets the page that showRecommend opens.
        activity.getSharedPreferences("online_config", 0).edit().putString("recommend", "market://search?q=other").commit();
        JXTGEngine.showRecommend(activity);
        assertEquals("market://search?q=other", nextStartedUri().toString());

        // Item 0 of the share dialog sends ACTION_SEND aimed at PACKAGE_NAME_TWITTER; item 1 sends
        // the same text with no package set.
        shadowOf((AlertDialog) JXTGEngine.share(activity, "Play & win")).clickOnItem(0);
        idle();
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, twitter.getAction());
        assertEquals(JXTGEngine.PACKAGE_NAME_TWITTER, twitter.getPackage());
        assertEquals("Play & win", twitter.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf((AlertDialog) JXTGEngine.share(activity, "Play & win")).clickOnItem(1);
        idle();
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertNull(other.getPackage());
        assertEquals("Play & win", other.getStringExtra(Intent.EXTRA_TEXT));

        // From here startActivity throws when nothing resolves the intent, so item 0 falls back to
        // the only resolvable intent, the web URL with the text encoded as "Play+%26+win", and
        // rate's market intent fails and shows the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri tweet = Uri.parse("https://twitter.com/intent/tweet?text=Play+%26+win");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, tweet), new ResolveInfo());
        shadowOf((AlertDialog) JXTGEngine.share(activity, "Play & win")).clickOnItem(0);
        idle();
        assertEquals(tweet, nextStartedUri());
        JXTGEngine.rate(activity);
        assertEquals("Couldn't launch the market !", ShadowToast.getTextOfLatestToast());
    }
}
