/*
 * Clears a linked label whenever the text of one of a fixed set of input fields changes. An
 * instance is built with the edited field and the label, and serves as that field's text watcher.
 * Only the after-change callback does any work. It picks its branch from the field's view id, so
 * an id outside the listed set leaves the label as it is.
 */
package com.dradelia.theplug.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.dradelia.theplug.R;

public class CustomWatcher implements TextWatcher {

    /**
     * The id is read from this stored view, not from the edited text, so passing a different view
     * than the one being watched changes which branch runs.
     */
    private final View view;
    /**
     * Label that each matching edit sets to an empty string; nothing else is ever written to it
     * here.
     */
    private final TextView textView;

    public CustomWatcher(View view, TextView textView) {
        this.view = view;
        this.textView = textView;
    }

    /**
     * No work before the change; all handling happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String textValue = s.toString();

        // Runs after every edit, deletions included. Each listed id empties the label, and any
        // other id matches no case and has no effect, so a new field needs its own case here
        // before its label is cleared.
        switch (view.getId()){
            case R.id.edtFeedback:
                textView.setText("");
                break;
            case R.id.edtRequest:
                textView.setText("");
                break;
            case R.id.et_confirm_new_password:
                textView.setText("");
                break;
            case R.id.et_cp_new_password:
                textView.setText("");
                break;
            case R.id.et_cp_old_password:
                textView.setText("");
                break;
            case R.id.et_edit_email:
                textView.setText("");
                break;
            case R.id.et_edit_name:
                textView.setText("");
                break;
            case R.id.et_forgot_password_email:
                textView.setText("");
                break;
            case R.id.et_login_email:
                textView.setText("");
                break;
            case R.id.et_login_password:
                textView.setText("");
                break;
            case R.id.et_new_password:
                textView.setText("");
                break;
            case R.id.et_new_playlist:
                textView.setText("");
                break;
            case R.id.et_register_email:
                textView.setText("");
                break;
            case R.id.et_register_name:
                textView.setText("");
                break;
            case R.id.et_register_password:
                textView.setText("");
                break;
        }
    }
}
