/*
 * Shows text with a fixed prefix in front of it. The prefix is read from the PrefixTextView
 * styleable attributes in the three-argument constructor, which then re-sets any XML-supplied text
 * with the prefix added. Callers must use setPrefixedText to keep the prefix; the inherited
 * setText shows text without it.
 */
package com.brilator.app.ui.views.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilator.app.R;

public class PrefixTextView extends AppCompatTextView {

    private String mUiPrefix;

    /**
     * No attributes are read here, so the prefix stays null and setPrefixedText behaves like plain
     * setText.
     */
    public PrefixTextView(Context context) {
        super(context);
    }

    public PrefixTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrefixTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.PrefixTextView,
                defStyleAttr, 0);

        // index 0 holds the prefix attribute
        if (typedArray.hasValue(0)) {
            mUiPrefix = typedArray.getString(0);
        }
        typedArray.recycle();

        // Runs after super has applied any android:text from XML, so that text gets the prefix;
        // with no prefix the text is left as is.
        applyPrefix();
    }

    private void applyPrefix() {
        if (mUiPrefix != null)
            super.setText(mUiPrefix.concat(this.getText().toString()));
    }

    public void setPrefixedText(String text) {
        if (mUiPrefix != null)
            super.setText(mUiPrefix.concat(text));
        else
            super.setText(text);
    }

    public void setPrefixedText(@StringRes int resid) {
        // The resource is resolved to a String first because concat needs one; without a prefix
        // the int overload of setText resolves it itself.
        if (mUiPrefix != null)
            super.setText(mUiPrefix.concat(getContext().getString(resid)));
        else
            super.setText(resid);
    }
}
