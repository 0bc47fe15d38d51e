/*
 * Lists studies in a paged RecyclerView. Each row is a RecordBundle that pairs a patient
 * (ScanRecord) with a study (FileRecord). A row shows the patient's ID and names plus the study's
 * creation time, description, accession number and performing physician. Tapping a row calls the
 * shared click listener, with the bundle as the view tag. Tapping the row's menu icon opens a
 * popup whose open-report entry passes the same bundle to the ReportListener. StudyDiffCallback
 * matches rows by study id and compares them by their displayed values, so an update rebinds only
 * rows whose visible text would change.
 */
package com.brilator.app.ui.adapters;

import androidx.paging.PagedListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.ReportListener;

import com.brilator.app.R;
import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.RecordBundle;
import com.brilator.app.persistence.entity.ScanRecord;

import java.text.DateFormat;
import java.util.Arrays;

public class StudyAdapter extends PagedListAdapter<RecordBundle, StudyAdapter.StudyViewHolder> {

    private static final DiffUtil.ItemCallback<RecordBundle> diffCallback = new StudyDiffCallback();

    private View.OnClickListener clickListener;
    /**
     * Passed to every view holder when it is created; when it is null, the open-report entry does
     * nothing.
     */
    private ReportListener reportListener;

    public StudyAdapter(View.OnClickListener clickListener, ReportListener listener) {
        super(diffCallback);
        this.clickListener = clickListener;
        this.reportListener = listener;
    }

    @Override
    public void onBindViewHolder(StudyViewHolder holder, int position) {
        // A null item is a placeholder for a page that has not loaded; clear() wipes its text and
        // tags, so neither a tap nor the menu acts on a stale bundle.
        RecordBundle item = getItem(position);
        if (item != null) {
            holder.bind(item, clickListener);
        } else {
            holder.clear();
        }
    }

    @Override
    public StudyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.study_item, parent, false);
        // The parent's context is kept by the holder and used to build each row's popup menu.
        return new StudyViewHolder(view, parent.getContext(), reportListener);
    }

    /**
     * Rows are the same study when their study ids (the study uid) match; their
     * contents are the same when every value a row shows matches too.
     */
    private static class StudyDiffCallback extends DiffUtil.ItemCallback<RecordBundle> {

        @Override
        public boolean areContentsTheSame(RecordBundle oldItem, RecordBundle newItem) {
            // Arrays.equals compares element by element with equals and treats two nulls as equal.
            // For example, a change only in a patient field that is not displayed leaves both
            // arrays equal, and the row is not rebound.
            return Arrays.equals(shownValues(oldItem), shownValues(newItem));
        }

        /**
         * The values bind() puts in a row, in the same order.
         */
        private static Object[] shownValues(RecordBundle bundle) {
            // If bind() starts showing another field, add it here as well; otherwise a row where
            // only that field changed keeps its old text.
            return new Object[]{bundle.patient.getIdNumber(), bundle.patient.getFirstName(), bundle.study.getCreatedAt(),
                    bundle.patient.getLastName(), bundle.study.getStudyDescription(), bundle.study.getAccessionNumber(),
                    bundle.study.getPerformingPhysician()};
        }

        @Override
        public boolean areItemsTheSame(RecordBundle oldItem, RecordBundle newItem) {
            // The same study id means the same row, even when the patient data differs.
            return oldItem.study.getId() == newItem.study.getId();
        }
    }

    static class StudyViewHolder extends RecyclerView.ViewHolder {

        private TextView identificationTextView;
        private TextView firstNameTextView;
        private TextView lastNameTextView;
        private TextView dateTextView;
        private TextView examDescriptionTextView;
        private TextView accessionNumberTextView;
        private TextView performsPhysicianTextView;
        /**
         * Its tag holds the bundle from the last bind, because the holder is reused for other rows
         * and the menu handler must see the current one.
         */
        private ImageView menuImageView;

        StudyViewHolder(View itemView, final Context context, final ReportListener reportListener) {
            super(itemView);

            identificationTextView = itemView.findViewById(R.id.identificationTextView);
            firstNameTextView = itemView.findViewById(R.id.firstNameTextView);
            lastNameTextView = itemView.findViewById(R.id.lastNameTextView);
            dateTextView = itemView.findViewById(R.id.dateTextView);
            examDescriptionTextView = itemView.findViewById(R.id.examDescriptionTextView);
            accessionNumberTextView = itemView.findViewById(R.id.accessionNumberTextView);
            performsPhysicianTextView = itemView.findViewById(R.id.performsPhysicianTextView);
            menuImageView = itemView.findViewById(R.id.item_menu_options_image);
            // Set once per holder at creation; it reads the bundle from the tag when clicked, so
            // it follows whichever row is bound at that moment.
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view is menuImageView, so this is the bundle set by the last
                    // bind(), or null after clear().
                    final RecordBundle bundle = (RecordBundle) view.getTag();
                    // A new popup, anchored to the menu icon, is built on every tap.
                    PopupMenu context_menu = new PopupMenu(context, menuImageView);
                    context_menu.inflate(R.menu.study_menu_options);
                    context_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.study_menu_open_report) {
                                if (reportListener != null) {
                                    reportListener.onOpenReport(bundle);
                                }
                            }
                            // Returning false tells PopupMenu that this handler did not consume
                            // the click.
                            return false;
                        }
                    });
                    context_menu.show();
                }
            });
        }


        void clear() {
            identificationTextView.setText(null);
            firstNameTextView.setText(null);
            lastNameTextView.setText(null);
            dateTextView.setText(null);
            examDescriptionTextView.setText(null);
            accessionNumberTextView.setText(null);
            performsPhysicianTextView.setText(null);
            itemView.setTag(null);
            itemView.setOnClickListener(null);
            // Clearing the menu tag as well keeps the popup from reaching the bundle of a row this
            // holder no longer shows.
            menuImageView.setTag(null);
        }

        void bind(RecordBundle bundle, View.OnClickListener clickListener) {
            FileRecord file = bundle.study;
            ScanRecord record = bundle.patient;
            identificationTextView.setText(record.getIdNumber());
            firstNameTextView.setText(record.getFirstName());
            // getDateTimeInstance shows both date and time in the default locale, unlike the
            // patient list, which shows only the date.
            dateTextView.setText(DateFormat.getDateTimeInstance().format(file.getCreatedAt()));
            lastNameTextView.setText(record.getLastName());
            examDescriptionTextView.setText(file.getStudyDescription());
            accessionNumberTextView.setText(file.getAccessionNumber());
            performsPhysicianTextView.setText(file.getPerformingPhysician());
            itemView.setTag(bundle);
            itemView.setOnClickListener(clickListener);
            menuImageView.setTag(bundle);
        }
    }
}
