/*
 * Builds a full-screen dialog for subclasses. onCreateDialog inflates a shared layout, shows its
 * frame shadow at once, and sets up a toolbar. The toolbar's title comes from getTitle(), and its
 * close icon reports clicks to this fragment's onClick, which subclasses supply. The inner
 * LinearLayout is kept in contentLayout for subclasses to fill. The dialog fills the screen, with
 * a transparent window background and its own animation.
 */
package com.gn.codebase.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.gn.codebase.R;
import com.gn.codebase.customview.DrawShadowFrameLayout;

public abstract class FullScreenFragment extends DialogFragment implements View.OnClickListener
{
  /**
   * Set in onCreateDialog, so it is null until the dialog has been created.
   */
  protected LinearLayout contentLayout;

  protected abstract String getTitle();

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_full_screen_dialog, null, false);
    DrawShadowFrameLayout frameLayout = (DrawShadowFrameLayout)view.findViewById(R.id.frame_content);
    if (frameLayout != null)
    {
      // SHOW THE SHADOW right away, cancelling any running shadow animation
      frameLayout.shadowVisible = true;
      if (frameLayout.shadowAnimator != null)
      {
        frameLayout.shadowAnimator.cancel();
        frameLayout.shadowAnimator = null;
      }
      // Schedules a redraw on the next animation frame, so the shadow appears without waiting for
      // another change to the view.
      ViewCompat.postInvalidateOnAnimation(frameLayout);
      // Drawing is enabled only when the shadow is shown and a drawable exists; with no drawable
      // the frame skips onDraw.
      frameLayout.setWillNotDraw(!frameLayout.shadowVisible || frameLayout.shadowDrawable == null);
    }

    Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
    toolbar.setTitle(getTitle());
    toolbar.setNavigationIcon(R.drawable.ic_close);
    toolbar.setNavigationOnClickListener(this);
    this.contentLayout = (LinearLayout)view.findViewById(R.id.content);

    Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogWithStatusBarTheme);
    // HIDE TITLE
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The window accepts requestWindowFeature only before content is set, so that call has to stay
    // ahead of this one.
    dialog.setContentView(view);
    // REMOVE BACKGROUND
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    // ANIMATION
    dialog.getWindow().getAttributes().windowAnimations = R.style.FullScreenDialogAnim;

    return dialog;
  }
}
