/*
 * Runs the sign-in screen, which has four collapsible panes for logging in, registering, resetting
 * a password and recovering a username. Each pane is submitted through a button handler wired from
 * the layout. onCreate builds a full-screen window background by cover-scaling an image to the
 * display and laying a logo over it, then binds every view into fields. Each submit handler hides
 * the keyboard, reads its pane's fields and checks them through Validate in a fixed order before
 * it starts a PlacesAPI request. That request's completion callback either shows an error dialog
 * or, for login and registration, records the user and closes the screen with RESULT_OK after one
 * second, while the unit type picked in a separate dialog waits in two fields until registration
 * sends it.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    MainActivity parent;
    Button loginButton, passwordResetButton, registerButton, usernameResetButton;
    /**
     * Each expand handler opens or closes its own pane and collapses the other three, so at most
     * one of these is open at a time.
     */
    ExpandableLayout loginPane, passwordPane, registerPane, usernamePane;
    TextView loginName, registerName, registerEmail, registerPassword, registerConfirmPassword, registerUnitTypeText, registerUnitLength;
    TextView forgotPasswordName, forgotPasswordEmail, forgotUsernameEmail;
    TextInputEditText loginPassword;
    ImageView registerUnitTypeImage;

    /**
     * One-based position of the chosen unit in the picker, because the picker callback reads types
     * at idx - 1. -1 means nothing is chosen yet, and the value is passed back to the picker as
     * its current selection.
     */
    int selectedUnitTypeIndex = -1;
    /**
     * Holds the entry's unitKey, not its keyID. It stays null until a unit is picked and is sent
     * to registration as it stands.
     */
    String selectedUnitKey = null;
    TextView agreePolicy1, agreePolicy2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background bitmap below is sized once from the display size, and portrait is locked
        // so that the shape of the window does not change afterwards.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login_activity);

        // The keyboard starts hidden and appears only when an expand handler forces it up.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // If the display, the decoded image or the scaled result is null, the custom background is
        // skipped and the window background is left as it was.
        Display display = getWindowManager().getDefaultDisplay();
        if (null != display) {
            Point size = new Point();
            display.getSize(size);

            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.loginscreen);
            if (null != bm) {
                int screen_x = size.x;
                int screen_y = size.y;

                bm = scaleCropToFit(bm, screen_x, screen_y);
                if (null != bm) {
                    // Utilities.overlayBKImage composes the logo onto the cropped background, and
                    // its result replaces bm before bm is wrapped as the window drawable.
                    bm = Utilities.overlayBKImage(this, bm, BitmapFactory.decodeResource(getResources(), R.drawable.logo));

                    BitmapDrawable background = new BitmapDrawable(getResources(), bm);
                    this.getWindow().setBackgroundDrawable(background);
                }
            }
        }

        setupActionBar();
        Utilities.setTitle(this, "Login");

        // These lookups depend on the layout defining every id. A missing id leaves its field
        // null, and the first use of that field then fails.
        loginButton = (Button) findViewById(R.id.loginButton);
        loginPane = (ExpandableLayout) findViewById(R.id.loginPane);
        passwordResetButton = (Button) findViewById(R.id.passwordButton);
        passwordPane = (ExpandableLayout) findViewById(R.id.passwordPane);
        registerButton = (Button) findViewById(R.id.registerButton);
        registerPane = (ExpandableLayout) findViewById(R.id.registerPane);

        loginName = (TextView) findViewById(R.id.loginNameText);
        loginPassword = (TextInputEditText) findViewById(R.id.loginPasswordText);
        forgotPasswordName = (TextView) findViewById(R.id.forgotPasswordNameText);
        forgotPasswordEmail = (TextView) findViewById(R.id.forgotPasswordEmailText);
        forgotUsernameEmail = (TextView) findViewById(R.id.forgotUserNameText);
        usernamePane = (ExpandableLayout) findViewById(R.id.usernamePane);
        usernameResetButton = (Button) findViewById(R.id.usernameButton);
        registerName = (TextView) findViewById(R.id.registerNameText);
        registerEmail = (TextView) findViewById(R.id.registerEmailText);
        registerPassword = (TextView) findViewById(R.id.registerPasswordText);
        registerConfirmPassword = (TextView) findViewById(R.id.registerConfirmPasswordText);
        registerUnitTypeText = (TextView) findViewById(R.id.unitTypeText);
        registerUnitLength = (TextView) findViewById(R.id.unitLength);
        registerUnitTypeImage = (ImageView) findViewById(R.id.unitTypeImage);
        agreePolicy1 = (TextView) findViewById(R.id.agreePolicy1);
        agreePolicy2 = (TextView) findViewById(R.id.agreePolicy2);

        // Both captions get the same underlined text and, below, the same click behaviour.
        Utilities.addUnderlineText(agreePolicy1, "I agree to the terms and conditions.");
        Utilities.addUnderlineText(agreePolicy2, "I agree to the terms and conditions.");

        // A tap opens the terms page through an ACTION_VIEW intent, so any app that can show the
        // link handles it, and then a short toast confirms the action.
        agreePolicy1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campguide.example/mobile/license.html"));
                startActivity(i);
                Toast.makeText(LoginActivity.this, "Terms & Conditions", Toast.LENGTH_SHORT).show();
            }
        });
        agreePolicy2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campguide.example/mobile/license.html"));
                startActivity(i);
                Toast.makeText(LoginActivity.this, "Terms & Conditions", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns a bitmap of exactly targetWidthPx by targetHeightPx that fills the target with no
     * distortion and keeps the centre of the source. The source needs a non-zero width and height,
     * because both are divisors, and the targets must be positive.
     */
    public static Bitmap scaleCropToFit(Bitmap original, int targetWidthPx, int targetHeightPx) {
        int srcWidth = original.getWidth();
        int srcHeight = original.getHeight();
        float scaleX = (float) targetWidthPx / srcWidth;
        float scaleY = (float) targetHeightPx / srcHeight;
        float scaledWidth = targetWidthPx;
        float scaledHeight = targetHeightPx;
        int xOffset = 0;
        int yOffset = 0;
        // Scale by the larger factor so the target is covered, then crop the overflow evenly
        if (scaleX > scaleY) {
            // For example, a 500x1000 source on a 1080x1920 screen gives scaleX 2.16 and scaleY
            // 1.92, so this branch runs. The height becomes 2160 and yOffset is (2160 - 1920) / 2
            // = 120, which trims 120 px from the top and from the bottom.
            scaledHeight = srcHeight * scaleX;
            yOffset = (int) ((scaledHeight - targetHeightPx) / 2.0f);
        } else {
            // Equal factors also land here, with an xOffset of 0. For example, a 1000x500 source
            // on 1080x1920 gives scaleX 1.08 and scaleY 3.84. The width becomes 3840, the height
            // stays 1920 and xOffset is (3840 - 1080) / 2 = 1380.
            scaledWidth = srcWidth * scaleY;
            xOffset = (int) ((scaledWidth - targetWidthPx) / 2.0f);
        }
        // The float sizes are truncated to int. The final true asks for filtered scaling, which
        // gives smoother edges than nearest-neighbour sampling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, (int) scaledWidth, (int) scaledHeight, true);
        // Cuts the window of target size that starts at the computed offsets out of the scaled
        // copy.
        return Bitmap.createBitmap(scaledBitmap, xOffset, yOffset, targetWidthPx, targetHeightPx);
    }

    /**
     * Installs the toolbar as the action bar and shows an up arrow. A tap on the arrow finishes
     * the activity without setting a result, so the caller receives the default cancelled result.
     * The listener is attached only when an action bar exists.
     */
    private void setupActionBar() {
        Toolbar appBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(appBar);

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            appBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.this.finish();
                }
            });
        }
    }

    /**
     * Shown instead of submitting when the matching agree checkbox is unticked. It only informs
     * and offers links, and it does not tick the box.
     */
    public void showPolicyOptions() {
        ArrayList<String> policyOptions = new ArrayList<>();
        policyOptions.add("OK");
        policyOptions.add("Privacy Policy");
        policyOptions.add("Terms & Conditions");

        Utilities.menuDialogNoCancel(LoginActivity.this, "Terms of Service", "Please agree to our terms and conditions.", policyOptions, new Utilities.dialogResult() {
            @Override
            public void pressed(int idx) {
                // Case 2 opens the privacy page and case 3 opens the terms page. Each is one above
                // the position of its entry in policyOptions, like the idx - 1 offset in
                // promptForUnitType. Any other index takes no action here.
                switch (idx) {
                    case 2: {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campguide.example/policy.php"));
                        startActivity(i);
                        Toast.makeText(LoginActivity.this, "Privacy Policy", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 3: {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campguide.example/mobile/license.html"));
                        startActivity(i);
                        Toast.makeText(LoginActivity.this, "Terms & Conditions", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Hides the keyboard, then opens the unit picker 500 ms later on the main looper, so the
     * dialog appears after the hide request has been made.
     */
    public void onUnitTypeButtonClick(View v) {
        final ArrayList<String> menuItems = new ArrayList<>();

        final ArrayList<String> keyStrings = new ArrayList<>();

        hideKeyboard();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                promptForUnitType();
            }
        }, 500);
    }

    /**
     * Builds a title list and a keyID list of the same length and order from the cached userUnit
     * resource list. The picker receives both, together with the current selection.
     */
    void promptForUnitType() {
        ArrayList<String> menuItems = new ArrayList<>();
        ArrayList<String> keyStrings = new ArrayList<>();

        final JSONArray types = PlacesAPI.getResourceList("userUnit");
        if (null != types) {
            for (int idx = 0; idx < types.length(); idx++) {
                try {
                    JSONObject type = types.getJSONObject(idx);
                    if (null != type) {
                        String keyID = type.getString("keyID");
                        String title = type.getString("title");
                        menuItems.add(title);
                        keyStrings.add(keyID);
                    }
                } catch (JSONException exp) {

                }
            }
        }

        Utilities.menuDialogWithImages(LoginActivity.this, "Select Unit Type", "To help personalise your campguide experience, please select an icon which represents the main unit type you travel in.", menuItems, selectedUnitTypeIndex, keyStrings, new Utilities.dialogResult() {
            @Override
            public void pressed(int idx) {
                // Index 0 selects nothing, and index n maps to types entry n - 1. For example,
                // picking the first unit gives idx 1, reads types[0] and stores 1 in
                // selectedUnitTypeIndex.
                if (idx > 0) {
                    try {
                        JSONObject type = types.getJSONObject(idx - 1);
                        if (null != type) {
                            String keyID = type.getString("keyID");
                            String unitKey = type.getString("unitKey");
                            // The icon is looked up by keyID, while the value kept for
                            // registration is unitKey.
                            Bitmap bmp = PlacesAPI.getIconResource("userUnit", keyID);
                            String title = type.getString("title");
                            selectedUnitTypeIndex = idx;
                            selectedUnitKey = unitKey;

                            // Updates the register pane's label and icon. The label text is what
                            // the register handler later validates as the unit type.
                            registerUnitTypeText.setText(title);
                            registerUnitTypeImage.setImageBitmap(bmp);

                            // The pick is written to preferences under userUnit, and user details
                            // are re-saved, only when user details already exist. Otherwise the
                            // pick lives only in the fields.
                            JSONObject userDets = PlacesAPI.getUserDetails();
                            if (null != userDets) {
                                Utilities.savePrefs("userUnit", unitKey);
                                PlacesAPI.saveUserDetails(userDets);
                            }
                        }

                    } catch (JSONException exp) {

                    }
                }
            }
        });
    }

    /**
     * Checks run in this order: the agree box, then the username, then the password. The first
     * failure stops the submit and no request is made.
     */
    public void onLoginButtonClick(View v) {

        hideKeyboard();

        CheckBox agreeTerms = (CheckBox) findViewById(R.id.agreeTermsLogin);
        if (!agreeTerms.isChecked()) {
            showPolicyOptions();
            return;
        }

        String uname = loginName.getText().toString();
        String pword = loginPassword.getText().toString();

        // validateParameterWithPrompt returns true when the value fails the check chosen by the
        // number, so a true result ends the handler.
        if (Validate.validateParameterWithPrompt(this, "Login", uname, 2)) {
            return;
        }
        if (Validate.validateParameterWithPrompt(this, "Login", pword, 3)) {
            return;
        }
        initLoginProcess(uname, pword);
    }

    /**
     * Starts the login request 100 ms after the call, through a Handler on the calling thread's
     * looper. The completion handler either records the session or shows the error message it was
     * given.
     */
    public void initLoginProcess(final String username, final String password) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final PlacesAPI.performLogin performLogin = new PlacesAPI.performLogin(LoginActivity.this, username, password, new PlacesAPI.httpCompletionHandler() {
                    @Override
                    public void complete(Boolean success, String errorMessage) {
                        if (success) {
                            JSONObject userDets = PlacesAPI.getUserDetails();
                            if (null != userDets) {
                                // Crashlytics reports are tagged with the userID from the server
                                // and the typed username. This happens only when user details can
                                // be read after login.
                                CustomKeysAndValues custom = new CustomKeysAndValues.Builder()
                                        .putString("username", username)
                                        .build();

                                FirebaseCrashlytics.getInstance().setUserId(Utilities.safeGetString(userDets, "userID"));
                                FirebaseCrashlytics.getInstance().setCustomKeys(custom);

                            }

                            Context context = MainApplication.getAppContext();
                            // Writes the username to the private root preferences file. apply
                            // makes the value readable in memory at once, but the write to disk
                            // happens later in the background.
                            SharedPreferences sharedPref = context.getSharedPreferences("root", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("auth_username", username);
                            editor.apply();

                            Toast.makeText(MainApplication.getAppContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                            // Finishing waits one second while the toast shows. RESULT_OK lets the
                            // caller tell a successful sign-in apart from leaving by the up arrow.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    LoginActivity.this.finish();
                                }
                            }, 1000);

                        } else {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                            builder1.setTitle("Login");
                            builder1.setMessage(errorMessage);
                            // Not cancelable, so the dialog closes only through its ok button.
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    }
                });
                performLogin.execute();
            }
        }, 100);
    }

    /**
     * Unlike login, registration checks the agree box inside the delayed runnable, after the 100
     * ms wait.
     */
    public void onRegisterButtonClick(View v) {
        hideKeyboard();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CheckBox agreeTerms = (CheckBox) findViewById(R.id.agreeTermsRegister);
                if (!agreeTerms.isChecked()) {
                    showPolicyOptions();
                    return;
                }

                String uname = registerName.getText().toString();
                String pword = registerPassword.getText().toString();
                String email = registerEmail.getText().toString();
                String cpword = registerConfirmPassword.getText().toString();
                String unitType = registerUnitTypeText.getText().toString();
                String unitLength = registerUnitLength.getText().toString();

                // Unit length and unit type are validated before the account fields. Unit type is
                // judged by its label text, not by selectedUnitKey.
                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Register", unitLength, 5)) {
                    return;
                }
                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Register", unitType, 4)) {
                    return;
                }

                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Register", uname, 2)) {
                    return;
                }
                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Register", pword, 3)) {
                    return;
                }
                // The confirm password gets the same check as the password, and both go to
                // performRegister as separate values.
                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Register", cpword, 3)) {
                    return;
                }
                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Register", email, 1)) {
                    return;
                }

                // selectedUnitKey is passed as it is held, which is null if no unit was picked.
                final PlacesAPI.performRegister performRegister = new PlacesAPI.performRegister(LoginActivity.this, uname, email, pword, cpword, selectedUnitKey, unitLength, new PlacesAPI.httpCompletionHandler() {
                    @Override
                    public void complete(Boolean success, String errorMessage) {
                        if (success) {

                            JSONObject userDets = PlacesAPI.getUserDetails();
                            if (null != userDets) {
                                CustomKeysAndValues custom = new CustomKeysAndValues.Builder()
                                        .putString("username", uname)
                                        .build();

                                // Tags Crashlytics the same way as login, using the username typed
                                // in the register pane.
                                FirebaseCrashlytics.getInstance().setUserId(Utilities.safeGetString(userDets, "userID"));
                                FirebaseCrashlytics.getInstance().setCustomKeys(custom);

                            }

                            // Here the unit key is saved under unitType, while the picker saves it
                            // under userUnit. auth_username is stored only when a unit was picked
                            // and user details exist.
                            if (null != selectedUnitKey) {
                                JSONObject userDetails = PlacesAPI.getUserDetails();
                                if (null != userDetails) {
                                    Utilities.savePrefs("unitType", selectedUnitKey);
                                    PlacesAPI.saveUserDetails(userDetails);

                                    Context context = MainApplication.getAppContext();
                                    SharedPreferences sharedPref = context.getSharedPreferences("root", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("auth_username", uname);
                                    editor.apply();
                                }
                            }

                            Toast.makeText(MainApplication.getAppContext(), "Registration Successful", Toast.LENGTH_SHORT).show();
                            // As with login, the screen closes with RESULT_OK one second after the
                            // toast.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    LoginActivity.this.finish();
                                }
                            }, 1000);

                        } else {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                            builder1.setTitle("Register Account");
                            builder1.setMessage(errorMessage);
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    }
                });
                performRegister.execute();
            }
        }, 100);
    }

    /**
     * Validates the username and then the email. A success only shows a dialog and leaves the
     * screen open, so the user can log in next.
     */
    public void onPasswordResetButtonClick(View v) {

        hideKeyboard();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String uname = forgotPasswordName.getText().toString();
                String email = forgotPasswordEmail.getText().toString();

                // Either failed check ends the runnable before any request starts.
                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Password Reset", uname, 2)) {
                    return;
                }
                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Password Reset", email, 1)) {
                    return;
                }

                // The outcome is reported only by dialog, with the text it was given on failure.
                // Nothing is stored and no fields are cleared.
                final PlacesAPI.forgotPassword forgotPassword = new PlacesAPI.forgotPassword(LoginActivity.this, uname, email, new PlacesAPI.httpCompletionHandler() {
                    @Override
                    public void complete(Boolean success, String errorMessage) {
                        if (success) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                            builder1.setTitle("Reset Password");
                            builder1.setMessage("Please check your email for your new password");
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        } else {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                            builder1.setTitle("Password Reset");
                            builder1.setMessage(errorMessage);
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    }
                });
                forgotPassword.execute();
            }
        }, 100);
    }

    public void onUsernameResetButtonClick(View v) {

        hideKeyboard();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The email is read once here and reused in the success message.
                String email = forgotUsernameEmail.getText().toString();

                if (Validate.validateParameterWithPrompt(LoginActivity.this, "Retrieve Username", email, 1)) {
                    return;
                }

                final PlacesAPI.forgotUsername forgotUsername = new PlacesAPI.forgotUsername(LoginActivity.this, email, new PlacesAPI.httpCompletionHandler() {
                    @Override
                    public void complete(Boolean success, String errorMessage) {
                        if (success) {
                            // Places the typed email between the two paragraphs of the message.
                            String message = String.format("For security reasons, the username has been sent to the email provided." +
                                    "\n\n%s" +
                                    "\n\nLogin using the username provided, you can ask for a password reset if you have also forgotten your password.", email);

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                            builder1.setTitle("Success");
                            builder1.setMessage(message);
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        } else {
                            // Failures show the message given by the completion handler, under
                            // their own title.
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                            builder1.setTitle("Forgot Username");
                            builder1.setMessage(errorMessage);
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    }
                });
                forgotUsername.execute();
            }
        }, 100);
    }

    /**
     * The own pane is toggled first, so a second tap on an open pane closes it and leaves all four
     * closed. Each of the other panes is toggled only if it is open, which closes it.
     */
    public void onLoginExpandButtonClick(View v) {
        loginPane.toggle();
        if (registerPane.isExpanded()) registerPane.toggle();
        if (passwordPane.isExpanded()) passwordPane.toggle();
        if (usernamePane.isExpanded()) usernamePane.toggle();

        // The keyboard is hidden, focus moves to the pane's first field, and then toggleSoftInput
        // with SHOW_FORCED brings the keyboard up. This happens even when the tap has just closed
        // the pane.
        hideKeyboard();

        loginName.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Follows the same pattern as onLoginExpandButtonClick, for the register pane, and focuses its
     * username field.
     */
    public void onRegisterExpandButtonClick(View v) {
        registerPane.toggle();
        if (loginPane.isExpanded()) loginPane.toggle();
        if (passwordPane.isExpanded()) passwordPane.toggle();
        if (usernamePane.isExpanded()) usernamePane.toggle();

        hideKeyboard();

        registerName.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Follows the same pattern, for the password reset pane, and focuses its username field.
     */
    public void onPasswordExpandButtonClick(View v) {
        passwordPane.toggle();
        if (loginPane.isExpanded()) loginPane.toggle();
        if (registerPane.isExpanded()) registerPane.toggle();
        if (usernamePane.isExpanded()) usernamePane.toggle();

        hideKeyboard();

        forgotPasswordName.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Follows the same pattern, for the username recovery pane, and focuses its email field.
     */
    public void onUsernameExpandButtonClick(View v) {
        usernamePane.toggle();
        if (loginPane.isExpanded()) loginPane.toggle();
        if (registerPane.isExpanded()) registerPane.toggle();
        if (passwordPane.isExpanded()) passwordPane.toggle();

        hideKeyboard();

        forgotUsernameEmail.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Does nothing when no view has focus, because the window token needed to hide the keyboard
     * comes from the focused view.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Copies the incoming configuration with fontScale pinned to 1.0, so the system font size
     * setting does not resize this screen's text. The override is applied before
     * super.attachBaseContext, ahead of any use of this activity's resources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f; // Ensures text size remains consistent
        applyOverrideConfiguration(override);

        super.attachBaseContext(newBase);
    }

    /**
     * The empty body keeps the back key from closing this screen. It closes only through the up
     * arrow or after a successful login or registration.
     */
    @Override
    public void onBackPressed() {

    }
}
