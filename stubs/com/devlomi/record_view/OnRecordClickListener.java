// Stand-in for the unserved RecordView library (com.devlomi.record_view): a click on the record
// button while it does not listen for recording (it then acts as a send button). Written from the
// app's calls (ChatInputBar).
package com.devlomi.record_view;

import android.view.View;

public interface OnRecordClickListener {

    void onClick(View v);
}
