/*
 * Shows patient scan records in a paged, searchable list and sends the chosen record back to the
 * previous screen. Once the activity exists, the fragment gets the activity-scoped
 * ScanListViewModel and runs an unfiltered search, then setupList connects the adapter to the view
 * model's paged list. Every later search, whether from the toolbar SearchView or the sort popup,
 * repeats that search-then-setupList pair. searchQuery and filterType keep the last submitted
 * query and sort order, so changing one reuses the other.
 */
package com.brilator.app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;
import app.viewmodel.ScanListViewModel;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.persistence.entity.ScanRecord;
import com.brilator.app.ui.adapters.PatientAdapter;
import com.brilator.app.ui.views.text.PrefixTextView;

import java.util.Objects;

/**
 * Lists patient records and lets the user search and re-sort them. Tapping a row selects that
 * record's id in the view model and asks the host to go back. The host context must implement
 * ToolbarHost, or attaching throws.
 */
public class PatientListFragment extends Fragment implements View.OnClickListener {

    public static String fragmentTag = "patient_list_fragment_tag";

    /**
     * Set by ButterKnife.bind in onCreateView and null before it.
     */
    @BindView(R.id.patientRecyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.searchTerm)
    PrefixTextView searchTermText;
    @BindView(R.id.searchFilter)
    PrefixTextView searchFilterText;

    /**
     * Host context saved in onAttach and used to build the sort popup.
     */
    private Context context;
    private PatientAdapter adapter;
    private ScanListViewModel viewModel;
    private ToolbarHost callbacks;
    /**
     * Last submitted query, null until one is submitted. Later sort changes search with it again.
     */
    private String searchQuery;
    /**
     * Starts as NAME while the first search uses NONE. So choosing Name first in the popup does
     * nothing, but choosing ID switches the order.
     */
    private ScanListViewModel.ScanSortOrder filterType = ScanListViewModel.ScanSortOrder.NAME;

    /**
     * Registers the adapter's submitList as an observer of the view model's paged list, tied to
     * this fragment's lifecycle, then attaches the adapter with a vertical layout. It needs
     * viewModel, adapter and the bound recyclerView, so every caller runs it after a search.
     */
    private void setupList() {
        viewModel.getPagedList().observe(this, adapter::submitList);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host makes onResume skip the toolbar calls while the fragment is detached.
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and toolbar are set on every resume, so returning from another screen restores
        // them.
        if (callbacks != null) {
            callbacks.setTitle(R.string.patient_list);
            callbacks.showToolbar();
        }
    }

    @Override
    public void onClick(View v) {
        // Rows are recognised by their ScanRecord tag. A click on a view with any other tag, or
        // with none, is ignored.
        if (v.getTag() instanceof ScanRecord) {
            ScanRecord record = (ScanRecord) v.getTag();
            // The selection is kept in the activity-scoped view model, so it outlives this
            // fragment after it navigates back.
            viewModel.selectById(record.getId());

            // Navigation happens only if the host activity implements NavigationListener.
            // Otherwise the record is selected and the list stays on screen.
            if (getActivity() instanceof NavigationListener) {
                ((NavigationListener) getActivity()).onNavigate(Screen.GO_BACK, false, false);
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyApplication.getComponent().inject(this);

        // requireNonNull throws here if getActivity() returns null.
        viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(ScanListViewModel.class);
        adapter = new PatientAdapter(this);
        // Starts with no query and no sort order, before setupList hooks the adapter to the paged
        // list.
        viewModel.search(this, null, ScanListViewModel.ScanSortOrder.NONE);


        setupList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the toolbar menu that holds search and sorting is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_list, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_menu_patient_list, menu);

        final MenuItem searchViewItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchViewItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Iconifying and collapsing the action view hides the search field once a query is
                // sent.
                if (!searchView.isIconified())
                    searchView.setIconified(true);

                searchViewItem.collapseActionView();
                searchQuery = query;

                searchTermText.setPrefixedText(query);
                viewModel.search(PatientListFragment.this, query, filterType);

                setupList();
                // Returning false leaves the SearchView's default submit action in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter the list. Only a submitted query starts a search.
                return false;
            }
        });
        // Each time the search view is attached to the window, the label and the list reset to no
        // query and no order. searchQuery and filterType are not reset here, so a later sort
        // choice reuses the last submitted query.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                searchTermText.setPrefixedText(R.string.none);
                viewModel.search(PatientListFragment.this, null, ScanListViewModel.ScanSortOrder.NONE);
                setupList();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // The popup is anchored to the filter action's view, looked up in the activity, and is
            // built with the context saved in onAttach.
            PopupMenu popup = new PopupMenu(context, Objects.requireNonNull(getActivity()).findViewById(R.id.action_filter), 0);
            popup.getMenuInflater().inflate(R.menu.patient_list_filter_popup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(item1 -> {
                switch (item1.getItemId()) {
                    // Each case acts only when the order actually changes. It updates the label,
                    // reruns the search with the last submitted query (null if none) and rehooks
                    // the list.
                    case R.id.filter_name:
                        if (filterType != ScanListViewModel.ScanSortOrder.NAME) {
                            filterType = ScanListViewModel.ScanSortOrder.NAME;

                            searchFilterText.setPrefixedText(R.string.name);
                            viewModel.search(this, searchQuery, filterType);
                            setupList();
                        }
                        break;
                    case R.id.filter_id:
                        if (filterType != ScanListViewModel.ScanSortOrder.ID) {
                            filterType = ScanListViewModel.ScanSortOrder.ID;
                            searchFilterText.setPrefixedText(R.string.id);

                            viewModel.search(this, searchQuery, filterType);
                            setupList();
                        }
                        break;
                }
                return true;
            });
            popup.show();
        }
        // Returns true for every menu item, including items other than the filter action.
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the cast fails, it is rethrown with the host named in the message. context is
            // stored only when the host implements ToolbarHost.
            callbacks = (ToolbarHost) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement eventFragmentCallbacks");
        }
    }
}
