/*
 * Wraps one input child and shows a "used/max" character counter beside its EditText while that
 * field has focus. The constructor inflates the wrapper layout into this view and reads the
 * `visibleMaxLength` attribute. Child views declared for this wrapper are then redirected into the
 * inner container by `addView`. Each redirected child is searched for an EditText, which gets a
 * text watcher that updates the counter and widens the field's right padding to clear it. The
 * counter only displays a count; input length is not limited here.
 */
package com.cynorex.papp.view;

import app.info.StyleableAttrs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cynorex.papp.R;

public class AddVisibleMaxLength extends ConstraintLayout {

    private int maxLength;
    /**
     * Null during the wrapper's own inflation, which the `addView` override relies on.
     */
    private final LinearLayout innerContainer;
    private final TextView counterText;
    /**
     * The most recently found field. It is used only for the counter's initial visibility in
     * `readAttributes`.
     */
    private EditText inputField;

    public AddVisibleMaxLength(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddVisibleMaxLength(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.visual_addonmaxlength, this);

        innerContainer = findViewById(R.id.addOnChild);
        counterText = findViewById(R.id.addOnWordcounter);
        readAttributes(context, attrs);
    }

    private void attachCounter(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if(maxLength < 0 || counterText == null)
                    return;
                // For example, 12 characters with a maximum of 40 show "12/40".
                int used = cs.length();
                counterText.setText(used + "/" + maxLength);
                counterText.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // keep the text clear of the counter once its width is known
                counterText.post(() -> {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) counterText.getLayoutParams();
                    int paddingStart = editText.getPaddingLeft();
                    // The counter's width plus both its margins, minus the field's left padding,
                    // becomes the right padding. For example, width 60, margins 8 and 8, and left
                    // padding 16 give 60.
                    int extraPadding = counterText.getWidth()+params.getMarginStart()+params.getMarginEnd()-paddingStart;
                    int paddingBottom = editText.getPaddingBottom();
                    editText.setPadding(editText.getPaddingLeft(),editText.getPaddingTop(), extraPadding, paddingBottom);
                });
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        editText.setOnFocusChangeListener((view, hasFocus) -> onFocusChange(view, hasFocus));
        // Sets the initial visibility for a field that may already have focus when attached.
        int visibility = editText.hasFocus() && maxLength >=0 ? View.VISIBLE : View.GONE;
        counterText.setVisibility(visibility);
    }

    private void onFocusChange(View view, boolean hasFocus) {
        int visibility = hasFocus && maxLength >= 0 ? View.VISIBLE : View.GONE;
        counterText.setVisibility(visibility);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray attributes = theme.obtainStyledAttributes(attrs, StyleableAttrs.addVisibleMaxLength, 0, 0);
        // When unset it is -1, which turns the counter off.
        maxLength = attributes.getInt(R.styleable.AddVisibleMaxLength_visibleMaxLength, -1);
        if(maxLength >= 0) {
            counterText.setText("0/"+maxLength);
        }
        attributes.recycle();

        // At construction `inputField` is usually still null, so the counter starts hidden.
        int visibility = inputField != null && inputField.hasFocus() && maxLength >= 0 ? View.VISIBLE : View.GONE;
        counterText.setVisibility(visibility);
    }

    /**
     * Depth-first search that checks children before the view itself and returns the first
     * EditText in child order, or null if there is none.
     */
    private EditText findEditText(View parent) {
        if(parent instanceof ViewGroup) {
            for(int i=0; i<((ViewGroup)parent).getChildCount(); i++) {
                View childView = ((ViewGroup)parent).getChildAt(i);
                EditText childEditText = findEditText(childView);
                if(childEditText != null)
                    return childEditText;
            }
        }
        if(parent instanceof EditText) {
            return (EditText) parent;
        }
        return null;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The super constructor's inflation of the wrapper layout calls `addView` before
        // `innerContainer` is assigned. Those views go to this layout itself, and later children
        // go into the container.
        if(innerContainer == null) {
            super.addView(child, index, params);
        } else {
            EditText childEditText = findEditText(child);
            if(childEditText != null) {
                // Each later child that contains an EditText replaces `inputField` and gets its
                // own watcher and focus listener.
                inputField = childEditText;
                attachCounter(childEditText);
            }
            innerContainer.addView(child, index, params);
        }
    }

    /**
     * This visibility lasts until the field's next focus change, which applies the focus and
     * maxLength rule again.
     */
    public void setCounterVisible(boolean visible) {
        counterText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
