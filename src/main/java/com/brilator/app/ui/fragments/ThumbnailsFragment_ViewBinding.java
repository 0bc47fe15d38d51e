package com.brilator.app.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brilator.app.R;

/**
 * ButterKnife binding for {@link ThumbnailsFragment}: binds the thumbnail
 * {@link RecyclerView}.
 */
public class ThumbnailsFragment_ViewBinding implements Unbinder {
    /**
     * Binds {@code target} to the fragment's root {@code view}.
     */
    public ThumbnailsFragment_ViewBinding(ThumbnailsFragment target, View view) {
        // This mirrors the @BindView on thumbnailRecyclerView. The id and type must match the
        // fragment and its layout.
        target.thumbnailRecyclerView = Utils.findRequiredViewAsType(view, R.id.thumbnailRecyclerView, "field 'thumbnailRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
    }
}
