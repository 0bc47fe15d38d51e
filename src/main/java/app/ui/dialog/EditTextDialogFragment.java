package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brilator.app.R;

import java.util.Objects;

/**
 * Dialog with one text field. OK submits only input that passes the empty and length checks. The
 * listener gets the text before the dialog is dismissed.
 */
public class EditTextDialogFragment extends DialogFragment {

    private EditText inputField;

    private String initialText = null;

    private TextListener listener;

    /**
     * -1 means no title. onCreateDialog skips setting the title for this value.
     */
    private int titleResId = -1;

    private int hintResId = -1;

    private boolean allowEmpty = false;

    private int maxLength = -1;

    /**
     * Guards the length check. Without a limit, maxLength is -1 and every text would be too long.
     */
    private boolean hasMaxLength = false;

    private void submit() {
        //Reset any previous errors
        inputField.setError(null);

        //Get field text
        String text = inputField.getText().toString();

        //Input should NOT be empty
        if (text.equals("") && !allowEmpty) {
            inputField.setError(getString(R.string.field_required));
            inputField.requestFocus();
            return;
        }

        //Text length should not exceed max
        if (text.length() > maxLength && hasMaxLength) {
            inputField.setError(getString(R.string.text_too_long, maxLength));
            inputField.requestFocus();
            return;
        }

        //We've passed input checks, so we should notify our listener about new text
        if (listener != null) {
            listener.onTextSubmitted(inputField.getText().toString());
        }

        //Also, dismiss dialog. We don't want it anymore.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Take over the click handling of the alert dialog's Ok button,
        //so that the dialog is only dismissed when the user has entered a valid input.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positive = d.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Only dismiss if input is acceptable
                    submit();
                }
            });
        }
    }

    public void setHintResId(int hintResId) {
        this.hintResId = hintResId;
    }

    /**
     * Zero or a negative value turns the limit off. For example, setMaxLength(0) leaves the length
     * unchecked.
     */
    public void setMaxLength(int maxLength) {
        if (maxLength > 0) {
            this.maxLength = maxLength;
            hasMaxLength = true;
        } else {
            this.maxLength = -1;
            hasMaxLength = false;
        }
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public interface TextListener {
        void onTextSubmitted(String text);
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Make use of our activity
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

        //Obtain our layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //Inflate view appropriately
        final View contentView = inflater.inflate(R.layout.edit_text_dialog, null);

        //Pull out our field reference
        inputField = contentView.findViewById(R.id.edit_text);

        //Set our listener because the user should be able to ping enter
        inputField.setOnEditorActionListener((view, actionId, event) -> {
            // Only the Done action submits. Returning false for other actions lets the keyboard
            // handle them as usual.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                //When the user hits enter on the keyboard, we can ping our dialog
                submit();
                return true;
            } else {
                return false;
            }
        });

        if (titleResId != -1) builder.setTitle(titleResId);
        if (hintResId != -1) {
            //Hint takes priority over pre-set text
            inputField.setHint(hintResId);
        } else if (initialText != null) {
            //Set the selected property
            inputField.setText(initialText);
        }

        //Configure builder
        builder.setView(contentView);
        // A positive button has to be registered for getButton(BUTTON_POSITIVE) to return one. Its
        // real click handling is installed separately.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            //Empty so that the click can be overridden -- see onStart()
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            //Don't really need to do anything here
        });

        //Return built dialog object
        return builder.create();
    }

    public void setOnTextSubmitListener(TextListener listener) {
        this.listener = listener;
    }

}
