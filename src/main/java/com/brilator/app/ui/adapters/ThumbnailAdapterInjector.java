/*
 * Sets the package-private draft field of a ThumbnailAdapter, which is why it lives in the same
 * package.
 */
package com.brilator.app.ui.adapters;

import app.capture.StudyDraft;

public final class ThumbnailAdapterInjector {
    public static void injectDraft(ThumbnailAdapter instance, StudyDraft draft) {
        instance.draft = draft;
    }
}
