/*
 * Contact form that collects a name, an email address and a message, checks them, asks for
 * confirmation and sends them with PlacesAPI.sendEmail. onCreate prefills the email from the
 * stored user info and builds the heading from two string resources, with the second shown in red.
 * On success a dialog finishes the activity; on failure the returned error text is shown and the
 * form stays open.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ContactUsActivity extends AppCompatActivity {

    EditText userText;
    EditText emailText;
    EditText messageText;
    LinearLayout submitButton;
    TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock to portrait orientation if configured in resources

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.contact_us_activity);

        setupActionBar();

        userText = (EditText)findViewById(R.id.userNameText);
        emailText = (EditText)findViewById(R.id.emailText);
        messageText = (EditText)findViewById(R.id.messageText);
        tvTitle = (TextView)findViewById(R.id.tv_title);

        submitButton = (LinearLayout)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        // Prefilled from the stored user info; the user can still edit it before sending.
        emailText.setText(PlacesAPI.getUserInfo("email"));
        //setup html
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml( getString(R.string.contact_us_part1) + " <font color='red'>" + getString(R.string.contact_us_part2) + "</font>", Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvTitle.setText(Html.fromHtml( getString(R.string.contact_us_part1) + " <font color='red'>" + getString(R.string.contact_us_part2) + "</font>"));
        }

        Utilities.setTitle(this,"Contact Us");
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own prompt. Validate
     * returns true for an invalid value. The message needs at least 8 characters, so "Hi there"
     * passes but "Hello" does not.
     */
    void sendEmail() {
        String name = userText.getText().toString();
        String email = emailText.getText().toString();
        String message = messageText.getText().toString();
        if (Validate.validateParameterWithPrompt(this,"Send Email", name, 2)){
            return; // Invalid name
        }
        if (Validate.validateParameterWithPrompt(this,"Send Email", email, 1)){
            return; // Invalid email
        }
        if (message.length() < 8){
            Utilities.verySimpleDialog(this,"Send Email", "Please enter a message to send.");
            return; // No message to send
        }
        Utilities.simpleDialog(this,"Send Email", "Do you want to send this email now?","Yes","No", new Utilities.dialogResult() {
            @Override
            public void pressed(int button) {
                // Yes
                if (button == 1){
                    // name, email and message are captured from the enclosing method, and the
                    // request starts only when execute() is called on the new object.
                    new PlacesAPI.sendEmail(ContactUsActivity.this, name, email, message, new PlacesAPI.httpCompletionHandler() {
                        @Override
                        public void complete(Boolean success, String message) {
                            if (success) {
                                // The press handler ignores which button was used and always
                                // finishes the activity.
                                Utilities.simpleDialog(ContactUsActivity.this, "Send Email", "Email sent successfully.", "OK", "", new Utilities.dialogResult() {
                                    @Override
                                    public void pressed(int button) {
                                        finish();
                                    }
                                });
                            }
                            else{
                                Utilities.verySimpleDialog(ContactUsActivity.this, "Send Email", message);
                            }
                        }
                    }).execute();
                }
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Keep font scale at 1.0 regardless of the system font size setting
        final Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(newBase);
    }

    /**
     * Uses the layout's toolbar as the action bar; its Up arrow finishes the activity and returns
     * to the screen that opened it.
     */
    private void setupActionBar(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);    // Enable Up button
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

}
