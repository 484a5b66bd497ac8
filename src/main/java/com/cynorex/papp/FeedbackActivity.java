package com.cynorex.papp;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppLog;

import app.util.AppUtils;

public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar_feedback);
        setSupportActionBar(toolbar);
        AppUtils.configureActionBar(this);

        // No savedInstanceState check guards this, so a new FeedbackFragment is created on every
        // onCreate, including recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FeedbackFragment.newInstance())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled by AppUtils first. All other items go to the superclass.
        if (AppUtils.handleHomeOption(this, item))
            return true;
        return super.onOptionsItemSelected(item);
    }
}
