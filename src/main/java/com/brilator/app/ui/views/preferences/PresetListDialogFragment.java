/*
 * Shows the scan presets from ScanViewModel in a list dialog and lets the user delete each one.
 * onCreate injects imageController. onPrepareDialogBuilder then fetches the presets LiveData and
 * builds a PresetAdapter, whose constructor observes that LiveData so each change calls
 * notifyDataSetChanged and redraws the rows. Rows read presets.getValue() at draw time, and a null
 * or empty list shows one placeholder row instead. A delete goes through the view model, and the
 * updated list comes back through the same observer.
 */
package com.brilator.app.ui.views.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.Preference;

import app.capture.ImageController;
import app.viewmodel.ScanViewModel;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.persistence.entity.ScanConfig;

import java.util.List;
import java.util.Objects;

public class PresetListDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat {

    /**
     * Package-private so injection, or PresetListInjector, can set it; getView uses it for every
     * preset row.
     */
    ImageController imageController;

    /**
     * Assigned in onPrepareDialogBuilder before PresetAdapter is built, because the adapter's
     * constructor observes it.
     */
    private LiveData<List<ScanConfig>> presets;

    static androidx.preference.PreferenceDialogFragmentCompat newInstance(Preference preference) {
        PresetListDialogFragment fragment = new PresetListDialogFragment();

        Bundle args = new Bundle(1);
        args.putString("key", preference.getKey());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills imageController before any row is drawn.
        MyApplication.getComponent().inject(this);
    }

    @Override
    protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
        // ViewModelProviders.of(activity) gives the instance scoped to the activity, the same one
        // deletePreset fetches again later.
        ScanViewModel scanViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(ScanViewModel.class);
        presets = scanViewModel.observeAll();

        PresetAdapter presetAdapter = new PresetAdapter();

        builder.setCancelable(false);
        // Null text and a null listener leave the built dialog with no negative button.
        builder.setNegativeButton((CharSequence) null, (DialogInterface.OnClickListener) null);

        // With no listener, the positive button only closes the dialog; onDialogClosed ignores the
        // result.
        builder.setPositiveButton(R.string.close, null);
        // Tapping any row closes getDialog(); requireNonNull throws if it is null.
        builder.setAdapter(presetAdapter, (dialog, which) -> Objects.requireNonNull(getDialog()).dismiss());
    }

    /**
     * Nothing to save on close, because deletions take effect at once through the view model.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    private class PresetAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        PresetAdapter() {
            inflater = LayoutInflater.from(getContext());

            // observes the list of presets and updates UI when data changes
            // (tied to this dialog, so the observer goes when the dialog does)
            presets.observe(
                    PresetListDialogFragment.this,
                    screenConfigs -> notifyDataSetChanged());
        }

        @Override
        public int getCount() {
            // Example: three presets give 3 rows, and a null or empty list gives 1 row for the
            // placeholder.
            if (presets.getValue() != null && presets.getValue().size() > 0) {
                return presets.getValue().size();
            } else {
                return 1;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; getView reads the preset from presets by that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (presets.getValue() != null && presets.getValue().size() > 0) {
                View view = inflater.inflate(R.layout.preset_list_preference_row, parent, false);
                AppCompatTextView presetText = view.findViewById(R.id.presetText);

                // Position indexes straight into the current LiveData value, which getCount sized.
                ScanConfig preset = presets.getValue().get(position);

                // Row text reads "(model) name", the model name coming from the preset's probe type.
                String presetString = String.format("(%s) %s", imageController.getModelName(preset.getProbeType()), preset.getName());
                presetText.setText(presetString);

                ImageButton deleteButton = view.findViewById(R.id.deleteButton);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    // Captured when the row is drawn; after a deletion the observer redraws, so
                    // every row gets its new position.
                    private int itemPosition = position;

                    @Override
                    public void onClick(View view) {
                        deletePreset(itemPosition);
                    }
                });

                return view;
            } else {
                // Placeholder built in code that fills the row, centred, with the no-presets text.
                TextView view = new TextView(getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                view.setGravity(Gravity.CENTER);

                view.setAllCaps(true);
                view.setText(getString(R.string.no_presets));

                return view;
            }
        }

        /**
         * Fetches the same activity-scoped view model; requireNonNull throws if presets has no
         * value yet.
         */
        void deletePreset(int position) {
            ScanViewModel scanViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(ScanViewModel.class);
            scanViewModel.delete(Objects.requireNonNull(presets.getValue()).get(position));
        }
    }
}
