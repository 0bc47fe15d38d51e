/*
 * Callbacks through which StudyDraft reports the selected item, the item list, index moves and
 * index status codes.
 */
package app.capture;

import com.brilator.app.ui.views.measures.shapes.MediaItem;

import java.util.List;

public interface StudyDraftListener {

    void onMediaItemChanged(MediaItem mediaItem);

    void onMediaItemsChanged(List<MediaItem> mediaItems);

    void onIndexSet(int index);

    void onIndexChanged(int status);
}
