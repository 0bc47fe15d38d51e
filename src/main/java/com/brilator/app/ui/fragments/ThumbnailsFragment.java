package com.brilator.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.capture.StudyDraft;
import app.capture.StudyDraftListener;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.ui.adapters.ThumbnailAdapter;
import com.brilator.app.ui.views.measures.shapes.MediaItem;

import java.util.List;

/**
 * Shows the study's images as thumbnails in a {@link RecyclerView} backed by a
 * {@link ThumbnailAdapter}.
 */
public class ThumbnailsFragment extends Fragment implements StudyDraftListener {

    /**
     * This is null until onActivityCreated() runs. onStart() hands it to studyDraft, and the
     * callbacks and resetSelection use it, so onActivityCreated() must run before any of them.
     */
    private ThumbnailAdapter thumbnailAdapter;

    @BindView(R.id.thumbnailRecyclerView)
    RecyclerView thumbnailRecyclerView;

    /**
     * This is set through ThumbnailsFragmentInjector. It must be set before onStart() registers with it.
     */
    StudyDraft studyDraft;

    /**
     * Registers {@code this} as a listener on {@code studyDraft} and hands it
     * the thumbnail adapter.
     */
    @Override
    public void onStart () {
        super.onStart();

        // Every registration here is undone in onStop(). Without that, studyDraft would keep calling
        // back into this fragment.
        this.studyDraft.addListener(this);
        this.studyDraft.setThumbnailAdapter(thumbnailAdapter);
    }

    /**
     * Unregisters from the {@code studyDraft}.
     */
    @Override
    public void onStop () {
        super.onStop();

        this.studyDraft.removeListener(this);
    }

    /**
     * Inflates {@code fragment_thumbnails} and binds the thumbnail
     * recycler via {@code ButterKnife}.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_thumbnails, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * Wires the thumbnail recycler to a fresh {@link ThumbnailAdapter}
     * and installs its item animator.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Injection comes before the adapter is built, so studyDraft is available by the time onStart()
        // passes the adapter to it.
        MyApplication.getComponent().inject(this);

        // Each call to onActivityCreated() builds a new adapter. studyDraft only learns of it the
        // next time onStart() runs.
        thumbnailAdapter = new ThumbnailAdapter();
        thumbnailRecyclerView.setAdapter(thumbnailAdapter);

        DefaultItemAnimator recyclerViewItemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder (RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        thumbnailRecyclerView.setItemAnimator(recyclerViewItemAnimator);
    }

    /**
     * This always selects the first thumbnail. What happens with an empty list is up to the
     * adapter.
     */
    void resetSelection () {
        thumbnailAdapter.selectItem(0);
    }

    /**
     * Replaces the adapter's items with {@code images}.
     */
    @Override
    public void onMediaItemsChanged (List<MediaItem> images) {
        thumbnailAdapter.setItems(images);
    }

    /**
     * Refreshes the thumbnail at the study draft's pending index, if it has one.
     */
    @Override
    public void onMediaItemChanged (MediaItem image) {
        // With no pending index, the change is ignored and no row is refreshed.
        if (studyDraft.hasPendingIndex())
          thumbnailAdapter.refreshItemAt(studyDraft.getPendingIndex());
    }

    /** Refreshes the thumbnail at {@code index}. */
    @Override
    public void onIndexSet(int index) {
        thumbnailAdapter.refreshItemAt(index);
    }

    /**
     * Index changes need no thumbnail work here. Only onIndexSet refreshes a row.
     */
    @Override
    public void onIndexChanged(int index) {
    }
}
