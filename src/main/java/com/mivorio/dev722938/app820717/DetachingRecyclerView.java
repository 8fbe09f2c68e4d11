package com.mivorio.dev722938.app820717;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches its adapter when it is detached from the window.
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

    /**
     * The parent's detach runs first, then the adapter is dropped, so a reattached view shows
     * nothing until an adapter is set again; true also recycles current item views.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // allow the adapter to be garbage collected if
        // there is nothing else holding a strong reference to it
        swapAdapter(null, true);
    }
}
