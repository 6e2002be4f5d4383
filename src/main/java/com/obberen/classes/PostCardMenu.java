/*
 * Shows an animated overlay menu of postcard actions on top of a PostcardActivity and removes it
 * again. show inflates the overlay into the activity's root RelativeLayout when none is attached.
 * It wires each button to detach the overlay and then call one activity method, and plays a
 * fade-and-slide-in animation. A tap on the overlay itself runs hideAnimated, which plays the
 * reverse and detaches at the end. Because detach drops overlayView, the next show rebuilds it and
 * rereads whether the message text is visible.
 */
package com.obberen.classes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obberen.PostcardActivity;
import com.obberen.R;

public class PostCardMenu {

    private View overlayView;
    private PostcardActivity postcardActivity;
    /**
     * True from show until hideAnimated starts or detach runs.
     */
    private boolean isVisible;

    public boolean isVisible() {
        return isVisible;
    }

    public void show(PostcardActivity postcardActivity) {
        isVisible = true;
        // Stored on each show; the button listeners read this field rather than the argument, so
        // they call whichever activity was passed last.
        this.postcardActivity = postcardActivity;

        // If the overlay is still attached, only the entry animation is replayed.
        if (overlayView == null) {
            LayoutInflater li = postcardActivity.getLayoutInflater();

            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlayView = li.inflate(R.layout.overlay_postcard, null);
            overlayView.setLayoutParams(lParams);

            ((RelativeLayout)postcardActivity.findViewById(R.id.root)).addView(overlayView);

            overlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideAnimated();
                }
            });

            overlayView.findViewById(R.id.btn_change_picture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detach();
                    // Each button detaches first, so the overlay is gone before the activity opens
                    // a dialog or changes state.
                    PostCardMenu.this.postcardActivity.changeImageDialog();
                }
            });

            overlayView.findViewById(R.id.btn_rotate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detach();
                    PostCardMenu.this.postcardActivity.changeOrientation();
                }
            });

            overlayView.findViewById(R.id.btn_border_color).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detach();
                    PostCardMenu.this.postcardActivity.showColorDialog(true);
                }
            });


            // Read once while the overlay is built, so the label and the text colour button
            // reflect the message visibility at inflate time.
            boolean isActive = PostCardMenu.this.postcardActivity.findViewById(R.id.txt_message).getVisibility() == View.VISIBLE;

            if (!isActive) {
                TextView label = overlayView.findViewById(R.id.show_hide_text_label);
                label.setText(R.string.postcard_show_text);
            }

            overlayView.findViewById(R.id.show_hide_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detach();
                    PostCardMenu.this.postcardActivity.showHideText();
                }
            });

            View v = overlayView.findViewById(R.id.btn_text_color);
            // Disables the label so it looks inactive; the click listener below is set only while
            // the text is visible.
            v.findViewById(R.id.label_text_color).setEnabled(isActive);

            if (isActive) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        detach();
                        PostCardMenu.this.postcardActivity.showColorDialog(false);
                    }
                });
            }

        }

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        // Slides the controls from 20 pixels above into place while fading in, over 400 ms with
        // deceleration; fillAfter keeps the final frame.
        final TranslateAnimation translate = new TranslateAnimation(0, 0, -20, 0);

        final AnimationSet anim = new AnimationSet(true);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(400);
        anim.addAnimation(alpha);
        anim.addAnimation(translate);
        anim.setFillAfter(true);

        overlayView.findViewById(R.id.layer_controls).startAnimation(anim);
    }

    public void hideAnimated() {
        // Repeated taps during the exit animation return here instead of restarting it.
        if (!isVisible)
            return;
        isVisible = false;

        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -20);

        final AnimationSet anim = new AnimationSet(true);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(400);
        anim.addAnimation(alpha);
        anim.addAnimation(translate);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaching waits for the animation to end so the fade-out stays visible.
                detach();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        overlayView.findViewById(R.id.layer_controls).startAnimation(anim);
    }

    private void detach() {
        isVisible = false;
        overlayView.setVisibility(View.GONE);
        ((ViewGroup)overlayView.getParent()).removeView(overlayView);
        // Cleared so the next show inflates and wires a fresh overlay.
        overlayView = null;
    }

}
