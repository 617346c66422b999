/*
 * Checks that the launcher intent opens DownloadActivity with its tabs, pager and list views in
 * place, and that Download2Activity.start launches the second screen for a result that carries the
 * uid. The second screen, built from that intent, must have both lists and a download directory
 * ending in the uid, and must finish when its back button is clicked.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvafen.dabaoapp.download.Download2Activity;
import com.telvafen.dabaoapp.download.DownloadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    @Test
    public void bothScreensOpenThroughTheirStarts() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("com.telvafen.dabaoapp");
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, launch).setup().get();
        assertEquals(2, download.tabs.getTabCount());
        assertNotNull(download.viewPager.getAdapter());
        assertNotNull(download.gridViewRec);
        assertNotNull(download.lyDlRefresh);

        Download2Activity.start(download, "1001", "t1001");
        ShadowActivity.IntentForResult started = shadowOf(download).getNextStartedActivityForResult();
        assertEquals(2002, started.requestCode);
        assertEquals("1001", started.intent.getStringExtra("uid"));
        // Built from the captured intent, as the system would do, so its extras reach onCreate.
        Download2Activity download2 = Robolectric.buildActivity(Download2Activity.class, started.intent).setup().get();
        assertNotNull(download2.findViewById(R.id.download_recycler_view));
        assertNotNull(download2.findViewById(R.id.install_recycler));
        // The directory is per user: uid 1001 gives a path ending in /1001.
        assertTrue(download2.downloadDir.endsWith("/1001"));

        download2.findViewById(R.id.btn_back).performClick();
        assertTrue(download2.isFinishing());
    }
}
