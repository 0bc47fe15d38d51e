/*
 * Gives the UI paged, live access to ScanRecord rows through patientDao, plus single-record
 * lookup, insert and an ID-number existence check. getPagedList() builds the paged list lazily
 * from the stored query and sort order. search() stores a new query, detaches the given owner's
 * observers from the old list and replaces it. Callers must then call getPagedList() again and
 * observe the new instance. selectById() swaps the selected LiveData in the same way.
 */
package app.viewmodel;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.brilator.app.persistence.BrilaTorDatabase;
import com.brilator.app.persistence.entity.ScanRecord;

public class ScanListViewModel extends AndroidViewModel {

    private String query;
    /**
     * Used only by the first lazy build. search() passes its sort straight through without storing
     * it here.
     */
    private ScanSortOrder sortOrder = ScanSortOrder.NONE;

    private LiveData<PagedList<ScanRecord>> pagedList;
    private LiveData<ScanRecord> selected;

    public ScanListViewModel(Application application) {
        super(application);
    }

    public boolean exists(String idNumber) {
        // True only when exactly one record has that ID number. Zero matches and two matches both
        // give false.
        return BrilaTorDatabase.getInstance(getApplication()).patientDao().countByIdNumber(idNumber) == 1;
    }

    public void selectById(long id) {
        // Replaces the LiveData rather than updating it, so observers of an earlier getSelected()
        // result see no change.
        selected = BrilaTorDatabase.getInstance(getApplication()).patientDao().observeByUid(id);
    }

    public LiveData<PagedList<ScanRecord>> getPagedList() {
        if (pagedList == null) {
            pagedList = buildPagedList(query, sortOrder);
        }
        return pagedList;
    }

    public LiveData<ScanRecord> getSelected() {
        return selected;
    }

    public void clearSelected() {
        selected = null;
    }

    public ScanRecord findById(long id) {
        return BrilaTorDatabase.getInstance(getApplication()).patientDao().findByUid(id);
    }

    private LiveData<PagedList<ScanRecord>> buildPagedList(String query, ScanSortOrder sort) {

        DataSource.Factory<Integer, ScanRecord> factory;

        // default sits beside NONE, so any value not listed falls back to loadAllPatients(), which ignores
        // the query.
        switch (sort) {
            case NAME:
                factory = BrilaTorDatabase.getInstance(getApplication()).patientDao().searchByName(query);
                break;
            case ID:
                factory = BrilaTorDatabase.getInstance(getApplication()).patientDao().searchByIdNumber(query);
                break;
            default:
            case NONE:
                factory = BrilaTorDatabase.getInstance(getApplication()).patientDao().loadAllPatients();
                break;
        }
        // Pages hold 20 rows with 20 more prefetched. Placeholders are enabled, so the list size
        // is known up front and rows not yet loaded appear as null.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setPrefetchDistance(20)
                .setEnablePlaceholders(true)
                .build();

        LivePagedListBuilder<Integer, ScanRecord> builder =
                new LivePagedListBuilder<>(factory, config);
        // Loading begins at position 0, the top of the result.
        builder.setInitialLoadKey(0);
        return builder.build();
    }

    public void search(LifecycleOwner lifecycle, String query, ScanSortOrder sort) {
        this.query = query;
        if (pagedList != null) {
            // Only observers tied to the given owner are removed. Observers from any other owner
            // stay on the discarded list.
            pagedList.removeObservers(lifecycle);
        }
        pagedList = buildPagedList(query, sort);
    }

    public long insert(ScanRecord record) {
        return BrilaTorDatabase.getInstance(getApplication()).patientDao().insert(record);
    }

    public enum ScanSortOrder {
        NAME,
        ID,
        NONE
    }
}
