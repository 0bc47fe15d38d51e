/*
 * Serves paged, live lists of RecordBundle rows from studyDao, filtered by a stored name or date,
 * and also looks up and inserts FileRecord studies. Each search method stores its own filter and
 * detaches the given owner's observers from the old list. It then builds a new list using the sort
 * order passed in, while the other filter keeps its last value. getPagedList() builds lazily from
 * the sortOrder field, which stays NONE because nothing assigns it. Callers must fetch and observe
 * the replacement list after each search.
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
import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.RecordBundle;
import com.brilator.app.persistence.util.DateUtils;

import java.util.Date;

public class SessionViewModel extends AndroidViewModel {

    private String name;
    private Date date;
    private SessionSortOrder sortOrder = SessionSortOrder.NONE;

    private LiveData<PagedList<RecordBundle>> pagedList;
    private FileRecord current;

    public SessionViewModel(Application application) {
        super(application);
    }

    public void selectById(long id) {
        current = BrilaTorDatabase.getInstance(getApplication()).studyDao().findByUid(id);
    }

    public FileRecord getCurrent() {
        return current;
    }

    public LiveData<PagedList<RecordBundle>> getPagedList() {
        if (pagedList == null) {
            pagedList = buildPagedList(sortOrder);
        }
        return pagedList;
    }

    private LiveData<PagedList<RecordBundle>> buildPagedList(SessionSortOrder sort) {

        DataSource.Factory<Integer, RecordBundle> factory;

        switch (sort) {
            case NAME:
                // If searchByName() was never called, name is still null here.
                factory = BrilaTorDatabase.getInstance(getApplication()).studyDao().searchByName(name);
                break;
            case DATE:
                // The date is formatted through DateUtils before the query. If searchByDate() was
                // never called, null is what gets formatted.
                factory = BrilaTorDatabase.getInstance(getApplication()).studyDao().searchByDate(DateUtils.formatDate(date));
                break;
            // default shares the NONE branch, so any unlisted value loads studies with the stored
            // name and date ignored.
            default:
            case NONE:
                factory = BrilaTorDatabase.getInstance(getApplication()).studyDao().loadAllStudies();
                break;
        }
        // Same paging setup as the scan list: 20-row pages, 20 rows prefetched, and null
        // placeholders for rows not yet loaded.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setPrefetchDistance(20)
                .setEnablePlaceholders(true)
                .build();

        LivePagedListBuilder<Integer, RecordBundle> builder =
                new LivePagedListBuilder<>(factory, config);
        builder.setInitialLoadKey(0);
        return builder.build();
    }

    public void searchByName(LifecycleOwner lifecycle, String name, SessionSortOrder sortOrder) {
        this.name = name;
        // Only observers tied to this owner are detached. Any other owner keeps observing the
        // discarded list.
        if (pagedList != null) {
            pagedList.removeObservers(lifecycle);
        }
        pagedList = buildPagedList(sortOrder);
    }

    public void searchByDate(LifecycleOwner lifecycle, Date date, SessionSortOrder sortOrder) {
        this.date = date;
        // Identical to searchByName() except for which filter field is stored.
        if (pagedList != null) {
            pagedList.removeObservers(lifecycle);
        }
        pagedList = buildPagedList(sortOrder);
    }

    public long insert(FileRecord study) {
        return BrilaTorDatabase.getInstance(getApplication()).studyDao().insert(study);
    }

    public enum SessionSortOrder {
        NAME,
        DATE,
        NONE
    }
}
