/*
 * Shared base for the editor's activities: it wires an optional view with id back to
 * onBackPressed, sets both the window title and an optional title view, and returns the activity
 * itself as its Context.
 */
package com.obvonix.image.editor.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvonix.image.editor.R;

abstract class BaseActivity extends Activity {
    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    public void bindBackButton() {
        View v = findViewById(R.id.back);
        if (v != null) {
            v.setOnClickListener(this::onBackButtonClick);
        }
    }

    public void setTitleText(String title) {
        setTitle(title);
        TextView tv = findViewById(R.id.title);
        if (tv != null) {
            tv.setText(title);
        }
    }

    public Context getContext() {
        return this;
    }
}
