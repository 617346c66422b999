/*
 * Hosts two pager tabs, one for game downloads and one for game updates, with a recommended-games
 * grid below them. initViews builds the pager from tabItems, styles the selected tab and registers
 * a package add/remove receiver. That receiver forwards each event to both fragments by their
 * fixed tab index, and onDestroy unregisters it. initData then requests the recommendation list,
 * which is split into pages of pageSize games that the refresh control cycles through in a loop.
 * The public methods here retitle tabs with counts, open an APK or launch an installed app.
 */
package com.telvafen.dabaoapp.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.base.MyBaseActivity;

import app.push.Logger;

import common.app.core.game.GameGridAdapter;
import common.app.core.game.GameInfo;
import common.app.core.install.ApkInstaller;
import common.app.core.util.ActivityUtils;
import common.app.core.util.ClickUtils;
import common.app.core.util.HttpClient;
import common.app.core.util.PreferenceStore;
import common.app.core.util.ScreenUtils;
import common.app.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 下载管理
 */
public class DownloadActivity extends MyBaseActivity {

    @BindView(R.id.btn_back)
    public ImageView btn_back;

    @BindView(R.id.download_tabs)
    public TabLayout tabs;
    @BindView(R.id.download_viewpager)
    public ViewPager viewPager;
    /**
     * Created and registered by registerInstallReceiver from initViews; onDestroy unregisters it
     * only when it is non-null.
     */
    public InstallBroadcastReceiver installReceiver;

    // 下面是下载页的游戏推荐部分
    @BindView(R.id.layout_rec)
    public LinearLayout layoutRec;
    @BindView(R.id.iv_rec_refresh)
    public ImageView ivRecRefresh;
    @BindView(R.id.gridView_rec)
    public GridView gridViewRec;
    @BindView(R.id.ly_dl_refresh)
	public LinearLayout lyDlRefresh;

    /**
     * Index 0 must hold the DownloadFragment and index 1 the UpdateFragment, because
     * notifyPackageAdded and notifyPackageRemoved cast the fragments by position.
     */
    public List<TabItem> tabItems = new ArrayList<>();

    /**
     * Pairs a tab title with the fragment the pager shows for it. The fragment reference is
     * replaced by instantiateItem whenever the fragment manager supplies its own instance.
     */
    public class TabItem {
        public Fragment fragment;
        public String title;

        public TabItem(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }

    @Override
    public void initViews() {
        ActivityUtils.setupWindow(this);

        setTitle("下载管理");

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both fragments are created fresh on each initViews call; the pager adapter may swap in
        // restored instances later.
        DownloadFragment downloadFragment = new DownloadFragment();
        UpdateFragment updateFragment = new UpdateFragment();
        tabItems.add(new TabItem("游戏下载", downloadFragment));
        tabItems.add(new TabItem("游戏更新", updateFragment));

        // The adapter hands out the fragment instances kept in tabItems, and puts back the ones it
        // shows, which are the objects the package callbacks talk to.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabItems.size();
            }

            @Override
            public Fragment getItem(int position) {
                return tabItems.get(position).fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a restore the fragment manager hands back its saved fragment without
                // getItem, so tabItems keeps the one on screen.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                tabItems.get(position).fragment = fragment;
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabItems.get(position).title;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // There are only two tabs, so any position other than 0 bolds tab 1 and unbolds
                // tab 0.
                if (position == 0) {
                    setTabStyle(0, true);
                    setTabStyle(1, false);
                } else {
                    setTabStyle(0, false);
                    setTabStyle(1, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // setupWithViewPager builds the tabs from getPageTitle, so it has to follow setAdapter.
        tabs.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // The first page is selected without a page change, so its tab is styled here.
        setTabStyle(0, true);

        // Registering here ties the receiver's lifetime to the activity, matching the unregister
        // in onDestroy.
        registerInstallReceiver();
    }

    @Override
    public void initData() {
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityUtils.setupWindow(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The window background is reset to white on every focus change, gained or lost, while the
        // window setup is reapplied only when focus is gained.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        if (hasFocus) {
            ActivityUtils.setupWindow(this);
        }
    }

    /**
     * Rewrites the first tab's label with the pending download count: 3 gives "游戏下载(3)" and 0
     * gives the bare title. The label is expected as the second child of the tab view, and nothing
     * changes if tabs, the tab view or that TextView is missing.
     */
    public void updateDownloadTabTitle(int count) {
        if (tabs == null) {
            return;
        }
        LinearLayout tabLayout = tabs.getTabAt(0).view;
        if (tabLayout == null) {
            return;
        }
        if (tabLayout.getChildCount() < 2) {
            return;
        }
        View view = tabLayout.getChildAt(1);
        if (view instanceof TextView) {
            String title = count == 0 ? "游戏下载" : "游戏下载(" + count + ")";
            TextView text = (TextView)view;
            text.setText(title);
        }
    }

    /**
     * Same as updateDownloadTabTitle, but for the second tab and its update count.
     */
    public void updateUpdateTabTitle(int count) {
        if (tabs == null) {
            return;
        }
        LinearLayout tabLayout = tabs.getTabAt(1).view;
        if (tabLayout == null) {
            return;
        }
        if (tabLayout.getChildCount() < 2) {
            return;
        }
        View view = tabLayout.getChildAt(1);
        if (view instanceof TextView) {
            String title = count == 0 ? "游戏更新" : "游戏更新(" + count + ")";
            TextView text = (TextView)view;
            text.setText(title);
        }
    }

    /**
     * Reapplies 14sp on every call so selected and unselected tabs keep the same size and differ
     * only in weight. Unlike the title updaters, it assumes tabs and the tab view already exist.
     */
    public final void setTabStyle(int position, boolean bold) {
        LinearLayout tabLayout = tabs.getTabAt(position).view;
        if (tabLayout.getChildCount() < 2) {
            return;
        }
        View view = tabLayout.getChildAt(1);
        if (view instanceof TextView) {
            TextView text = (TextView)view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setTypeface(Typeface.defaultFromStyle(bold ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    /**
     * Logs the path and hands it to ApkInstaller.
     */
    public void openApk(String path) {
        Logger.debug("[openApk]path=" + path);
        ApkInstaller.install(this, path);
    }

    /**
     * Only a package that has a launcher entry is started; for any other package the call does
     * nothing.
     */
    public void launchApp(String packageName) {
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // 没有可启动的界面时返回 null
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Package broadcasts carry a "package:" URI, so getSchemeSpecificPart yields the bare package
     * name. A receiver registered this way runs on the main thread, which is where the fragments
     * are touched.
     */
    public class InstallBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String pkg = intent.getData().getSchemeSpecificPart();
                Logger.info("PACKAGE_ADDED:" + pkg);
                notifyPackageAdded(pkg);
            }
            else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){
                String pkg = intent.getData().getSchemeSpecificPart();
                Logger.info("ACTION_PACKAGE_REMOVED:" + pkg);
                notifyPackageRemoved(pkg);
            }
        }
    }


    public final void registerInstallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry data, and an IntentFilter with no data scheme does not match
        // intents that carry data, so without this line the receiver would get nothing.
        filter.addDataScheme("package");
        installReceiver = new InstallBroadcastReceiver();
        registerReceiver(installReceiver, filter);
    }

    /**
     * A newly installed package is reported to the download tab, and its pending tasks are dropped
     * from the update tab.
     */
    public final void notifyPackageAdded(String packageName) {
        DownloadFragment downloadFragment = (DownloadFragment)tabItems.get(0).fragment;
        UpdateFragment updateFragment = (UpdateFragment)tabItems.get(1).fragment;
        downloadFragment.onPackageAdded(packageName);
        updateFragment.removeTasksByPackage(packageName);
    }

    /**
     * On removal, the download tab is told and the update tab rechecks that package.
     */
    public final void notifyPackageRemoved(String packageName) {
        DownloadFragment downloadFragment = (DownloadFragment)tabItems.get(0).fragment;
        UpdateFragment updateFragment = (UpdateFragment)tabItems.get(1).fragment;
        downloadFragment.onPackageRemoved(packageName);
        updateFragment.onPackageChanged(packageName);
    }



    ///////////////////////////////////////  游戏推荐  ///////////////////////////////////////
    public ArrayList<GameInfo> allGames = null;
    /**
     * shownGames is the list the grid adapter displays. refreshRecommend clears and refills that
     * same object, so the adapter shows the new page after notifyDataSetChanged. Both it and
     * allGames stay null until the first successful response.
     */
    public ArrayList<GameInfo> shownGames = null;
    /**
     * Index in allGames where the next page starts; it wraps to 0 when it reaches the end.
     */
    public int nextIndex = 0;
    public int pageSize = 4;
    public GameGridAdapter gridAdapter = null;


    public final void loadData() {
        requestRecommendGames();
    }

    /**
     * Sends the optional uid extra and a fixed wap=1 flag. The response is read as
     * {"response":{"type":[...]}}, each entry giving subject, gameid, images, gametypename and
     * playnum. An empty list, any missing or mistyped field, or a request error hides the whole
     * recommendation block.
     */
    public final void requestRecommendGames() {
        Intent intent = getIntent();
        String uid = null;
        if (intent != null) {
            uid = intent.getStringExtra("uid");
        }
        Map<String,String> params = new HashMap<>();
        if (!StringUtils.isEmpty(uid)) {
            params.put("uid", uid);
        }
        params.put("wap", "1");

        HttpClient.request("http://api.portal.example/index/index/list", params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    json = json.getJSONObject("response");
                    JSONArray gameArray = json.getJSONArray("type");
                    if (gameArray == null || gameArray.length() == 0) {
                        hideRecommend();
                        return;
                    }

                    // Fresh lists replace any earlier ones on each successful response.
                    allGames = new ArrayList<>();
                    shownGames = new ArrayList<>();

                    for (int i = 0; i < gameArray.length(); ++i) {
                        JSONObject gameObj = gameArray.getJSONObject(i);
                        GameInfo info = new GameInfo(gameObj.getString("subject"),
                                gameObj.getInt("gameid"),
                                gameObj.getString("images"),
                                gameObj.getString("gametypename"),
                                gameObj.getInt("playnum"));
                        allGames.add(info);
                    }
                    // With pageSize 4, a list of 3 games is shown whole and the refresh control is
                    // hidden; a list of 6 gets its first page through refreshRecommend.
                    if (allGames.size() <= pageSize) {
                        lyDlRefresh.setVisibility(View.GONE);
                        shownGames.addAll(allGames);
                    }
                    else {
                        refreshRecommend();
                    }
                    // The adapter is created after shownGames is filled. The refreshRecommend call
                    // above skips the notify and the animation because gridAdapter is still null
                    // at that point.
                    initRecommendGrid();
                } catch (JSONException e) {
                    hideRecommend();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                hideRecommend();
            }
        });
    }

    /**
     * Posts the tapped game's id under the "event_game_click" tag and closes this screen. The
     * position indexes shownGames because that list is the grid's data; fast repeat taps are
     * ignored.
     */
    private void onRecommendClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickUtils.isFastClick()) {
            return;
        }

        int gameid = shownGames.get(position).getGameId();

        EventBus.getDefault().post(gameid, "event_game_click");
        finish();
    }

    /**
     * Builds the grid adapter over shownGames and wires item taps and the refresh control to it.
     */
    public final void initRecommendGrid() {
        // 根据屏幕宽度来确定imageview的高度
        int width = ScreenUtils.getScreenWidth();
        int pxMargin = ScreenUtils.dp2px(14);
        int pxGap = ScreenUtils.dp2px(12);
        // Two items share the screen width less two outer margins and one gap, and the image
        // height is 0.525 of an item's width. If the dp helpers return 42 and 36 px on a 1080 px
        // screen, itemWidth is (1080 - 84 - 36) / 2 = 480 and imageHeight is 252.
        int itemWidth = (width - pxMargin * 2 - pxGap) / 2;
        final int imageHeight = (int)(itemWidth * 0.525);

        gridAdapter = new GameGridAdapter<GameInfo>(shownGames, R.layout.item_grid_mbgame) {
            @Override
            public void bind(ViewHolder viewHolder, GameInfo gameInfo) {
                ImageView imageView = (ImageView) viewHolder.getView(R.id.iv_mbGame);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                lp.height = imageHeight;

                String imageUrl = gameInfo.getImageUrl();
                // Any image address not starting with "http" gets "http:" prepended before Glide
                // loads it.
                if (!imageUrl.startsWith("http")) {
                    imageUrl = "http:" + imageUrl;
                }
                Glide.with(DownloadActivity.this).load(imageUrl).into(imageView);
                viewHolder.setText(R.id.tv_mbGame, gameInfo.getSubject());
                viewHolder.setText(R.id.tv_mbGame_dl, gameInfo.getTypeName() + " | " + gameInfo.getPlayNum() + "人玩过");
            }
        };
        gridViewRec.setAdapter(gridAdapter);

        gridViewRec.setOnItemClickListener((parent, view, position, id) -> onRecommendClick(parent, view, position, id));
        lyDlRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                refreshRecommend();
            }
        });
    }

    /**
     * Fills shownGames with the next pageSize games from allGames, wrapping around. With 6 games,
     * the first call shows indices 0 to 3 and leaves nextIndex at 4; the next call shows 4, 5, 0,
     * 1 and leaves it at 2. It needs a non-empty allGames, since the wrap check compares nextIndex
     * with its size.
     */
    public final void refreshRecommend() {
        shownGames.clear();
        for (int i = 0; i < pageSize; i++) {
            if (nextIndex == allGames.size()) {
                nextIndex = 0;
            }
            shownGames.add(allGames.get(nextIndex));
            nextIndex++;
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
            // One 200 ms spin of the refresh icon about its centre; setFillAfter keeps the icon at
            // its final angle.
            RotateAnimation rotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setFillAfter(true);
            rotateAnim.setDuration(200);
            rotateAnim.setInterpolator(new AccelerateInterpolator());
            ivRecRefresh.startAnimation(rotateAnim);
        }
    }

    /**
     * Hides both the recommendation title row and the grid.
     */
    public final void hideRecommend() {
        layoutRec.setVisibility(View.GONE);
        gridViewRec.setVisibility(View.GONE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_download;
    }


    /**
     * Returns a counter persisted in preferences. It reads the stored value (0 when absent), adds
     * one and stores it back, so the first call returns 1 and each later call one more.
     */
    public int nextDownloadId() {
        int did = PreferenceStore.getInstance().getInt("SP_KEY_DOWNLOAD_ID", 0);
        did++;
        PreferenceStore.getInstance().putInt("SP_KEY_DOWNLOAD_ID", did);
        return did;
    }
}
