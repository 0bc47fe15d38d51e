/*
 * Implements AppComponent with one memoizing provider per shared service, and copies those
 * services into each target through per-class injector helpers. The Builder takes an AppModule and
 * adds a ServiceModule, and the constructor wires all providers once in initialize. After that,
 * each public inject overload forwards to a private method that calls get() on the providers it
 * needs and passes the results to static setters. Every provider is wrapped in DoubleCheck, so all
 * targets injected by one component share one instance of each service, created on first request.
 */
package com.brilator.app.dagger;

import android.content.Context;

import app.capture.BackupManager;
import app.capture.FrameCache;
import app.capture.ImageController;
import app.capture.ImageControllerSetters;
import app.capture.MetricsRecorder;
import app.capture.ParameterManager;
import app.capture.ReportWriter;
import app.capture.StudyDraft;
import app.capture.TapSoundPlayer;

import com.brilator.app.ui.activities.AboutActivity;
import com.brilator.app.ui.activities.AboutActivityInjector;
import com.brilator.app.ui.activities.BackupAndRestoreActivity;
import com.brilator.app.ui.activities.BackupAndRestoreActivityInjector;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.app.ui.activities.HomeActivityInjector;
import com.brilator.app.ui.adapters.ThumbnailAdapter;
import com.brilator.app.ui.adapters.ThumbnailAdapterFactory;
import com.brilator.app.ui.adapters.ThumbnailAdapterInjector;
import com.brilator.app.ui.fragments.AdvancedPanelFragment;
import com.brilator.app.ui.fragments.AdvancedPanelFragmentInjector;
import com.brilator.app.ui.fragments.CaptureModeFragment;
import com.brilator.app.ui.fragments.CaptureModeFragmentInjector;
import com.brilator.app.ui.fragments.FreezeModeFragment;
import com.brilator.app.ui.fragments.FreezeModeFragmentInjector;
import com.brilator.app.ui.fragments.NewStudyFragment;
import com.brilator.app.ui.fragments.NewStudyFragmentInjector;
import com.brilator.app.ui.fragments.PatientListFragment;
import com.brilator.app.ui.fragments.ReviewModeFragment;
import com.brilator.app.ui.fragments.ReviewModeFragmentInjector;
import com.brilator.app.ui.fragments.StartModeFragment;
import com.brilator.app.ui.fragments.StartModeFragmentInjector;
import com.brilator.app.ui.fragments.StudyListFragment;
import com.brilator.app.ui.fragments.StudyListFragmentInjector;
import com.brilator.app.ui.fragments.TgcAndPresetsPanelFragment;
import com.brilator.app.ui.fragments.TgcAndPresetsPanelFragmentInjector;
import com.brilator.app.ui.fragments.ThumbnailsFragment;
import com.brilator.app.ui.fragments.ThumbnailsFragmentInjector;
import com.brilator.app.ui.views.button.VibrateButton;
import com.brilator.app.ui.views.button.VibrateButtonInjector;
import com.brilator.app.ui.views.button.VibrateFloatingActionButton;
import com.brilator.app.ui.views.button.VibrateFloatingActionButtonInjector;
import com.brilator.app.ui.views.preferences.PresetListDialogFragment;
import com.brilator.app.ui.views.preferences.PresetListInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
    /**
     * Each field holds a DoubleCheck wrapper. Its first get() runs the underlying module method,
     * and every later get() on this component returns that stored instance; for example, two
     * CaptureModeFragment injections receive the same ImageController.
     */
    private Provider<MetricsRecorder> metricsRecorderProvider;
    private Provider<ParameterManager> parameterManagerProvider;
    private Provider<Context> contextProvider;
    private Provider<StudyDraft> studyDraftProvider;
    private Provider<ImageController> imageControllerProvider;
    private Provider<FrameCache> frameCacheProvider;
    private Provider<ReportWriter> reportWriterProvider;
    private Provider<BackupManager> backupManagerProvider;
    private Provider<TapSoundPlayer> tapSoundPlayerProvider;

    /**
     * The only way to get a Builder, since its constructor is private; callers must set appModule
     * before build.
     */
    public static Builder builder() {
        return new DaggerAppComponent.Builder();
    }

    @SuppressWarnings("unchecked")
    private ThumbnailAdapter createThumbnailAdapter() {
        ThumbnailAdapter thumbnailAdapter = ThumbnailAdapterFactory.newThumbnailAdapter();
        injectThumbnailAdapter(thumbnailAdapter);
        return thumbnailAdapter;
    }

    /**
     * Private so that construction goes through Builder.build, which ensures both modules are set
     * before initialize reads them.
     */
    private DaggerAppComponent(Builder builder) {
        initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // Only wrappers are built here; DoubleCheck defers creating each service until its first
        // get() inside some inject method.
        this.metricsRecorderProvider = DoubleCheck.provider(ProvideMetricsRecorderFactory.create(builder.serviceModule));
        this.parameterManagerProvider = DoubleCheck.provider(ProvideParameterManagerFactory.create(builder.serviceModule));
        this.contextProvider = DoubleCheck.provider(ProvideContextFactory.create(builder.appModule));
        // contextProvider and metricsRecorderProvider must already be assigned here, because their
        // current field values are passed in. Moving this line above them would hand the
        // StudyDraft factory null providers.
        this.studyDraftProvider = DoubleCheck.provider(ProvideStudyDraftFactory.create(builder.serviceModule, contextProvider, metricsRecorderProvider));
        this.imageControllerProvider = DoubleCheck.provider(ProvideImageControllerFactory.create(builder.serviceModule, contextProvider));
        this.frameCacheProvider = DoubleCheck.provider(ProvideFrameCacheFactory.create(builder.serviceModule, contextProvider));
        this.reportWriterProvider = DoubleCheck.provider(ProvideReportWriterFactory.create(builder.serviceModule, contextProvider));
        // The BackupManager and ParameterManager factories take only the module, because their
        // ServiceModule methods need no Context.
        this.backupManagerProvider = DoubleCheck.provider(ProvideBackupManagerFactory.create(builder.serviceModule));
        this.tapSoundPlayerProvider = DoubleCheck.provider(ProvideTapSoundPlayerFactory.create(builder.serviceModule, contextProvider));
    }

    /**
     * Sets the shared MetricsRecorder and ParameterManager on a caller-supplied ImageController
     * through ImageControllerSetters, then returns that same instance.
     */
    private ImageController injectImageController(ImageController instance) {
        ImageControllerSetters.setMetrics(instance, metricsRecorderProvider.get());
        ImageControllerSetters.setParameters(instance, parameterManagerProvider.get());
        return instance;
    }

    private ThumbnailsFragment injectThumbnailsFragment(ThumbnailsFragment instance) {
        ThumbnailsFragmentInjector.injectStudyDraft(instance, studyDraftProvider.get());
        return instance;
    }

    /**
     * Used both for adapters passed to inject(ThumbnailAdapter) and for those built in
     * createThumbnailAdapter, so every adapter sees the one StudyDraft held by studyDraftProvider.
     */
    private ThumbnailAdapter injectThumbnailAdapter(ThumbnailAdapter instance) {
        ThumbnailAdapterInjector.injectDraft(instance, studyDraftProvider.get());
        return instance;
    }

    /**
     * All four values come from shared providers. Its FrameCache is the same object
     * FreezeModeFragment and ReviewModeFragment receive, and its MetricsRecorder is the one
     * FreezeModeFragment and StudyDraft receive.
     */
    private CaptureModeFragment injectCaptureModeFragment(CaptureModeFragment instance) {
        CaptureModeFragmentInjector.injectController(instance, imageControllerProvider.get());
        CaptureModeFragmentInjector.injectScanSettings(instance, parameterManagerProvider.get());
        CaptureModeFragmentInjector.injectFrameSink(instance, frameCacheProvider.get());
        CaptureModeFragmentInjector.injectFrameCounter(instance, metricsRecorderProvider.get());
        return instance;
    }

    /**
     * The only injection that takes a freshly requested ThumbnailAdapter rather than a shared
     * service; the other four values are the component-wide instances.
     */
    private FreezeModeFragment injectFreezeModeFragment(FreezeModeFragment instance) {
        FreezeModeFragmentInjector.injectConnectionManager(instance, imageControllerProvider.get());
        FreezeModeFragmentInjector.injectExamManager(instance, studyDraftProvider.get());
        FreezeModeFragmentInjector.injectCineLoopSource(instance, frameCacheProvider.get());
        FreezeModeFragmentInjector.injectMetricsRecorder(instance, metricsRecorderProvider.get());
        FreezeModeFragmentInjector.injectThumbnailAdapter(instance, createThumbnailAdapter());
        return instance;
    }

    /**
     * Each public inject overload only forwards to its private counterpart and discards the
     * returned value, which is the same object that was passed in.
     */
    @Override
    public void inject(ImageController imageController) {
        injectImageController(imageController);
    }

    @Override
    public void inject(ThumbnailsFragment target) {
        injectThumbnailsFragment(target);
    }

    @Override
    public void inject(ThumbnailAdapter target) {
        injectThumbnailAdapter(target);
    }

    @Override
    public void inject(CaptureModeFragment target) {
        injectCaptureModeFragment(target);
    }

    @Override
    public void inject(PatientListFragment target) {
    }

    @Override
    public void inject(FreezeModeFragment target) {

        injectFreezeModeFragment(target);
    }

    @Override
    public void inject(StartModeFragment target) {
        injectStartModeFragment(target);
    }

    @Override
    public void inject(HomeActivity target) {
        injectHomeActivity(target);
    }

    @Override
    public void inject(NewStudyFragment target) {
        injectNewStudyFragment(target);
    }

    @Override
    public void inject(StudyListFragment target) {
        injectStudyListFragment(target);
    }

    @Override
    public void inject(ReviewModeFragment target) {
        injectReviewModeFragment(target);
    }

    @Override
    public void inject(AboutActivity target) {
        injectAboutActivity(target);
    }

    @Override
    public void inject(TgcAndPresetsPanelFragment target) {
        injectTgcAndPresetsPanelFragment(target);
    }

    /**
     * Pulls five services, and any that no earlier injection requested is created here.
     * StudyDraft's construction also needs a MetricsRecorder, which it draws from
     * metricsRecorderProvider, so the fragment and the draft end up with the same recorder.
     */
    private StartModeFragment injectStartModeFragment(StartModeFragment instance) {
        StartModeFragmentInjector.injectDraftStore(instance, studyDraftProvider.get());
        StartModeFragmentInjector.injectParameterManager(instance, parameterManagerProvider.get());
        StartModeFragmentInjector.injectDeviceController(instance, imageControllerProvider.get());
        StartModeFragmentInjector.injectMetricsRecorder(instance, metricsRecorderProvider.get());
        StartModeFragmentInjector.injectLicenseRequester(instance, reportWriterProvider.get());
        return instance;
    }

    @Override
    public void inject(AdvancedPanelFragment target) {
        injectAdvancedPanelFragment(target);
    }

    @Override
    public void inject(PresetListDialogFragment target) {
        injectPresetListDialogFragment(target);
    }

    @Override
    public void inject(BackupAndRestoreActivity target) {
        injectBackupAndRestoreActivity(target);
    }

    @Override
    public void inject(VibrateButton target) {
        injectVibrateButton(target);
    }

    @Override
    public void inject(VibrateFloatingActionButton target) {
        injectVibrateFloatingActionButton(target);
    }

    /**
     * HomeActivity receives only the ImageController, the same instance every other
     * ImageController consumer in this component gets.
     */
    private HomeActivity injectHomeActivity(HomeActivity instance) {
        HomeActivityInjector.injectImageController(instance, imageControllerProvider.get());
        return instance;
    }

    private NewStudyFragment injectNewStudyFragment(NewStudyFragment instance) {
        NewStudyFragmentInjector.injectParameterManager(instance, parameterManagerProvider.get());
        NewStudyFragmentInjector.injectDeviceManager(instance, imageControllerProvider.get());
        NewStudyFragmentInjector.injectStudyInfo(instance, studyDraftProvider.get());
        return instance;
    }

    /**
     * StudyListFragment, like ThumbnailsFragment, takes only the StudyDraft and shares that one
     * instance with NewStudyFragment, ReviewModeFragment and the others that receive it.
     */
    private StudyListFragment injectStudyListFragment(StudyListFragment instance) {
        StudyListFragmentInjector.injectExamLoader(instance, studyDraftProvider.get());
        return instance;
    }

    private ReviewModeFragment injectReviewModeFragment(ReviewModeFragment instance) {
        ReviewModeFragmentInjector.injectDeviceController(instance, imageControllerProvider.get());
        ReviewModeFragmentInjector.injectStudyDraft(instance, studyDraftProvider.get());
        ReviewModeFragmentInjector.injectCineLoopPlayer(instance, frameCacheProvider.get());
        return instance;
    }

    /**
     * The ReportWriter given here is the same object StartModeFragment receives.
     */
    private AboutActivity injectAboutActivity(AboutActivity instance) {
        AboutActivityInjector.injectNavigator(instance, imageControllerProvider.get());
        AboutActivityInjector.injectHelper(instance, reportWriterProvider.get());
        return instance;
    }

    /**
     * TgcAndPresetsPanelFragment and AdvancedPanelFragment hold the same ParameterManager object,
     * which CaptureModeFragment, StartModeFragment and NewStudyFragment also receive.
     */
    private TgcAndPresetsPanelFragment injectTgcAndPresetsPanelFragment(TgcAndPresetsPanelFragment instance) {
        TgcAndPresetsPanelFragmentInjector.injectDeviceController(instance, imageControllerProvider.get());
        TgcAndPresetsPanelFragmentInjector.injectParameterManager(instance, parameterManagerProvider.get());
        return instance;
    }

    private AdvancedPanelFragment injectAdvancedPanelFragment(AdvancedPanelFragment instance) {
        AdvancedPanelFragmentInjector.injectParameterManager(instance, parameterManagerProvider.get());
        return instance;
    }

    /**
     * PresetListDialogFragment takes only the shared ImageController.
     */
    private PresetListDialogFragment injectPresetListDialogFragment(PresetListDialogFragment instance) {
        PresetListInjector.injectImageController(instance, imageControllerProvider.get());
        return instance;
    }

    /**
     * backupManagerProvider is requested nowhere else, so the BackupManager is first created when
     * a BackupAndRestoreActivity is injected.
     */
    private BackupAndRestoreActivity injectBackupAndRestoreActivity(BackupAndRestoreActivity instance) {
        BackupAndRestoreActivityInjector.injectBackupManager(instance, backupManagerProvider.get());
        return instance;
    }

    /**
     * Both button types draw their TapSoundPlayer from the same provider.
     */
    private VibrateButton injectVibrateButton(VibrateButton instance) {
        VibrateButtonInjector.injectSoundPlayer(instance, tapSoundPlayerProvider.get());
        return instance;
    }

    /**
     * The TapSoundPlayer is built with the application context by whichever button type is
     * injected first; every later button reuses it.
     */
    private VibrateFloatingActionButton injectVibrateFloatingActionButton(VibrateFloatingActionButton instance) {
        VibrateFloatingActionButtonInjector.injectSoundPlayer(instance, tapSoundPlayerProvider.get());
        return instance;
    }

    /**
     * Collects the two modules. Only appModule can be set from outside, and build validates it
     * before the providers are wired.
     */
    public static final class Builder {
        /**
         * Nothing here sets serviceModule, so build fills it with a new ServiceModule.
         */
        private ServiceModule serviceModule;
        private AppModule appModule;

        private Builder() {
        }

        public AppComponent build() {
            if (this.serviceModule == null) {
                this.serviceModule = new ServiceModule();
            }
            // Throws IllegalStateException if appModule was never set, so initialize never reads a
            // null AppModule; serviceModule is defaulted just above rather than checked.
            Preconditions.checkBuilderRequirement(this.appModule, AppModule.class);
            return new DaggerAppComponent(this);
        }

        /**
         * Rejects null at once rather than waiting for build; a second call replaces the earlier
         * module.
         */
        public Builder appModule(AppModule appModule) {
            Preconditions.checkNotNull(appModule);
            this.appModule = appModule;
            return this;
        }
    }
}
