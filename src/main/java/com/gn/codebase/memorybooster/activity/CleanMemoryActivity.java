/*
 * Hosts the memory-boost screen: it applies the saved theme, shows a toolbar and, on a fresh
 * start, adds a boost fragment built from the free-memory and percent extras of the launching
 * intent. When the boost reports it has finished, or on the first back press, a promotion fragment
 * slides up over the container, unless the running package name matches the one checked here. A
 * back press while the promotion is showing, or under that package, sets a preference flag and
 * closes the activity.
 */
package com.gn.codebase.memorybooster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.fragment.PromotionFragment;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.fragment.BoostMemoryFragment;
import com.gn.codebase.util.CryptoDialog;

/** Activity to hold {@link BoostMemoryFragment} */
public class CleanMemoryActivity extends AppCompatActivity
  implements BoostMemoryFragment.BoostListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate so that the views inflated afterwards use it.
    setTheme(
      AppConfig.instance
        .getPreferences()
        .getInt("KEY_MAIN_THEME", R.style.MemoryBoosterAppTheme));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container_with_static_tb);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setTitle(getString(R.string.activity_title_boost));
    // This runs only on a fresh start, because after recreation the fragment manager restores the
    // fragment already added and a second add would stack a duplicate; missing extras default to
    // 0.
    if (savedInstanceState == null) {
      BoostMemoryFragment fragment =
        BoostMemoryFragment.newInstance(
          getIntent().getLongExtra("extra_key_free_memory", 0),
          getIntent().getIntExtra("extra_key_percent", 0));
      getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.container, fragment, "FRAGMENT_CLEAN_MEMORY")
        .commit();
    }
  }

  /**
   * Returns the decrypted stored promotion parameter, or an empty string when nothing is stored or
   * decryption throws.
   */
  private static String getPromotionParam() {
    String param = AppConfig.instance.getPreferences().getString("KEY_MEMORY_BOOSTER_P", null);
    if (param != null) {
      try {
        return CryptoDialog.decrypt(param);
      } catch (Exception e) {
        return "";
      }
    }
    return "";
  }

  @Override
  public void onBackPressed() {
    // A non-null tag lookup means the promotion is already showing, so this back press closes the
    // activity instead of adding it again.
    if (getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION") == null &&
      !getPackageName().equals("com.gn.droidoptimizer")) {
      setTitle(getString(R.string.activity_title_promotion));
      getSupportFragmentManager()
        .beginTransaction()
        .setCustomAnimations(R.anim.pull_up_in, 0)
        .add(
          R.id.container,
          PromotionFragment.newInstance(getPromotionParam()),
          "FRAGMENT_PROMOTION")
        .commitAllowingStateLoss();
    } else {
      AppConfig.instance.getPreferences().putBoolean("KEY_MEMORY_BOOSTER_N", true);
      finish();
    }
  }

  @Override
  public final void onBoostFinished() {
    if (getPackageName().equals("com.gn.droidoptimizer")) {
      onBackPressed();
      return;
    }
    // The tag check keeps a repeated finish callback from adding a second promotion fragment.
    if (getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION") == null) {
      setTitle(getString(R.string.activity_title_promotion));
      getSupportFragmentManager()
        .beginTransaction()
        .setCustomAnimations(R.anim.pull_up_in, 0)
        .add(
          R.id.container,
          PromotionFragment.newInstance(getPromotionParam()),
          "FRAGMENT_PROMOTION")
        .commitAllowingStateLoss();
    }
  }
}
