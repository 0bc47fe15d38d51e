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
import app.capture.VibrateButton2;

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

/**
 * Implements AppComponent by pulling each dependency from a provider that initialize sets up once.
 */
public final class DaggerAppComponent implements AppComponent {
    private e.a.a_2<MetricsRecorder> metricsRecorderProvider;
    private e.a.a_2<ParameterManager> parameterManagerProvider;
    private e.a.a_2<Context> contextProvider;
    private e.a.a_2<StudyDraft> studyDraftProvider;
    private e.a.a_2<ImageController> imageControllerProvider;
    private e.a.a_2<FrameCache> frameCacheProvider;
    private e.a.a_2<ReportWriter> reportWriterProvider;
    private e.a.a_2<BackupManager> backupManagerProvider;
    private e.a.a_2<VibrateButton2> vibrateButton2Provider;

    /**
     * The only way to get an instance, since the constructor is private.
     */
    public static Builder builder() {
        return new DaggerAppComponent.Builder();
    }

    /**
     * Builds a fresh ThumbnailAdapter on every call and injects it before handing it out.
     */
    @SuppressWarnings("unchecked")
    private ThumbnailAdapter createThumbnailAdapter() {
        ThumbnailAdapter thumbnailAdapter = ThumbnailAdapterFactory.create();
        injectThumbnailAdapter(thumbnailAdapter);
        return thumbnailAdapter;
    }

    /**
     * initialize runs once here, so the providers stay fixed for the component's life.
     */
    private DaggerAppComponent(Builder builder) {
        initialize(builder);
    }

    /**
     * Order matters. contextProvider and metricsRecorderProvider are read as arguments below, so
     * they must be assigned first. Moving a dependent line above them would pass null.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        this.metricsRecorderProvider = d.a.a_2.a(ModuleServiceFactory.create(builder.moduleField));
        this.parameterManagerProvider = d.a.a_2.a(ModuleRepositoryFactory.create(builder.moduleField));
        this.contextProvider = d.a.a_2.a(ProvideContextFactory.create(builder.appModuleField));
        this.studyDraftProvider = d.a.a_2.a(ModuleCompositeFactory.create(builder.moduleField, contextProvider, metricsRecorderProvider));
        // This line and the ones that follow take contextProvider, so they must stay below its
        // assignment.
        this.imageControllerProvider = d.a.a_2.a(PresetDaoFactory.create(builder.moduleField, contextProvider));
        this.frameCacheProvider = d.a.a_2.a(PatientDaoFactory.create(builder.moduleField, contextProvider));
        this.reportWriterProvider = d.a.a_2.a(StudyDaoFactory.create(builder.moduleField, contextProvider));
        this.backupManagerProvider = d.a.a_2.a(ProvideBackupManagerFactory.create(builder.moduleField));
        this.vibrateButton2Provider = d.a.a_2.a(DatabaseFactory.create(builder.moduleField, contextProvider));
    }

    /**
     * Uses setters on an existing ImageController rather than creating one.
     */
    private ImageController injectHelper(ImageController instance) {
        ImageControllerSetters.setMetrics(instance, metricsRecorderProvider.get());
        ImageControllerSetters.setParameters(instance, parameterManagerProvider.get());
        return instance;
    }

    private ThumbnailsFragment injectThumbnailsFragment(ThumbnailsFragment instance) {
        ThumbnailsFragmentInjector.injectStudyDraft(instance, studyDraftProvider.get());
        return instance;
    }

    private ThumbnailAdapter injectThumbnailAdapter(ThumbnailAdapter instance) {
        ThumbnailAdapterInjector.injectStudyDraft(instance, studyDraftProvider.get());
        return instance;
    }

    /**
     * Every member calls get() on its provider when injection happens. Whether those calls share
     * an instance depends on the provider set in initialize.
     */
    private CaptureModeFragment injectCaptureModeFragment(CaptureModeFragment instance) {
        CaptureModeFragmentInjector.injectImageController(instance, imageControllerProvider.get());
        CaptureModeFragmentInjector.injectParameterManager(instance, parameterManagerProvider.get());
        CaptureModeFragmentInjector.injectFrameCache(instance, frameCacheProvider.get());
        CaptureModeFragmentInjector.injectMetricsRecorder(instance, metricsRecorderProvider.get());
        return instance;
    }

    private FreezeModeFragment injectFreezeModeFragment(FreezeModeFragment instance) {
        FreezeModeFragmentInjector.injectImageController(instance, imageControllerProvider.get());
        FreezeModeFragmentInjector.injectStudyDraft(instance, studyDraftProvider.get());
        FreezeModeFragmentInjector.injectFrameCache(instance, frameCacheProvider.get());
        FreezeModeFragmentInjector.injectMetricsRecorder(instance, metricsRecorderProvider.get());
        // Each FreezeModeFragment injection gets its own newly created ThumbnailAdapter, already
        // injected.
        FreezeModeFragmentInjector.injectThumbnailAdapter(instance, createThumbnailAdapter());
        return instance;
    }

    @Override
    public void inject(ImageController imageController) {
        injectHelper(imageController);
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

    private StartModeFragment injectStartModeFragment(StartModeFragment instance) {
        StartModeFragmentInjector.injectStudyDraft(instance, studyDraftProvider.get());
        StartModeFragmentInjector.injectParameterManager(instance, parameterManagerProvider.get());
        StartModeFragmentInjector.injectImageController(instance, imageControllerProvider.get());
        StartModeFragmentInjector.injectMetricsRecorder(instance, metricsRecorderProvider.get());
        StartModeFragmentInjector.injectReportWriter(instance, reportWriterProvider.get());
        return instance;
    }

    @Override
    public void inject(AdvancedPanelFragment target) {
        injectAdvancedPanelFragment(target);
    }

    @Override
    public void inject(PresetListDialogFragment target) {
        injectPreferences(target);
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

    private HomeActivity injectHomeActivity(HomeActivity instance) {
        HomeActivityInjector.injectImageController(instance, imageControllerProvider.get());
        return instance;
    }

    private NewStudyFragment injectNewStudyFragment(NewStudyFragment instance) {
        NewStudyFragmentInjector.injectParameterManager(instance, parameterManagerProvider.get());
        NewStudyFragmentInjector.injectImageController(instance, imageControllerProvider.get());
        NewStudyFragmentInjector.injectStudyDraft(instance, studyDraftProvider.get());
        return instance;
    }

    private StudyListFragment injectStudyListFragment(StudyListFragment instance) {
        StudyListFragmentInjector.injectStudyDraft(instance, studyDraftProvider.get());
        return instance;
    }

    private ReviewModeFragment injectReviewModeFragment(ReviewModeFragment instance) {
        ReviewModeFragmentInjector.injectImageController(instance, imageControllerProvider.get());
        ReviewModeFragmentInjector.injectStudyDraft(instance, studyDraftProvider.get());
        ReviewModeFragmentInjector.injectFrameCache(instance, frameCacheProvider.get());
        return instance;
    }

    private AboutActivity injectAboutActivity(AboutActivity instance) {
        AboutActivityInjector.injectNavigator(instance, imageControllerProvider.get());
        AboutActivityInjector.injectHelper(instance, reportWriterProvider.get());
        return instance;
    }

    private TgcAndPresetsPanelFragment injectTgcAndPresetsPanelFragment(TgcAndPresetsPanelFragment instance) {
        TgcAndPresetsPanelFragmentInjector.injectImageController(instance, imageControllerProvider.get());
        TgcAndPresetsPanelFragmentInjector.injectParameterManager(instance, parameterManagerProvider.get());
        return instance;
    }

    private AdvancedPanelFragment injectAdvancedPanelFragment(AdvancedPanelFragment instance) {
        AdvancedPanelFragmentInjector.injectPresenter(instance, parameterManagerProvider.get());
        return instance;
    }

    private PresetListDialogFragment injectPreferences(PresetListDialogFragment instance) {
        PresetListInjector.injectFormatter(instance, imageControllerProvider.get());
        return instance;
    }

    private BackupAndRestoreActivity injectBackupAndRestoreActivity(BackupAndRestoreActivity instance) {
        BackupAndRestoreActivityInjector.injectPreferences(instance, backupManagerProvider.get());
        return instance;
    }

    /**
     * Both button types draw their VibrateButton2 from the same provider.
     */
    private VibrateButton injectVibrateButton(VibrateButton instance) {
        VibrateButtonInjector.injectVibrateButton2(instance, vibrateButton2Provider.get());
        return instance;
    }

    private VibrateFloatingActionButton injectVibrateFloatingActionButton(VibrateFloatingActionButton instance) {
        VibrateFloatingActionButtonInjector.injectVibrateButton2(instance, vibrateButton2Provider.get());
        return instance;
    }

    public static final class Builder {
        /**
         * Nothing here sets moduleField, so build fills it with a new ServiceModule.
         */
        private ServiceModule moduleField;
        private AppModule appModuleField;

        private Builder() {
        }

        public AppComponent build() {
            if (this.moduleField == null) {
                this.moduleField = new ServiceModule();
            }
            // No AppModule is made here; the one passed to appModule() feeds contextProvider.
            d.a.c_2.a(this.appModuleField, AppModule.class);
            return new DaggerAppComponent(this);
        }

        /**
         * Has to be called before build, because several services take their context from this
         * module.
         */
        public Builder appModule(AppModule appModule) {
            d.a.c_2.a(appModule);
            this.appModuleField = appModule;
            return this;
        }
    }
}
