/*
 * Exercises the review screen of a saved study through playback, seek bar taps, flings, pinch
 * zoom, measurement tools, image save and loop export. It checks the shown bitmap, the seek bar
 * labels, toasts and the files written to public storage. Every test starts from openSavedStudy,
 * which records a study with a still image at item 0 and a cine loop at item 1, opens it from the
 * study list, and leaves home and review set for the helpers. Gestures are built as MotionEvent
 * sequences that share one down time, and each helper idles or waits afterwards because loading,
 * playback and export run asynchronously. Export checks run ffprobe on the host.
 */
package com.brilator.app.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.app.ui.views.measures.shapes.MediaItem;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The review screen, reached as a user does: behind the licence gate a new study is started, an
 * image and a loop are saved on the freeze screen, the study is saved, and it is opened from the
 * study list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class ReviewScreenTest {

    /**
     * Set in setup; every helper reads views through it.
     */
    private HomeActivity home;
    /**
     * Set in setup once the saved study is open; the item, thumbnail and gesture helpers all act
     * on it.
     */
    private ReviewModeFragment review;

    @Before
    public void openSavedStudy() throws Exception {
        // The preference is written after the app starts and before New study, so the finish step
        // later saves the study without generating a report.
        home = AppHost.startApp();

        // Reports are another job: this user has turned them off in the settings.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putString(home.getString(R.string.preference_report_generation_name),
                        home.getString(R.string.preference_report_generation_no_report_value)).commit();
        // The form is filled with a valid patient and the birth date the picker offers, so start
        // moves on to capture.
        AppHost.pressStartButton(home, R.id.newStudyButton);
        ((EditText) home.findViewById(R.id.identification)).setText("P1");
        ((EditText) home.findViewById(R.id.patientFirstName)).setText("Ann");
        ((EditText) home.findViewById(R.id.patientLastName)).setText("Smith");
        click(R.id.dateText);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        click(R.id.startStudyButton);
        // At least ten frames must reach the sink before freezing, so the saved loop has frames
        // for selectLoop to count later.
        AppHost.waitFor(() -> current() instanceof CaptureModeFragment
                && ((CaptureModeFragment) current()).frameSink.size() >= 10, 10000);
        click(R.id.freezeButton);
        AppHost.waitFor(() -> current() instanceof FreezeModeFragment
                && ((FreezeModeFragment) current()).cineLoopImage.getDrawable() != null, 10000);
        // The capture button stores the frozen image as item 0 and the save loop button stores the
        // loop as item 1. Waiting for the saved toast makes sure the loop is on disk before
        // finishing.
        click(R.id.captureButton);
        click(R.id.saveLoopButton);
        AppHost.waitFor(() -> home.getString(R.string.cine_saved).equals(ShadowToast.getTextOfLatestToast()), 10000);
        click(R.id.finishButton);
        // Neutral on the finish dialog saves the study and returns to the start screen.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        AppHost.waitFor(() -> current() instanceof StartModeFragment, 10000);

        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_studies, 0);
        // The recycler can be missing while the fragment switch is pending, hence the null check
        // before counting rows.
        AppHost.waitFor(() -> home.findViewById(R.id.patientRecyclerView) != null
                && ((RecyclerView) home.findViewById(R.id.patientRecyclerView)).getChildCount() == 1, 5000);
        ((RecyclerView) home.findViewById(R.id.patientRecyclerView)).getChildAt(0).performClick();
        AppHost.waitFor(() -> current() instanceof ReviewModeFragment, 10000);
        review = (ReviewModeFragment) current();
        // The first item, the still image, is shown once its drawable is set.
        AppHost.waitFor(() -> review.cineLoopImage.getDrawable() != null, 5000);
    }

    @Test
    public void showsTheItemsThenLoadsPlaysScrubsFlingsAndZoomsTheLoop() throws Exception {
        RecyclerView thumbnails = thumbnails();
        assertEquals(2, thumbnails.getAdapter().getItemCount());
        // The image item's URI names a file, decoded here so it can be compared pixel by pixel
        // with the shown bitmap.
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(item(0).getUri().getPath()));
        assertTrue(shownBitmap().sameAs(saved));

        // The seek bar's end label must show the loop's frame count, which selectLoop counts from
        // the loop's directory.
        int frames = selectLoop();
        assertEquals(String.valueOf(frames), review.cineSeekBarEndText.getText().toString());
        assertEquals(View.VISIBLE, review.parametersLayout.getVisibility());

        // Play is toggled on, the middle label must advance within three seconds, and then play is
        // toggled off; the seek bar is enabled again once playback stops.
        review.cinePlayButton.performClick();
        String first = middleText();
        AppHost.waitFor(() -> !middleText().equals(first), 3000);
        review.cinePlayButton.performClick();
        AppHost.idle();
        assertTrue(review.cineSeekBar.isEnabled());

        // A tap at the right end of the bar jumps to the last frame and a tap at the left end
        // jumps to frame 1, so labels count from one. A different bitmap at frame 1 shows that the
        // frames really change.
        tapBar(review.cineSeekBar, 1f);
        assertEquals(String.valueOf(frames), middleText());
        Bitmap last = shownBitmap();
        tapBar(review.cineSeekBar, 0f);
        assertEquals("1", middleText());
        assertFalse(shownBitmap().sameAs(last));

        // A swipe to the left runs the frames forward until a tap on the image stops it.
        swipe(review.cineLoopImage, -250f);
        // While the fling runs the seek bar is disabled; a tap on the image stops the fling and
        // enables the bar again.
        AppHost.waitFor(() -> !middleText().equals("1"), 3000);
        assertFalse(review.cineSeekBar.isEnabled());
        review.cineLoopImage.performClick();
        AppHost.waitFor(() -> review.cineSeekBar.isEnabled(), 3000);

        // By the last move the fingers are 400 pixels apart, up from 100. The test only requires a
        // scale above 1.5, with the reset button visible while zoomed.
        pinch(review.cineLoopImage, 50f, 200f);
        assertTrue(review.cineLoopImage.getScale() > 1.5f);
        assertEquals(View.VISIBLE, review.resetZoomButton.getVisibility());
        // Reset must return the scale to 1 within 0.01 and hide its own button again.
        click(R.id.resetZoomButton);
        assertEquals(1f, review.cineLoopImage.getScale(), 0.01f);
        assertEquals(View.GONE, review.resetZoomButton.getVisibility());

        // Home on the review screen goes back to the study list the study was opened from.
        click(R.id.homeButton);
        assertTrue(current() instanceof StudyListFragment);
    }

    @Test
    public void aFlingThatSlowsToAStopGivesBackThePlayButton() {
        selectLoop();
        swipe(review.cineLoopImage, -250f);
        assertFalse(review.cineSeekBar.isEnabled());
        // no tap on the image: the fling runs down by itself
        AppHost.waitFor(() -> review.cineSeekBar.isEnabled(), 30000);

        // Play must work again after the fling ends by itself, which shows that the fling released
        // the playback controls.
        review.cinePlayButton.performClick();
        String first = middleText();
        AppHost.waitFor(() -> !middleText().equals(first), 3000);
        review.cinePlayButton.performClick();
        AppHost.idle();
    }

    @Test
    public void linesAnglesAndEllipsesAreDrawnEditedAndDeleted() {
        selectLoop();
        // The saved scale is millimetres per pixel of a 512-pixel frame, which shows the whole depth.
        float depthCm = item(1).getMmPerPixel() * 512 / 10;
        // addButton opens the tools. With 0.2 mm per pixel, for example, the depth is 0.2 * 512 /
        // 10 = 10.24 cm, so a line over 0.4 of the height should read about 4.10 cm.
        click(R.id.addButton);

        click(R.id.lineButton);
        // Line points are fractions of the tool's size, running from 0.2 to 0.6 of the height,
        // which is 0.4 of the depth.
        mark(0.5f, 0.2f, 0.5f, 0.6f);
        click(R.id.angleButton);
        // The middle tap (0.3, 0.6) is the vertex, with one leg straight up and one straight
        // right, so the angle is 90° whatever the view's aspect ratio.
        mark(0.3f, 0.3f, 0.3f, 0.6f, 0.6f, 0.6f);
        click(R.id.ellipseButton);
        // The ellipse takes three taps: the two ends of one axis, then a point that sets the other
        // axis. Its text includes a D1 label.
        mark(0.4f, 0.4f, 0.7f, 0.4f, 0.55f, 0.3f);
        assertEquals(3, review.measuresView.getChildCount());
        // The 0.05 cm tolerance allows for the rounding of the displayed value.
        assertEquals(0.4f * depthCm, centimetres(AppHost.shapeTexts(review.measuresView.getChildAt(0)).get(0)), 0.05f);
        assertEquals("90°", AppHost.shapeTexts(review.measuresView.getChildAt(1)).get(0));
        assertTrue(AppHost.shapeTexts(review.measuresView.getChildAt(2)).toString().contains("D1 "));

        // Edit: the line's upper end is dragged up.
        click(R.id.editButton);
        // Dragging the upper end from 0.2 to 0.1 stretches the line to 0.5 of the height. Drag
        // coordinates go to measuresView with no finger offset.
        drag(0.5f, 0.2f, 0.5f, 0.1f);
        assertEquals(0.5f * depthCm, centimetres(AppHost.shapeTexts(review.measuresView.getChildAt(0)).get(0)), 0.05f);

        // Delete: a tap on the ellipse removes it.
        click(R.id.deleteButton);
        // A tap at the ellipse's right end, (0.7, 0.4), removes it, and the angle stays the second
        // child afterwards.
        drag(0.7f, 0.4f, 0.7f, 0.4f);
        assertEquals(2, review.measuresView.getChildCount());
        assertEquals("90°", AppHost.shapeTexts(review.measuresView.getChildAt(1)).get(0));
    }

    @Test
    public void saveCopiesTheImageToThePicturesFolder() throws Exception {
        // Save with the still image selected; positive confirms copying it to the gallery.
        click(R.id.saveButton);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.image_saved_gallery), ShadowToast.getTextOfLatestToast());
        List<File> pictures = filesIn(Environment.DIRECTORY_PICTURES);
        assertEquals(1, pictures.size());
        // Byte equality shows that the file is copied, not re-encoded.
        assertArrayEquals(Files.readAllBytes(new File(item(0).getUri().getPath()).toPath()),
                Files.readAllBytes(pictures.get(0).toPath()));
    }

    @Test
    public void theLoopIsExportedInEachFormatWithItsFramesAndNotTwice() throws Exception {
        int frames = selectLoop();
        // -1 keeps the preselected format and row 1 picks the other one, so two different files
        // are expected.
        export(-1);
        export(1);
        List<File> videos = filesIn(Environment.DIRECTORY_MOVIES);
        assertEquals(2, videos.size());
        for (File video : videos) {
            // AVI exports are expected to use the huffyuv codec and the other format h264, each
            // holding every frame of the loop.
            String expected = (video.getName().endsWith(".avi") ? "huffyuv," : "h264,") + frames;
            assertEquals(expected, ffprobe(video));
        }

        // A third export in the preselected format must be refused with a dialog. The first listed
        // file keeps its modification time, so it was not rewritten.
        long written = videos.get(0).lastModified();
        click(R.id.saveButton);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(home.getString(R.string.video_already_exists),
                ((android.widget.TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertEquals(written, videos.get(0).lastModified());
    }

    @Test
    public void saveAndExportReportAnErrorWhenTheirFolderCannotBeMade() throws Exception {
        // Creating a plain file with this name in each public folder is what makes the save and
        // export folders impossible to create in this test.
        for (String type : new String[] {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}) {
            File dir = Environment.getExternalStoragePublicDirectory(type);
            dir.mkdirs();
            assertTrue(new File(dir, "EchoViewer").createNewFile());
        }
        click(R.id.saveButton);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.image_save_error), ShadowToast.getTextOfLatestToast());

        selectLoop();
        Dialog progress = export(-1);
        // On failure the progress dialog must still close and an error toast must appear.
        assertFalse(progress.isShowing());
        assertEquals(home.getString(R.string.video_exported_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileAtTheLoopsNameWithoutTheExtensionIsNotTakenForTheExport() throws Exception {
        selectLoop();
        export(-1);
        File video = filesIn(Environment.DIRECTORY_MOVIES).get(0);
        // Renaming drops the .avi suffix, leaving a file at the loop's name without an extension.
        // The next export must not take it for an existing video.
        assertTrue(video.renameTo(new File(video.getPath().replaceFirst("\\.avi$", ""))));
        // The toasts are reset so the count below covers only the second export.
        ShadowToast.reset();
        export(-1);
        // the export is reported done once, when it is
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(home.getString(R.string.video_exported), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFile());
    }

    private androidx.fragment.app.Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        AppHost.idle();
    }

    private void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an appcompat or a framework AlertDialog; both have getButton
        // but share no type, hence the branch.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        AppHost.idle();
    }

    private MediaItem item(int index) {
        // Items come from the review screen's draft: index 0 is the still image and index 1 is the
        // loop saved in setup.
        return review.studyDraft.getMediaItems().get(index);
    }

    private RecyclerView thumbnails() {
        // The thumbnails live in a child fragment of the review screen, so they are found through
        // its child fragment manager.
        return ((ThumbnailsFragment) review.getChildFragmentManager().findFragmentById(R.id.thumbnailFragment)).thumbnailRecyclerView;
    }

    /** Taps the loop's thumbnail and waits for it to load; returns its number of frames. */
    private int selectLoop() {
        // Child 1 of the thumbnail list is the loop, and the loaded toast marks the end of
        // loading.
        thumbnails().getChildAt(1).performClick();
        AppHost.waitFor(() -> home.getString(R.string.cine_loop_loaded).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The loop URI names a directory with one file per frame, so counting the files gives the
        // frame count.
        return new File(item(1).getUri().getPath()).listFiles().length;
    }

    /** Exports the loop, choosing list row {@code row} (or the preselected one) and waits. */
    private Dialog export(int row) {
        click(R.id.saveButton);
        if (row >= 0) {
            // lv_items is the format list in the save dialog, and the row number also serves as
            // the item id.
            ListView formats = ShadowDialog.getLatestDialog().findViewById(R.id.lv_items);
            formats.performItemClick(formats.getChildAt(row), row, row);
        }
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After confirming, the latest dialog is the progress dialog; waiting up to a minute for
        // it to close is how the end of the export is detected.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !progress.isShowing(), 60000);
        return progress;
    }

    private String ffprobe(File video) throws Exception {
        // Asks ffprobe to decode the first video stream and print its codec name and counted
        // frames as one CSV line, for example h264,30.
        Process process = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-count_frames",
                "-select_streams", "v:0", "-show_entries", "stream=codec_name,nb_read_frames",
                "-of", "csv=p=0", video.getPath()).redirectErrorStream(true).start();
        // stderr is merged into the output, so an error message would take the place of the CSV
        // line and fail the comparison.
        String out = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().trim();
        process.waitFor();
        return out;
    }

    private List<File> filesIn(String type) throws Exception {
        // Walks the whole tree under the public folder and sorts the paths, so the order is the
        // same between calls.
        return Files.walk(Environment.getExternalStoragePublicDirectory(type).toPath())
                .map(p -> p.toFile()).filter(File::isFile).sorted().collect(Collectors.toList());
    }

    private Bitmap shownBitmap() {
        return ((BitmapDrawable) review.cineLoopImage.getDrawable()).getBitmap();
    }

    private String middleText() {
        // Idling first applies any label updates posted by playback before the label is read.
        AppHost.idle();
        return review.cineSeekBarMiddleText.getText().toString();
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // All events of one gesture share the down time passed in, and each event is recycled back
        // to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tapBar(View bar, float fraction) {
        // x is a fraction of the track between the paddings. With a width of 400 and 16 px of
        // padding on each side, 0.5 gives 16 + 0.5 * 368 = 200.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long down = SystemClock.uptimeMillis();
        touch(bar, down, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, down, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        AppHost.idle();
    }

    private void swipe(View view, float dx) {
        long down = SystemClock.uptimeMillis();
        // The swipe is centred on the view. For dx = -250 it starts 125 px right of the centre and
        // ends 125 px left of it, in six events 10 ms apart.
        float x = view.getWidth() / 2f - dx / 2, y = view.getHeight() / 2f;
        for (int i = 0; i <= 5; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        AppHost.idle();
    }

    /** Two fingers spread apart from {@code from} to {@code to} pixels each side of a point. */
    private void pinch(View view, float from, float to) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = view.getHeight() / 2f;
        }
        long down = SystemClock.uptimeMillis();
        // The pointer index goes into the action's upper bits, so shifting 1 there marks the
        // second pointer for POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | second};
        for (int i = 0; i < actions.length; i++) {
            // The spread stays at from for the first two events and then grows by a third of the
            // range per step; for 50 to 200 the steps give 50, 50, 100, 150, 200 and 250.
            float spread = from + (to - from) * Math.max(0, i - 1) / 3f;
            coords[0].x = view.getWidth() / 2f - spread;
            coords[1].x = view.getWidth() / 2f + spread;
            // The pointer count is 1 for the first DOWN and 2 after it. The remaining arguments
            // give no meta or button state, a precision of 1, and zero device, edge flags, source
            // and flags.
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], i == 0 ? 1 : 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        AppHost.idle();
    }

    /** Taps the points (fractions of the image) on the open tool; it marks 70dp above the finger. */
    private void mark(float... points) {
        View tool = review.editViewLayout.getChildAt(0);
        // 70dp converted to pixels; at the configured mdpi density of 1 this is 70 px.
        float above = 70 * home.getResources().getDisplayMetrics().density;
        for (int i = 0; i < points.length; i += 2) {
            // The offset is added below the target so the mark lands at the requested fraction of
            // the tool.
            float x = points[i] * tool.getWidth(), y = points[i + 1] * tool.getHeight() + above;
            long down = SystemClock.uptimeMillis();
            touch(tool, down, MotionEvent.ACTION_DOWN, x, y);
            touch(tool, down, MotionEvent.ACTION_UP, x, y);
        }
        AppHost.idle();
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        // Edit and delete gestures go straight to measuresView, in fractions of its own size.
        View view = review.measuresView;
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, fromX * view.getWidth(), fromY * view.getHeight());
        touch(view, down, MotionEvent.ACTION_MOVE, toX * view.getWidth(), toY * view.getHeight());
        touch(view, down, MotionEvent.ACTION_UP, toX * view.getWidth(), toY * view.getHeight());
        AppHost.idle();
    }

    private static float centimetres(String text) {
        // Shape texts read like 4.10 cm, so removing the unit leaves a number Float.parseFloat
        // accepts.
        return Float.parseFloat(text.replace(" cm", ""));
    }
}
