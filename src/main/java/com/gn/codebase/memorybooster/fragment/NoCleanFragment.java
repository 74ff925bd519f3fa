/*
 * Shows the screen used when there is nothing to boost: a ripple background tinted with a darker
 * shade of the theme's primary color, which is ended after half a second and stopped on detach.
 */
package com.gn.codebase.memorybooster.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.clean.codebase.util.ThemeColors;
import com.gn.clean.codebase.view.cleanprogress.RippleBackground;
import com.gn.codebase.memorybooster.R;

public class NoCleanFragment extends Fragment {

    private RippleBackground rippleBackground;

    public static NoCleanFragment newInstance() {
        return new NoCleanFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_no_boost, container, false);
        rippleBackground = (RippleBackground) rootView.findViewById(R.id.content);
        int color = ThemeColors.getDarkerPrimaryColor(getActivity());
        rippleBackground.setRippleColor(color);

        // The Handler may run after the fragment has gone, so the ripple is ended only while the
        // fragment is still added.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {
                    rippleBackground.onEnd();
                }
            }
        }, 500);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops any ripple animation still running once the fragment leaves its activity.
        rippleBackground.stopAnimations();
    }

}
