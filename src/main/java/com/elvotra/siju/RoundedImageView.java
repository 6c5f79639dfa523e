/*
 * Draws images clipped to a rounded rectangle. Each onDraw clips the canvas to the view's bounds
 * with fixed corner radii, then lets the superclass draw inside that clip.
 */
package com.elvotra.siju;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RoundedImageView extends AppCompatImageView {
   public RoundedImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @Override
   @SuppressLint("DrawAllocation")
   protected void onDraw(Canvas canvas) {
      Path clipPath = new Path();
      RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
      // The 18 radius is in raw pixels, not dp, so corners look smaller on denser screens.
      clipPath.addRoundRect(rect, 18.0f, 18.0f, Path.Direction.CW);
      canvas.clipPath(clipPath);
      super.onDraw(canvas);
   }
}
