/*
 * Base for the app's yes/no dialog screens. onCreate builds the shared layout and shows the
 * subclass's getMessage, and every answer goes through answer, which broadcasts the subclass's
 * action and then finishes. Subclasses supply only the text and the action. Several share one
 * action, so receivers use SendFrom to tell them apart.
 */
package com.welmevan.sms.collections.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welmevan.sms.collections.R;

/**
 * A small screen styled as a dialog that asks one thing and answers by broadcast: SendFrom names
 * the dialog, isApproved says yes or no. The broadcast stays within the app.
 */
public abstract class BaseDialogActivity extends AppCompatActivity implements View.OnClickListener {
    protected TextView messageText;
    protected Button yesButton;
    protected Button noButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // Touching outside does not dismiss the screen, so it ends only through answer and the
        // asking screen always gets a broadcast.
        setFinishOnTouchOutside(false);
        messageText = findViewById(R.id.text_dialog_message);
        yesButton = findViewById(R.id.btn_dialog_yes);
        noButton = findViewById(R.id.btn_dialog_no);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        // getMessage is called here, after the views are found, so any state it reads must be set
        // before super.onCreate.
        messageText.setText(getMessage());
    }

    protected abstract CharSequence getMessage();

    // The broadcast action that the asking screen listens to.
    protected abstract String getAction();

    @Override
    public void onClick(View v) {
        // Any clicked view other than the yes button counts as a no.
        answer(v.getId() == R.id.btn_dialog_yes, null);
    }

    @Override
    public void onBackPressed() {
        answer(false, null);
    }

    protected void answer(boolean approved, Intent extras) {
        // An intent passed in by the caller keeps its extras, such as isCorrect; any action it had
        // is overwritten below.
        Intent intent = extras == null ? new Intent() : extras;
        intent.setAction(getAction());
        intent.setPackage(getPackageName());
        intent.putExtra("SendFrom", getClass().getSimpleName());
        intent.putExtra("isApproved", approved);
        sendBroadcast(intent);
        finish();
    }
}
