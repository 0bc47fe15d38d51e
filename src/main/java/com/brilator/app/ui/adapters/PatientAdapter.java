/*
 * Shows ScanRecord entries as rows of a paged RecyclerView list, one patient_item layout per
 * record. The paging adapter fetches each record through getItem. When a new list arrives,
 * PatientDiffCallback compares old and new records so that only changed rows are bound again.
 * onBindViewHolder fills a PatientViewHolder from the record, or blanks it when the position is
 * still a null placeholder. Each filled row carries its record as the view tag along with the
 * shared click listener, so the listener can read the tapped record from the clicked view.
 */
package com.brilator.app.ui.adapters;

import androidx.paging.PagedListAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.brilator.app.R;
import com.brilator.app.persistence.entity.ScanRecord;

import java.text.DateFormat;

public class PatientAdapter extends PagedListAdapter<ScanRecord, PatientAdapter.PatientViewHolder> {

    /**
     * Static and stateless, so one instance serves every adapter.
     */
    private static final DiffUtil.ItemCallback<ScanRecord> diffCallback = new PatientDiffCallback();

    /**
     * Set once in the constructor and handed to every bound row; clear() takes it off placeholder
     * rows.
     */
    private View.OnClickListener clickListener;

    public PatientAdapter(View.OnClickListener clickListener) {
        super(diffCallback);
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(PatientViewHolder holder, int position) {
        // With placeholders enabled, getItem returns null for a position whose page has not loaded
        // yet, and the call can also start loading that page.
        ScanRecord item = getItem(position);
        if (item != null) {
            holder.bind(item, clickListener);
        } else {
            // The tag and listener are dropped too, so a recycled view cannot report the record it
            // showed before.
            holder.clear();
        }
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patient_item, parent, false);
        return new PatientViewHolder(view);
    }

    private static class PatientDiffCallback extends DiffUtil.ItemCallback<ScanRecord> {

        @Override
        public boolean areContentsTheSame(ScanRecord oldItem, ScanRecord newItem) {
            // Relies on ScanRecord.equals; a row whose item matches by id is bound again only when
            // this returns false.
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(ScanRecord oldItem, ScanRecord newItem) {
            // Two records count as the same row when their ids match, even if other fields
            // changed; areContentsTheSame then decides whether to rebind.
            return oldItem.getId() == newItem.getId();
        }
    }

    static class PatientViewHolder extends RecyclerView.ViewHolder {

        private TextView identificationTextView;
        private TextView firstNameTextView;
        private TextView lastNameTextView;
        private TextView dateTextView;
        private TextView uidTextView;
        private TextView postalCodeTextView;
        private TextView addressTextView;

        PatientViewHolder(View itemView) {
            super(itemView);

            // findViewById returns null when an id is absent from patient_item, and clear() or
            // bind() would then throw a NullPointerException.
            identificationTextView = itemView.findViewById(R.id.identificationTextView);
            firstNameTextView = itemView.findViewById(R.id.firstNameTextView);
            lastNameTextView = itemView.findViewById(R.id.lastNameTextView);
            dateTextView = itemView.findViewById(R.id.dateTextView);
            uidTextView = itemView.findViewById(R.id.uidTextView);
            postalCodeTextView = itemView.findViewById(R.id.postalCodeTextView);
            addressTextView = itemView.findViewById(R.id.addressTextView);
        }


        void clear() {
            identificationTextView.setText(null);
            firstNameTextView.setText(null);
            lastNameTextView.setText(null);
            dateTextView.setText(null);
            uidTextView.setText(null);
            postalCodeTextView.setText(null);
            addressTextView.setText(null);
            itemView.setTag(null);
            itemView.setOnClickListener(null);
        }

        /**
         * Fills only ID number, first name, last name and birth date. The uid, postal code and address views are
         * left as they are.
         */
        void bind(ScanRecord record, View.OnClickListener clickListener) {
            identificationTextView.setText(record.getIdNumber());
            firstNameTextView.setText(record.getFirstName());
            lastNameTextView.setText(record.getLastName());
            // getDateInstance uses the default locale's default style and shows only the date
            // part, with no time.
            dateTextView.setText(DateFormat.getDateInstance().format(record.getBirthDate()));
            // The tag is how the shared click listener finds out which record was tapped.
            itemView.setTag(record);
            itemView.setOnClickListener(clickListener);
        }
    }
}
