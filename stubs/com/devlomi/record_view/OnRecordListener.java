// Stand-in for the unserved RecordView library (com.devlomi.record_view): the recording callbacks.
// Written from the app's calls (ChatInputBar).
package com.devlomi.record_view;

public interface OnRecordListener {

    void onStart();

    void onCancel();

    /** recordTime: length of the recording in milliseconds. */
    void onFinish(long recordTime);

    void onLessThanSecond();
}
