/*
 * At start-up it sets up the preference store, then the download manager, passing the context and
 * 3.
 */
package com.telvafen.dabaoapp;

import android.app.Application;

import app.push.DownloadManager;
import common.app.core.util.PreferenceStore;

public class DabaoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceStore.init(this);
        DownloadManager.getInstance().init(this, 3);
    }
}
