/*
 * Runs as a single Robolectric test that asserts nothing and drives the app end to end against a
 * local stub server. It starts the server and sets the Firebase database property to the server's
 * address. It then sets up LauncherActivity and builds whichever activity the launcher started,
 * using the launcher's own intent. That screen is laid out at 1080 by 1920, its texts are dumped
 * by the recursive printTexts walk, and it is rendered to a PNG. The server is stopped in a
 * finally block, so a failure anywhere after start still frees the port.
 */
package com.zalronix.fourun_driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalronix.fourun_driver.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the stub server on 127.0.0.1 (port: the setting stub.port), launches the app's
 * LauncherActivity under Robolectric, the host, follows it to the screen it lands on, prints that
 * screen's visible texts and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 8089 when the stub.port system property is unset or not
        // a number.
        StubServer server = new StubServer(Integer.getInteger("stub.port", 8089), "stubs/server/seed.json");
        server.start();
        // Set before the launcher is created, so code that reads this property during startup sees
        // the stub server.
        System.setProperty("firebase.database.url", server.baseUrl());
        System.out.println("Stub server: " + server.baseUrl());
        try {
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // If the launcher started no activity, next is null and the next line throws, which
            // ends the run.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Lets posted main-looper work run before the window is measured.
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            // Measured and laid out by hand at exactly 1080 by 1920 so the view tree has sizes;
            // the bitmap below uses the same bounds so the whole window fits.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // Drawing real pixels relies on the NATIVE graphics mode set on the class; PNG is
            // lossless, so the quality of 100 has no effect.
            root.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory; the target directory must
            // already exist or FileOutputStream throws.
            File picture = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + picture.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so the recursion stops here for all
        // of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty EditText prints its hint in brackets instead: an empty field with the hint
            // Password prints [Password], and one with no hint prints [null]. An empty plain
            // TextView prints nothing.
            CharSequence text = textView.getText().length() == 0 && textView instanceof EditText ? "[" + textView.getHint() + "]" : textView.getText();
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
