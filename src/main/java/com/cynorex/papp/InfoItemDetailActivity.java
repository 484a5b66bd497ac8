package com.cynorex.papp;

import app.info.AboutFragment;
import app.info.InfoDetailFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppLog;

public class InfoItemDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());

        setContentView(R.layout.activity_info_item_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The value is -1 when the extra is absent. The title is then left unchanged, and the
        // fragment still receives -1.
        int itemPos = getIntent().getIntExtra("item_pos", -1);
        if (itemPos >= 0)
            getSupportActionBar().setTitle(AboutFragment.buildItems(this).get(itemPos).getTitle());

        // The fragment is added only on first creation, so a recreated activity does not gain a
        // second one.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putInt("item_pos",
                    getIntent().getIntExtra("item_pos", -1));

            InfoDetailFragment fragment = new InfoDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.info_item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
