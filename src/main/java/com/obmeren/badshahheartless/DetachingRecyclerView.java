/*
 * RecyclerView that releases its adapter when detached from the window; the three constructors
 * only pass their arguments through to RecyclerView.
 */
package com.obmeren.badshahheartless;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {

        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Passing true removes and recycles the existing item views as the adapter is swapped for
        // null.
        swapAdapter(null, true); // drop the adapter once the view leaves the window
    }
}
