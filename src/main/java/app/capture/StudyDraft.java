/*
 * Keeps the study being captured as a list of media items plus a Properties set that is mirrored
 * to study.xml in the draft folder of the app cache directory. Adding or removing an item updates
 * the "count" key, the numbered "N.name" slots and the per-file keys, then rewrites the file,
 * unless the draft is read-only. Listeners hear about list, selection and index changes. Saving
 * copies the draft folder into a per-patient folder on a background task and then records metrics,
 * while loading parses a study.xml on a background task into the item list. The item list, patient
 * id and version are static, so every instance shares them.
 */
package app.capture;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.device.ScanConfig;
import app.files.FileUtil;
import app.files.Logger;
import app.navigation.Orientation;
import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.ui.adapters.ThumbnailAdapter;
import com.brilator.app.ui.views.measures.shapes.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class StudyDraft {

    private static final String TAG              = StudyDraft.class.getName();

    /**
     * Listeners get this same list object, and LoadTask appends to it from its background thread.
     */
    private        static  List<MediaItem>          mediaItems   = new ArrayList<MediaItem>();
    private                Set<StudyDraftListener> listeners      = new HashSet<StudyDraftListener>();
    /**
     * Mirrors the "count" property. It is not updated while read-only, so it can differ from
     * mediaItems.size().
     */
    private                int                     mediaItemCount     = 0;
    /**
     * Static so that the static parseStudyProperties can set it. reset sets it to -1, not to this
     * initial 0.
     */
    private        static  long                    patientId      = 0;
    private                String                  referringPhysician;
    private                String                  accessionNumber;
    private                String                  studyDescription;
    private                String                  performingPhysician;
    private        final   Context                 context;
    /**
     * -1 means no selection. adjustIndicesOnRemove can also copy -2 here from pendingIndex.
     */
    public                 int                    selectedIndex  = -1;
    /**
     * Set to the selected position when a LOOP item is selected. -1 means none and -2 means the
     * pending item was deleted, and hasPendingIndex counts only values of 0 or more.
     */
    public                 int                    pendingIndex   = -1;
    /**
     * Set by setPatientId and loadDraft, and cleared by reset and setReadOnly. Adding or deleting
     * items does not set it.
     */
    private                boolean                 dirty          = false;
    /**
     * While true, item and field changes skip the property set and the file, but the in-memory
     * list still changes.
     */
    private                boolean                 readOnly       = false;
    /**
     * Written into new property sets, replaced by the value read from a loaded study, and passed
     * to the metrics on save.
     */
    private        static  int                     studyVersion   = 2;
    MetricsRecorder  metrics;

    /**
     * In-memory copy of study.xml. saveDraftFile writes the whole set, so a key left here is
     * written again on the next save.
     */
    private Properties studyProperties;
    /**
     * Must be set before a deletion that happens while an item is selected, because
     * adjustIndicesOnRemove calls it in those branches.
     */
    private ThumbnailAdapter thumbnailAdapter;

    /**
     * Receives the record after a successful copy, or null after a failed one.
     */
    private interface CompleteCallback {
        void onCompleted(FileRecord record);
    }

    /**
     * Parses on a background thread, then reports the result through onPostExecute on the main
     * thread.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Boolean> {

        private final Properties   properties;
        private final String       folder;
        private final LoadCallback callback;

        LoadTask(Properties properties, String folder, LoadCallback callback) {
            this.properties = properties;
            this.callback   = callback;
            this.folder     = folder;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return parseStudyProperties(properties, folder);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            callback.onLoaded(result);
        }
    }

    /**
     * Copies the draft folder to the destination in the background and hands the outcome to the
     * callback on the main thread.
     */
    private static class SaveTask extends AsyncTask<Void, Void, Boolean> {

        private       File             destination;
        private       File             cacheDir;
        private final FileRecord       record;
        private final CompleteCallback callback;

        SaveTask(File cacheDir, File destination, FileRecord record, CompleteCallback callback) {
            this.cacheDir = cacheDir;
            this.destination = destination;
            this.record = record;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return FileUtil.copy(cacheDir, destination);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                callback.onCompleted(this.record);
            } else {
                callback.onCompleted(null);
            }
        }
    }

    public interface SaveCallback {

        void onSaved(
                final FileRecord record
        );
    }

    public interface LoadCallback {
        void onLoaded(
                final boolean loaded
        );
    }

    /**
     * Starts with a property set that holds only the version. No file is read here.
     */
    public StudyDraft(final Context context, MetricsRecorder recorder) {

        this.context = context;
        metrics = recorder;
        studyProperties       = new Properties();
        studyProperties.setProperty("studyVersion", Integer.toString(studyVersion));
    }

    /**
     * Status codes sent: -2 when the selected item was also the pending one, or when the selection
     * falls to -1 or -2; -3 when the pending item is removed while another item stays selected.
     */
    private void notifyIndexChanged(int status) {
        for (StudyDraftListener listener: listeners) {
            listener.onIndexChanged(status);
        }
    }

    /**
     * The list is changed in every mode, but the property keys and the file only when writable.
     * Example with count 3 and index 0: slot 1 and the item's keys are removed, names 2 and 3 move
     * to slots 1 and 2, and count becomes 2.
     */
    private void removeMediaItemEntry(final int index) {

        MediaItem mediaItem = mediaItems.get(index);
        mediaItems.remove(index);

        if (!readOnly) {
            // Property slots start at 1 while list positions start at 0.
            int n = index + 1;
            String name = mediaItem.getFileName();
            studyProperties.remove(n + ".name");
            studyProperties.remove(name + ".probeName");
            studyProperties.remove(name + ".depth");
            studyProperties.remove(name + ".mmPx");
            studyProperties.remove(name + ".frequency");
            studyProperties.remove(name + ".type");
            studyProperties.remove(name + ".orientation");

            studyProperties.remove(name + ".depthString");
            studyProperties.remove(name + ".focus");
            studyProperties.remove(name + ".frameRate");

            shiftEntryNames(n + 1);

            mediaItemCount--;
            String newIndex = Integer.toString(mediaItemCount);
            studyProperties.setProperty("count", newIndex);

            saveDraftFile();
        }

        // The item's file is deleted in read-only mode too, and a failed delete is only logged.
        if (!FileUtil.deleteFile(new File(mediaItem.getUri().getPath()))) {
            Logger.logErrorMessage(TAG, "Could not delete thumbnail files");
        }
    }

    /**
     * Runs before mediaItemCount is decremented; the loop bound relies on the old count. Example
     * with count 3 and from 2: "2.name" moves to slot 1, "3.name" moves to slot 2, and slot 3 is
     * left empty. Every slot in the range must hold a name, since Properties.setProperty throws
     * NullPointerException on a null value.
     */
    private void shiftEntryNames(int from) {
        int index = from;
        while (index <= mediaItemCount) {
            String n      = studyProperties.getProperty(index + ".name");
            studyProperties.remove(index + ".name");
            studyProperties.setProperty((index - 1) + ".name", n);
            index++;
        }
    }

    // Keeps the selected and pending indices consistent after the item at the given position is removed.
    private void adjustIndicesOnRemove(final int removed) {

        // Without a selection only the pending index follows. A pending item that has been removed
        // is marked -2.
        if (selectedIndex >= 0) {
            // Removed before the selection: the selection moves down one to keep the same item,
            // for example 3 becomes 2 when 1 is removed.
            if (removed < selectedIndex) {
                selectedIndex--;
                thumbnailAdapter.selectItem(selectedIndex);
                if (removed < pendingIndex) {
                    pendingIndex--;
                } else if (removed == pendingIndex) {
                    pendingIndex = -2;
                }
            } else if (removed == selectedIndex) {
                // The selected item itself was removed. The selection takes over the pending index
                // after it is shifted, or becomes -2 when the pending item was the one removed.
                if (removed < pendingIndex) {
                    pendingIndex--;
                    selectedIndex = pendingIndex;
                    thumbnailAdapter.selectItem(selectedIndex);
                } else if (removed == pendingIndex) {
                    pendingIndex = -2;
                    selectedIndex = pendingIndex;
                    notifyIndexChanged(-2);
                } else {
                    // The pending index here is below the removed one, or -1 or -2. A negative
                    // value goes to the listeners, while a valid one is selected in the adapter.
                    selectedIndex = pendingIndex;
                    if (selectedIndex == -2 || selectedIndex == -1) {
                        notifyIndexChanged(pendingIndex);
                    } else {
                        thumbnailAdapter.selectItem(selectedIndex);
                    }
                }
            } else {
                // Removed after the selection: the selected index keeps its value and is selected
                // again in the adapter.
                thumbnailAdapter.selectItem(selectedIndex);

                if (removed < pendingIndex) {
                    pendingIndex--;
                } else if (removed == pendingIndex) {
                    pendingIndex = -2;
                    notifyIndexChanged(-3);
                }
            }
        } else if (removed < pendingIndex) {
            pendingIndex--;
        } else if (removed == pendingIndex) {
            pendingIndex = -2;
        }
    }

    /**
     * Clears the list and count but leaves selectedIndex, pendingIndex, the listeners and the file
     * on disk untouched.
     */
    private void reset() {
        studyProperties = new Properties();
        studyProperties.setProperty("studyVersion", Integer.toString(2));
        clearMediaItems();
        dirty               = false;
        readOnly            = false;
        accessionNumber     = null;
        performingPhysician = null;
        studyDescription    = null;
        referringPhysician  = null;
        patientId           = -1;
    }

    private void clearMediaItems() {
        mediaItems.clear();
        mediaItemCount  = 0;
    }

    private void loadDraftFile() {

        Properties properties = new Properties();
        try {
            properties.loadFromXML(new FileInputStream(context.getCacheDir() + "/draft/study.xml"));
            accessionNumber = properties.getProperty("accessionNumber");
            // The same key that setPerformingPhysician writes.
            performingPhysician = properties.getProperty("performsPhysician");
            studyDescription = properties.getProperty("studyDescription");
            referringPhysician = properties.getProperty("referringPhysician");
            // A missing version makes parseInt throw NumberFormatException, which is not an
            // IOException, so it leaves this method.
            studyVersion = Integer.parseInt(properties.getProperty("studyVersion"));
            // The next save rewrites the whole set, so it starts from the stored entries.
            studyProperties = properties;
            // Defaults to 0, so a draft without items restores an empty count.
            mediaItemCount = Integer.parseInt(properties.getProperty("count", "0"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void notifyMediaItemsChanged() {
        for (StudyDraftListener listener: listeners) {
            listener.onMediaItemsChanged(mediaItems);
        }
    }

    /**
     * The old file is deleted first. If that delete fails, nothing is written and the old contents
     * stay. A missing draft folder makes the stream throw, and that is only logged.
     */
    private void saveDraftFile() {
        try {
            File file = new File(context.getCacheDir() + "/draft/study.xml");
            boolean canWrite = true;
            if (file.exists()) {
                canWrite = FileUtil.deleteFile(file);
            }
            if (canWrite) {
                FileOutputStream out = new FileOutputStream(file);
                studyProperties.storeToXML(out, "Study description");
                out.close();
            } else {
                Logger.logErrorMessage(TAG,"Could not delete old study props");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logErrorMessage(TAG, "Could not update study props");
        }
    }

    /**
     * Pass -1 to clear; any other value must be a valid list position. Listeners are told before
     * selectedIndex changes, and only a LOOP item updates pendingIndex, so selecting an image
     * keeps the old pending value.
     */
    public void selectMediaItem(int index) {

        MediaItem mediaItem = (index != -1) ? mediaItems.get(index) : null;
        for (StudyDraftListener listener : listeners) {
            listener.onMediaItemChanged(mediaItem);
        }
        selectedIndex = index;
        if (mediaItem != null && mediaItem.getType() == MediaItem.MediaType.LOOP) {
            pendingIndex = selectedIndex;
        }
    }

    /**
     * Reports the argument to listeners, not the pendingIndex that becomes the new selection.
     */
    public void moveToIndex(int index) {
        this.selectedIndex = pendingIndex;
        for (StudyDraftListener listener: listeners) {
            listener.onIndexSet(index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The new listener gets the current list right away. A listener added twice is stored once but
     * is notified again.
     */
    public void addListener(StudyDraftListener listener) {
        listeners.add(listener);
        listener.onMediaItemsChanged(mediaItems);
    }

    public void removeListener(StudyDraftListener listener) {
        listeners.remove(listener);
    }

    public boolean hasSavedDraft() {
        File draft = new File(context.getCacheDir() + "/draft/study.xml");
        return draft.exists();
    }

    /**
     * Returns the shared live list, not a copy.
     */
    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public boolean hasPendingIndex() {
        return pendingIndex >= 0;
    }

    /**
     * The only setter that marks the draft dirty.
     */
    public void setPatientId(long id) {
        if (!readOnly) {
            patientId = id;
            studyProperties.setProperty("patientId", Long.toString(patientId));
            dirty     = true;
        }
    }

    /**
     * Null is ignored, so these fields can be cleared only by reset.
     */
    public void setAccessionNumber(String accessionNumber) {
        if (!readOnly && accessionNumber != null) {
            this.accessionNumber = accessionNumber;
            studyProperties.setProperty("accessionNumber", accessionNumber);
        }
    }

    public void setPerformingPhysician(String performingPhysician) {
        if (!readOnly && performingPhysician != null) {
            this.performingPhysician = performingPhysician;
            studyProperties.setProperty("performsPhysician", performingPhysician);
        }
    }

    public void setStudyDescription(String studyDescription) {
        if (!readOnly && studyDescription != null) {
            this.studyDescription = studyDescription;
            studyProperties.setProperty("studyDescription", studyDescription);
        }
    }

    public void setReferringPhysician(String referringPhysician) {
        if (!readOnly && referringPhysician != null) {
            this.referringPhysician = referringPhysician;
            studyProperties.setProperty("referringPhysician", referringPhysician);
        }
    }

    public int getPendingIndex() {
        return pendingIndex;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * When writable, the count goes up first so that the new item takes the next slot: with count
     * 2 its name goes to "3.name". Properties.setProperty throws NullPointerException on a null
     * value, so every getter used here must return non-null.
     */
    public synchronized void addMediaItem(final MediaItem mediaItem) {
        mediaItems.add(mediaItem);

        if (!readOnly) {
            mediaItemCount++;
            String n = Integer.toString(mediaItemCount);
            String name = mediaItem.getFileName();

            studyProperties.setProperty("count", n);
            studyProperties.setProperty(n + ".name", name);
            studyProperties.setProperty(name + ".probeName", mediaItem.getProbeName());
            studyProperties.setProperty(name + ".depth", Integer.toString(mediaItem.getDepth()));
            studyProperties.setProperty(name + ".mmPx", Float.toString(mediaItem.getMmPerPixel()));
            studyProperties.setProperty(name + ".frequency", mediaItem.getFrequency());
            studyProperties.setProperty(name + ".type", mediaItem.getType().toString());
            studyProperties.setProperty(name + ".orientation", mediaItem.getOrientation().toString());
            studyProperties.setProperty(name + ".depthString", mediaItem.getSource().getDepthString());
            studyProperties.setProperty(name + ".focus", mediaItem.getSource().getFocus());
            studyProperties.setProperty(name + ".frameRate", mediaItem.getSource().getFrameRate());

            saveDraftFile();
        }
        // Listeners are notified in read-only mode too.
        notifyMediaItemsChanged();
    }

    /**
     * Indices are adjusted first, while positions still refer to the list before removal.
     */
    public synchronized void deleteMediaItem(final int index) {
        adjustIndicesOnRemove(index);
        removeMediaItemEntry(index);
        notifyMediaItemsChanged();
    }

    /**
     * A random UUID names the destination folder savePath/patientId/uuid and is also the record's
     * study id. The record holds the current field values.
     */
    public void saveStudy(String savePath, final SaveCallback callback) {

        String scanFolder  = UUID.randomUUID().toString();

        FileRecord record    = new FileRecord();
        record.setAccessionNumber(accessionNumber);
        record.setCreatedAt(new Date());
        record.setPerformingPhysician(performingPhysician);
        record.setName("");
        record.setPatientId(patientId);
        // A fixed text, not taken from any media item.
        record.setProbeId("PROBE NAME");
        record.setReferringPhysician(referringPhysician);
        record.setStudyDescription(studyDescription);
        record.setStudyId(scanFolder);

        File  draftDir  = new File(context.getCacheDir() + "/draft");
        File  path = new File(savePath + "/" + Long.toString(patientId) + "/" + scanFolder);

        // Runs on the main thread after the copy. The metrics are recorded even when the copy
        // failed, and in that case the callback gets null.
        SaveTask task = new SaveTask(draftDir, path, record, saved -> {
            exportStudy(path);
            callback.onSaved(saved);
        });
        task.execute();
    }

    /**
     * Counts images and collects the frame count of every other item, then records them with the
     * folder size. Example: IMAGE, LOOP of 30 frames, IMAGE gives 2 images and [30].
     */
    private void exportStudy(File path) {
        Vector<Integer> loopFrameCounts = new Vector<>();
        int imageCount = 0;
        for (int i = 0; i < mediaItems.size(); i++) {
            MediaItem media = mediaItems.get(i);
            if (media.getType() == MediaItem.MediaType.IMAGE) {
                imageCount++;
            } else {
                loopFrameCounts.add(media.getItemCount());
            }
        }
        long fileSize = FileUtil.folderSize(path);
        metrics.recordStudy(imageCount, loopFrameCounts.toArray(new Integer[0]), fileSize, studyVersion);
    }

    /**
     * Clears the cache through FileUtil, then resets the in-memory state.
     */
    public void discardDraft() {
        FileUtil.clearCache(context);
        reset();
    }

    /**
     * Reads the XML on the calling thread and parses it in the background. A missing file or a
     * read error reports false at once on the calling thread.
     */
    private void loadStudyFrom(String loadPath, final LoadCallback callback) {
        final File props = new File(loadPath + "/study.xml");
        if (props.exists()) {
            Properties properties = new Properties();
            try {
                properties.loadFromXML(new FileInputStream(props));
                LoadTask loadTask = new LoadTask(properties, loadPath, callback);
                loadTask.execute();
            } catch (IOException e) {
                e.printStackTrace();
                callback.onLoaded(false);
            }
       } else {
            callback.onLoaded(false);
        }
    }

    /**
     * Static, so it can run on the LoadTask thread, and it appends to the shared static list. A
     * missing or unparsable key other than the patient id ends the load with false, but the entries
     * added before the failure stay in the list. The version is read last.
     */
    private static boolean parseStudyProperties(Properties properties, String path) {
        try {
            // A draft saved before any patient was set has no id; it keeps reset's -1.
            patientId = Long.parseLong(properties.getProperty("patientId", "-1"));
            // Required here: a missing count makes parseInt(null) throw, and the load fails.
            int          count   = Integer.parseInt(properties.getProperty("count"));
            for (int i = 1; i <= count; i++) {
                // The slot gives the file name, and that name prefixes the item's other keys. The
                // type key is not read.
                String name = properties.getProperty(i + ".name");
                ScanConfig config = new ScanConfig();
                config.setProbeName(properties.getProperty(name + ".probeName"));
                config.setDepth(Integer.parseInt(properties.getProperty(name + ".depth")));
                config.setMmPerPixel(Float.parseFloat(properties.getProperty(name + ".mmPx")));
                config.setFrequency(properties.getProperty(name + ".frequency"));
                config.setDepthString(properties.getProperty(name + ".depthString"));
                config.setFocus(properties.getProperty(name + ".focus"));
                config.setFrameRate(properties.getProperty(name + ".frameRate"));
                config.setOrientation(Orientation.parseOrientation(properties.getProperty(name + ".orientation")));

                // The item's URI points at the named file inside the loaded folder.
                MediaItem  media = new MediaItem(Uri.parse("file://" + path + "/" + name), config);
                mediaItems.add(media);
            }
            studyVersion = Integer.parseInt(properties.getProperty("studyVersion"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The reset empties the shared list before the load appends to it, and leaves readOnly false.
     */
    public void openStudy(String loadPath, final LoadCallback callback) {
        reset();
        loadStudyFrom(loadPath, callback);
    }

    /**
     * Changing the mode also clears dirty.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        dirty         = false;
    }

    /**
     * loadDraftFile restores the fields and the property set on this thread, then loadStudyFrom
     * rebuilds the item list from the same study.xml in the background.
     */
    public void loadDraft(final LoadCallback callback) {
        reset();
        if (hasSavedDraft()) {
            dirty = true;
            loadDraftFile();
            loadStudyFrom(context.getCacheDir() + "/draft", callback);
        } else {
            callback.onLoaded(false);
        }
    }

    /**
     * Counts the list, so the value can differ from mediaItemCount after read-only changes.
     */
    public int getMediaItemCount() {
        return mediaItems.size();
    }

    public long getPatientId() {
        return patientId;
    }

    public void setThumbnailAdapter(ThumbnailAdapter adapter) {
        this.thumbnailAdapter = adapter;
    }

    /**
     * moveToIndex sets the selection to the pending index and reports the old selection. Both
     * indices are then cleared to -1.
     */
    public void commitSelection() {
        moveToIndex(selectedIndex);
        pendingIndex  = -1;
        selectedIndex = -1;
    }
}
