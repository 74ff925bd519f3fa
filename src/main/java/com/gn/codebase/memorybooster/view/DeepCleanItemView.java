/*
 * Builds an item view with an app icon, a progress ring, status text and a clean button that acts
 * as a cancel control. A click changes the button label, then either notifies the registered
 * CancelListener or, with none set, removes the view from the window manager. Attaching to a
 * window restarts the progress animation, and detaching clears it and drops the listener.
 */
package com.gn.codebase.memorybooster.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gn.clean.codebase.view.cleanprogress.DeepCleanProgressView;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.util.ViewUtils;

public final class DeepCleanItemView extends LinearLayout {

    public ImageView appIcon;
    public TextView deepCleanProgress;
    private CancelListener cancelListener;
    private DeepCleanProgressView progressView;
    private Button cleanButton;
    private int primaryColour;
    private int secondaryColour;

    public DeepCleanItemView(Context context, int primaryColour, int secondaryColour) {
        super(context);
        this.primaryColour = primaryColour;
        this.secondaryColour = secondaryColour;
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout to the view itself, which is why
        // findViewById on this works further down.
        final View view = inflater.inflate(R.layout.layout_ac_ol, this);

        progressView = (DeepCleanProgressView) view.findViewById(R.id.progress);
        // The ring colours and thickness are fixed here; the constructor colours style only the
        // button.
        progressView.setRingColour(Color.parseColor("#FFCC80"));
        progressView.setCircularColour(Color.parseColor("#FF9100"));
        progressView.setThickness(40f);
        appIcon = (ImageView) view.findViewById(R.id.app_icon);

        cleanButton = (Button) view.findViewById(R.id.clean_button);
        cleanButton.setBackground(ViewUtils.createRippleDrawable(getContext(), this.primaryColour, this.secondaryColour));
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanButton.setText(R.string.cancelling_ac_ol);
                if(cancelListener != null) {
                    cancelListener.onCancel();
                } else {
                    // With no listener the view removes itself through the application context's
                    // window manager.
                    final WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    try {
                        windowManager.removeView(DeepCleanItemView.this);
                    } catch(IllegalArgumentException ignore){
                        // view is not attached to the window manager
                    }
                }
            }
        });
        deepCleanProgress = (TextView) findViewById(R.id.deep_clean_progress);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        progressView.resetAndStart();
    }

    @Override
    protected void onDetachedFromWindow() {
        progressView.clearAnimation();
        // After detach a click falls back to self-removal unless a new listener is set.
        cancelListener = null;
        super.onDetachedFromWindow();
    }

    public void setOnHibernateCancelledListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public interface CancelListener {
        void onCancel();
    }
}
