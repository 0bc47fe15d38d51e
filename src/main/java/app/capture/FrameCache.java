/*
 * Holds a ring of up to 300 PNG-encoded frames and plays them back through a prefetch buffer of 10
 * decoded bitmaps. Frames enter either one at a time through add, which encodes in the background,
 * or all at once through startLoad, which reads a directory and then calls load. load decodes the
 * first frames and opens a playback window. Each nextBitmap call then hands out one prefetched
 * bitmap and queues decoding of the frame ten positions ahead, looping over startIndex..endIndex.
 */
package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import app.device.ScanConfig;
import app.files.FileUtil;
import app.files.Logger;
import com.brilator.app.ui.views.measures.shapes.MediaItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameCache {

  private static final int RAM_COUNT = 10;
  private static final int CAPACITY = 300;
  private static final int cpuCount = Runtime.getRuntime().availableProcessors();
  /**
   * These are static, so every FrameCache instance shares the same bitmap slots, stream slots and
   * pool; a second instance overwrites the first one's frames.
   */
  private static final Bitmap[] bitmapSlots = new Bitmap[RAM_COUNT];
  private static final ByteArrayOutputStream[] streamSlots = new ByteArrayOutputStream[CAPACITY];
  /**
   * One pool runs encoding, loading and prefetch decoding, so tasks can finish out of order.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(cpuCount);
  private static final Void[] emptyParams = new Void[]{};

  private AsyncTask<Void, Void, Void> encodeTask;

  /**
   * Rises to CAPACITY + 1 at most; any value above CAPACITY only marks that the ring has wrapped.
   */
  private int count = 0;
  private int slot = 0;
  /**
   * startIndex and endIndex bound the loop as 1-based positions; readIndex is the 0-based position
   * of the next frame shown, and writeIndex is that of the last frame queued for decoding.
   */
  private int startIndex;
  private int endIndex;
  private int readIndex;
  private int writeIndex;
  private int head = 0;
  private ScanConfig source;
  private boolean ready = false;

  public FrameCache(Context context) {

    File cacheDir = context.getCacheDir();
    String path = cacheDir.getPath();
  }

  public void setEnd(int end) {
    // Accepts end only when startIndex < end <= size(); with 50 frames and startIndex 1,
    // setEnd(60) is ignored and setEnd(20) applies.
    int actualCount = this.count > CAPACITY ? CAPACITY : this.count;
    if ((end > startIndex) && (end <= actualCount)) {
      endIndex = end;
    }
  }

  public void setStart(int start) {
    if (start > 0 && start < endIndex) {
      startIndex = start;
    }
  }

  public boolean isIdle() {
    // Reflects only the latest add, since each add replaces encodeTask while earlier encodes may
    // still be running.
    return encodeTask == null || encodeTask.getStatus() == AsyncTask.Status.FINISHED;
  }

  /**
   * Decodes the oldest min(count, RAM_COUNT) frames and sets the playback window. Returns
   * false and changes nothing when count is 0.
   */
  public boolean load() {
    boolean started = false;
    if (count > 0) {
      // load first batch
      for (int i = 0; i < RAM_COUNT; i++) {
        if (count > i) {
          ByteArrayOutputStream stream = getStream(i + 1);
          byte[] bytes = stream.toByteArray();
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          bitmapSlots[i] = bitmap;
        }
      }

      slot = 0;
      startIndex = 1;
      readIndex = 0;
      // First worked out as 299 to cap endIndex, then reused as the last prefetched position, 9:
      // 50 frames give endIndex 50, and 300 or more give 299.
      writeIndex = RAM_COUNT + (CAPACITY - RAM_COUNT) - 1;
      endIndex = count > writeIndex ? writeIndex : count;
      writeIndex = RAM_COUNT - 1;
      ready = true;
      started = true;
    }

    return started;
  }

  public void clear() {
    // The encoded streams stay, so load can restart playback afterwards.
    for (int i = 0; i < RAM_COUNT; i++) {
      bitmapSlots[i] = null;
    }

    ready = false;
  }

  public void reset() {
    this.count = 0;
    this.head = 0;
    ready = false;
  }

  public int size() {
    return count > CAPACITY ? CAPACITY : count;
  }

  public ByteArrayOutputStream getStream(int pos) {
    ByteArrayOutputStream output = null;
    int ptr = 0;
    // pos counts from 1 at the oldest frame, which is slot 0 before the ring wraps and slot head
    // after it. After 305 adds, head is 5 and count is 301, so pos 1 maps to slot 5.
    int length = count > CAPACITY ? CAPACITY : count;
    if (count > CAPACITY) {
      ptr = head;
    }

    if (pos > 0 && pos <= length) {
      int idx = (ptr + (pos - 1)) % CAPACITY;
      output = streamSlots[idx];
    }

    return output;
  }

  public ScanConfig getSource() {
    return this.source;
  }

  public void startLoad(final MediaItem item, final FrameCacheListener listener) {
    // Resetting first makes the files land from slot 0, where getStream reads them unshifted.
    // onLoaded runs on the main thread after the task ends; it sets source and count, then calls
    // load.
    reset();
    new FrameLoadTask(item, new FrameLoadTask.OnLoadedListener() {
      @Override
      public void onLoaded(Integer length) {

        source = item.getSource();
        FrameCache.this.count = length;
        if (FrameCache.this.load()) {
          listener.onLoadFinished();
        } else {
          listener.onLoadEmpty();
        }
      }
    }).executeOnExecutor(executor, emptyParams);
  }

  /**
   * Returns null when nothing is loaded, or when the slot's background decode has not finished.
   * Indexes here count from the oldest frame, through getStream's head offset.
   */
  public Bitmap nextBitmap() {
    Bitmap bitmap = null;
    if (this.ready) {

      if (slot == RAM_COUNT) {
        slot = 0;
      }

      // Setting writeIndex to startIndex - 2 makes the next queued index startIndex - 1. With 12
      // frames and start 1, once index 11 has been queued, the next call queues index 0.
      if (writeIndex >= endIndex - 1) {
        writeIndex = startIndex - 2;
      }

      if (readIndex >= endIndex) {
        readIndex = startIndex - 1;
      }

      bitmap = bitmapSlots[slot];
      bitmapSlots[slot] = null;

      executor.execute(new Runnable() {

        // Field initializers run when the Runnable is built, so they capture slot and writeIndex +
        // 1 before the increments below.
        private int slotIndex = slot;
        private int index = writeIndex + 1;

        @Override
        public void run() {
          ByteArrayOutputStream stream = getStream(index + 1);
          byte[] bytes = stream.toByteArray();
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          bitmapSlots[slotIndex] = bitmap;
        }
      });

      slot++;
      readIndex++;
      writeIndex++;
    }

    return bitmap;
  }

  public void add(Bitmap bitmap) {
    // Wraps before writing, so the task gets a slot in 0..CAPACITY-1.
    if (head > CAPACITY - 1) {
      head = 0;
    }

    this.encodeTask = new PngEncodeTask(bitmap, head);
    this.encodeTask.executeOnExecutor(executor, emptyParams);

    head++;
    if (count <= CAPACITY) {
      count++;
    }
  }

  public Bitmap getBitmap(int pos) {
    int length;
    int ptr;
    Bitmap bitmap = null;

    ptr = 0;
    length = count > CAPACITY ? CAPACITY : count;
    if (count > CAPACITY) {
      ptr = head;
    }

    if (pos > 0 && pos <= length) {
      int idx = (ptr + (pos - 1)) % CAPACITY;

      ByteArrayOutputStream stream = streamSlots[idx];
      byte[] bytes = stream.toByteArray();
      bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    return bitmap;
  }

  public int lastIndex() {
    // readIndex has already moved past the frame nextBitmap last returned, so this gives that
    // frame's 0-based position.
    return this.readIndex - 1;
  }

  public ByteArrayOutputStream[] getStreams(int from, int length) {

    // The array is built before the check, so a negative length throws NegativeArraySizeException;
    // out-of-range positions come back as null entries.
    ByteArrayOutputStream[] streams = new ByteArrayOutputStream[length];
    if (length > CAPACITY) {
      return null;
    }

    for (int i = 0; i < length; i++) {

      ByteArrayOutputStream stream = getStream((from + i));
      streams[i] = stream;
    }

    return streams;
  }

  public void setSource(ScanConfig source) {
    this.source = source;
  }

  private static class FrameLoadTask extends AsyncTask<Void, Void, Integer> {

    private MediaItem item;
    private final OnLoadedListener listener;

    FrameLoadTask(MediaItem item, OnLoadedListener listener) {
      this.item = item;
      this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {

      // The directory must hold at most CAPACITY files. listFiles returns null when the path is
      // not a directory. Files are read in frame order by name, cine_image_0 first.
      Uri uri = item.getUri();
      File dir = new File(uri.getPath());
      File[] dirFiles = dir.listFiles();
      for (int i = 0; i < dirFiles.length; i++) {

        byte[] bytes = FileUtil.readBytes(new File(dir, "cine_image_" + i));
        ByteArrayOutputStream stream = new ByteArrayOutputStream(bytes.length);
        stream.write(bytes, 0, bytes.length);
        streamSlots[i] = stream;
      }

      return dirFiles.length;
    }

    @Override
    protected void onPostExecute(Integer length) {
      Logger.logErrorMessage("onPostExecute ::", "#Frames read: " + length);
      listener.onLoaded(length);
    }

    interface OnLoadedListener {
      void onLoaded(Integer length);
    }
  }

  private static class PngEncodeTask extends AsyncTask<Void, Void, Void> {

    private Bitmap bitmap;
    private int index;

    PngEncodeTask(Bitmap bitmap, int index) {
      this.index = index;
      this.bitmap = bitmap;
    }

    @Override
    protected Void doInBackground(Void... params) {
      if (!this.isCancelled()) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        bitmap = null;
        streamSlots[index] = stream;
      }
      return null;
    }
  }

  public interface FrameCacheListener {
    void onLoadFinished();
    void onLoadEmpty();
  }


}
