package app.viewmodel;

import a.m.d_2;
import a.m.e_2;
import a.m.g;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.brilator.app.persistence.BrilaTorDatabase;
import com.brilator.app.persistence.entity.ScanRecord;

/**
 * Holds the search query and one paged list at a time. The list is rebuilt only by search(), so
 * observers must re-read getPagedList() after each search.
 */
public class ScanListViewModel extends AndroidViewModel {

    private String query;
    private ScanSortOrder sortOrder = ScanSortOrder.NONE;

    private LiveData<g<ScanRecord>> pagedList;
    private LiveData<ScanRecord> selected;

    public ScanListViewModel(Application application) {
        super(application);
    }

    /**
     * Returns true only when exactly one row matches. Zero matches or duplicates both give false.
     */
    public boolean exists(String id) {
        return BrilaTorDatabase.getInstance(getApplication()).patientDao().count(id) == 1;
    }

    /**
     * Replaces the LiveData instance, so observers of the previous one keep watching the old id.
     */
    public void selectById(long id) {
        selected = BrilaTorDatabase.getInstance(getApplication()).patientDao().observeById(id);
    }

    /**
     * Built lazily on first call with the stored query and sort order. Later calls return the same
     * instance until search() replaces it.
     */
    public LiveData<g<ScanRecord>> getPagedList() {
        if (pagedList == null) {
            pagedList = buildPagedList(query, sortOrder);
        }
        return pagedList;
    }

    /**
     * Null before selectById() and after clearSelected().
     */
    public LiveData<ScanRecord> getSelected() {
        return selected;
    }

    public void clearSelected() {
        selected = null;
    }

    public ScanRecord findById(long id) {
        return BrilaTorDatabase.getInstance(getApplication()).patientDao().findById(id);
    }

    private LiveData<g<ScanRecord>> buildPagedList(String query, ScanSortOrder sort) {

        d_2.a_2<Integer, ScanRecord> factory;

        // default sits beside NONE, so any value not listed falls back to pageAll(), which ignores
        // the query.
        switch (sort) {
            case NAME:
                factory = BrilaTorDatabase.getInstance(getApplication()).patientDao().pageByName(query);
                break;
            case ID:
                factory = BrilaTorDatabase.getInstance(getApplication()).patientDao().pageById(query);
                break;
            default:
            case NONE:
                factory = BrilaTorDatabase.getInstance(getApplication()).patientDao().pageAll();
                break;
        }
        g.f config = new g.f.a_2()
                .a(20)
                .b(20)
                .a(true)
                .a();

        e_2<Integer, ScanRecord> builder =
                new e_2<>(factory, config);
        builder.a(0);
        return builder.a();
    }

    /**
     * The sort argument is used only for this build and the sortOrder field is left unchanged.
     * Only observers owned by the given lifecycle are removed from the old list.
     */
    public void search(LifecycleOwner lifecycle, String query, ScanSortOrder sort) {
        this.query = query;
        if (pagedList != null) {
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
