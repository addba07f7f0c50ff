/*
 * A host activity wired to the library: it sets the install channel, starts the stat service with
 * its app key, preloads the recommended icons, counts share clicks as custom events, forwards
 * resume and pause to StatService and shows the exit dialog on back.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.dordato.JXTGEngine;
import com.nordaza.statservice.StatConfig;
import com.nordaza.statservice.StatService;

/** A host app's activity, as it calls the library. */
public class ExampleActivity extends Activity {
    public static final String APP_KEY = "example-app-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This app has no ST_InstallChannel meta-data in its manifest.
        StatConfig.setInstallChannel("example-channel");
        StatService.startStatService(this, APP_KEY);
        JXTGEngine.preLoadRecommendIcon(this);

        Button share = new Button(this);
        share.setText("Share");
        share.setOnClickListener(view -> {
            StatService.trackCustomEvent(this, "click", "share");
            JXTGEngine.share(this, "Try this app");
        });
        setContentView(share);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back alone never finishes the activity; it only
        // opens the exit dialog.
        JXTGEngine.getInstance().showExitDialog(this);
    }
}
