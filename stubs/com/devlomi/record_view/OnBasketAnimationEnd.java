// Stand-in for the unserved RecordView library (com.devlomi.record_view): called when a cancelled
// recording has been thrown away. Written from the app's calls (ChatInputBar).
package com.devlomi.record_view;

public interface OnBasketAnimationEnd {

    void onAnimationEnd();
}
