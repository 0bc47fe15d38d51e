/*
 * Provides ScanConfig presets through presetDao: lookup by probe type or ID, live observation of
 * all presets, insert, and deletion run in an AsyncTask. One preset can be held as current.
 * selectById() loads it synchronously on the calling thread, and clearCurrent() drops it.
 */
package app.viewmodel;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.brilator.app.persistence.BrilaTorDatabase;
import com.brilator.app.persistence.entity.ScanConfig;

import java.util.List;

public class ScanViewModel extends AndroidViewModel {

    private ScanConfig current;

    public ScanViewModel(Application application) {
        super(application);
    }

    public List<ScanConfig> findByProbeType(int probeType) {
        return BrilaTorDatabase.getInstance(getApplication()).presetDao().findByProbeType(probeType);
    }

    public long insert(ScanConfig preset) {
        return BrilaTorDatabase.getInstance(getApplication()).presetDao().insert(preset);
    }

    public LiveData<List<ScanConfig>> observeAll() {
        return BrilaTorDatabase.getInstance(getApplication()).presetDao().observeAll();
    }

    public ScanConfig getCurrent() {
        return current;
    }

    public void clearCurrent() {
        current = null;
    }

    public void selectById(long presetId) {
        current = BrilaTorDatabase.getInstance(getApplication()).presetDao().findByUid(presetId);
    }

    public void delete(ScanConfig config) {
        // Returns before the delete runs. The task keeps a reference to the database instance
        // rather than to this view model.
        new DeleteTask(BrilaTorDatabase.getInstance(getApplication())).execute(config);
    }

    private static class DeleteTask extends AsyncTask<ScanConfig, Void, Void> {
        private BrilaTorDatabase database;

        DeleteTask(BrilaTorDatabase database) {
            this.database = database;
        }

        @Override
        protected Void doInBackground(ScanConfig... presets) {
            // Only the first argument is deleted. delete() above always passes exactly one config.
            database.presetDao().delete(presets[0]);
            return null;
        }
    }
}
