/*
 * Makes a RecyclerView drop its adapter each time it leaves the window, so the adapter and its
 * bound views are no longer held by this view. The constructors only pass their arguments on to
 * RecyclerView.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that sets the adapter to null upon detachment.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views along with the adapter. If the
        // view is attached again, it shows nothing until an adapter is set again.
        swapAdapter(null,true);
    }
}
