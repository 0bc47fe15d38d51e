/*
 * Fills StudyListFragment's three @BindView fields from the inflated layout;
 * findRequiredViewAsType throws IllegalStateException when an id is missing or the view has the
 * wrong type.
 */
package com.brilator.app.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brilator.app.R;
import com.brilator.app.ui.views.text.PrefixTextView;

public class StudyListFragment_ViewBinding implements Unbinder {
    /**
     * Runs from the ButterKnife.bind call in onCreateView; the quoted field names are used only in
     * error messages.
     */
    public StudyListFragment_ViewBinding(StudyListFragment target, View source) {
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.patientRecyclerView, "field 'recyclerView'", RecyclerView.class);
        target.searchTermText = Utils.findRequiredViewAsType(source, R.id.searchTerm, "field 'searchTermText'", PrefixTextView.class);
        target.searchFilterText = Utils.findRequiredViewAsType(source, R.id.searchFilter, "field 'searchFilterText'", PrefixTextView.class);
    }

    @Override
    public void unbind() {}
}
