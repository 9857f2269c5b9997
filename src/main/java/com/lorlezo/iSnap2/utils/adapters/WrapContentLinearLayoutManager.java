package com.lorlezo.iSnap2.utils.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlezo.iSnap2.utils.Logging;

/**
 * Vertical LinearLayoutManager that survives the "Inconsistency detected" IndexOutOfBoundsException
 * RecyclerView throws while laying out when the adapter data changed without a matching notify
 * call. The layout is skipped for that pass and the next pass shows the current data.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    private static final String LOG_TAG = "WrapContentLinearLayoutManager";

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logging.error(LOG_TAG, "Inconsistent adapter data while laying out children.", e);
        }
    }
}
