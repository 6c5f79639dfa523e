// Stand-in for the unserved RecordView library (com.devlomi.record_view): the strip shown while a
// voice note is recorded (a small mic dot and the slide-to-cancel text), driven by RecordButton.
// Written from the app's calls (ChatInputBar). Press starts (onStart), sliding left past the
// cancel bounds cancels (onCancel, then onAnimationEnd), release finishes (onFinish with the
// length, or onLessThanSecond under one second unless that is allowed). The custom sounds play at
// start, finish and on a too-short recording; 0 means no sound.
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordView extends LinearLayout {

    private final View smallMic;
    private final TextView slideToCancel;
    private float cancelBounds = 8;
    private boolean lessThanSecondAllowed;
    private int startSound;
    private int finishSound;
    private int errorSound;
    private OnRecordListener recordListener;
    private OnBasketAnimationEnd basketAnimationEndListener;
    private long startTime;
    private float startX;
    private boolean cancelled;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int micSize = dp(10);
        smallMic = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFFFF0000);
        smallMic.setBackground(dot);
        LayoutParams micParams = new LayoutParams(micSize, micSize);
        micParams.setMargins(dp(16), 0, dp(16), 0);
        addView(smallMic, micParams);
        slideToCancel = new TextView(context);
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        slideToCancel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addView(slideToCancel, textParams);
        setVisibility(GONE);
    }

    public void setSlideToCancelText(String text) {
        slideToCancel.setText(text);
    }

    public void setSlideMarginRight(int marginRight) {
        LayoutParams params = (LayoutParams) slideToCancel.getLayoutParams();
        params.rightMargin = marginRight;
        slideToCancel.setLayoutParams(params);
    }

    /** Distance in dp the finger must slide left to cancel. */
    public void setCancelBounds(float cancelBounds) {
        this.cancelBounds = cancelBounds;
    }

    public void setSmallMicColor(int color) {
        ((GradientDrawable) smallMic.getBackground()).setColor(color);
    }

    public void setLessThanSecondAllowed(boolean isAllowed) {
        lessThanSecondAllowed = isAllowed;
    }

    public void setCustomSounds(int startSound, int finishedSound, int errorSound) {
        this.startSound = startSound;
        this.finishSound = finishedSound;
        this.errorSound = errorSound;
    }

    public void setOnRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd onBasketAnimationEndListener) {
        this.basketAnimationEndListener = onBasketAnimationEndListener;
    }

    void onActionDown(float rawX) {
        startTime = SystemClock.elapsedRealtime();
        startX = rawX;
        cancelled = false;
        setVisibility(VISIBLE);
        playSound(startSound);
        if (recordListener != null)
            recordListener.onStart();
    }

    void onActionMove(float rawX) {
        if (cancelled || startX - rawX < dp(cancelBounds))
            return;
        cancelled = true;
        setVisibility(GONE);
        if (recordListener != null)
            recordListener.onCancel();
        // In this stub the listener is called at once, with no animation played first. The library
        // calls it only after its basket animation ends.
        if (basketAnimationEndListener != null)
            basketAnimationEndListener.onAnimationEnd();
    }

    void onActionUp() {
        if (cancelled)
            return;
        setVisibility(GONE);
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        if (recordTime < 1000 && !lessThanSecondAllowed) {
            playSound(errorSound);
            if (recordListener != null)
                recordListener.onLessThanSecond();
        } else {
            playSound(finishSound);
            if (recordListener != null)
                recordListener.onFinish(recordTime);
        }
    }

    private void playSound(int soundRes) {
        if (soundRes == 0)
            return;
        MediaPlayer player = MediaPlayer.create(getContext(), soundRes);
        if (player == null)
            return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
