/*
 * An ImageView that tints its drawable from a color or color state list given in XML, drawing with
 * SRC_IN so the tint replaces the image colors while keeping its shape. The color is re-picked
 * from the list whenever the drawable state changes, such as pressed or focused, but only for
 * lists that vary by state.
 */
package com.obmeren.badshahheartless;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
   private ColorStateList tintList = null;
   private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

   public TintableImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.loadTint(context, attrs, 0);
   }

   public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.loadTint(context, attrs, defStyle);
   }

   private void applyTint() {
      // States the list does not cover draw transparent.
      if (this.tintList != null) this.setColorFilter(
              this.tintList.getColorForState(this.getDrawableState(), Color.TRANSPARENT),
              this.tintMode);
   }

   private void loadTint(Context context, AttributeSet attrs, int defStyle) {
      if (context != null) {
         // A missing resource aborts loading and leaves tintList null, so the image draws
         // untinted.
         try {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                    context, attrs, ViewAttrs.Styleable.TintableImageView, defStyle, 0);
            // A resource reference is preferred and resolved through AppCompatResources; otherwise
            // a literal color is read from the same attribute.
            int colorListId = a.getResourceId(0, 0);
            this.tintList = colorListId != 0
                    ? AppCompatResources.getColorStateList(context, colorListId) : a.getColorStateList(0);
            a.recycle();
            this.applyTint();
         } catch (Resources.NotFoundException e) {
         }
      }
   }

   @Override protected void drawableStateChanged() {
      super.drawableStateChanged();
      // A non-stateful list gives one color, already applied in loadTint.
      if (this.tintList != null && this.tintList.isStateful())
         this.applyTint(); }
}
