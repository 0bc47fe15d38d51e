/*
 * Shows the media items of the injected StudyDraft as a list of thumbnails. Each row loads the
 * item's playable URI with Glide. Image items get a snapshot icon, and all other types get a cine
 * icon. The row whose index equals the draft's selected index gets a framed background. A tap
 * selects the item through selectItem, which refreshes the affected rows and tells the draft. The
 * delete button asks the draft to remove the item, and the adapter itself never removes entries
 * from its list.
 */
package com.brilator.app.ui.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.capture.StudyDraft;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.ui.views.measures.shapes.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

    /**
     * Package-private so that ThumbnailAdapterInjector can set it; the constructor reads isDirty
     * right after the inject call, so the field must be set by then.
     */
    StudyDraft draft;

    /**
     * Fixed at construction from the draft's state: deletion is on when the draft is dirty or
     * read-only, and stays that way for the adapter's life.
     */
    private final boolean deleteEnabled;
    private List<MediaItem> items;
    /**
     * -1 means nothing has been selected yet.
     */
    private int selectedPosition;

    public ThumbnailAdapter() {
        this.selectedPosition = -1;
        MyApplication.getComponent().inject(this);
        this.deleteEnabled = draft.isDirty() || draft.isReadOnly();
        this.items = new ArrayList();
    }

    public void setItems(List<MediaItem> items) {
        // The caller's list is kept by reference, so later changes to it show up here after a
        // notify call.
        this.items = items;
        int old = selectedPosition;
        // Items that can be deleted are not preselected
        if (this.items.size() > 0 && !deleteEnabled) {
            selectedPosition = 0;
        }
        notifyItemChanged(old);
        notifyDataSetChanged();
    }

    public void selectItem(int i) {
        int old = selectedPosition;
        selectedPosition = i;
        notifyItemChanged(old);
        notifyItemChanged(selectedPosition);
        // The draft receives the new index, and onBindViewHolder reads the highlight from
        // draft.getSelectedIndex(), so the frame follows the draft rather than selectedPosition.
        draft.selectMediaItem(selectedPosition);
    }

    public void refreshItemAt(int index) {
        notifyItemChanged(index);
        notifyDataSetChanged();
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.thumbnail_item, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ThumbnailViewHolder holder, final int position) {
        MediaItem image = items.get(position);
        Uri uri = image.getPlayableUri();
        Glide.with(holder.itemView.getContext())
                .load(uri)
                .into(holder.thumbnailImageView);
        // For example, when draft.getSelectedIndex() returns 2, only the row at position 2 gets
        // the rect background; resource 0 removes the background, so a recycled row loses an old
        // frame.
        if (draft.getSelectedIndex() == position) {
            holder.container.setBackgroundResource(R.drawable.rect);
        } else {
            holder.container.setBackgroundResource(0);
        }
        if (image.getType() == MediaItem.MediaType.IMAGE) {
            holder.typeImage.setImageResource(R.drawable.ic_snapshot_grey);
        } else {
            holder.typeImage.setImageResource(R.drawable.ic_cine_grey);
        }
        if (deleteEnabled) {
            // A new listener is set on every bind; getAdapterPosition is read at click time, so it
            // gives the row's current index even if rows moved after binding.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mediaIndex = holder.getAdapterPosition();
                    draft.deleteMediaItem(mediaIndex);
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than using the bound position, for the same reason as
                // the delete button.
                int position = holder.getAdapterPosition();
                selectItem(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.thumbnailImageView)
        ImageView thumbnailImageView;

        @BindView(R.id.deleteButtonThumbnail)
        ImageButton deleteButton;

        @BindView(R.id.typeImage)
        ImageView typeImage;

        @BindView(R.id.thumbContainer)
        ConstraintLayout container;


        ThumbnailViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
