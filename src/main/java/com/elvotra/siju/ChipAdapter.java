/*
 * Shows a list of ChipInterface items in a RecyclerView as plain text labels built in code, and
 * reports taps with the chip and its position to an optional ItemClickListener. createHolder
 * builds each item view and gives its label an id, which ChipViewHolder then looks up. bindHolder
 * fills in the label and attaches its click handler.
 */
package com.elvotra.siju;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.pchmn.materialchips.model.ChipInterface;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ChipAdapter extends RecyclerView.Adapter {

    private Context context;


    /**
     * Kept by reference, so changes to the caller's list show up once the adapter is notified of
     * them.
     */
    private List<ChipInterface> items;

    /**
     * May stay null, in which case clicks are ignored. It is read at click time, so it can be set
     * after rows are bound.
     */
    private ItemClickListener listener;

    ChipAdapter(Context _context, List<ChipInterface> items)
    {
        this.context = _context;

        this.items = items;
    }

    void setListener(ItemClickListener listener){
        this.listener = listener;
    }

    public void bindHolder(ChipViewHolder holder, final int position) {
        final ChipInterface chip = items.get(position);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics());
        int paddingV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());

        holder.nameView.setPadding(padding, paddingV, padding, paddingV);

        String displayString = chip.getLabel().replace("@","");

        holder.nameView.setText(displayString.toUpperCase());

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(listener != null)
                    listener.onItemClick(chip, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createHolder.
        bindHolder((ChipViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    /**
     * viewType is ignored, since every row has the same layout.
     */
    public ChipViewHolder createHolder(ViewGroup parent, int viewType) {


        RelativeLayout itemview = new RelativeLayout(context);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        itemview.setLayoutParams(rlParams);


        TextView nameView = new TextView(context);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        CalligraphyUtils.applyFontToTextView(context, nameView, "fonts/MyriadPro-BoldSemiCn.otf");
        // ChipViewHolder searches for this id; changing one without the other leaves nameView
        // null.
        nameView.setId(R.id.name_option);
        nameView.setTextColor(ColorPalette.white);
        nameView.setLayoutParams(nameParams);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        itemview.addView(nameView);

        return new ChipViewHolder(itemview);
    }

    public interface ItemClickListener{
        void onItemClick(ChipInterface chip, int position);
    }

    public class ChipViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;

        ChipViewHolder(View containerView) {
            super(containerView);

            nameView = (TextView) containerView.findViewById(R.id.name_option);

        }
    }


}
