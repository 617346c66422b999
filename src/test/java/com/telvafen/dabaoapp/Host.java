package com.telvafen.dabaoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import app.push.DownloadInfo;
import app.push.DownloadManager;
import common.app.core.util.ClickUtils;
import common.app.core.util.HttpClient;
import standin.Backend;

/**
 * What the tests need of the host: the stand-in backend, started once, the main looper, and
 * installed packages.
 */
public class Host {
    public static Backend backend;

    /**
     * The backend with its seeded records; clicks are not fast ones from an earlier test.
     */
    public static Backend backend() throws IOException {
        if (backend == null) {
            backend = Backend.startAsProxy();
        }
        backend.reset();
        ClickUtils.lastClickTime = 0;
        return backend;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until done, for at most 20 seconds.
     */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(20);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets what still runs finish, reports to the backend included, so that nothing reaches the
     * next test.
     */
    public static void quiet() throws Exception {
        backend.tickMillis = 0;
        until(() -> DownloadManager.getInstance().getAll().stream().noneMatch(i -> i.state == 1 || i.state == 5));
        idle(1000);
        HttpClient.EXECUTOR.submit(() -> { }).get();
    }

    /**
     * The row at that position, once the list has laid it out.
     */
    public static <T> T row(RecyclerView list, IntSupplier position) {
        idle(100);
        return (T) list.findViewHolderForAdapterPosition(position.getAsInt());
    }

    /**
     * A click that is not a fast one.
     */
    public static void click(View view) {
        idle(600);
        view.performClick();
        idle(100);
    }

    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    public static DownloadInfo info(String key) {
        return DownloadManager.getInstance().getAll().stream().filter(i -> i.key.equals(key)).findFirst().orElse(null);
    }

    /**
     * Installs a package, with a launcher activity when launchable.
     */
    public static void install(String packageName, int versionCode, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
        if (launchable) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Main";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolve);
        }
    }

    public static JsonObject record(int id) {
        for (JsonElement record : backend.records) {
            if (record.getAsJsonObject().get("id").getAsInt() == id) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }
}
