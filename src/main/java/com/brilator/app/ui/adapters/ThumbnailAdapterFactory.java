package com.brilator.app.ui.adapters;

/**
 * Builds a ThumbnailAdapter, whose constructor injects its own draft.
 */
public final class ThumbnailAdapterFactory implements d.a.b_2<ThumbnailAdapter> {
    public static ThumbnailAdapter newThumbnailAdapter() {
        return new ThumbnailAdapter();
    }
}
