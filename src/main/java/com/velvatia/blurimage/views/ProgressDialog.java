/*
 * Untitled dialog that cannot be cancelled and shows the progress_dialog layout. An optional
 * message can be set in its text view.
 */
package com.velvatia.blurimage.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.velvatia.blurimage.R;

public class ProgressDialog extends Dialog {

    private TextView mTxt;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and touches outside do not close it, so code must dismiss it explicitly.
        setCancelable(false);
        setContentView(R.layout.progress_dialog);
        mTxt = (TextView) findViewById(R.id.txt);
    }

    public ProgressDialog(Context context, String title){
        this(context);
        // The text is only set if the layout has a view with id txt.
        if (mTxt != null){
            mTxt.setText(title);
        }
    }
}
