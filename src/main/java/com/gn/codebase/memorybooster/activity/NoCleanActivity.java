/*
 * Hosts NoCleanFragment in a container under a toolbar, and applies the saved theme before the
 * views are inflated. The fragment is added only when there is no saved state, because after
 * recreation the fragment manager restores it. Back and the toolbar home button both finish with
 * the scale-in and pull-down animation.
 */
package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.fragment.NoCleanFragment;

public class NoCleanActivity extends AppCompatActivity {

    /**
     * Replaces the default back behaviour so the exit uses the custom transition.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.pull_down_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final int themeId = AppConfig.instance.getPreferences().getInt("KEY_MAIN_THEME", R.style.MemoryBoosterAppTheme);
        setTheme(themeId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_with_static_tb);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation, so a restored fragment is not duplicated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, NoCleanFragment.newInstance())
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
