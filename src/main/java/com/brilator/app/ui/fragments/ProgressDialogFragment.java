/*
 * A DialogFragment showing a title, a message and a progress bar. Callers can set the text and the
 * bar mode before the view exists, and can change the message, progress and mode once it is shown.
 */
package com.brilator.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brilator.app.R;

/**
 * Dialog showing a title, a message and a progress bar.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * These hold values until onCreateView copies them into the layout. Title and message also
     * survive recreation through the saved bundle.
     */
    private String title, message;
    private boolean indeterminate;

    /**
     * Null until onCreateView runs. The update methods check it to decide whether to touch the
     * widgets or only store values.
     */
    private View progressView;

    public static ProgressDialogFragment newInstance () {
       return new ProgressDialogFragment();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.progress_dialog, container, false);

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
          title = savedInstanceState.getString("TK");
          message = savedInstanceState.getString("MK");
        }

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        ((ProgressBar) view.findViewById(R.id.progress)).setIndeterminate(indeterminate);
        progressView = view;  /// grab a reference so we can change the text

        return view;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }

    /**
     * The message is always stored. Before the view exists nothing else happens, and the text
     * appears when onCreateView runs.
     */
    public void updateMessage (String message) {
        this.message = message;
        if (progressView != null)
          ((TextView) progressView.findViewById(R.id.message)).setText(message);
        else this.setMessage(message);
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("TK", title);
        savedInstanceState.putString("MK", message);
    }

    public void setMessage (String newValue) {
      this.message = newValue;
    }

    /**
     * Before onCreateView the value is simply dropped, since it is stored nowhere.
     */
    public void setProgress (int value) {
      if (progressView != null)
        ((ProgressBar) progressView.findViewById(R.id.progress)).setProgress(value);
    }

    public void setIndeterminateFlag (boolean newValue) {
      this.indeterminate = newValue;
    }

    /**
     * Before the view exists the mode is stored for onCreateView; after that only the bar itself
     * changes.
     */
    public void updateIndeterminate (boolean newValue) {
        if (progressView != null)
          ((ProgressBar) progressView.findViewById(R.id.progress)).setIndeterminate(newValue);
        else
            setIndeterminateFlag(newValue);
    }

    public void setTitle(String newValue) {
        this.title = newValue;
    }
}
