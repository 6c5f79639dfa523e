// Stand-in for the unserved BadgeView library (q.rorbin): Badge, the interface that QBadgeView's
// chained setters return. Written from the app's calls (EmailListFragment): only the members it
// calls are declared.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {

    Badge setBadgeNumber(int badgeNum);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View view);

    Badge setOnDragStateChangedListener(OnDragStateChangedListener l);

    void hide(boolean animate);

    interface OnDragStateChangedListener {
        void onDragStateChanged(int dragState, Badge badge, View targetView);
    }
}
