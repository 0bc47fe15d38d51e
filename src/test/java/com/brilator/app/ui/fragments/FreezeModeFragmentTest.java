/*
 * Tests the freeze screen. It covers measurement tools checked against the known layout of the
 * probe shadow's frames, cine loop playback with scrub, range, fling and pinch zoom, and
 * thumbnails of saved images and loops. It also covers the Finish dialog's choices (save with a
 * PDF report, keep as draft, discard, end an emergency study), StudyDraft on its own, the PDF
 * cross-reference table, and FileUtil.folderSize. The UI tests call startEmergencyStudy or
 * startStudyFor and then freeze(), which sets the freeze field; at, mark and drag read that field
 * and the bridge's depth, so freeze() must come first. Places are given in millimetres and turned
 * into view pixels by at. cleanUp discards the draft and resets the bridge shadow.
 */
package com.brilator.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.capture.MetricsRecorder;
import app.capture.StudyDraft;
import app.device.ScanConfig;
import app.files.FileUtil;
import app.files.ReportPdf;
import app.navigation.Orientation;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.persistence.BrilaTorDatabase;
import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.ScanRecord;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.app.ui.views.measures.shapes.MediaItem;
import com.brilator.intersonlib.manager.nat.ShadowIntersonUsbBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The freeze screen, reached behind the licence gate by freezing the capture screen. Geometry is
 * checked against the probe stand-in's frame: bright lines every 20 mm of depth, a 10 mm cyst 40 mm
 * deep in the centre, a bright point 15 mm right and 70 mm deep, depth / 512 mm per pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class FreezeModeFragmentTest {

    /**
     * Set by the start helpers; the other helpers and cleanUp read it.
     */
    private HomeActivity home;
    /**
     * Set by freeze(); stays null in tests that never freeze, and cleanUp then skips discarding
     * the draft.
     */
    private FreezeModeFragment freeze;

    @After
    public void cleanUp() {
        // back on the start screen the app asks the licence server again: its refusal must show in
        // this test, not on top of the next one
        if (home != null && screen() instanceof StartModeFragment) {
            // The condition reads the latest dialog without a null check, because by this point
            // the licence refusal is expected to have produced one.
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 10000);
        }
        if (freeze != null) {
            // The exam manager's draft holds files in the cache folder; discarding it keeps saved
            // items from showing up in the next test.
            freeze.examManager.discardDraft();
        }
        // Resets the probe shadow, so the next test's AppHost.startApp starts from a fresh probe.
        ShadowIntersonUsbBridge.reset();
    }

    // ---- getting there

    private void startEmergencyStudy() throws Exception {
        home = AppHost.startApp();
        // An emergency study needs no patient form, so the capture screen follows straight away.
        AppHost.pressStartButton(home, R.id.emergencyStudyButton);
    }

    private void startStudyFor(String id) throws Exception {
        home = AppHost.startApp();
        // A new study opens the patient form, which must be filled in before the study can start.
        AppHost.pressStartButton(home, R.id.newStudyButton);
        ((EditText) home.findViewById(R.id.identification)).setText(id);
        ((EditText) home.findViewById(R.id.patientFirstName)).setText("Ann");
        ((EditText) home.findViewById(R.id.patientLastName)).setText("Smith");
        // The date field opens the platform date dialog, which extends android.app.AlertDialog
        // rather than the androidx one, hence the cast below.
        home.findViewById(R.id.dateText).performClick();
        AppHost.idle();
        // Accepting the dialog's default date is enough for the form to be complete.
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        click(home.findViewById(R.id.startStudyButton));
    }

    /** Lets the capture screen show frames, freezes it and waits for the loop's last frame. */
    private void freeze() {
        AppHost.waitFor(() -> screen() instanceof CaptureModeFragment, 5000);
        // Waits until the capture screen has collected at least 12 frames, so the frozen loop has
        // several frames to scrub and play.
        AppHost.waitFor(() -> freezeButtonReady(), 10000);
        click(home.findViewById(R.id.freezeButton));
        AppHost.waitFor(() -> screen() instanceof FreezeModeFragment, 5000);
        freeze = (FreezeModeFragment) screen();
        // Loading the loop into the freeze screen can take long, hence the 60000 limit.
        AppHost.waitFor(() -> freeze.cineLoopImage.getDrawable() != null, 60000);
    }

    private boolean freezeButtonReady() {
        // The capture image must also have a drawable, so at least one frame has been shown and
        // not only received.
        return ((android.widget.ImageView) home.findViewById(R.id.captureImageView)).getDrawable() != null
                && ((CaptureModeFragment) screen()).frameSink.size() >= 12;
    }

    private Object screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    private static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    // ---- touching the image

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, and a single pointer is used, which is enough for
        // taps and one-finger drags.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event comes from MotionEvent's pool and is returned once it has been dispatched.
        event.recycle();
    }

    /** The view point of a place in the frame: mm right of the centre line, mm deep. */
    private float[] at(double lateralMm, double depthMm) {
        // The frame is 512 pixels wide and deep, each pixel is depth / 512 mm, and the centre line
        // is column 256; for example, at 150 mm depth a pixel is about 0.293 mm, so (-50 mm, 20
        // mm) maps to column 85.3 and row 68.3 of 512.
        double mmPerPixel = ShadowIntersonUsbBridge.current().getDepth() / 512.0;
        float width = freeze.graphicLayout.getWidth();
        float height = freeze.graphicLayout.getHeight();
        // Pixel positions are scaled to the graphic layout's size, because the frame is drawn
        // stretched to fill it.
        return new float[] {(float) ((lateralMm / mmPerPixel + 256) / 512 * width),
                (float) (depthMm / mmPerPixel / 512 * height)};
    }

    /** Taps the open tool so that it marks the place; the tools mark 70 dp above the finger. */
    private void mark(double lateralMm, double depthMm) {
        // The tool opened last is the first child of the edit layout; mark needs a tool button to
        // have been clicked first.
        View tool = freeze.editViewLayout.getChildAt(0);
        float[] p = at(lateralMm, depthMm);
        // 70 dp in pixels depends on density; under the xhdpi qualifier the density is 2, so the
        // finger goes 140 px below the target.
        float above = 70 * home.getResources().getDisplayMetrics().density;
        // The finger touches below the target, so that the tool's mark 70 dp above it falls on the
        // place wanted.
        touch(tool, MotionEvent.ACTION_DOWN, p[0], p[1] + above);
        touch(tool, MotionEvent.ACTION_UP, p[0], p[1] + above);
        AppHost.idle();
    }

    private void drag(double lateralMm, double fromMm, double toMm) {
        // In edit mode a shape's end is moved by dragging on the measures view itself, where the
        // finger offset does not apply.
        float[] from = at(lateralMm, fromMm);
        float[] to = at(lateralMm, toMm);
        touch(freeze.measuresView, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // A single move event goes straight to the end point.
        touch(freeze.measuresView, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(freeze.measuresView, MotionEvent.ACTION_UP, to[0], to[1]);
        AppHost.idle();
    }

    private static double number(String label) {
        // Drops a leading "D1 " or "D2 " so that digit is not taken as the value, and accepts a
        // comma as the decimal mark; for example "D1 4,0 cm" gives 4.0.
        Matcher m = Pattern.compile("-?[0-9]+([.,][0-9]+)?").matcher(label.replaceFirst("^D[12] ", ""));
        // The label is used as the failure message, so a text without a number shows what was
        // actually there.
        assertTrue(label, m.find());
        return Double.parseDouble(m.group().replace(',', '.'));
    }

    private View lastShape() {
        // Shapes are added as children in the order they are drawn, so the last child is the
        // newest shape.
        return freeze.measuresView.getChildAt(freeze.measuresView.getChildCount() - 1);
    }

    /** Two fingers put down on the view and spread from one span to the other. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            // The span moves evenly from fromSpan to toSpan over ten steps; from 200 to 600, step
            // 5 has a span of 400, with the fingers at the centre ± 200.
            float half = (fromSpan + (toSpan - fromSpan) * step / 10f) / 2;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - half;
            coords[0].y = cy;
            coords[1].x = cx + half;
            coords[1].y = cy;
            // The second finger's down event carries pointer index 1 in the action's index bits,
            // which is how a second pointer is announced.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // The first finger goes down alone, with a pointer count of 1, so only the first
                // entries of props and coords are used.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Each later event carries both pointers, 20 apart, which the zoom reads as fingers
            // spreading apart.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** The number of the loop's frame the image shows, or -1. */
    private int frameShown() {
        Bitmap shown = ((BitmapDrawable) freeze.cineLoopImage.getDrawable()).getBitmap();
        // Frames are numbered from 1 to size, and each one is compared by pixel content; -1 means
        // the image shows none of them, for example a saved picture.
        for (int i = 1; i <= freeze.cineLoopSource.size(); i++) {
            if (shown.sameAs(freeze.cineLoopSource.getBitmap(i))) {
                return i;
            }
        }
        return -1;
    }

    private RecyclerView thumbnails() {
        // The thumbnail strip is the root view of a child fragment, so it is found through the
        // freeze fragment's child manager.
        return (RecyclerView) freeze.getChildFragmentManager().findFragmentById(R.id.thumbnailFragment).getView();
    }

    private void saveImageAndLoop(int items) {
        click(freeze.captureButton);
        // Capturing the frozen image is immediate, so its toast is already there.
        assertEquals(home.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        click(freeze.saveLoopButton);
        // items is the total count of saved media including earlier saves; saving the loop ends
        // asynchronously, so the test waits for that count.
        AppHost.waitFor(() -> freeze.examManager.getMediaItemCount() == items, 10000);
        assertEquals(home.getString(R.string.cine_saved), ShadowToast.getTextOfLatestToast());
    }

    private void finishWith(int button) {
        click(home.findViewById(R.id.finishButton));
        // The Finish dialog's message tells the save choice apart from the empty-exam and
        // emergency dialogs that use other messages.
        assertEquals(home.getString(R.string.select_an_option),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(dialog(), button);
    }

    // ---- tests

    @Test
    public void measurementToolsMatchTheFrame() throws Exception {
        startEmergencyStudy();
        freeze();
        // The add button opens the tool bar; the tool buttons below choose which shape the next
        // marks draw.
        click(freeze.addButton);

        // a line from the bright line at 20 mm to the one at 80 mm, 50 mm left of the centre
        click(freeze.lineButton);
        mark(-50, 20);
        mark(-50, 80);
        // Lines at 20 and 80 mm, 50 mm left of centre, are 60 mm apart, which reads as 6.0.
        assertEquals(6.0, number(AppHost.shapeTexts(lastShape()).get(0)), 0.1);

        // the angle at the cyst's centre between the line 80 mm deep below it and the bright point
        click(freeze.angleButton);
        mark(0, 80);
        mark(0, 40);
        mark(15, 70);
        // The vertex is the cyst's centre at 40 mm; one arm goes 40 mm straight down and the other
        // goes 15 mm across and 30 mm down, so the angle is atan2(15, 30), about 26.6 degrees.
        assertEquals(Math.toDegrees(Math.atan2(15, 30)), number(AppHost.shapeTexts(lastShape()).get(0)), 1.0);

        // an ellipse round the cyst: its axis across, then its top
        click(freeze.ellipseButton);
        mark(-10, 40);
        mark(10, 40);
        mark(0, 30);
        List<String> ellipse = AppHost.shapeTexts(lastShape());
        // An axis from -10 to 10 mm and a top 10 mm above the centre make a circle of radius 1 cm:
        // circumference 2π, area π, and both axes 2.0.
        assertEquals(2 * Math.PI, number(ellipse.get(0)), 0.1);
        assertEquals(Math.PI, number(ellipse.get(1)), 0.1);
        assertEquals(2.0, number(ellipse.get(2)), 0.1);
        assertEquals(2.0, number(ellipse.get(3)), 0.1);

        // a text marker asks for its text and refuses an empty one
        click(freeze.textButton);
        mark(-40, 100);
        AlertDialog textDialog = dialog();
        press(textDialog, DialogInterface.BUTTON_POSITIVE);
        // An empty text keeps the dialog open and adds no shape, so the count stays at the three
        // shapes drawn before.
        assertTrue(textDialog.isShowing());
        assertEquals(3, freeze.measuresView.getChildCount());
        ((EditText) textDialog.findViewById(R.id.edit_text)).setText("cyst");
        press(textDialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(textDialog.isShowing());
        assertEquals(Arrays.asList("cyst"), AppHost.shapeTexts(lastShape()));

        click(freeze.arrowButton);
        mark(40, 120);
        mark(16, 71);
        // The arrow is drawn from its tail at (40, 120) to its head next to the bright point,
        // which makes five shapes.
        assertEquals(5, freeze.measuresView.getChildCount());

        // edit mode moves the line's upper end down to the line at 40 mm
        click(freeze.editButton);
        drag(-50, 20, 40);
        // The line is the first child; moving its end from 20 mm to 40 mm leaves 40 mm, which
        // reads as 4.0.
        assertEquals(4.0, number(AppHost.shapeTexts(freeze.measuresView.getChildAt(0)).get(0)), 0.1);

        // delete mode removes the arrow tapped at its tail
        click(freeze.deleteButton);
        View arrow = lastShape();
        float[] tail = at(40, 120);
        // In delete mode, a tap at the arrow's tail picks the arrow and not one of the other
        // shapes.
        touch(freeze.measuresView, MotionEvent.ACTION_DOWN, tail[0], tail[1]);
        touch(freeze.measuresView, MotionEvent.ACTION_UP, tail[0], tail[1]);
        assertEquals(4, freeze.measuresView.getChildCount());
        // A removed shape has no parent any more, which shows it was taken out of the view and not
        // just hidden.
        assertTrue(arrow.getParent() == null);
    }

    @Test
    public void cineLoopPlaysScrubsPlaysARangeFlingsAndZooms() throws Exception {
        startEmergencyStudy();
        freeze();
        int size = freeze.cineLoopSource.size();
        // Right after freezing, the loop's last frame is shown.
        assertEquals(size, frameShown());

        // scrub to a quarter of the bar
        View bar = freeze.cineSeekBar;
        // A quarter of the bar's full width, padding included, lands after frame 1 and before the
        // loop's midpoint.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 4f, bar.getHeight() / 2f);
        AppHost.idle();
        int scrubbed = Integer.parseInt(freeze.cineSeekBarMiddleText.getText().toString());
        assertTrue(scrubbed > 1 && scrubbed < size / 2);
        assertEquals(scrubbed, frameShown());

        // play: the range bar replaces the plain bar and frames follow one another, numbered
        click(freeze.cinePlayButton);
        assertEquals(View.VISIBLE, freeze.cineRangeSeekBar.getVisibility());
        List<Integer> played = new ArrayList<>();
        List<Integer> numbered = new ArrayList<>();
        // Records each change of frame together with its label; a frame is recorded only when it
        // differs from the one before.
        AppHost.waitFor(() -> {
            int frame = frameShown();
            if (frame > 0 && (played.isEmpty() || played.get(played.size() - 1) != frame)) {
                played.add(frame);
                numbered.add(Integer.parseInt(freeze.cineSeekBarMiddleText.getText().toString()));
            }
            return played.size() >= 4;
        }, 10000);
        for (int i = 1; i < played.size(); i++) {
            // Each frame is followed by the next one, wrapping after the last; for example, with
            // 12 frames, 5 is followed by 6 and 12 by 1.
            assertEquals((int) played.get(i - 1) % size + 1, (int) played.get(i));
            assertEquals(played.get(i), numbered.get(i));
        }

        // the range bar's first thumb dragged to the middle: the loop plays only from there on
        View range = freeze.cineRangeSeekBar;
        // The touch starts at x 0, where the first thumb sits, and drags it to the middle of the
        // bar.
        touch(range, MotionEvent.ACTION_DOWN, 0, range.getHeight() / 2f);
        touch(range, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, range.getHeight() / 2f);
        touch(range, MotionEvent.ACTION_UP, range.getWidth() / 2f, range.getHeight() / 2f);
        int start = Integer.parseInt(freeze.cineSeekBarStartText.getText().toString());
        assertTrue(start > 1);
        played.clear();
        AppHost.waitFor(() -> {
            int frame = frameShown();
            if (frame > 0 && (played.isEmpty() || played.get(played.size() - 1) != frame)) {
                played.add(frame);
            }
            // Three times the loop length in frame changes is enough for several runs through the
            // shortened range.
            return played.size() >= 3 * size;
        }, 30000);
        // The last two runs hold 2 × (size - start + 1) frames; for example, with size 20 and
        // start 11, that is the last 20 entries.
        List<Integer> lastLoops = played.subList(played.size() - 2 * (size - start + 1), played.size());
        for (int frame = start; frame <= size; frame++) {
            assertTrue(frame + " in " + lastLoops, lastLoops.contains(frame));
        }
        for (int frame : lastLoops) {
            assertTrue(frame + " in " + lastLoops, frame >= start);
        }
        click(freeze.cinePlayButton);
        assertEquals(View.INVISIBLE, freeze.cineRangeSeekBar.getVisibility());

        // a fling steps through the frames until a tap on the image stops it
        int before = (Integer) ReflectionHelpers.getField(freeze, "currentFrame");
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Six events 10 apart move from x 600 to 100, 100 pixels per event, which is fast
            // enough to count as a fling.
            freeze.cineLoopImage.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 600 - i * 100, 400, 0));
        }
        AppHost.waitFor(() -> (Integer) ReflectionHelpers.getField(freeze, "currentFrame") != before, 5000);
        click(freeze.cineLoopImage);
        // A null playbackRunnable means no playback is scheduled any more, so the tap stopped the
        // fling.
        assertEquals(null, ReflectionHelpers.getField(freeze, "playbackRunnable"));

        // a pinch zooms in and shows the reset button, which zooms back out
        pinch(freeze.cineLoopImage, 200, 600);
        AppHost.idle();
        // Spreading the fingers from 200 to 600 apart must zoom past 1.5.
        assertTrue(freeze.cineLoopImage.getScale() > 1.5f);
        assertEquals(View.VISIBLE, freeze.resetZoomButton.getVisibility());
        click(freeze.resetZoomButton);
        assertEquals(1f, freeze.cineLoopImage.getScale(), 0.01f);
        assertEquals(View.GONE, freeze.resetZoomButton.getVisibility());

        // Scan shows its placeholder untinted and goes back to live imaging
        ImageView scan = home.findViewById(R.id.scanButton);
        // The scan button's image has no tint applied.
        assertNull(scan.getImageTintList());
        click(scan);
        AppHost.waitFor(() -> screen() instanceof CaptureModeFragment, 5000);
        // Checks that frames arrive again after going back, not only that the capture screen is
        // shown.
        AppHost.waitFor(() -> ((CaptureModeFragment) screen()).frameSink.size() > 0, 5000);
    }

    @Test
    public void aFlingThatSlowsToAStopGivesBackThePlayButton() throws Exception {
        startEmergencyStudy();
        freeze();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            freeze.cineLoopImage.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 600 - i * 100, 400, 0));
        }
        // no tap on the image: once the fling has run down by itself, Play plays the loop
        AppHost.waitFor(() -> {
            // Clicks Play at each poll; the range bar becomes visible only once Play actually
            // starts the loop, which the test expects only after the fling has run down.
            click(freeze.cinePlayButton);
            return freeze.cineRangeSeekBar.getVisibility() == View.VISIBLE;
        }, 30000);
        // Stops the playback that was just started.
        click(freeze.cinePlayButton);
    }

    @Test
    public void savedImagesAndLoopsAreThumbnailsThatShowLoadAndDelete() throws Exception {
        startEmergencyStudy();
        freeze();
        int size = freeze.cineLoopSource.size();
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            // A copy of the loop's frames in order, to compare with the loop after it is loaded
            // back from its thumbnail.
            frames.add(freeze.cineLoopSource.getBitmap(i));
        }
        saveImageAndLoop(2);
        MediaItem image = freeze.examManager.getMediaItems().get(0);
        // Items are kept in save order: the image first, then the loop.
        MediaItem loop = freeze.examManager.getMediaItems().get(1);
        assertEquals(MediaItem.MediaType.IMAGE, image.getType());
        assertTrue(new File(image.getUri().getPath()).isFile());
        // A saved loop is a folder with one file per frame.
        assertEquals(size, new File(loop.getUri().getPath()).list().length);

        click(freeze.showThumbnailsButton);
        AppHost.waitFor(() -> thumbnails().getChildCount() == 2, 5000);

        // the image shows, with the tools off and the way back to the loop
        click(thumbnails().getChildAt(0));
        // A reviewed image is shown as a drawable other than BitmapDrawable, as wide as the
        // graphic layout.
        AppHost.waitFor(() -> freeze.cineLoopImage.getDrawable() != null
                && !(freeze.cineLoopImage.getDrawable() instanceof BitmapDrawable)
                && freeze.cineLoopImage.getDrawable().getIntrinsicWidth() == freeze.graphicLayout.getWidth(), 5000);
        assertEquals(View.VISIBLE, freeze.thumbnailReviewBackArrow.getVisibility());
        // While a saved image is shown, the tools are disabled.
        assertFalse(freeze.addButton.isEnabled());

        // the loop loads, its frames in the order they were saved
        click(thumbnails().getChildAt(1));
        // Clicking a loop thumbnail shows a loading dialog, which closes once the frames are in
        // place.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !loading.isShowing(), 10000);
        assertEquals(size, freeze.cineLoopSource.size());
        for (int i = 1; i <= size; i++) {
            // The frames come back in the order they were saved.
            assertTrue("frame " + i, frames.get(i - 1).sameAs(freeze.cineLoopSource.getBitmap(i)));
        }
        // Loading a loop hides the back arrow and enables the tools again.
        assertEquals(View.INVISIBLE, freeze.thumbnailReviewBackArrow.getVisibility());
        assertTrue(freeze.addButton.isEnabled());

        // deleting the image removes its file and its thumbnail
        click(thumbnails().getChildAt(0).findViewById(R.id.deleteButtonThumbnail));
        AppHost.waitFor(() -> thumbnails().getChildCount() == 1, 5000);
        assertEquals(Arrays.asList(loop), freeze.examManager.getMediaItems());
        assertFalse(new File(image.getUri().getPath()).exists());

        // an emergency study is read-only: Finish only ends it, records its metrics and goes home
        ShadowLog.clear();
        click(home.findViewById(R.id.finishButton));
        assertEquals(home.getString(R.string.finish_emergency_exam_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> screen() instanceof StartModeFragment, 5000);
        // Ending an emergency study empties the exam manager's list.
        assertEquals(0, freeze.examManager.getMediaItemCount());
        // The metrics line is looked for under the "Answers" log tag.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(log -> log.msg.startsWith("Study Metrics")));
    }

    @Test
    public void finishSaveStoresTheStudyAndItsReport() throws Exception {
        // Report generation and a facility name are stored before the app starts, so the Finish
        // flow writes a PDF.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString(AppHost.app().getString(R.string.preference_report_generation_name),
                        AppHost.app().getString(R.string.preference_report_generation_generate_report_value))
                .putString(AppHost.app().getString(R.string.preference_facility_name), "North Clinic")
                .commit();
        startStudyFor("P1");
        freeze();
        // The patient id is read now, because the exam manager is emptied once the study ends.
        long patientId = freeze.examManager.getPatientId();

        // one image with a line, an angle and an ellipse on it, one plain image, one loop
        click(freeze.addButton);
        click(freeze.lineButton);
        mark(-50, 20);
        mark(-50, 80);
        click(freeze.angleButton);
        mark(0, 80);
        mark(0, 40);
        mark(15, 70);
        click(freeze.ellipseButton);
        mark(-10, 40);
        mark(10, 40);
        mark(0, 30);
        assertEquals(3, freeze.measuresView.getChildCount());
        // The first capture saves the image with its three shapes; the add button is clicked again
        // before saveImageAndLoop adds a plain image and the loop, three items in all.
        click(freeze.captureButton);
        click(freeze.addButton);
        saveImageAndLoop(3);
        List<String> names = new ArrayList<>();
        for (MediaItem item : freeze.examManager.getMediaItems()) {
            names.add(item.getFileName());
        }
        // The number of frame files in the loop folder, which must match the copy inside the
        // stored study.
        int loopFrames = new File(freeze.examManager.getMediaItems().get(2).getUri().getPath()).list().length;

        // a PDF viewer is installed
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // Registers an activity that handles PDF views, so the app can offer to open the report.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        ShadowLog.clear();
        finishWith(DialogInterface.BUTTON_NEUTRAL);
        // The open dialog is recognised by its positive button's text; writing the study and the
        // report can take up to 30000.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing()
                && dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().equals(home.getString(R.string.open_action)), 30000);

        // the study folder holds the items, the database the study row
        File patientDir = new File(home.getFilesDir(), "studies/" + patientId);
        File[] studies = patientDir.listFiles();
        // The patient's folder holds exactly one study folder, whose name is the study id.
        assertEquals(1, studies.length);
        for (String name : names) {
            assertTrue(name, new File(studies[0], name).exists());
        }
        assertTrue(new File(studies[0], "study.xml").isFile());
        assertEquals(loopFrames, new File(studies[0], names.get(2)).list().length);
        // The database row is looked up by the study folder's name used as study_id.
        try (Cursor row = BrilaTorDatabase.getInstance(home).getOpenHelper().getReadableDatabase()
                .query("SELECT patient_id FROM studies WHERE study_id = ?", new Object[] {studies[0].getName()})) {
            assertTrue(row.moveToFirst());
            assertEquals(patientId, row.getLong(0));
        }
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(log -> log.msg.startsWith("Study Metrics")
                && log.msg.contains("Number snapshots saved=2") && log.msg.contains("Number cineloops saved=1")));

        // the report: the patient's header, both images (as big as the saved ones), page numbers
        File[] reports = new File(Environment.getExternalStorageDirectory(), "ExampleImaging/reports/P1").listFiles();
        assertEquals(1, reports.length);
        // ISO-8859-1 maps every byte to one character, so string positions equal file offsets.
        String pdfText = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdfText.startsWith("%PDF-"));
        assertTrue(pdfText.trim().endsWith("%%EOF"));
        for (String text : new String[] {"Patient Name:", "Ann Smith", "Patient ID:", "P1", "Facility:", "North Clinic", "Page 1 of 1"}) {
            // Each text is drawn by a Tj operator on a string in parentheses.
            assertTrue(text, pdfText.contains("(" + text + ") Tj"));
        }
        // Counts image objects whose width equals the graphic layout's width; only the two saved
        // images appear as such.
        Matcher images = Pattern.compile("/Subtype /Image\n/Width " + freeze.graphicLayout.getWidth() + "\n").matcher(pdfText);
        int imageCount = 0;
        while (images.find()) {
            imageCount++;
        }
        assertEquals(2, imageCount);

        // opening it hands it to the viewer; then the draft is gone and the start screen shows
        StrictMode.enableDeathOnFileUriExposure(); // as Android 7 and later do for this app
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        StrictMode.disableDeathOnFileUriExposure();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // a content URI the viewer may read: a file URI may not leave the app
        try (InputStream in = home.getContentResolver().openInputStream(opened.getData())) {
            // Reading the content URI gives back exactly the bytes of the report on disk.
            assertEquals(pdfText, new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next());
        }
        assertEquals("application/pdf", opened.getType());
        AppHost.waitFor(() -> screen() instanceof StartModeFragment, 5000);
        // Saving the study removes the draft folder.
        assertFalse(new File(home.getCacheDir(), "draft").exists());
    }

    @Test
    public void finishSaveTellsOfAReportThatCouldNotBeWrittenAndGoesHome() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString(AppHost.app().getString(R.string.preference_report_generation_name),
                        AppHost.app().getString(R.string.preference_report_generation_generate_report_value))
                .commit();
        // a plain file where the patient's report folder belongs: the report cannot be written
        File folder = new File(Environment.getExternalStorageDirectory(), "ExampleImaging/reports/P3");
        // A plain file sits where the patient's report folder belongs, so the folder cannot be
        // created under that name.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        startStudyFor("P3");
        freeze();
        click(freeze.captureButton);

        finishWith(DialogInterface.BUTTON_NEUTRAL);
        AppHost.waitFor(() -> screen() instanceof StartModeFragment, 30000);
        // The save still finishes and goes home, with a toast telling that the report could not be
        // written.
        assertEquals(home.getString(R.string.report_file_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(home.getCacheDir(), "draft").exists());
    }

    @Test
    public void finishOffersKeepAsDraftAndDiscardAndAnEmptyExamOnlyEnds() throws Exception {
        startStudyFor("P2");
        freeze();

        // nothing saved yet: Finish only offers to end the exam
        click(home.findViewById(R.id.finishButton));
        // With nothing saved, Finish shows the empty-exam message; its negative button closes it
        // and stays on the freeze screen.
        assertEquals(home.getString(R.string.finish_empty_exam_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);

        saveImageAndLoop(2);
        long patientId = freeze.examManager.getPatientId();
        List<MediaItem> saved = new ArrayList<>(freeze.examManager.getMediaItems());
        // The negative choice of the save dialog keeps the study as a draft and goes home.
        finishWith(DialogInterface.BUTTON_NEGATIVE);
        AppHost.waitFor(() -> screen() instanceof StartModeFragment, 5000);

        // the kept draft reads back as the app does after a restart, probe name and frequency in place
        StudyDraft reloaded = new StudyDraft(home, new MetricsRecorder());
        // A one-element array lets the callback store its result; the value is null until the
        // callback has run.
        Boolean[] loaded = {null};
        reloaded.loadDraft(success -> loaded[0] = success);
        AppHost.waitFor(() -> loaded[0] != null, 5000);
        assertTrue(loaded[0]);
        assertEquals(patientId, reloaded.getPatientId());
        assertEquals(2, reloaded.getMediaItemCount());
        for (int i = 0; i < 2; i++) {
            MediaItem item = reloaded.getMediaItems().get(i);
            assertEquals(saved.get(i).getUri(), item.getUri());
            assertEquals(saved.get(i).getType(), item.getType());
            assertEquals(ShadowIntersonUsbBridge.PROBE_NAME, item.getSource().getProbeName());
            assertEquals(saved.get(i).getSource().getFrequency(), item.getSource().getFrequency());
            // The pixel size comes back unchanged, to within 1e-6.
            assertEquals(saved.get(i).getMmPerPixel(), item.getMmPerPixel(), 1e-6);
        }

        // back into the draft, then Discard: the draft's files go and the start screen shows
        click(home.findViewById(R.id.loadDraftButton));
        freeze();
        // The reloaded draft's two items are in the thumbnail adapter before Finish is used.
        AppHost.waitFor(() -> thumbnails().getAdapter().getItemCount() == 2, 5000);
        // The positive choice discards the draft.
        finishWith(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> screen() instanceof StartModeFragment, 5000);
        assertFalse(new File(home.getCacheDir(), "draft").exists());
        assertEquals(0, freeze.examManager.getMediaItemCount());
    }

    // ---- the draft on its own, as kept between two runs of the app

    /** An image file, or a loop folder, in the draft with the settings a saved item carries. */
    private static MediaItem draftItem(String name, boolean loop) throws Exception {
        // Items are created directly inside the cache folder's draft directory, where StudyDraft
        // keeps its files.
        File file = new File(AppHost.app().getCacheDir(), "draft/" + name);
        // The non-short-circuit | runs both mkdirs and createNewFile; the assertion passes if
        // either of them returns true.
        assertTrue(loop ? file.mkdirs() : file.getParentFile().mkdirs() | file.createNewFile());
        ScanConfig config = new ScanConfig();
        config.setProbeName(ShadowIntersonUsbBridge.PROBE_NAME);
        config.setFrequency("3.5MHz");
        config.setDepthString("15.0cm");
        config.setFocus("7.5cm");
        config.setFrameRate("20");
        config.setOrientation(Orientation.TOP_LEFT);
        // The item carries the settings a saved capture would have, so a draft reload has all its
        // fields to read.
        return new MediaItem(Uri.fromFile(file), config);
    }

    private static StudyDraft reloadedDraft() {
        // Each call builds a new StudyDraft that reads the draft from disk, as a restart would.
        StudyDraft draft = new StudyDraft(AppHost.app(), new MetricsRecorder());
        Boolean[] loaded = {null};
        draft.loadDraft(success -> loaded[0] = success);
        AppHost.waitFor(() -> loaded[0] != null, 5000);
        // Fails the test if loading reports false, so callers always get a loaded draft.
        assertTrue(loaded[0]);
        return draft;
    }

    @Test
    public void aDraftWithoutPatientReloadsAndKeepsItsItemsWhenOneIsAdded() throws Exception {
        StudyDraft draft = new StudyDraft(AppHost.app(), new MetricsRecorder());
        // Discarding first makes sure the draft starts empty.
        draft.discardDraft();
        draft.addMediaItem(draftItem("a.png", false));
        draft.addMediaItem(draftItem("b.png", false));

        // An item added to a reloaded draft must be kept together with the two written earlier.
        reloadedDraft().addMediaItem(draftItem("c.png", false));
        StudyDraft reloaded = reloadedDraft();
        assertEquals(3, reloaded.getMediaItemCount());
        assertEquals("c.png", reloaded.getMediaItems().get(2).getFileName());
        reloaded.discardDraft();
    }

    @Test
    public void thePendingLoopFollowsADeleteWhileNothingIsSelected() throws Exception {
        StudyDraft draft = new StudyDraft(AppHost.app(), new MetricsRecorder());
        draft.discardDraft();
        draft.addMediaItem(draftItem("loop1", true));
        draft.addMediaItem(draftItem("loop2", true));
        draft.selectMediaItem(1);
        // Selecting 1 and then -1 leaves nothing selected, with item 1 pending.
        draft.selectMediaItem(-1);

        draft.deleteMediaItem(0);
        // Deleting item 0 shifts the pending index down from 1 to 0.
        assertEquals(0, draft.getPendingIndex());
        draft.deleteMediaItem(0);
        // Deleting again removes the pending item itself, so no index is pending any more.
        assertFalse(draft.hasPendingIndex());
        draft.discardDraft();
    }

    /** Writes a report of one saved image as the finish screen's report task does; returns its success. */
    private static Boolean writeReport(String label, Date date) throws Exception {
        File image = new File(AppHost.app().getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 40×40 PNG is enough for the report to have an image to place.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileRecord fileRecord = new FileRecord();
        fileRecord.setCreatedAt(date);
        Boolean[] written = {null};
        // The task is given the image path and reports its success through the callback, which
        // fills the array.
        new FreezeModeFragment.ReportGenerationTask(fileRecord, new ScanRecord(label, "Ann", "Smith", date, 'F'),
                "North Clinic", new ArrayList<>(Arrays.asList(image.getPath())), AppHost.app().getResources(),
                (result, path) -> written[0] = result).execute();
        AppHost.waitFor(() -> written[0] != null, 30000);
        return written[0];
    }

    @Test
    public void theReportsXrefTablePointsAtEachObjectAndAReportThatCannotBeWrittenFails() throws Exception {
        Date date = new Date();
        assertTrue(writeReport("P3", date));
        String pdfText = new String(Files.readAllBytes(new File(ReportPdf.buildReportPath("P3", date)).toPath()),
                StandardCharsets.ISO_8859_1);
        // Finds the cross-reference section and its entry count; the header line ends in CR LF.
        Matcher xref = Pattern.compile("xref\r\n0 (\\d+)\r\n").matcher(pdfText);
        assertTrue(xref.find());
        int entries = Integer.parseInt(xref.group(1));
        assertTrue(entries > 1);
        for (int i = 0; i < entries; i++) {
            // each entry is 20 bytes; the free entry 0 has the greatest generation, 65535
            String entry = pdfText.substring(xref.end() + 20 * i, xref.end() + 20 * (i + 1));
            if (i == 0) {
                assertEquals("0000000000 65535 f \n", entry);
            } else {
                assertTrue(entry, entry.matches("\\d{10} 00000 n \n"));
                // Each entry's offset must point exactly at the start of object i.
                assertTrue(entry, pdfText.startsWith(i + " 0 obj", Integer.parseInt(entry.substring(0, 10))));
            }
        }
        // The trailer follows right after the last entry.
        assertTrue(pdfText.startsWith("trailer", xref.end() + 20 * entries));

        // the report's file cannot be opened (a folder stands in its place): no report, and the
        // task says so
        Date later = new Date(date.getTime() + 3600000);
        File blocked = new File(ReportPdf.buildReportPath("P3", later));
        assertTrue(blocked.mkdirs());
        assertFalse(writeReport("P3", later));
        // After the failed write nothing is left at the blocked path.
        assertFalse(blocked.exists());
    }

    @Test
    public void studySizeSkipsABrokenLinkInTheStudyFolder() throws Exception {
        File study = new File(AppHost.app().getFilesDir(), "studies/1/2");
        assertTrue(study.mkdirs());
        Files.write(new File(study, "image").toPath(), new byte[] {1, 2, 3});
        // The link points at a file that does not exist; folderSize counts only the 3 bytes of the
        // real file.
        Files.createSymbolicLink(new File(study, "gone").toPath(), new File(study, "missing").toPath());
        assertEquals(3, FileUtil.folderSize(study));
    }
}
