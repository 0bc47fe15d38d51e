/*
 * Creates ThumbnailAdapter instances for Dagger; each get() call builds a new adapter, which
 * injects its own draft in its constructor.
 */
package com.brilator.app.ui.adapters;

public final class ThumbnailAdapterFactory implements dagger.internal.Factory<ThumbnailAdapter> {
    public static ThumbnailAdapter newThumbnailAdapter() {
        return new ThumbnailAdapter();
    }

    @Override
    public ThumbnailAdapter get() {
        return newThumbnailAdapter();
    }
}
