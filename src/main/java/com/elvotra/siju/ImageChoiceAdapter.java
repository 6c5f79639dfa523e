/*
 * A RecyclerView adapter for a set of image choices whose item views are built entirely in code.
 * Each item is a rounded CardView holding an 80 dp image with a 16 dp check icon pinned to its
 * bottom-end corner. Binding shows position 0 as a plain smoke-colored swatch, pads the last
 * image, and shows the check only at the selected index. A tap on an image passes the array value
 * and position to OnItemClickListener, and setSelectedIndex moves the check by rebinding every
 * item.
 */
package com.elvotra.siju;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvotra.siju.nauta.R;

public class ImageChoiceAdapter extends RecyclerView.Adapter {

	public class ImageViewHolder extends RecyclerView.ViewHolder {
		/**
		 * These views are found by the ids that createImageViewHolder assigns.
		 */
		ImageView image, selectedIcon;

		ImageViewHolder(final View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.background_item);
			selectedIcon = (ImageView) itemView.findViewById(R.id.ico_selected);
		}
	}
	private Context context;

	/**
	 * Drawable resource ids, one per item; the value at position 0 is not drawn but is still
	 * passed to the click listener.
	 */
	private Integer[] images;

	/**
	 * Defaults to 0, so the first item shows the check until another index is set.
	 */
	private int selectedIndex;

	ImageChoiceAdapter(Context ctx, Integer[] imgArray) {
		this.context = ctx;
		this.images = imgArray;
	}
	public interface OnItemClickListener {
		public void onItemClick(View v, int data, int position);
	}

	private OnItemClickListener listener;

	public void setSelectedIndex(int selected) {
		selectedIndex = selected;
		// Rebinds every item, because both the old and the new checked item must be redrawn.
		notifyDataSetChanged();
	}

	void setOnItemClickListener(final OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return images.length;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		bindViewHolder((ImageViewHolder)holder, position);
	}

	public void bindViewHolder(ImageViewHolder holder, final int position) {

		// Unboxing means every array element must be non-null.
		final int newData = images[position];
		// Both branches set the image and the background, because a recycled holder may carry
		// either from its previous position.
		if (position == 0)
		{
			holder.image.setBackgroundColor(ColorPalette.smoke);
			holder.image.setImageDrawable(null);
		}
		else {
			holder.image.setImageResource(newData);
			holder.image.setBackground(null);
		}

		int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
		                                                context.getResources().getDisplayMetrics());

		// Only the last item gets 10 dp padding on every side, which shrinks its image inside the
		// fixed 80 dp square. At density 2.0 that is 20 px per side, leaving 120 of 160 px.
		if  (position==(images.length-1))
		{

			// Other positions reset the padding to 0, since a recycled holder may keep the last
			// item's padding.
			holder.image.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		}
		else
			holder.image.setPadding(0, 0, 0, 0);

		// INVISIBLE rather than GONE keeps the icon's space, so the layout doesn't shift when the
		// check moves.
		if (position == selectedIndex)
			holder.selectedIcon.setVisibility(View.VISIBLE);
		else
			holder.selectedIcon.setVisibility(View.INVISIBLE);

		// The listener is read when the tap happens, so one set after binding is still used; with
		// none set, taps are ignored.
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onItemClick(view, newData, position);
				}
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return createImageViewHolder(parent, viewType);
	}

	/**
	 * viewType is ignored, since every item has the same structure.
	 */
	public ImageViewHolder createImageViewHolder(final ViewGroup parent, final int viewType) {

		CardView cardView = new CardView(new ContextThemeWrapper(context, R.style.Post_ListImageCard), null, 0);

		//px = dp * (dpi / 160)
		LinearLayout.LayoutParams newLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                                                                           LinearLayout.LayoutParams.WRAP_CONTENT);
		// The dp sizes become pixels; at density 2.0 the image is 160 px and the check icon 32 px.
		int imgSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
		                                                context.getResources().getDisplayMetrics());

		int imgSelIconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
		                                                       context.getResources().getDisplayMetrics());
		newLayoutParams2.gravity = Gravity.CENTER;
		int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
		                                               context.getResources().getDisplayMetrics());
		// The 4 dp margin on each side spaces the cards apart and also insets the check icon from
		// the image corner below.
		newLayoutParams2.setMargins(marginPx, marginPx, marginPx, marginPx);

		cardView.setLayoutParams(newLayoutParams2);

		int radiusPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
		                                               context.getResources().getDisplayMetrics());
		cardView.setRadius(radiusPx);

		int elevationPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
		                                                  context.getResources().getDisplayMetrics());

		cardView.setCardElevation(elevationPx);

		RelativeLayout relativeLayout = new RelativeLayout(context);

		//px = dp * (dpi / 160)
		LinearLayout.LayoutParams newLayoutParamsRl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                                                                            LinearLayout.LayoutParams.WRAP_CONTENT);

		relativeLayout.setLayoutParams(newLayoutParamsRl);

		ImageView ib = new ImageView(new ContextThemeWrapper(context, R.style.Post_ImageBottonCard), null, 0);
		// A fixed square size with CENTER_CROP fills every item the same way, whatever the
		// drawable's proportions.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgSizePx, imgSizePx);
		// This id is what ImageViewHolder looks up, and the icon's alignment rules below refer to
		// it.
		ib.setId(R.id.background_item);
		ib.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ib.setLayoutParams(lp);

		relativeLayout.addView(ib);
		cardView.addView(relativeLayout);

		ImageView drawableView = new ImageView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(imgSelIconSizePx, imgSelIconSizePx);
		lp1.setMargins(marginPx, marginPx, marginPx, marginPx);
		// ALIGN_END and ALIGN_BOTTOM pin the check to the image's bottom-end corner inside the
		// RelativeLayout.
		lp1.addRule(RelativeLayout.ALIGN_END, R.id.background_item);
		lp1.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.background_item);
		drawableView.setLayoutParams(lp1);
		drawableView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		drawableView.setId(R.id.ico_selected);
		drawableView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.siju_icon_chat_select));
		relativeLayout.addView(drawableView);
		// The card is the item's root view, so the holder searches it for the image and the check
		// icon.
		return new ImageViewHolder(cardView);
	}
}
