package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.AppResources;
import com.gn.codebase.memorybooster.fragment.NoCleanFragment;

/**
 * Hosts NoCleanFragment under a static toolbar, using the same theme preference and back
 * transition as MemoryDetailActivity.
 */
public class NoCleanActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(AppResources.AnimRes.scale_in, AppResources.AnimRes.pull_down_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the layout inflates with it.
        final int themeId = AppConfig.instance.getPreferences().getInt("KEY_MAIN_THEME", AppResources.StyleRes.MemoryBoosterAppTheme);
        setTheme(themeId);

        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_container_with_static_tb);
        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(AppResources.IdRes.container, NoCleanFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
