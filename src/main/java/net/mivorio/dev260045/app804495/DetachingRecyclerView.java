/*
 * A RecyclerView subclass whose three constructors just pass through to RecyclerView, and which
 * clears its adapter once it leaves the window.
 */
package net.mivorio.dev260045.app804495;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Drops the adapter when detached so that it does not keep the activity alive.

public class DetachingRecyclerView extends RecyclerView {

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The second argument, true, removes and recycles the views currently shown instead of
        // keeping them for the next adapter.
        swapAdapter(null, true);
    }

}
