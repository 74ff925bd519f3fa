/*
 * Hosts WhiteListFragment in a container under a toolbar, with the saved theme applied before
 * inflation. The fragment is added only when there is no saved state, because the fragment manager
 * restores it after recreation. The toolbar home button calls onBackPressed, which here keeps the
 * default behaviour and transition.
 */
package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.fragment.WhiteListFragment;

public class WhiteListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final int themeId = AppConfig.instance.getPreferences().getInt("KEY_MAIN_THEME", R.style.MemoryBoosterAppTheme);
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_with_static_tb);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, WhiteListFragment.newInstance())
                    .commit();
        }
    }

    /**
     * Home is handled as back; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
