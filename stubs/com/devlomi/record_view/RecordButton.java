// Stand-in for the unserved RecordView library (com.devlomi.record_view): RecordButton, the image
// button that records while held. Written from the app's calls (ChatInputBar). While it listens for
// recording, a press drives the bound RecordView (start, slide to cancel, release to finish) and
// shows the recording icon; otherwise it shows the send icon and a click goes to the
// OnRecordClickListener.
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RecordButton extends ImageView implements View.OnClickListener {

    private RecordView recordView;
    private boolean listenForRecord = true;
    private Drawable iconToRecord;
    private Drawable iconRecording;
    private Drawable iconToSend;
    private OnRecordClickListener onRecordClickListener;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setIconToRecord(Drawable icon) {
        iconToRecord = icon;
        updateIcon();
    }

    public void setIconRecording(Drawable icon) {
        iconRecording = icon;
    }

    public void setIconToSend(Drawable icon) {
        iconToSend = icon;
        updateIcon();
    }

    public void setListenForRecord(boolean listenForRecord) {
        this.listenForRecord = listenForRecord;
        updateIcon();
    }

    public void setOnRecordClickListener(OnRecordClickListener onRecordClickListener) {
        this.onRecordClickListener = onRecordClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!listenForRecord || recordView == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (iconRecording != null)
                    setImageDrawable(iconRecording);
                recordView.onActionDown(event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onActionMove(event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recordView.onActionUp();
                updateIcon();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (!listenForRecord && onRecordClickListener != null)
            onRecordClickListener.onClick(v);
    }

    private void updateIcon() {
        Drawable icon = listenForRecord ? iconToRecord : iconToSend;
        if (icon != null)
            setImageDrawable(icon);
    }
}
