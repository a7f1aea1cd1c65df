/*
 * A LinearLayout that fades itself out on request and then becomes GONE, with the fade length
 * taken from an XML attribute (300 ms when absent). The animating flag blocks a second fade until
 * the end callback clears it and hides the view. Only the visibility is carried across
 * instance-state save and restore, so a panel that finished fading stays hidden after recreation.
 */
package com.obmeren.badshahheartless;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
   private int duration;
   /**
    * True from the start of fadeOut until onAnimationEnd, so the shared animation is not restarted
    * mid-fade.
    */
   private boolean animating;
   private Animation fadeAnimation;
   Animation.AnimationListener animationListener;

   public SlidingPanel(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
      this.duration = 300;
      this.animating = false;
      this.fadeAnimation = null;
      // Hiding happens only at the end, so the panel stays visible while it fades.
      this.animationListener = new Animation.AnimationListener() {
         @Override
         public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
            SlidingPanel.this.animating = false;
         }

         @Override
         public final void onAnimationRepeat(Animation animation) {
         }

         @Override
         public final void onAnimationStart(Animation animation) {
         }
      };

      TypedArray a = context.obtainStyledAttributes(attributeSet, ViewAttrs.Styleable.SlidingPanel,
              0, 0);
      // Attribute index 0 of the styleable; a layout without it keeps the 300 ms default.
      this.duration = a.getInt(0, 300);
      a.recycle();
      this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
   }

   /** Starts the fade; the panel is gone once it ends. */
   public void fadeOut() {
      if (this.animating) return;
      this.animating = true;
      // Duration and listener are set on each call because the one loaded animation object is
      // reused.
      this.fadeAnimation.setDuration(this.duration);
      this.fadeAnimation.setAnimationListener(this.animationListener);
      this.startAnimation(this.fadeAnimation);
   }

   @Override
   protected Parcelable onSaveInstanceState() {
      SavedState state = new SavedState(super.onSaveInstanceState());
      state.visibility = this.getVisibility();
      return state;
   }

   @Override
   protected void onRestoreInstanceState(Parcelable state) {
      // Expects the SavedState built by onSaveInstanceState; the superclass gets back its own
      // nested state.
      SavedState saved = (SavedState) state;
      super.onRestoreInstanceState(saved.getSuperState());
      this.setVisibility(saved.visibility);
   }

   static class SavedState extends View.BaseSavedState {

      SavedState(Parcelable superState) {
         super(superState);
      }

      private SavedState(Parcel parcel) {
         super(parcel);
         this.visibility = parcel.readInt();
      }

     int visibility;

      SavedState(Parcel parcel, byte b) {
         this(parcel);
      }

      @Override
      public void writeToParcel(Parcel parcel, int i) {
         // Visibility is written after the parent's fields, the same order the parcel constructor
         // reads them back.
         super.writeToParcel(parcel, i);
         parcel.writeInt(this.visibility);
      }

      public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
         @Override
         public final Object createFromParcel(Parcel parcel) {
            // The byte-tagged constructor only forwards to the private parcel constructor.
            return new SavedState(parcel, (byte) 0);
         }

         @Override
         public final Object[] newArray(int i) {
            return new SavedState[i];
         }
      };
   }
}
