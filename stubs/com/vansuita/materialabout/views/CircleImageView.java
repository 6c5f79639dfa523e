// Stand-in for the unserved MaterialAbout library (com.vansuita): its round image view. Written
// from the app's calls (ProfileActivity, ContactDetailFragment use it as a plain ImageView); it is
// the served de.hdodenhof CircleImageView under this name.
package com.vansuita.materialabout.views;

import android.content.Context;
import android.util.AttributeSet;

public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
