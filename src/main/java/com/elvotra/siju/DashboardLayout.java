/*
 * Builds the dashboard's widgets into the given LinearLayout: a themed TabLayout that wraps its
 * height, then a LockableViewPager filling the rest, with swiping turned off. Both get fixed ids,
 * so other code finds them with findViewById; no state is kept.
 */
package com.elvotra.siju;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvotra.siju.nauta.R;

public class DashboardLayout
{
	public DashboardLayout(Context ctx, LinearLayout dashboardLayout)
	{
		// The cast requires the dashboard layout's parent to be a RelativeLayout; the same params
		// are set back unchanged.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dashboardLayout.getLayoutParams();
		float myPxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, ctx.getResources().getDisplayMetrics());
		dashboardLayout.setLayoutParams(layoutParams);

		TabLayout dashboardIcons = new TabLayout(new ContextThemeWrapper(ctx, R.style.AppTabLayout), null, 0);
		LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		dashboardIcons.setLayoutParams(newLayoutParams);

		// The top padding is 10 raw pixels, not dp, unlike the indicator height below.
		dashboardIcons.setPadding(0, 10, 0, 0);

		int selectedColor = ContextCompat.getColor(ctx, R.color.dark_gray);

		dashboardIcons.setSelectedTabIndicatorColor(selectedColor);
		// The 2 dp indicator height is converted to pixels; at density 3.0 it is 6 px.
		dashboardIcons.setSelectedTabIndicatorHeight(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, ctx.getResources().getDisplayMetrics()));
		dashboardIcons.setId(R.id.ll_tab);
		// Normal and selected tab text share one color, so only the indicator marks the selected
		// tab.
		dashboardIcons.setTabTextColors(selectedColor, selectedColor);

		dashboardLayout.addView(dashboardIcons);

		//Setup ViewPAger

		LockableViewPager dashboardVp = new LockableViewPager(ctx);
		// MATCH_PARENT in both directions lets the pager take the space left below the tabs.
		LinearLayout.LayoutParams newLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		dashboardVp.setLayoutParams(newLayoutParams2);
		dashboardVp.setId(R.id.ll_vpDashboard);
		// With swiping locked, the page can't be changed by a swipe gesture.
		dashboardVp.setSwipeLocked(true);
		dashboardLayout.addView(dashboardVp);
	}
}
