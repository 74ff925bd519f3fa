/*
 * Applies the theme stored under KEY_MAIN_THEME, shows the container layout with a toolbar whose
 * up arrow works like Back, and adds HibernateAppsFragment on first creation.
 */
package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.fragment.HibernateAppsFragment;

/**
 * Hosts HibernateAppsFragment, which opens HibernateMonitorFragment in the same container.
 */
public class HibernateAppsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the views are
        // inflated with the manifest theme.
        setTheme(AppConfig.instance.getPreferences().getInt("KEY_MAIN_THEME", R.style.MemoryBoosterAppTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_with_static_tb);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment by itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, HibernateAppsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like Back: it pops the fragment back stack first and finishes the
            // activity only when the stack is empty.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
