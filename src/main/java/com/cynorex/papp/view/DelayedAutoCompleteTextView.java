/*
 * Debounces autocomplete filtering. Each `performFiltering` call cancels any pending message 100
 * and posts the new text with a delay, so only the last text typed within `delayMillis` reaches
 * the inherited filtering, on the main looper.
 */
package com.cynorex.papp.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class DelayedAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private int delayMillis = 300;

    private final Handler delayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DelayedAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        delayHandler.removeMessages(100);
        delayHandler.sendMessageDelayed(delayHandler.obtainMessage(100, text), delayMillis);
    }

    /**
     * Takes effect for the next filtering request that is posted.
     */
    public void setAutoCompleteDelay(int delayMillis) {
        this.delayMillis = delayMillis;
    }
}
