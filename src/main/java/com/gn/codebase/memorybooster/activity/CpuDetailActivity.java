/*
 * Shows CPU details under a toolbar by passing the usage and temperature extras from the launching
 * intent, which default to 0 when absent, to a new detail fragment.
 */
package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.fragment.CpuDetailFragment;

/** Activity to hold {@link CpuDetailFragment} */
public class CpuDetailActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container_with_static_tb);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The fragment is added only on a first start, since after recreation the fragment manager
    // restores the existing one.
    if (savedInstanceState == null) {
      CpuDetailFragment fragment =
          CpuDetailFragment.newInstance(
              getIntent().getIntExtra("extra_key_cpu_usage", 0),
              getIntent().getIntExtra("extra_key_cpu_temp", 0));
      getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.container, fragment)
          .commit();
    }
  }
}
