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

    public List<ScanConfig> getPage(int patientId) {
        return BrilaTorDatabase.getInstance(getApplication()).presetDao().findByProbeType(patientId);
    }

    public long insert(ScanConfig scan) {
        return BrilaTorDatabase.getInstance(getApplication()).presetDao().insert(scan);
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

    /**
     * Stores a one-time lookup rather than LiveData, so later changes to the row are not
     * reflected. It stays null until called, or after clearCurrent().
     */
    public void selectById(long scanId) {
        current = BrilaTorDatabase.getInstance(getApplication()).presetDao().findByUid(scanId);
    }

    /**
     * The delete runs on a background AsyncTask, so this returns before the row is gone.
     */
    public void delete(ScanConfig config) {
        new DeleteTask(BrilaTorDatabase.getInstance(getApplication())).execute(config);
    }

    private static class DeleteTask extends AsyncTask<ScanConfig, Void, Void> {
        private BrilaTorDatabase database;

        DeleteTask(BrilaTorDatabase database) {
            this.database = database;
        }

        /**
         * Only the first argument is deleted. delete() always passes exactly one config.
         */
        @Override
        protected Void doInBackground(ScanConfig... dicomSeries) {
            database.presetDao().delete(dicomSeries[0]);
            return null;
        }
    }
}
