/*
 * Shows one study item chosen through the injected StudyDraft, either a still image or a cine loop
 * whose frames come from the injected FrameCache. The cine view offers a seek bar, timer-driven
 * playback, fling scrubbing on a background thread, zoom, measurement drawing and export to public
 * storage. onMediaItemChanged decodes an image directly, or starts an asynchronous load that
 * onLoadFinished completes by rebuilding the rule, orientation indicator, probe labels and seek
 * bar. currentFrame, playbackTimer, flingRunnable, measuring and showingImage are shared by these
 * paths and decide which input is acted on. Views must be bound in onCreateView and dependencies
 * injected in onStart before any setup runs.
 */
package com.brilator.app.ui.fragments;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.capture.ImageController;
import app.capture.FrameCache;
import app.capture.StudyDraft;
import app.capture.StudyDraftListener;
import app.device.ScanConfig;
import app.ui.animation.ViewAnimations;
import app.navigation.Screen;
import app.navigation.ToolbarHost;
import app.navigation.NavigationListener;
import app.navigation.Orientation;
import app.files.FileUtil;
import app.files.Logger;
import app.files.CancellableTask;
import app.files.VideoEncoder;
import app.viewmodel.SessionViewModel;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.github.chrisbanes.photoview.PhotoView;
import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.ui.views.measures.EllipseMeasureView;
import com.brilator.app.ui.views.measures.LineMeasureView;
import com.brilator.app.ui.views.measures.AngleMeasureView;
import com.brilator.app.ui.views.measures.MagnifiedMeasureView;
import com.brilator.app.ui.views.measures.MeasuresView;
import com.brilator.app.ui.views.measures.RuleView;
import com.brilator.app.ui.views.measures.shapes.MediaItem;
import com.brilator.app.ui.views.text.PrefixTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import rm.com.youtubeplayicon.PlayIconView;

public class ReviewModeFragment extends Fragment implements StudyDraftListener, FrameCache.FrameCacheListener {

    private static final String TAG = ReviewModeFragment.class.getName();
    /**
     * Set in onAttach and used for dialogs, toasts, resources and view construction, so nothing
     * here works before attach.
     */
    Context context;
    @BindView(R.id.cineLoopImage) PhotoView cineLoopImage;
    @BindView(R.id.cineSeekBar) CrystalSeekbar cineSeekBar;
    @BindView(R.id.cinePlayButton) PlayIconView cinePlayButton;
    @BindView(R.id.cineSeekBarStartText) AppCompatTextView cineSeekBarStartText;
    @BindView(R.id.cineSeekBarMiddleText) AppCompatTextView cineSeekBarMiddleText;
    @BindView(R.id.cineSeekBarEndText) AppCompatTextView cineSeekBarEndText;
    @BindView(R.id.showThumbnailsButton) ImageButton showThumbnailsButton;
    @BindView(R.id.hideThumbnailsButton) ImageButton hideThumbnailsButton;
    @BindView(R.id.resetZoomButton) ImageButton resetZoomButton;
    @BindView(R.id.addButton) ImageButton addButton;
    @BindView(R.id.editButton) ImageButton editButton;
    @BindView(R.id.deleteButton) ImageButton deleteButton;
    @BindView(R.id.measuresView) MeasuresView measuresView;
    @BindView(R.id.editViewLayout) FrameLayout editViewLayout;
    @BindView(R.id.measureButtonsLayout) LinearLayout measureButtonsLayout;
    @BindView(R.id.indicatorTopLeft) CircleImageView indicatorTopLeft;
    @BindView(R.id.indicatorBottomLeft) CircleImageView indicatorBottomLeft;
    @BindView(R.id.indicatorTopRight) CircleImageView indicatorTopRight;
    @BindView(R.id.indicatorBottomRight) CircleImageView indicatorBottomRight;
    @BindView(R.id.graphicLayout) ConstraintLayout graphicLayout;
    @BindView(R.id.parametersLayout) LinearLayout parametersLayout;
    @BindView(R.id.lineButton) ImageButton lineButton;
    @BindView(R.id.angleButton) ImageButton angleButton;
    @BindView(R.id.ellipseButton) ImageButton ellipseButton;
    @BindView(R.id.thumbnailsFragmentContainer) FrameLayout thumbnailsContainer;
    @BindView(R.id.probeDepthTextView) PrefixTextView probeDepthTextView;
    @BindView(R.id.probeFrequencyTextView) PrefixTextView probeFrequencyTextView;
    @BindView(R.id.probeFpsTextView) PrefixTextView probeFpsTextView;
    @BindView(R.id.probeNameTextView) PrefixTextView probeNameTextView;
    @BindView(R.id.focusTextView) PrefixTextView focusTextView;
    @BindView(R.id.ruleView) RuleView ruleView;
    /**
     * These three are filled by the component injection in onStart, so they are null until the
     * fragment has started at least once.
     */
    @Inject ImageController deviceController;
    @Inject StudyDraft studyDraft;
    @Inject FrameCache cineLoopPlayer;

    private ToolbarHost callbacks;

    /**
     * editMode and deleteMode never hold true together. Each toggle clears the other, and both
     * matter only while measuring is true.
     */
    private boolean editMode = false;
    private boolean deleteMode = false;
    /**
     * True while the measurement overlay is shown. It blocks the play button and the thumbnail
     * panel and keeps the seek bar disabled.
     */
    private boolean measuring = false;
    /**
     * Snapshot of the displayed frame taken when measuring starts. Every draw view uses it as its
     * background, so measures refer to a still frame.
     */
    private Bitmap measureBitmap = null;

    /**
     * One-based index into the frame cache. It is written by the seek-bar listener and by the
     * fling thread, and read when the cine view is restored.
     */
    private int currentFrame = 0;
    /**
     * Non-null only while timed playback runs. The seek-bar listener and startFling test it to
     * avoid fighting the timer.
     */
    private Timer playbackTimer;
    private Handler handler;
    /**
     * Mirrors the play icon and is flipped only inside togglePlayback, after the timer has
     * actually been started or stopped.
     */
    private boolean playing = false;
    private CancellableTask flingRunnable = null;
    private ScanConfig cineLoopInfo;
    /**
     * The scale listener records these only while zoomed past 1.01. The drag listener then shifts
     * the focus by each drag delta.
     */
    private float zoomScale = 1f, zoomFocusY = 0, zoomFocusX = 0;
    private MediaItem selectedItem;
    private ProgressDialog loadingDialog;
    private SessionViewModel viewModel;
    /**
     * Export choice for cine loops. onSave resets it to the first list entry each time the dialog
     * opens, so it matches the pre-checked row.
     */
    private VideoEncoder.Codec codec = VideoEncoder.Codec.HUFFYUV;
    private VideoEncoder.Container container = VideoEncoder.Container.AVI;
    /**
     * True while a still image is displayed. startFling returns early on it, so a fling never
     * replaces the image with cine frames.
     */
    private boolean showingImage = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement ToolbarHost. Otherwise attaching throws with an
            // explanatory message.
            callbacks = (ToolbarHost) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement eventFragmentCallbacks");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoping the view model to the activity gives this fragment the same SessionViewModel
        // instance as other fragments in that activity. onSave reads the current patient and study
        // ids from it.
        viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(SessionViewModel.class);
        // Bound to the main looper so the fling thread and the playback timer thread can post view
        // updates back to the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_review_mode, container, false);
        // Fills every @BindView field and wires the @OnClick and @OnLongClick methods. Any view
        // access before this point would hit null fields.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * callbacks is cleared here, which is why onResume checks it for null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (callbacks != null) {
            callbacks.setTitle(R.string.freeze_mode);
            callbacks.hideToolbar();
        }
    }

    /**
     * Injection must happen before the setup calls below, which read the injected player and
     * study draft.
     */
    @Override
    public void onStart() {
        super.onStart();

        MyApplication.getComponent().inject(this);

        // setupSeekBar reads cineLoopPlayer.size(). setupScanDepth and showProbeParameters read
        // selectedItem, which stays null until the draft reports an item, so on a first start they
        // change nothing.
        setupSeekBar();//setup seek bar
        setupPlayButton();
        setupScanDepth();//setup scan depth
        setupZoom();

        // Registered here and removed in onStop, which first stops playback and any fling.
        studyDraft.addListener(this);

        showProbeParameters();

        // Clears the thumbnail strip's selection each start. requireNonNull makes a missing child
        // fragment fail here instead of later.
        ThumbnailsFragment thumbnailsFragment = (ThumbnailsFragment) getChildFragmentManager().findFragmentById(R.id.thumbnailFragment);
        Objects.requireNonNull(thumbnailsFragment).resetSelection();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Playback and any fling are stopped before the listener is removed, so no timer or fling
        // thread keeps posting frames while stopped.
        stopPlayback();

        studyDraft.removeListener(this);
    }

    @OnClick(R.id.editButton)
    void onEditMeasure(View view){
        // Edit toggling works only while the measurement overlay is open. For example, with delete
        // mode on, a tap sets editMode true, clears deleteMode and swaps the button highlights.
        if(view.isEnabled()){
            if (measuring) {
                deselectDrawButtons();

                editMode = !editMode;
                deleteMode = false;

                if (editMode) {
                    measuresView.setAllEditMode();
                    editButton.setSelected(true);
                    deleteButton.setSelected(false);

                } else {
                    editButton.setSelected(false);
                    measuresView.setAllNoMode();
                }

                // Drops any half-drawn measure view so an unfinished shape cannot linger under the
                // new mode.
                editViewLayout.removeAllViews();
            }
        }
    }

    @OnClick(R.id.lineButton)
    void onDrawLine(View v) {
        // Draw tools are exclusive: edit and delete modes end, every tool button is cleared, and
        // only the tapped one is highlighted. showMeasureDrawView then replaces the previous draw
        // view.
        resetEditModes();
        deselectDrawButtons();

        v.setSelected(true);
        showMeasureDrawView(new LineMeasureView(context, null));
    }

    @OnClick(R.id.angleButton)
    void onDrawAngle(View v) {
        resetEditModes();
        deselectDrawButtons();

        v.setSelected(true);
        showMeasureDrawView(new AngleMeasureView(context, null));
    }

    @OnClick(R.id.ellipseButton)
    void onDrawEllipse(View v) {
        resetEditModes();
        deselectDrawButtons();

        v.setSelected(true);
        showMeasureDrawView(new EllipseMeasureView(context, null));
    }

    @OnClick(R.id.addButton)
    void onAddMeasure(View v) {
        // Existing measures are removed on every tap, even when the button is disabled, so
        // reopening the overlay starts empty.
        measuresView.removeAllViews();

        if(v.isEnabled()){
            deleteMode = false;
            editMode = false;

            // The cast relies on the image always being set through setImageBitmap, which gives a
            // BitmapDrawable. The captured frame becomes the background of later draw views.
            measureBitmap = ((BitmapDrawable)cineLoopImage.getDrawable()).getBitmap();

            // The tool row toggles by its own visibility. The measures view's visibility below
            // decides whether measuring starts or ends.
            measureButtonsLayout.setVisibility((measureButtonsLayout.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            deselectDrawButtons();

            if (measuresView.getVisibility() == View.VISIBLE) {
                measuresView.setVisibility(View.GONE);
                measuresView.setAllNoMode();
                cineSeekBar.setEnabled(true);

                measuring = false;
                addButton.setSelected(false);
            } else {
                measuresView.setVisibility(View.VISIBLE);

                measuring = true;
                cineSeekBar.setEnabled(false);
                addButton.setSelected(true);

                onHideThumbnails();
            }

            // The draw container toggles independently of measuresView and is emptied, so a fresh
            // entry shows no leftover draw view.
            editViewLayout.setVisibility((editViewLayout.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            editViewLayout.removeAllViews();
            deleteButton.setSelected(false);
            editButton.setSelected(false);
        }
        else{
            Toast.makeText(context, R.string.button_disabled_mode, Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.deleteButton)
    void onDelete(View v){
        // Unlike the edit button, a disabled delete button shows a toast. While measuring, each
        // tap flips delete mode, and turning it on clears edit mode.
        if(v.isEnabled()){
            if(measuring){
                deselectDrawButtons();

                deleteMode = !deleteMode;
                editMode = false;

                if (deleteMode) {
                    measuresView.setAllDeleteMode();
                    deleteButton.setSelected(true);
                    editButton.setSelected(false);
                } else {
                    deleteButton.setSelected(false);
                    measuresView.setAllNoMode();
                }

                editViewLayout.removeAllViews();
            }
        }
        else{
            Toast.makeText(context, R.string.button_disabled_mode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Navigates back only when the host activity is a NavigationListener.
     */
    @OnClick(R.id.homeButton)
    void onFinish() {
        // Delegates to the host with GO_BACK and both flags false, and does nothing if the host
        // does not implement NavigationListener.
        if (getActivity() instanceof NavigationListener) {
            ((NavigationListener) getActivity()).onNavigate(Screen.GO_BACK, false, false);
        }
    }

    @OnClick(R.id.showThumbnailsButton)
    void onShowThumbnails() {
        // The panel slides up in portrait and in from the right in landscape. The show button
        // fades out at once, and the hide button fades in only after the slide ends.
        if (!measuring) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewAnimations.slideInUp(thumbnailsContainer, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewAnimations.fadeIn(hideThumbnailsButton, null);
                    }
                });
            } else {
                ViewAnimations.slideInRight(thumbnailsContainer, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        ViewAnimations.fadeIn(hideThumbnailsButton, null);
                    }
                });
            }

            ViewAnimations.fadeOut(showThumbnailsButton, null);
        }
    }

    @OnClick(R.id.hideThumbnailsButton)
    void onHideThumbnails() {
        // Unlike showing, hiding ignores the measuring flag, because onAddMeasure calls it when
        // measuring starts.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewAnimations.slideOutDown(thumbnailsContainer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewAnimations.fadeIn(showThumbnailsButton, null);
                }
            });
        } else {
            ViewAnimations.slideOutRight(thumbnailsContainer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    ViewAnimations.fadeIn(showThumbnailsButton, null);
                }
            });
        }

        ViewAnimations.fadeOut(hideThumbnailsButton, null);
    }

    @OnClick(R.id.resetZoomButton)
    void onResetZoom() {
        // Sets scale 1 directly. The scale listener's 1.01 threshold would hide the button anyway,
        // so hiding it here only makes that immediate.
        zoomScale = 1f;
        cineLoopImage.setScale(zoomScale);
        resetZoomButton.setVisibility(View.GONE);
    }

    @OnClick(R.id.saveButton)
    void onSave() {
        // Does nothing without a selected item. Images get a confirm dialog, and cine loops get a
        // format chooser.
        if (selectedItem != null) {
            if (selectedItem.getType() == MediaItem.MediaType.IMAGE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.save_image);
                builder.setMessage(R.string.save_selected_image_message);

                builder.setPositiveButton(R.string.accept, (di, isChecked) -> {
                    if (FileUtil.copyFileByPath(selectedItem.getUri().getPath(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/EchoViewer/" + viewModel.getCurrent().getPatientId() + "/" + viewModel.getCurrent().getStudyId() + "/" + selectedItem.getFileName() + ".png")) {
                        Toast.makeText(context, R.string.image_saved_gallery, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, R.string.image_save_error, Toast.LENGTH_LONG).show();
                    }

                    di.dismiss();
                });

                builder.setNegativeButton(R.string.cancel, (di, isChecked) -> di.dismiss());

                builder.setCancelable(false);

                builder.create().show();
            } else {
                // Reset before the chooser is shown so the codec and container match row 0, which
                // is checked below.
                codec = VideoEncoder.Codec.HUFFYUV;
                container = VideoEncoder.Container.AVI;

                View contentView = View.inflate(context, R.layout.choice_dialog_content, null);
                TextView textView = contentView.findViewById(R.id.tv_msg);
                ListView listView = contentView.findViewById(R.id.lv_items);

                listView.setAdapter(ArrayAdapter.createFromResource(context, R.array.video_formats,
                        android.R.layout.simple_list_item_single_choice));
                listView.setItemChecked(0, true);
                // Row 0 selects HUFFYUV in AVI, and row 1 selects H264 in MP4. Any other position
                // leaves the previous choice unchanged.
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    switch (position) {
                        case 0:
                            codec = VideoEncoder.Codec.HUFFYUV;
                            container = VideoEncoder.Container.AVI;
                            break;
                        case 1:
                            codec = VideoEncoder.Codec.H264;
                            container = VideoEncoder.Container.MP4;
                            break;
                    }
                });

                textView.setText(R.string.select_codec);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.save_cine_loop);
                builder.setView(contentView);

                builder.setPositiveButton(R.string.accept, (di, isChecked) -> {
                    // Built without an extension. The existence check appends
                    // container.getExtension(), so the AVI and MP4 exports of one loop are checked
                    // separately.
                    final String destination = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES) + "/EchoViewer/" + viewModel.getCurrent().getPatientId()
                            + "/" + viewModel.getCurrent().getStudyId() + "/" + selectedItem.getFileName();

                    if (!(new File(destination + container.getExtension()).exists())) {
                        Logger.logDebug(TAG, "File doesn't exists");

                        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
                        progressDialog.setTitle(R.string.exporting_video_title);
                        progressDialog.setMessage(context.getString(R.string.please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        // The item's URI path is a directory whose files are the individual
                        // frames.
                        File[] frames = new File(selectedItem.getUri().getPath()).listFiles();
                        // Sorts by the digits in each name, not lexically. For example, "f2.png"
                        // gives 2 and "f10.png" gives 10, so frame 2 comes first.
                        Arrays.sort(frames, (a, b) -> Integer.parseInt(a.getName().replaceAll("\\D", "")) - Integer.parseInt(b.getName().replaceAll("\\D", "")));
                        // The progress dialog is passed into the callback so the export's
                        // completion can close it. The chooser dialog is dismissed once encoding
                        // has started.
                        VideoEncoder.encode(context, frames, destination, 11, codec, container,
                                new VideoExportCallback(this, progressDialog));

                        di.dismiss();
                    } else {
                        // An existing target is never overwritten. The user only sees a notice,
                        // and the chooser dialog stays open.
                        Logger.logDebug(TAG, "File exists");
                        final AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setTitle(R.string.exporting_video_title);
                        builder1.setMessage(R.string.video_already_exists);
                        builder1.setPositiveButton(R.string.accept, (di1, isChecked1) -> di1.dismiss());
                        builder1.setCancelable(false);
                        builder1.create().show();
                    }
                });
                builder.setNegativeButton(R.string.cancel, (di, isChecked) -> di.dismiss());
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }

    /**
     * Shows the button's content description as a tooltip. Returning true consumes the long press,
     * so no click follows it.
     */
    @OnLongClick({R.id.deleteButton, R.id.addButton, R.id.lineButton, R.id.angleButton, R.id.ellipseButton, R.id.homeButton})
    public boolean onButtonLongClick(ImageButton button) {
        Toast.makeText(context, button.getContentDescription(), Toast.LENGTH_SHORT).show();
        return true;
    }

    private void deselectDrawButtons() {
        lineButton.setSelected(false);
        angleButton.setSelected(false);
        ellipseButton.setSelected(false);
    }

    /**
     * Returns measuring to neutral: no edit or delete highlight, all measures in no mode, and no
     * draw view in the container.
     */
    private void resetEditModes() {
        editMode = false;
        deleteMode = false;

        editButton.setSelected(false);
        deleteButton.setSelected(false);

        measuresView.setAllNoMode();
        editViewLayout.removeAllViews();
    }

    private void showProbeParameters() {
        // This local shadows the field of the same name. Without an item, or an item without a
        // source, the labels keep their earlier text.
        ScanConfig cineLoopInfo = selectedItem != null ? selectedItem.getSource() : null;

        if (cineLoopInfo != null) {
            probeNameTextView.setPrefixedText(cineLoopInfo.getProbeName());
            probeDepthTextView.setPrefixedText(cineLoopInfo.getDepthString());
            focusTextView.setPrefixedText(cineLoopInfo.getFocus());
            probeFrequencyTextView.setPrefixedText(cineLoopInfo.getFrequency());
            probeFpsTextView.setPrefixedText(cineLoopInfo.getFrameRate());
        }
    }

    private void setupScanDepth() {
        // Unlike showProbeParameters, this stores into the field, so cineLoopInfo follows the
        // selected item until onLoadFinished replaces it with the cache's source.
        cineLoopInfo = selectedItem != null ? selectedItem.getSource() : null;

        if (cineLoopInfo != null) {
            Orientation cineLoopOrientation = cineLoopInfo.getOrientation();

            showOrientationIndicator(cineLoopOrientation);
            ruleView.setDepth(cineLoopInfo.getDepth());

            // Top orientations draw the depth rule top-down, and all others draw it bottom-up.
            // onLoadFinished repeats this rule.
            if (cineLoopOrientation == Orientation.TOP_LEFT || cineLoopOrientation == Orientation.TOP_RIGHT) {
                ruleView.setUpDown(true);
            } else {
                ruleView.setUpDown(false);
            }
        }
    }

    private void setupZoom() {
        cineLoopImage.setOnScaleChangeListener((v, v1, v2) -> {
            // Scales up to 1.01 count as unzoomed, so small float drift after a pinch back still
            // hides the reset button.
            if (cineLoopImage.getScale() <= 1.01f) {
                resetZoomButton.setVisibility(View.GONE);
            } else {
                resetZoomButton.setVisibility(View.VISIBLE);

                zoomScale = cineLoopImage.getScale();
                zoomFocusX = v1;
                zoomFocusY = v2;
            }
        });

        cineLoopImage.setOnViewDragListener((dx, dy) -> {
            // Dragging moves content against the finger, so the recorded focus moves opposite to
            // each delta.
            zoomFocusX -= dx;
            zoomFocusY -= dy;
        });
    }

    private void setupSeekBar() {
        // Frames run from 1 to size(). An empty cache falls back to the range 0..0 so the bar
        // still has valid bounds.
        int maxValue = cineLoopPlayer.size();

        if (maxValue > 0) {
            cineSeekBar.setMinValue(1f);
        } else {
            cineSeekBar.setMinValue(0f);
        }

        cineSeekBar.setMaxValue(maxValue);
        // Starts the thumb at the last frame. For example, 40 frames give the range 1..40, the
        // thumb at 40, and the labels "1", "40" and "40".
        cineSeekBar.setMinStartValue(maxValue);
        cineSeekBarStartText.setText(String.format(Locale.US, "%d", (int) cineSeekBar.getMinValue()));
        cineSeekBarMiddleText.setText(String.format(Locale.US, "%d", maxValue));
        cineSeekBarEndText.setText(String.format(Locale.US, "%d", maxValue));
        cineSeekBar.setOnSeekbarChangeListener(value -> {
            cineSeekBarMiddleText.setText(String.format(Locale.US, "%d", value.intValue()));

            // Only the user's own moves change the frame. While the timer or a fling drives the
            // thumb, its updates only refresh the middle label, which avoids a feedback loop.
            if (playbackTimer == null && flingRunnable == null) {
                currentFrame = value.intValue();
                cineLoopImage.setImageBitmap(cineLoopPlayer.getBitmap(currentFrame));
            }
        });

        // Commits the range and start value set above. The timer and fling paths also call apply
        // after moving the thumb.
        cineSeekBar.apply();
    }

    private void setupPlayButton() {
        cinePlayButton.setAnimationDuration(300);
        cinePlayButton.setInterpolator(new FastOutSlowInInterpolator());
        cinePlayButton.setColor(ContextCompat.getColor(context, R.color.colorTextGrey));
        cinePlayButton.setIconState(rm.com.youtubeplayicon.PlayIconDrawable.IconState.PLAY);
        // togglePlayback is wired only as this icon's state listener, so playback always starts
        // and stops by toggling the icon.
        cinePlayButton.setStateListener(playIconView -> togglePlayback());
        cinePlayButton.setOnClickListener(v -> {
            // A tap is ignored during a fling, on an empty cache, or while measuring.
            if (flingRunnable == null) {
                if (cineLoopPlayer.size() > 0 && !measuring) {
                    cinePlayButton.toggle(true);
                }
            }
        });
        // Any tap on the image halts a running fling at its next step.
        cineLoopImage.setOnClickListener(v -> stopFling());
        cineLoopImage.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
            // Normalises by the platform's maximum fling speed, giving about -1 to 1. For example,
            // a leftward fling at half the maximum gives -0.5.
            float flingDirection = velocityX / ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
            startFling(flingDirection);

            return true;
        });
    }


    private void startFling(float flingForce) {
        // A fling never competes with timer playback, and a new fling replaces a running one.
        if (playbackTimer != null) {
            return;
        }

        if (flingRunnable != null) {
            stopFling();
        }

        if (showingImage) return;

        // The seek bar stays disabled until the fling loop ends and posts the re-enable.
        cineSeekBar.setEnabled(false);

        // flingRunnable is set here, cleared by stopFling or at the fling's end. While non-null, seek-bar
        // moves do not change the frame and the play button does nothing.
        flingRunnable = new CancellableTask() {
            private float velocity = flingForce;
            private boolean reverse = false;

            @Override
            public void run() {
                // A positive (rightward) fling steps frames backwards. Only the magnitude sets the
                // speed.
                if (velocity > 0) {
                    reverse = true;
                }

                velocity = Math.abs(velocity);

                int i = 0;
                // The speed is 33 fps times the force. For example, force 0.5 gives 16.5 fps, a 60
                // ms sleep after int truncation, then a 0.9 decay per step after the fifth. About
                // 27 decayed steps bring it below 1 fps, and the loop ends.
                float originalFps = 33, requestedFps = velocity * originalFps;
                int requestedFpsLapse;

                while (!isCancelled()) {
                    i++;

                    if (i > 5) {
                        requestedFps *= 0.9f; // smooth deceleration

                        if (requestedFps < 1) {
                            break;
                        }
                    }

                    requestedFpsLapse = (int) (1000 / requestedFps);

                    if (reverse) {
                        currentFrame--;

                        // Frames run from 1 to size() and wrap at both ends in either
                        // direction.
                        if (currentFrame < 1) {
                            currentFrame = cineLoopPlayer.size();
                        }
                    } else {
                        currentFrame++;

                        if (currentFrame > cineLoopPlayer.size()) {
                            currentFrame = 1;
                        }
                    }

                    handler.post(new Runnable() {
                        // Copies currentFrame when the post is made, because the loop keeps
                        // changing the field before the main thread runs this.
                        private int frame = currentFrame;

                        @Override
                        public void run() {
                            cineLoopImage.setImageBitmap(cineLoopPlayer.getBitmap(frame));
                            cineSeekBar.setMinStartValue(frame);
                            cineSeekBar.apply();
                        }
                    });

                    // An interrupt only logs and re-enables the seek bar. The loop then continues
                    // until stopFling is called or the rate falls below 1 fps.
                    try {
                        Thread.sleep(requestedFpsLapse);
                    } catch (InterruptedException e) {
                        Logger.logDebug(TAG, "Fling playback failed to sleep");
                        e.printStackTrace();
                        handler.post(() -> cineSeekBar.setEnabled(true));
                    }
                }

                // Runs on both exits, either cancel or slowdown, so the seek bar always becomes
                // usable again.
                handler.post(() -> cineSeekBar.setEnabled(true));
                // A fling that slowed to a stop is over: the play button and seek bar work again.
                handler.post(() -> {
                    // The identity check stops an older fling's ending from clearing the reference
                    // to a newer fling started meanwhile.
                    if (flingRunnable == this) {
                        flingRunnable = null;
                    }
                });
            }
        };

        // The fling loop sleeps between frames, so it runs on its own thread and touches views
        // only through handler posts.
        new Thread(flingRunnable).start();
    }

    /*Starts or stops the timer-driven cine-loop playback*/
    private void togglePlayback() {
        if (playing) {
            // Stopping cancels the timer, clears the frame cache, restores the range labels and
            // hands the seek bar back to the user.
            playbackTimer.cancel();
            playbackTimer.purge(); // frees memory
            playbackTimer = null;

            cineLoopPlayer.clear();
            cineSeekBarStartText.setText("1");
            cineSeekBarEndText.setText(String.format(Locale.US, "%d", (int) cineSeekBar.getMaxValue()));
            playing = !playing;
            cineSeekBar.setEnabled(true);
        } else if (cineLoopPlayer.load()) {
            playbackTimer = new Timer();
            // Ticks every 90 ms, about 11 frames per second. Each tick hops to the main thread,
            // and a null bitmap simply skips that tick's frame.
            playbackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> {
                        Bitmap b = cineLoopPlayer.nextBitmap();

                        if (b != null) {
                            cineLoopImage.setImageBitmap(b);
                            // The thumb follows the cache's last returned index, not currentFrame,
                            // which timed playback does not update.
                            cineSeekBar.setMinStartValue(cineLoopPlayer.lastIndex());
                            cineSeekBar.apply();
                        } else {
                            Logger.logDebug(TAG, "Bmp not decoded on time");
                        }
                    });
                }
            }, 0, 90);

            playing = !playing;
            cineSeekBar.setEnabled(false);
        }
    }

    private void stopFling() {
        // The fling loop checks isCancelled before each step, so its thread ends after the current
        // sleep. Clearing the field here unblocks the seek bar and play button at once.
        if (flingRunnable != null) {
            flingRunnable.cancel();
            flingRunnable = null;
        }
    }

    private void stopPlayback() {
        stopFling();

        // Stopping goes through the icon toggle, whose state listener runs togglePlayback and
        // stops the timer.
        if (playing) {
            cinePlayButton.toggle(true);
        }
    }

    @Override
    public void onMediaItemChanged(MediaItem item) {
        // Stored before branching so showProbeParameters, measuring and export all read the newly
        // chosen item.
        selectedItem = item;

        // An image hides every cine control, the rule, the indicators and the measuring layouts,
        // and stops any playback before the image replaces the frame.
        if (item.getType() == MediaItem.MediaType.IMAGE) {
            ruleView.setVisibility(View.INVISIBLE);
            indicatorBottomLeft.setVisibility(View.INVISIBLE);
            indicatorBottomRight.setVisibility(View.INVISIBLE);
            indicatorTopLeft.setVisibility(View.INVISIBLE);
            indicatorTopRight.setVisibility(View.INVISIBLE);
            parametersLayout.setVisibility(View.INVISIBLE);
            cineSeekBar.setVisibility(View.INVISIBLE);
            cinePlayButton.setVisibility(View.INVISIBLE);
            cineSeekBarEndText.setVisibility(View.INVISIBLE);
            cineSeekBarMiddleText.setVisibility(View.INVISIBLE);
            cineSeekBarStartText.setVisibility(View.INVISIBLE);
            measureButtonsLayout.setVisibility(View.GONE);
            editViewLayout.setVisibility(View.GONE);
            measuresView.setVisibility(View.GONE);
            stopPlayback();

            showingImage = true;

            try {
                // If the file is missing, the exception is only printed and the previous picture
                // stays on screen.
                cineLoopImage.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(item.getPlayableUri().getPath())));
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            }
        } else {
            // A cine item is loaded asynchronously behind a non-cancellable dialog, which
            // onLoadFinished dismisses.
            stopPlayback();

            loadingDialog = new ProgressDialog(context, R.style.ProgressDialog);
            loadingDialog.setTitle(R.string.load_cine_loop_title);
            loadingDialog.setMessage(context.getString(R.string.load_cine_loop_text));
            loadingDialog.setCancelable(false);
            loadingDialog.setIndeterminate(true);
            // Not cancellable, so the user cannot interact until the loader calls back.
            loadingDialog.show();

            cineLoopPlayer.startLoad(item, this);
            showingImage = false;
        }
    }

    @Override
    public void onMediaItemsChanged(List<MediaItem> items) {

    }

    @Override
    public void onLoadFinished() {
        // The loader's callback may arrive off the main thread, so all view work is posted to the
        // UI thread. The rule direction follows the same top/bottom choice as setupScanDepth.
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            cineLoopInfo = cineLoopPlayer.getSource();
            Orientation cineLoopOrientation = cineLoopInfo.getOrientation();

            showOrientationIndicator(cineLoopOrientation);
            ruleView.setDepth(cineLoopInfo.getDepth());

            if (cineLoopOrientation == Orientation.TOP_LEFT || cineLoopOrientation == Orientation.TOP_RIGHT) {
                ruleView.setUpDown(true);
            } else {
                ruleView.setUpDown(false);
            }

            showProbeParameters();
            // The seek bar is rebuilt for the new frame count, and the cine controls are restored
            // after that.
            setupSeekBar();
            onBackFromThumbnailReview();
        });

        Toast.makeText(context, context.getString(R.string.cine_loop_loaded), Toast.LENGTH_SHORT).show();
        loadingDialog.dismiss();
    }

    /** Called in place of onLoadFinished when the loop has no frames. */
    @Override
    public void onLoadEmpty() {
        loadingDialog.dismiss();
    }

    /**
     * Restores the cine controls that onMediaItemChanged hid for an image and shows the frame at
     * currentFrame.
     */
    private void onBackFromThumbnailReview() {
        // Re-shows the indicator from the cache's source, and skips it when the cache reports no
        // source.
        ruleView.setVisibility(View.VISIBLE);

        ScanConfig cineLoopInfo = cineLoopPlayer.getSource();

        if (cineLoopInfo != null) {
            showOrientationIndicator(cineLoopInfo.getOrientation());
        }

        cineSeekBar.setVisibility(View.VISIBLE);
        cinePlayButton.setVisibility(View.VISIBLE);
        cineSeekBarEndText.setVisibility(View.VISIBLE);
        cineSeekBarMiddleText.setVisibility(View.VISIBLE);
        cineSeekBarStartText.setVisibility(View.VISIBLE);
        parametersLayout.setVisibility(View.VISIBLE);

        // currentFrame is not reset on a new load, so this shows whatever index the previous item
        // left.
        cineLoopImage.setImageBitmap(cineLoopPlayer.getBitmap(currentFrame));
        showingImage = false;
    }

    @Override
    public void onIndexChanged(int i) {

    }

    @Override
    public void onIndexSet(int i) {

    }

    public void onItemsCleared() {

    }

    /**
     * All four indicators are hidden first, so at most one is visible. An orientation outside the
     * four corners leaves all of them hidden.
     */
    private void showOrientationIndicator(Orientation orientation) {
        indicatorTopRight.setVisibility(View.GONE);
        indicatorTopLeft.setVisibility(View.GONE);
        indicatorBottomRight.setVisibility(View.GONE);
        indicatorBottomLeft.setVisibility(View.GONE);

        switch (orientation) {
            case TOP_LEFT:
                indicatorTopLeft.setVisibility(View.VISIBLE);
                break;
            case TOP_RIGHT:
                indicatorTopRight.setVisibility(View.VISIBLE);
                break;
            case BOTTOM_LEFT:
                indicatorBottomLeft.setVisibility(View.VISIBLE);
                break;
            case BOTTOM_RIGHT:
                indicatorBottomRight.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showMeasureDrawView(MagnifiedMeasureView view) {
        // Only one draw view exists at a time. A new tool replaces the old one instead of
        // stacking.
        editViewLayout.removeAllViews();

        view.setBackgroundBitmap(measureBitmap);
        // Each finished shape is handed to measuresView, which keeps the measures after the draw
        // view is removed.
        view.setMeasureSubscriber(e -> measuresView.addView(e));
        // Requires a selected item with a source, because distances are scaled from its
        // millimetres per pixel.
        view.setMmPerPixel(selectedItem.getSource().getMmPerPixel());

        // Sized to the container's current pixel size, so the container must already be laid out.
        editViewLayout.addView(view, editViewLayout.getWidth(), editViewLayout.getHeight());
    }
}
