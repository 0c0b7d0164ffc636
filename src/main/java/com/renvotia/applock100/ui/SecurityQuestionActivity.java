/*
 * Lets the user pick one of ten fixed security questions and type an answer, saving the picked
 * question and the answer through Utils.saveToUserDefaults under "SecurityQuestion" and
 * "SecurityAnswer". Submitting a non-empty answer opens DashboardActivity with request code 1;
 * when that returns RESULT_OK, this activity passes RESULT_OK to its own caller and finishes.
 */
package com.renvotia.applock100.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.AlertMessages;
import com.renvotia.applock100.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SecurityQuestionActivity extends AppCompatActivity{

    private Spinner spinnerQuestion;
    private EditText etAnswer;
    private TextView tvSubmit;
    private List<String> listQuestions;
    private AlertMessages message;

    private String TAG = "SecurityQuestionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question);

        spinnerQuestion = (Spinner) findViewById(R.id.sp_questions);
        etAnswer = (EditText) findViewById(R.id.et_answer);
        tvSubmit = (TextView) findViewById(R.id.tv_submit);
        message = new AlertMessages(this);
        listQuestions = new ArrayList<>();

        listQuestions.add("What is your pet’s name?");
        listQuestions.add("What is your favorite movie?");
        listQuestions.add("Which phone number do you remember most from your childhood?");
        listQuestions.add("What was your childhood nickname?");
        listQuestions.add("What was your besty name?");
        listQuestions.add("What is your favorite game");
        listQuestions.add("What is your favorite food");
        listQuestions.add("Name of your first Love");
        listQuestions.add("What is your BirthDate");
        listQuestions.add("In what city were you born?");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listQuestions);

        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);

        spinnerQuestion.setAdapter(dataAdapter);


        // The spinner also reports its initial selection, so the first question is saved once the
        // layout is shown, and each later pick overwrites it.
        spinnerQuestion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {

                String question = parent.getItemAtPosition(pos).toString();

                Utils.saveToUserDefaults(SecurityQuestionActivity.this, "SecurityQuestion", question);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only emptiness is tested, so an answer made of spaces is accepted and stored as
                // typed.
                if (!etAnswer.getText().toString().isEmpty() &&
                        etAnswer.getText().toString() != null){

                    String answer = etAnswer.getText().toString();

                    // The answer is saved before DashboardActivity opens, so it stays stored even
                    // if the user backs out of the dashboard.
                    Utils.saveToUserDefaults(SecurityQuestionActivity.this, "SecurityAnswer", answer);

                    Intent i = new Intent(SecurityQuestionActivity.this, DashboardActivity.class);
                    startActivityForResult(i, 1);


                }else {
                    message.showCutomMessage("Please type your answer.");
                }
            }
        });

    }

    /**
     * Only RESULT_OK for request 1 closes this screen; any other result leaves it open for another
     * try.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1){

            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
