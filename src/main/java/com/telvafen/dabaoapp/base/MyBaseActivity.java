package com.telvafen.dabaoapp.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Sets the screen's layout, binds its views, then lets it set them up and load its data.
 */
public abstract class MyBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initViews();
        initData();
    }

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initData();
}
