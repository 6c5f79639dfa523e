/*
 * Adds no behaviour to AppCompatTextView. It only supplies the two constructors used when a layout
 * inflates it.
 */
package com.elvotra.siju;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class PlainTextView extends AppCompatTextView {
   public PlainTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public PlainTextView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }
}
