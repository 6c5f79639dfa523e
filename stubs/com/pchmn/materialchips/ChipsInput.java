// Stand-in for the unserved MaterialChipsInput library (com.pchmn.materialchips): an input that
// shows the selected chips in a row above a text field. Listeners hear of added and removed chips
// and of the typed text. Tapping a chip opens its detailed view (label, info and a remove button)
// when detailed chips are shown, and removes it otherwise. Focus changes of the text field are
// passed to the focus listener set on this view. Written from the app's calls only.
package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChipsInput extends LinearLayout {

    public interface ChipsListener {
        /** newSize is the number of selected chips after the change. */
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        void onTextChanged(CharSequence text);
    }

    private final List<ChipInterface> selectedChips = new ArrayList<>();
    private final List<ChipsListener> listeners = new ArrayList<>();
    private final Map<ChipInterface, View> chipViews = new HashMap<>();
    private final Map<ChipInterface, ViewGroup> detailedViews = new HashMap<>();
    private final LinearLayout chipsRow;
    private final EditText editText;
    private boolean showChipDetailed = true;

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        chipsRow = new LinearLayout(context);
        chipsRow.setOrientation(HORIZONTAL);
        scroll.addView(chipsRow);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (ChipsListener listener : new ArrayList<>(listeners))
                    listener.onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            OnFocusChangeListener listener = getOnFocusChangeListener();
            if (listener != null)
                listener.onFocusChange(this, hasFocus);
        });
    }

    public void setShowChipDetailed(boolean showChipDetailed) {
        this.showChipDetailed = showChipDetailed;
    }

    public void addChipsListener(ChipsListener listener) {
        listeners.add(listener);
    }

    /** Selects the chip, shows it in the row and clears the typed text. */
    public void addChip(ChipInterface chip) {
        selectedChips.add(chip);
        // Each chip shows only its label as plain text, and its avatar URI is never read, whereas
        // the library's chips can also draw an avatar icon.
        TextView chipView = new TextView(getContext());
        chipView.setText(chip.getLabel());
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        chipView.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.LTGRAY);
        background.setCornerRadius(pad * 2);
        chipView.setBackground(background);
        chipView.setOnClickListener(v -> {
            if (showChipDetailed) {
                ViewGroup detailed = getDetailedChipView(chip);
                if (detailed.getParent() == null)
                    addView(detailed, 1);
                else
                    removeView(detailed);
            } else {
                removeChip(chip);
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        chipsRow.addView(chipView, params);
        chipViews.put(chip, chipView);
        editText.setText("");
        for (ChipsListener listener : new ArrayList<>(listeners))
            listener.onChipAdded(chip, selectedChips.size());
    }

    private void removeChip(ChipInterface chip) {
        if (!selectedChips.remove(chip))
            return;
        chipsRow.removeView(chipViews.remove(chip));
        ViewGroup detailed = detailedViews.get(chip);
        if (detailed != null && detailed.getParent() != null)
            removeView(detailed);
        for (ChipsListener listener : new ArrayList<>(listeners))
            listener.onChipRemoved(chip, selectedChips.size());
        detailedViews.remove(chip);
    }

    /** The chip's detailed view: its label, its info and a button that removes the chip. */
    public ViewGroup getDetailedChipView(ChipInterface chip) {
        ViewGroup detailed = detailedViews.get(chip);
        if (detailed == null) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(VERTICAL);
            TextView label = new TextView(getContext());
            label.setText(chip.getLabel());
            layout.addView(label);
            if (chip.getInfo() != null) {
                TextView info = new TextView(getContext());
                info.setText(chip.getInfo());
                layout.addView(info);
            }
            TextView remove = new TextView(getContext());
            remove.setText("\u2715");
            remove.setOnClickListener(v -> removeChip(chip));
            layout.addView(remove);
            detailedViews.put(chip, layout);
            detailed = layout;
        }
        return detailed;
    }

    public List<ChipInterface> getSelectedChipList() {
        return selectedChips;
    }

    public EditText getEditText() {
        return editText;
    }
}
