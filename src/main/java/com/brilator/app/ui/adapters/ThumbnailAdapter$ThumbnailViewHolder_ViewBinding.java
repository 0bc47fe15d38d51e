/*
 * Fills the four view fields of a ThumbnailViewHolder from a row view, looking each one up by id
 * and casting it to the field's declared type. Utils.findRequiredViewAsType throws when an id is
 * missing or the view has another type, and the quoted string names the field in that error.
 * unbind() does nothing, so the holder keeps its views.
 */
package com.brilator.app.ui.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brilator.app.R;

public class ThumbnailAdapter$ThumbnailViewHolder_ViewBinding implements Unbinder {
    public ThumbnailAdapter$ThumbnailViewHolder_ViewBinding(ThumbnailAdapter.ThumbnailViewHolder holder, View view) {
        holder.thumbnailImageView = Utils.findRequiredViewAsType(view, R.id.thumbnailImageView, "field 'thumbnailImageView'", ImageView.class);
        holder.deleteButton = Utils.findRequiredViewAsType(view, R.id.deleteButtonThumbnail, "field 'deleteButton'", ImageButton.class);
        holder.typeImage = Utils.findRequiredViewAsType(view, R.id.typeImage, "field 'typeImage'", ImageView.class);
        holder.container = Utils.findRequiredViewAsType(view, R.id.thumbContainer, "field 'container'", ConstraintLayout.class);
    }

    @Override
    public void unbind() {
    }
}
