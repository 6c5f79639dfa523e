// Stand-in for the unserved MaterialChipsInput library (com.pchmn.materialchips): what a chip
// offers to ChipsInput and to the app's lists. Written from the app's calls only.
package com.pchmn.materialchips.model;

import android.net.Uri;

public interface ChipInterface {
    Object getId();

    Uri getAvatarUri();

    String getLabel();

    String getInfo();
}
