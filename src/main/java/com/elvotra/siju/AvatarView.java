package com.elvotra.siju;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Round avatar of a recipient row. The state is the recipient token's: an address of a device
 * contact (RecipientToken.STATE_CONTACT) gets a coloured ring, any other address none.
 */
public class AvatarView extends CircleImageView {

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state) {
        boolean isContact = state == RecipientTokenView.RecipientToken.STATE_CONTACT;
        setBorderColor(ColorPalette.brandCyan);
        setBorderWidth(isContact ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()) : 0);
    }
}
