/*
 * Runs the app's launch under Robolectric, with native graphics, on a 400 by 760 dp screen at
 * mdpi. start brings up the Backend as a proxy, installs two packages, opens DownloadActivity from
 * the launcher intent, then builds Download2Activity from the intent its start method fires, with
 * uid and token taken from system properties. After each screen, settle runs the main looper until
 * the download manager is quiet, and show lays the window out again, prints its visible texts and
 * saves a PNG. print and texts walk the view tree; forceLayout marks the whole tree for
 * remeasuring.
 */
package com.telvafen.dabaoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.telvafen.dabaoapp.download.Download2Activity;
import com.telvafen.dabaoapp.download.DownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import app.push.DownloadInfo;
import app.push.DownloadManager;
import standin.Backend;

/**
 * The app's start under Robolectric, its host here: the stand-in backend, then both screens as a
 * device would open them, each printed and drawn to a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-mdpi")
public class StartApp {

    /**
     * Both screens are built from the intents the app would use on a device: the launcher one and
     * the one Download2Activity.start fires.
     */
    @Test
    public void start() throws Exception {
        Backend.startAsProxy();
        // The device has one game at an older version than the store's, and one up to date.
        Host.install("com.games.blockfarm", 5, false);
        // Neither package gets a launcher entry, since launchable is false; only package lookups
        // find them.
        Host.install("com.games.dragonfort", 4, false);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telvafen.dabaoapp");
        // setup runs the lifecycle up to resume and makes the window visible, so the decor view
        // has a size by the time show needs it.
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, launch).setup().get();
        // Runs before show so the lists hold the server's answers and the outcome of any downloads
        // they started.
        settle();
        show(download, "download");

        // System.getProperty gives null for an unset property, so without -Duid and -Dtoken both
        // are passed as null.
        Download2Activity.start(download, System.getProperty("uid"), System.getProperty("token"));
        // Under Robolectric start only records the intent; the activity has to be built from it by
        // hand.
        Intent intent = shadowOf(download).getNextStartedActivity();
        Download2Activity download2 = Robolectric.buildActivity(Download2Activity.class, intent).setup().get();
        settle();
        show(download2, "download2");
    }

    /**
     * Runs the main looper until no download is queued or running and the answers are in.
     */
    public static void settle() throws InterruptedException {
        // quiet counts rounds in a row with nothing busy; one info in state 1 or 5 resets it, so
        // the loop ends after 20 quiet rounds, 2 s of looper time and about 1 s of real time.
        int quiet = 0;
        while (quiet < 20) {
            // Advances the paused main looper's clock by 100 ms, running callbacks posted to it,
            // HttpClient answers among them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time for background threads to make progress and post their results.
            Thread.sleep(50);
            quiet++;
            // An empty list never resets quiet, so with no downloads the loop ends after 20
            // rounds.
            for (DownloadInfo info : DownloadManager.getInstance().getAll()) {
                if (info.state == 1 || info.state == 5) {
                    quiet = 0;
                }
            }
        }
    }

    public static void show(Activity activity, String name) throws Exception {
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
        View root = activity.getWindow().getDecorView();
        // A whole frame, every view measured and laid out anew, before it is printed and drawn.
        forceLayout(root);
        // Measures at the decor view's existing size, which came from setup and the screen
        // qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        print(root, "");
        // At mdpi one dp is one pixel, so under w400dp the bitmap is 400 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // target/ does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void forceLayout(View view) {
        // Marks this view so the next measure pass measures it instead of reusing a cached size.
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Each shown text on a line; a list's rows one line each.
     */
    public static void print(View view, String indent) {
        // Only the view's own visibility is checked; a hidden view keeps its whole subtree out of
        // the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is checked first, so a Button, itself a TextView, prints its label here.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof RecyclerView || view instanceof AbsListView) {
            // One line per attached child, not per adapter item, so rows the list has not laid out
            // are not printed.
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                // A row with no visible text prints as a bare "- ".
                System.out.println(indent + "- " + row);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Containers add no indent, so every line keeps the caller's prefix.
                print(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * Joins a row's visible non-empty texts in tree order with " | ", so a title view followed by
     * a status view gives "Title | Status".
     */
    public static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView is not a ViewGroup either, so it adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
