/*
 * Runs a timed memory-boost display: the freed amount counts down to zero while a ripple plays,
 * then a result panel slides up. About 2.5 seconds later the host activity is told the boost
 * finished. The amount and percent come in as arguments and are read in onCreate, where the
 * percent also sets the animation length. The ripple's start and end callbacks drive the countdown
 * and the slide. The host must implement BoostListener, and the listener, the ripple callbacks and
 * the pending delayed post are dropped in onDetach and onDestroy.
 */
package com.gn.codebase.memorybooster.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gn.clean.codebase.util.ThemeColors;
import com.gn.clean.codebase.view.cleanprogress.RippleBackground;
import com.gn.codebase.customview.UpdateTextView;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.util.SizeFormatter;

public class BoostMemoryFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener{

    /**
     * Each instance has its own Handler, so destroying one fragment cancels only its own posts.
     */
    private Handler handler;
    private long freeMemory;
    private int percent;
    private BoostListener listener;
    private RippleBackground rippleBackground;
    private TextView freeMemoryUnitView;
    private LinearLayout boostResultView;
    /**
     * Length in ms used for both the countdown and the ripple; it stays 0 if the fragment has no
     * arguments.
     */
    private int durationMs;

    public BoostMemoryFragment() {
        handler = new Handler();
    }

    public static BoostMemoryFragment newInstance(long freeMemory, int percent) {
        BoostMemoryFragment fragment = new BoostMemoryFragment();
        Bundle args = new Bundle();
        args.putLong("extra_key_free_memory", freeMemory);
        args.putInt("extra_key_percent", percent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The countdown animates a float from freeMemory down to 0, and truncating it to long lets
        // the unit label follow the current value, so the unit can change while the number
        // shrinks.
        float value = (float) animation.getAnimatedValue();
        freeMemoryUnitView.setText(SizeFormatter.getSizeUnit((long)value));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is checked, and a host that does not implement BoostListener fails
        // here with a clearer message.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (BoostListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement BoostListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            freeMemory = getArguments().getLong("extra_key_free_memory");
            percent = getArguments().getInt("extra_key_percent");
            // Larger boosts animate longer: percent 8 gives 2200 ms, 3 gives 2000, 2 gives 1700,
            // and 1, 0 or a negative value gives 1500.
            if(percent > 5) {
                durationMs = 2200;
            } else if(percent > 2) {
                durationMs = 2000;
            } else if(percent > 1) {
                durationMs = 1700;
            } else {
                durationMs = 1500;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_boost_memory, container, false);
        freeMemoryUnitView = (TextView) view.findViewById(R.id.free_memory_unit);
        final UpdateTextView freeMemoryView = (UpdateTextView) view.findViewById(R.id.free_memory);
        freeMemoryView.setText(SizeFormatter.formatSizeShort(freeMemory, false));
        freeMemoryUnitView.setText(SizeFormatter.getSizeUnit(freeMemory));

        rippleBackground = (RippleBackground) view.findViewById(R.id.content);
        rippleBackground.setRippleColor(ThemeColors.getDarkerPrimaryColor(getActivity()));
        // boostResultView is used inside these callbacks but assigned further down, which works
        // because resetAndStart is only called after every such view has been found.
        rippleBackground.setCleanAnimationListener(new RippleBackground.CleanAnimationListener() {
            @Override
            public void onStart() {
                // Pushes the result panel down by its own height so that the slide in onEnd brings
                // it back to its layout position.
                boostResultView.setY(boostResultView.getY() + boostResultView.getHeight());
                // ObjectAnimator looks up a float setter for the text property on the view, so the
                // shown number falls from freeMemory to 0 while this fragment gets each frame for
                // the unit label.
                ObjectAnimator countDown = ObjectAnimator.ofFloat(freeMemoryView, "text", freeMemory, 0);
                countDown.setDuration(durationMs);
                countDown.setInterpolator(new DecelerateInterpolator());
                countDown.addUpdateListener(BoostMemoryFragment.this);
                countDown.start();
            }

            @Override
            public void onEnd() {
                final View freeMemoryPanel = (View) freeMemoryView.getParent();
                freeMemoryPanel.setVisibility(View.INVISIBLE);
                boostResultView.setVisibility(View.VISIBLE);

                // Both calls set up the same ViewPropertyAnimator, which starts on its own and
                // undoes the onStart offset over 600 ms.
                boostResultView.animate().setDuration(600);
                boostResultView.animate().translationYBy(-boostResultView.getHeight());
                // The title changes only when the app runs under one fixed package name.
                if(getActivity().getPackageName().equals("com.gn.droidoptimizer")){
                    getActivity().setTitle(R.string.activity_title_no_boost);
                }
                // The host waits 2500 ms with the result visible; the guard skips the call if the
                // fragment was detached in the meantime, and onDestroy removes the post entirely.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null && isAdded()){
                            listener.onBoostFinished();
                        }
                    }
                }, 2500);
            }
        });

        boostResultView = (LinearLayout) view.findViewById(R.id.boost_result);
        final TextView boostMemoryView = (TextView) view.findViewById(R.id.boost_memory);
        final TextView boostPercentView = (TextView) view.findViewById(R.id.boost_percent);

        boostMemoryView.setText(String.format(getString(R.string.memory_boost), SizeFormatter.formatSizeShort(freeMemory, true)));
        // The percent gets a literal sign appended, so 12 becomes 12%.
        boostPercentView.setText(String.format(getString(R.string.percent_boost), percent + "%"));
        rippleBackground.resetAndStart(durationMs);
        return view;
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // delayed finish notice.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Unhooking and stopping the ripple keeps onEnd from running, and posting again, after
        // detach.
        rippleBackground.setCleanAnimationListener(null);
        rippleBackground.stopAnimations();
    }

    public interface BoostListener {
        void onBoostFinished();
    }
}
