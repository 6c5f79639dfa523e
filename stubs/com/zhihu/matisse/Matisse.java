// Stand-in for the unserved Matisse image picker library (com.zhihu): entry point. Written from
// the app's calls (CaptureActivity: from(activity).choose(...)...forResult(1), then
// obtainResult(data) in onActivityResult). The stand-in hands the pick to the system's own
// content picker and reads its result.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /** The Uris picked, from the result Intent of the request made by SelectionCreator.forResult. */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> result = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++)
                result.add(clipData.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            result.add(data.getData());
        }
        return result;
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return activity;
    }
}
