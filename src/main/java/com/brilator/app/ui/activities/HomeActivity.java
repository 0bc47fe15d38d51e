/*
 * Hosts every in-app screen as a fragment in R.id.fragmentLayout, under a collapsing toolbar and a
 * navigation drawer, and keeps that content behind the write-settings and external-storage
 * permissions. onResume and onRequestPermissionsResult call refreshPermissionState. While either
 * permission is missing, it pushes AppBootstrapFragment and runs the permission dialogs; once both
 * are granted, it pops that fragment and shows the static pendingFragment that onCreate picked.
 * Fragments and drawer items navigate through onNavigate, which maps a Screen to a tagged
 * fragment, reuses one already known by that tag, and passes it to showFragment for the
 * transaction. Back presses pop the back stack; when nothing pops, they arm a three-second window
 * in which a second press leaves the activity.
 */
package com.brilator.app.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.capture.ImageController;
import app.files.Logger;
import app.navigation.BackNavigationHost;
import app.navigation.Destination;
import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.ui.fragments.AppBootstrapFragment;
import com.brilator.app.ui.fragments.CalibrationFragment;
import com.brilator.app.ui.fragments.CaptureModeFragment;
import com.brilator.app.ui.fragments.FreezeModeFragment;
import com.brilator.app.ui.fragments.NewStudyFragment;
import com.brilator.app.ui.fragments.PatientListFragment;
import com.brilator.app.ui.fragments.ReviewModeFragment;
import com.brilator.app.ui.fragments.SettingsFragment;
import com.brilator.app.ui.fragments.StartModeFragment;
import com.brilator.app.ui.fragments.StudyListFragment;

import java.util.Objects;

/**
 * Acts as its own NavigationListener, ToolbarHost and BackNavigationHost, so fragments call back
 * into this activity for navigation, toolbar changes and the back arrow. Drawer item clicks arrive
 * at onNavigationItemSelected once setupDrawer has registered it.
 */
public class HomeActivity extends AppCompatActivity implements NavigationListener, ToolbarHost, BackNavigationHost, NavigationView.OnNavigationItemSelectedListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Not a bound view: dependency injection sets it each time onStart runs, not ButterKnife.bind
     * in onCreate.
     */
    ImageController imageController;

    @BindView(R.id.navigation_view)
    NavigationView navigationView;

    @BindView(R.id.drawer)
    DrawerLayout drawerLayout;

    @BindView(R.id.coordinatorLayout)
    CoordinatorLayout coordinatorLayout;

    @BindView(R.id.toolbarCollapsedTitle)
    TextView toolbarCollapsedTitle;

    @BindView(R.id.toolbarCollapsedImage)
    ImageView toolbarCollapsedImage;

    @BindView(R.id.collapsingToolbar)
    CollapsingToolbarLayout collapsingToolbarLayout;

    @BindView(R.id.appBarLayout)
    AppBarLayout appbar;

    @BindView(R.id.collapsingToolbarImage)
    ImageView collapsingToolbarImage;

    /**
     * Created in setupDrawer. setBackNavigationEnabled uses it to swap the drawer icon for the up
     * arrow and to attach the arrow's click listener.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Tag for pendingFragment: StartModeFragment.FRAGMENT_TAG for a new start screen, or null for
     * a fragment restored from saved state. It is static, so every HomeActivity instance shares
     * the value.
     */
    private static String pendingFragmentTag = null;
    /**
     * The fragment that refreshPermissionState shows, without a back stack entry, the first time
     * it finds both permissions granted; it then clears the field. onCreate sets it again on every
     * creation.
     */
    private static Fragment pendingFragment = null;

    /**
     * True for 3000 ms after a back press that had nothing to pop. A second such press while it is
     * true calls super.onBackPressed.
     */
    private boolean exitPending = false;
    /**
     * Stops setBackNavigationEnabled(true) from attaching the navigation click listener again
     * until setBackNavigationEnabled(false) clears the flag.
     */
    private boolean backNavigationLocked = false;
    /**
     * The three dialogs are kept in fields so onStop can dismiss whichever ones are still showing.
     */
    private AlertDialog permissionsDialog;
    private AlertDialog brightnessPermissionDialog;
    private AlertDialog storagePermissionDialog;

    /**
     * True from the moment refreshPermissionState pushes AppBootstrapFragment until it pops it
     * again, so repeated checks push only one copy and only a pushed copy is popped.
     */
    private boolean showingPermissionFragment = false;

    /**
     * Does nothing when writing system settings is already allowed. Otherwise it shows a dialog
     * that cannot be cancelled: the request button opens the system write-settings screen for this
     * package under request code 101, and the other button closes the app. The result itself is
     * not read; onResume runs refreshPermissionState again when the user comes back.
     */
    private void requestWriteSettingsPermission(){
        if(!Settings.System.canWrite(this)) {
            View dialogLayout = getLayoutInflater().inflate(R.layout.brightness_permission_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.brightness_permission_request);
            builder.setView(dialogLayout);
            builder.setPositiveButton(R.string.request, (dialog, which) -> {

                // Cleared before dismissing, so onStop does not try to dismiss this dialog a
                // second time.
                brightnessPermissionDialog = null;

                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 101);
            });
            builder.setNegativeButton(R.string.close_app, (dialog, which) -> finishAffinity());
            builder.setCancelable(false);

            brightnessPermissionDialog = builder.create();
            brightnessPermissionDialog.show();
        }
    }

    /**
     * Asks for one permission per pass, write settings first. Storage is requested only once write
     * settings is granted, so a user missing both sees the storage request on a later
     * refreshPermissionState pass.
     */
    private void ensurePermissions() {
        if (!hasWriteSettingsPermission()) {
            requestWriteSettingsPermission();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Explains the permissions before asking for them, unless the user earlier ticked the
     * checkbox. The preference defaults to true, so the dialog shows on first run. Both branches
     * end in ensurePermissions.
     */
    private void showPermissionsDialog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sharedPreferences.getBoolean(getString(R.string.show_permissions_dialog_pref), true)) {
            View dialogLayout = getLayoutInflater().inflate(R.layout.permissions_dialog_content, null);
            CheckBox doNotShowAgain = dialogLayout.findViewById(R.id.doNotShowAgainCheckBox);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permissions_request);
            builder.setView(dialogLayout);
            builder.setPositiveButton(R.string.accept, (dialog, which) -> {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stores the inverse of the checkbox: a ticked box saves false, and the next call
                // goes straight to ensurePermissions.
                editor.putBoolean(getString(R.string.show_permissions_dialog_pref), !doNotShowAgain.isChecked());
                editor.apply();

                dialog.dismiss();
                ensurePermissions();
            });
            builder.setNegativeButton(R.string.close_app, (dialog, which) -> finishAffinity());
            builder.setCancelable(false);
            permissionsDialog = builder.create();
            permissionsDialog.show();
        } else {
            ensurePermissions();
        }
    }

    /**
     * The result arrives in onRequestPermissionsResult, which does not look at request code 123.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
    }

    private boolean hasWriteSettingsPermission() {
        return(Settings.System.canWrite(this));
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Toggles the item's checked state, closes the drawer, then acts on the id. Home, Studies and
     * Settings return early when the container already holds that fragment class, so re-selecting
     * the current screen does not reload it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (menuItem.isChecked())
            menuItem.setChecked(false);
        else
            menuItem.setChecked(true);

        drawerLayout.closeDrawers();

        switch (menuItem.getItemId()) {
            case R.id.drawer_home: {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
                if (fragment instanceof StartModeFragment) {
                    return true;
                }
                // Home is shown without a back stack entry, while Studies and Settings get one; the
                // entries of those are dropped, so back on Home starts the exit logic.
                onNavigate(Screen.HOME, false, true);
                return true;
            }
            case R.id.drawer_studies: {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
                if (fragment instanceof StudyListFragment) {
                    return true;
                }
                // Added to the back stack without clearing it, so back returns to whatever screen
                // was showing before.
                onNavigate(Screen.STUDIES, true, false);
                return true;
            }
            case R.id.drawer_settings: {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
                if (fragment instanceof SettingsFragment) {
                    return true;
                }
                onNavigate(Screen.SETTINGS, true, false);
                return true;
            }
            // Opens a separate activity rather than a fragment, so the fragment back stack is left
            // as it is.
            case R.id.drawer_about: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.drawer_exit: {
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity.
                finishAffinity();
                return true;
            }
            default:
                // Ids not handled above go to onOptionsItemSelected, and its result is returned.
                return super.onOptionsItemSelected(menuItem);

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave like the system back button.
        onBackPressed();
        return true;
    }

    /**
     * Pops the top back stack entry when it can. The fragment manager refuses immediate pops once
     * state is saved, so in that case no pop is tried. When nothing was popped, the first press
     * opens the drawer if allowed and arms exitPending with a toast, and a second press within
     * 3000 ms reaches super.onBackPressed. For example, presses at 0 s and 2 s leave; presses at 0
     * s and 4 s just arm the window twice.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved() || !fragmentManager.popBackStackImmediate()) {
                    if(exitPending) {
                        super.onBackPressed();
                        return;
                    }
                    // Opens the drawer only if it is not already open and not locked closed;
                    // setBackNavigationEnabled(true) locks it closed while the back arrow is
                    // shown.
                    if (drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED && !drawerLayout.isDrawerOpen(GravityCompat.START))
                        drawerLayout.openDrawer(GravityCompat.START);
                    exitPending = true;
                    Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                    // The Handler is created on the main thread and so uses its looper, which
                    // means the flag is reset on the UI thread.
                    new Handler().postDelayed(() -> exitPending = false, 3000);
        } else if (fragmentManager.getBackStackEntryCount() == 0) {
            // A pop that leaves zero entries returns to the screen shown without a back stack
            // entry, so the Home drawer item is checked to match.
            navigationView.setCheckedItem(R.id.drawer_home);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);

        ButterKnife.bind(this);

        // Init toolbar
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // Must run before setBackNavigationEnabled below, which uses drawerToggle.
        setupDrawer();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After re-creation, super.onCreate has already restored the fragment back stack, so the
        // back arrow is shown again when entries remain.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            setBackNavigationEnabled(true);
        }

        // Takes back the fragment that onSaveInstanceState stored under "fragment_save_key", with
        // a null tag. Without a saved bundle or a saved fragment, a new StartModeFragment is used
        // instead.
        if (savedInstanceState != null) {
            Fragment fragment = fragmentManager.getFragment(savedInstanceState, "fragment_save_key");
            if (fragment != null) {
                pendingFragment = fragment;
                pendingFragmentTag = null;
            } else {
                pendingFragment = new StartModeFragment();
                pendingFragmentTag = StartModeFragment.FRAGMENT_TAG;
            }
        } else {
            pendingFragment = new StartModeFragment();
            pendingFragmentTag = StartModeFragment.FRAGMENT_TAG;
        }

        Intent intent = this.getIntent();
        // A USB attach that launched the activity is only logged; the device is not opened here.
        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                Logger.logDebug("USB Device", "onCreate USB device attached: name: " + device.getDeviceName());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug("Home", "new Intent received");
        if(Objects.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                Logger.logDebug("USB Device", "newIntent USB device attached: name: " + device.getDeviceName());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Ignores the request code and results and re-reads the live permission state, skipping
        // this while the fragment manager reports isStateSaved().
        if (!getSupportFragmentManager().isStateSaved()) {
            refreshPermissionState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks on every resume. This covers returning from the system write-settings and
        // app-details screens that the dialogs open.
        refreshPermissionState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the fragment currently in the container so onCreate can hand it back as
        // pendingFragment. With an empty container nothing is stored, and onCreate falls back to a
        // new StartModeFragment.
        super.onSaveInstanceState(outState);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        if(fragment!=null) {
            getSupportFragmentManager().putFragment(outState, "fragment_save_key", fragment);
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, so injection and the window flags are applied again each time the
        // activity becomes visible.
        super.onStart();
        // Fills imageController through HomeActivityInjector.
        MyApplication.getComponent()
                .inject(this);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Force brightness
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 1.0F is the maximum window brightness; it overrides the user's setting only while this
        // window is shown.
        layoutParams.screenBrightness = 1.0F;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onStop() {
        // Dismisses and forgets each open permission dialog, so none outlives the visible
        // activity. If permissions are still missing, the next onResume builds them again through
        // refreshPermissionState.
        if(brightnessPermissionDialog != null) {
            brightnessPermissionDialog.dismiss();
            brightnessPermissionDialog = null;
        }
        if(permissionsDialog != null) {
            permissionsDialog.dismiss();
            permissionsDialog = null;
        }
        if(storagePermissionDialog != null) {
            storagePermissionDialog.dismiss();
            storagePermissionDialog = null;
        }
        super.onStop();
    }

    /**
     * Registers this activity for drawer item clicks and ties the toolbar's drawer icon to the
     * drawer. syncState sets the icon to match whether the drawer is open.
     */
    public void setupDrawer() {
        navigationView.setNavigationItemSelectedListener(this);

        // Navigation drawer icon
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer,
                R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * With both permissions granted, it pops AppBootstrapFragment if it was pushed, then shows
     * pendingFragment once. With either missing, it pushes AppBootstrapFragment with a back stack
     * entry if not already shown. It then shows either the permissions dialog or, when a rationale
     * is due for storage, a dialog whose buttons close the app or open this app's details in
     * system settings.
     */
    public void refreshPermissionState() {
        boolean allGranted = Settings.System.canWrite(this) && hasStoragePermission();

        if (allGranted) {
            if (showingPermissionFragment) {
                showingPermissionFragment = false;
                // GO_BACK pops immediately, removing the AppBootstrapFragment entry before
                // pendingFragment replaces the container.
                onNavigate(Screen.GO_BACK, false, false);
            }
            if (pendingFragment != null) {
                // Shown without a back stack entry, so back on this screen goes to the exit logic
                // in onBackPressed. Clearing the field afterwards stops later resumes from
                // replacing the screen the user has since moved to.
                showFragment(pendingFragment, false, pendingFragmentTag);
                pendingFragment = null;
            }
            return;
        }

        if (!showingPermissionFragment) {
            showingPermissionFragment = true;
            showFragment(new AppBootstrapFragment(), true, null);
        }

        // shouldShowRequestPermissionRationale returns false before the first request and after
        // the user asked not to be asked again, and true after a plain denial. Only the true case
        // gets the settings dialog.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionsDialog();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.storage_permission_info);
            builder.setMessage(R.string.storage_permission_description_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.close_app, (dialog, id) -> {
                dialog.dismiss();
                finishAffinity();
            });
            builder.setNegativeButton(R.string.settings, (dialog, id) -> {
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                settingsIntent.setData(uri);
                startActivity(settingsIntent);
            });
            storagePermissionDialog = builder.create();
            storagePermissionDialog.show();
        }
    }

    @Override
    public void setTitle(int toolbarTitle) {
        collapsingToolbarLayout.setTitle(getString(toolbarTitle));
        toolbarCollapsedTitle.setText(getString(toolbarTitle));
        collapsingToolbarLayout.invalidate();
        toolbarCollapsedTitle.invalidate();
        toolbarCollapsedImage.setVisibility(View.GONE);
        toolbarCollapsedTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes hideToolbar by giving the app bar back the theme's actionBarSize height. It falls
     * back to 0 if the attribute is missing.
     */
    @Override
    public void showToolbar() {
        // Collapsed without animation, so the bar is already in its collapsed position before its
        // height changes.
        appbar.setExpanded(false, false);

        // Resize the toolbar
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // getDimension returns pixels as a float, and the cast truncates. For example, 56dp on a
        // screen with density 2.5 becomes 140.
        params.height = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
    }

    @Override
    public void setCollapsedImage(int toolbarCollapsedImageRes) {
        // A null title removes the text from the collapsing layout, so only the image view shows;
        // setTitle brings the text back.
        collapsingToolbarLayout.setTitle(null);
        toolbarCollapsedImage.setImageResource(toolbarCollapsedImageRes);
        collapsingToolbarLayout.invalidate();
        toolbarCollapsedImage.invalidate();
        toolbarCollapsedImage.setVisibility(View.VISIBLE);
        toolbarCollapsedTitle.setVisibility(View.GONE);
    }

    /**
     * If the fragment of the second-to-last back stack entry has the same class as the new one,
     * popBackStackImmediate() is called instead of adding another copy. The back stack entry is
     * named after tag only when backstack is true.
     */
    private void showFragment(Fragment fragment, boolean backstack, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment previousFragment = null;
        // Needs at least two entries, since the second-to-last one is the screen that back would
        // return to. Entry names are the tags passed to addToBackStack, so they find fragments by
        // tag. For example, with entries named A then B, showing another fragment of A's class
        // pops B and leaves the stack as A rather than A, B, A; the passed fragment is then not
        // used.
        if(fragmentManager.getBackStackEntryCount() - 2 >= 0) {
            previousFragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName());
        }
        if (previousFragment != null && previousFragment.getClass() == fragment.getClass()) {
            fragmentManager.popBackStackImmediate();
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragmentLayout, fragment, tag);
            if (backstack) {
                transaction.addToBackStack(tag);
            }
            // commit is asynchronous; the replace runs when the fragment manager next executes its
            // pending actions.
            transaction.commit();
        }
    }

    /**
     * Only Screen destinations are handled; any other Destination is ignored. Each case looks up a
     * fragment by its tag, reuses it if the manager still has it or otherwise creates one, and
     * passes it to showFragment with the caller's addToBackstack.
     */
    @Override
    public void onNavigate(Destination destination, boolean addToBackstack,
                           boolean clearBackstack) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (destination instanceof Screen) {
            if (clearBackstack)  {
                // popBackStack only queues a pop, so the entry count stays fixed during the loop
                // and one pop is queued per entry. A transaction committed by showFragment below
                // is queued after them.
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    fragmentManager.popBackStack();
                }
            }
            switch ((Screen) destination) {
                case HOME: {
                    // HOME is the only case that updates the drawer's checked item.
                    navigationView.setCheckedItem(R.id.drawer_home);
                    // Reusing the instance found by tag keeps its state instead of creating a
                    // fresh fragment.
                    Fragment fragment = fragmentManager.findFragmentByTag(StartModeFragment.FRAGMENT_TAG);
                    if (fragment != null) {
                        showFragment(fragment, addToBackstack, StartModeFragment.FRAGMENT_TAG);
                    } else {
                        showFragment(new StartModeFragment(), addToBackstack,
                                StartModeFragment.FRAGMENT_TAG);
                    }
                    break;
                }
                case PATIENTS: {
                    Fragment patientListFragment = fragmentManager.findFragmentByTag(PatientListFragment.fragmentTag);
                    if (patientListFragment != null) {
                        showFragment(patientListFragment, addToBackstack,
                                PatientListFragment.fragmentTag);
                    } else {
                        showFragment(new PatientListFragment(), addToBackstack,
                                PatientListFragment.fragmentTag);
                    }
                    break;
                }
                case NEW_STUDY: {
                    Fragment newStudyFragment = fragmentManager.findFragmentByTag(NewStudyFragment.NEW_STUDY_FRAGMENT_TAG);
                    if (newStudyFragment != null) {
                        showFragment(newStudyFragment, addToBackstack,
                                NewStudyFragment.NEW_STUDY_FRAGMENT_TAG);
                    } else {
                        showFragment(new NewStudyFragment(), addToBackstack,
                                NewStudyFragment.NEW_STUDY_FRAGMENT_TAG);
                    }
                    break;
                }
                case STUDIES: {
                    Fragment studyListFragment = fragmentManager.findFragmentByTag(StudyListFragment.fragmentTag);
                    if (studyListFragment != null) {
                        showFragment(studyListFragment, addToBackstack, StudyListFragment.fragmentTag);
                    } else {
                        showFragment(new StudyListFragment(), addToBackstack, StudyListFragment.fragmentTag);
                    }
                    break;
                }
                case GO_BACK: {
                    // Pops immediately and ignores addToBackstack.
                    getSupportFragmentManager().popBackStackImmediate();
                    break;
                }
                case SETTINGS: {
                    // Settings, capture, review, freeze and calibration use literal tags. The
                    // literal must match between the lookup and the showFragment calls, or a new
                    // fragment is created every time.
                    Fragment settingsFragment = fragmentManager.findFragmentByTag("settings_fragment_tag");
                    if (settingsFragment != null) {
                        showFragment(settingsFragment, addToBackstack,
                                "settings_fragment_tag");
                    } else {
                        showFragment(new SettingsFragment(), addToBackstack,
                                "settings_fragment_tag");
                    }
                    break;
                }
                case CAPTURE: {
                    Fragment captureFragment = fragmentManager.findFragmentByTag("capture_fragment_tag");
                    if (captureFragment != null) {
                        showFragment(captureFragment, addToBackstack, "capture_fragment_tag");
                    } else {
                        showFragment(new CaptureModeFragment(), addToBackstack,
                                "capture_fragment_tag");
                    }
                    break;
                }
                case REVIEW: {
                    Fragment reviewModeFragment = fragmentManager.findFragmentByTag("review_fragment_tag");
                    if (reviewModeFragment != null) {
                        showFragment(reviewModeFragment, addToBackstack, "review_fragment_tag");
                    } else {
                        showFragment(new ReviewModeFragment(), addToBackstack,
                                "review_fragment_tag");
                    }
                    break;
                }
                case FREEZE: {
                    Fragment freezeModeFragment = fragmentManager.findFragmentByTag("freeze_fragment_tag");
                    if (freezeModeFragment != null) {
                        showFragment(freezeModeFragment, addToBackstack, "freeze_fragment_tag");
                    } else {
                        showFragment(new FreezeModeFragment(), addToBackstack,
                                "freeze_fragment_tag");
                    }
                    break;
                }
                case CALIBRATION: {
                    Fragment calibrationFragment = fragmentManager.findFragmentByTag("calibration_fragment_tag");
                    if (calibrationFragment != null) {
                        showFragment(calibrationFragment, addToBackstack,
                                "calibration_fragment_tag");
                    } else {
                        showFragment(new CalibrationFragment(), addToBackstack,
                                "calibration_fragment_tag");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Collapses the app bar and sets its height to 0. showToolbar restores it.
     */
    @Override
    public void hideToolbar() {
        // Hide the toolbar
        appbar.setExpanded(false, false);
        // The height is set on the existing layout params object; showToolbar sets it back to the
        // actionBarSize height.
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
        params.height = 0;

        // Only the title view is hidden here. showToolbar does not make it visible again; setTitle
        // does.
        toolbarCollapsedTitle.setVisibility(View.GONE);
    }

    /**
     * true locks the drawer closed and replaces the drawer icon with the up arrow, whose clicks go
     * to onBackPressed; false undoes each step. getSupportActionBar is non-null because onCreate
     * calls setSupportActionBar first; requireNonNull throws otherwise.
     */
    @Override
    public void setBackNavigationEnabled(boolean showBackArrow) {
        if (showBackArrow) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

            if (!backNavigationLocked) {
                // With the drawer indicator disabled, the toggle sends navigation icon clicks to
                // this listener instead of opening the drawer.
                drawerToggle.setToolbarNavigationClickListener(view -> onBackPressed());
                backNavigationLocked = true;
            }
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(null);
            backNavigationLocked = false;
        }
    }
}
