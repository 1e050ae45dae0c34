/*
 * Boots the app under Robolectric against an EngageServer started here, whose URL replaces
 * DeviceRequest's base URL so device requests go to it instead of the default. It builds the
 * launch intent, drives MainActivity through setup and drains the main looper so posted work runs.
 * It then prints the WebView's URL and saves a PNG of the window.
 */
package com.prisalio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import app.engage.core.DeviceRequest;
import app.engage.core.PrefsHelper;
import app.engage.server.EngageServer;

import com.prisalio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): Robolectric, the app's host here, creates PrisalioApplication from the manifest; this
 * then starts MainActivity from the launcher intent, or from -Dstart.uri (a VIEW link) or -Dstart.text (shared
 * text), prints the URL that the main WebView loaded and writes target/start.png of the window.
 * Run: mvn -B test -Dtest=Start [-Dstart.uri=prisalio://poll/42] [-Dstart.text="Best tea?"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        EngageServer server = EngageServer.start();
        // commit writes the preference synchronously, before the activity starts.
        PrefsHelper.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString(DeviceRequest.KEY_SERVER_URL, server.url()).commit();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // start.uri wins when both properties are set.
        if (System.getProperty("start.uri") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.uri")));
        } else if (System.getProperty("start.text") != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("start.text"));
        }
        // Makes the intent explicit, so it reaches MainActivity whatever its action.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() moves the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs posted main-thread work, such as TaskManager's listener calls, before the view is
        // read.
        shadowOf(activity.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.componentWebContainer);
        System.out.println("Main WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
        server.stop();
    }
}
