/*
 * Shows a random addition in the base dialog layout and puts the right sum and the sum plus one on
 * the two answer buttons in random order. It reports under UnlockItem which one was picked.
 */
package com.welmevan.sms.collections.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welmevan.sms.collections.R;

import java.util.Random;

/**
 * A small sum to answer before a setting goes on. The two answer buttons hold the right sum and a
 * wrong one; isCorrect says which was chosen, and the cancel button answers not approved.
 */
public class DialogRingtoneQuestion extends BaseDialogActivity {
    private final Random random = new Random();
    private int first;
    private int second;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // nextInt(9) gives 0 to 8, so each operand is 1 to 9 and the sum is 2 to 18.
        first = 1 + random.nextInt(9);
        second = 1 + random.nextInt(9);
        // Both operands must be set before super.onCreate, because super.onCreate calls getMessage
        // to fill the text.
        super.onCreate(savedInstanceState);
        int sum = first + second;
        boolean rightOnYes = random.nextBoolean();
        // The wrong choice is always sum + 1. For 4 + 7 with rightOnYes true, yes shows 11 and no
        // shows 12.
        yesButton.setText(String.valueOf(rightOnYes ? sum : sum + 1));
        noButton.setText(String.valueOf(rightOnYes ? sum + 1 : sum));
        Button cancel = findViewById(R.id.btn_dialog_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(this);
    }

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.question_sum, first, second);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_dialog_cancel) {
            answer(false, null);
        } else {
            // Compares the pressed button's label with the sum as text, so either yes or no can be
            // the right one, depending on the shuffle.
            boolean correct = String.valueOf(first + second).equals(((Button) v).getText().toString());
            // Either answer button approves; only isCorrect tells whether the sum was right.
            answer(true, new Intent().putExtra("isCorrect", correct));
        }
    }

    @Override
    protected String getAction() {
        return "UnlockItem";
    }
}
