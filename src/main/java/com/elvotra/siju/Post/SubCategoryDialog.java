/*
 * Dialog that slides in from the right, shows subcategories in a grid and reports the one the user
 * taps. show2 builds it, and the constructor calls show(), which leads to onCreate. There the
 * layout is set, initViews wires a SubCategoryAdapter to the grid and marks the preselected item,
 * and the slide-in starts. A tap on a cell goes from the adapter's OnItemSelectedListener to
 * adapterListener, which forwards it to the caller's listener and dismisses the dialog. dismiss is
 * overridden to slide the content out before the real dismissal.
 */
package com.elvotra.siju.Post;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.AnimatorHelper;
import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.LayoutBuilder;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

public class SubCategoryDialog extends Dialog {

    private int screenWidth;
    private RelativeLayout contentLayout;
    private OnSubCategorySelectedListener selectionListener;

    List<SubCategory> subCategories;
    GridView gridView;
    SubCategoryAdapter adapter;
    SubCategory selected;
    ImageButton closeButton;


    public interface OnSubCategorySelectedListener {
        void onSubCategorySelected(SubCategory selected, int position);

    }

    /**
     * Dismisses only when a caller listener is set; with a null listener, a tap just moves the
     * highlight and the dialog stays open.
     */
    private final SubCategoryAdapter.OnItemSelectedListener adapterListener = new SubCategoryAdapter.OnItemSelectedListener() {

        @Override
        public void onItemSelected(SubCategory subCategory, int position) {
            if (selectionListener != null) {
                selectionListener.onSubCategorySelected(subCategory, position);
                dismiss();
            }
        }
    };

    /**
     * Every field that onCreate reads is assigned before show(), because show() runs onCreate. The
     * context must be an AppCompatActivity, or the cast throws.
     */
    private SubCategoryDialog(Context context, List<SubCategory> subCategories, SubCategory selected, OnSubCategorySelectedListener selectionListener) {
        super(context, R.style.Theme_Dialog);
        setOwnerActivity((AppCompatActivity) context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Pixel width used as the off-screen offset for both slide animations.
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.subCategories = subCategories;
        this.selected = selected;
        this.selectionListener = selectionListener;
        show();
    }

    /**
     * Returns a dialog that is already showing.
     */
    public static SubCategoryDialog show2(Context context, List<SubCategory> subCategories, SubCategory selected, OnSubCategorySelectedListener selectionListener) {
        return new SubCategoryDialog(context, subCategories, selected, selectionListener);
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.gridView);
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        closeButton = (ImageButton) findViewById(R.id.icon_close);
        adapter = new SubCategoryAdapter(getContext(), 0, subCategories);

        adapter.setOnItemSelectedListener(adapterListener);
        gridView.setAdapter(adapter);
        // Runs after setAdapter; setSelected ends in notifyDataSetChanged, so the grid redraws
        // with the highlight.
        adapter.setSelected(selected);
    }

    @Override
    public void dismiss() {
        // Slides contentLayout from 0 to screenWidth over 300 ms, and only at the animation's end
        // calls Dialog.dismiss. Cancelling by back press or outside touch ends in dismiss() as
        // well, so it also animates. contentLayout is only set in onCreate, so this needs onCreate
        // to have run.
        AnimatorHelper.translateAnimate(contentLayout, 0, screenWidth, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                SubCategoryDialog.super.dismiss();

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subcategory_list_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();

        // A tap on contentLayout itself that no cell catches also closes the dialog.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Starts the content one screen width to the right and slides it to 0 over 300 ms.
        AnimatorHelper.translateAnimate(contentLayout, screenWidth, 0, 300, null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static class SubCategoryAdapter extends ArrayAdapter {

        /**
         * Holds the same list that was passed to ArrayAdapter.
         */
        private List<SubCategory> items = new ArrayList<>();
        private Context context;
        int defaultColor;
        private OnItemSelectedListener listener;
        /**
         * Starts at 0, so when selected is null or not found, the first cell is drawn as selected.
         */
        private int selectedPosition;


        public SubCategoryAdapter(Context context, int resource,
                             List<SubCategory> objects) {
            // The resource id passed here is not used by getView, which builds its rows itself.
            super(context, resource, objects);
            this.context = context;
            this.items = objects;
            defaultColor = ColorPalette.white;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        /**
         * SubCategory does not override equals, so only the same instance matches. If that
         * instance appears more than once the last match wins, and each match redraws the grid.
         */
        public void setSelected(SubCategory selected) {
            if (selected == null)
                return;

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(selected)) {
                    setSelectedPosition(i);
                }
            }
        }

        public void setOnItemSelectedListener(OnItemSelectedListener listener) {
            this.listener = listener;
        }


        public interface OnItemSelectedListener {
            void onItemSelected(SubCategory subCategory, int position);
        }


        class SubCategoryViewHolder {
            ImageView icon;
            TextView name;
            RelativeLayout container;

        }

        /**
         * Builds a new row on every call from LayoutBuilder without reusing convertView, so the
         * tagged holder is never read back. The icon is tinted white over a fixed background; the
         * selected cell gets an activated icon and brandCyan text, and every other cell gets white
         * text.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SubCategoryViewHolder holder = new SubCategoryViewHolder();

            View row = LayoutBuilder.createIconNameItem(getContext());
            holder.icon = (ImageView) row.findViewById(android.support.v4.R.id.icon);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.container = (RelativeLayout) row.findViewById(R.id.container);
            row.setTag(holder);

            final SubCategory subCategory = items.get(position);


            final Drawable iconDrawable = ContextCompat.getDrawable(getContext(), subCategory.icon);
            holder.icon.setImageDrawable(BitmapUtils.tintDrawable(iconDrawable, defaultColor));

            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(subCategory.title);
            // Marks the cell first, so the highlight is in place when the listener runs and
            // possibly dismisses the dialog; position is the one this row was built for.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position);
                    if (SubCategoryAdapter.this.listener != null) {
                        SubCategoryAdapter.this.listener.onItemSelected(subCategory, position);
                    }
                    notifyDataSetChanged();
                }
            });


            holder.icon.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_botton_rectangle_blue_trans));

            if (selectedPosition == position) {
                holder.icon.setActivated(true);
                holder.name.setTextColor(ColorPalette.brandCyan);
            } else {
                holder.icon.setActivated(false);
                holder.name.setTextColor(ColorPalette.white);
            }


            return row;
        }
    }
}
