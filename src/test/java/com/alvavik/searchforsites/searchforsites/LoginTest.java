/*
 * Drives the login screen end to end under Robolectric. Each test reaches LoginActivity through
 * AppTest, types into its fields by view id and clicks its buttons. It then checks the toast, the
 * dialog text, the activity result, the stored preferences, and the users and outbox kept by
 * Backend. openLogin must run first in every test, because it sets the login field that type and
 * tap read. Successful flows wait for the screen to finish before they assert, and failing flows
 * check that the backend account and outbox did not change.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvavik.searchforsites.backend.Backend;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The login screen as MainActivity opens it for a user with no account on the phone: log in, register, recover the
// password or the user name.
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set by openLogin and read by every helper. It is null until openLogin runs, so calling type
     * or tap earlier fails with a NullPointerException.
     */
    LoginActivity login;

    // Starts the app from its launcher intent and builds the login screen it opens (once tblKey, the unit types, is in).
    void openLogin() throws InterruptedException {
        // The main activity is needed only to reach the login screen, so it is not kept in a
        // field.
        MainActivity main = AppTest.launch();
        // The condition polls PlacesAPI for the loaded list, and a null result means the list has
        // not arrived yet.
        AppTest.settle(20, () -> PlacesAPI.getResourceList("userUnit") != null);
        login = AppTest.openLogin(main);
    }

    /**
     * The cast accepts any TextView, EditText included. It throws ClassCastException if the id
     * names another kind of view.
     */
    void type(int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    /**
     * Returns the text AppTest reads from the dialog the tap brings up. The tests compare it
     * against strings laid out as title, a slash, then the message.
     */
    String tap(int id) throws InterruptedException {
        return AppTest.tapForDialog(login, id);
    }

    /**
     * The successful path: a name, a password of at least six characters, and the terms box
     * ticked. The screen then finishes with RESULT_OK.
     */
    @Test
    public void logInKeepsTheAccountInLiteMode() throws Exception {
        openLogin();
        type(R.id.loginNameText, "demo");
        type(R.id.loginPasswordText, "password1");
        ((CheckBox) login.findViewById(R.id.agreeTermsLogin)).setChecked(true);
        login.findViewById(R.id.loginSubmitButton).performClick();
        // Submission completes asynchronously, so the toast, preferences and user info asserted
        // below are only reliable once the screen is finishing.
        AppTest.settle(20, login::isFinishing);

        assertEquals("Login Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Only the user name is kept in the private "root" preferences file.
        assertEquals("demo", login.getSharedPreferences("root", Context.MODE_PRIVATE).getString("auth_username", null));
        assertNull(login.getSharedPreferences("root", Context.MODE_PRIVATE).getString("auth_password", null));   // never stored
        // The user id comes from the account the backend holds for the seeded user.
        assertEquals("2", PlacesAPI.getUserInfo("id_user"));
        // Lists are counted through the length of what PlacesAPI returns.
        assertEquals(2, PlacesAPI.getUserLists().length());   // Favourites and France 2024 came with the login
        assertTrue(Utilities.isDemoMode());                   // the seeded user is no subscriber
    }

    /**
     * Registration takes the second entry of the unit-type dialog, labelled Caravan and sent as
     * the code cv, together with a length of 6.5.
     */
    @Test
    public void registerWithUnitTypeAndLength() throws Exception {
        openLogin();
        login.findViewById(R.id.registerButton).performClick();
        login.findViewById(R.id.unitTypeButton).performClick();
        AppTest.settle(2, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Select Unit Type", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // clickOnItem is zero-based, so 1 selects the second unit type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Caravan", ((TextView) login.findViewById(R.id.unitTypeText)).getText().toString());
        type(R.id.unitLength, "6.5");
        type(R.id.registerNameText, "newbie");
        type(R.id.registerPasswordText, "secret99");
        type(R.id.registerConfirmPasswordText, "secret99");
        type(R.id.registerEmailText, "newbie@example.com");
        ((CheckBox) login.findViewById(R.id.agreeTermsRegister)).setChecked(true);
        login.findViewById(R.id.registerSubmitButton).performClick();
        AppTest.settle(20, login::isFinishing);

        assertEquals("Registration Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Backend.user returns the account as the server side stored it, _password included, so
        // these asserts check what the app actually sent.
        JsonObject user = Backend.user("newbie");
        assertEquals("newbie@example.com", user.get("email").getAsString());
        assertEquals("cv", user.get("unitType").getAsString());
        assertEquals("6.5", user.get("unitLength").getAsString());
        assertEquals("secret99", user.get("_password").getAsString());
        assertEquals("newbie", PlacesAPI.getUserInfo("username"));
        assertNull(login.getSharedPreferences("root", Context.MODE_PRIVATE).getString("auth_password", null));   // never stored
        assertTrue(Utilities.isDemoMode());                   // a new account has no trial left: lite mode
    }

    /**
     * A password reset must send exactly one mail, to the typed address. Its body carries the new
     * password the backend generated, which is read back from the stored account.
     */
    @Test
    public void forgotPasswordMailsANewOne() throws Exception {
        openLogin();
        login.findViewById(R.id.passwordButton).performClick();
        type(R.id.forgotPasswordNameText, "hilda");
        type(R.id.forgotPasswordEmailText, "hilda@example.com");

        assertEquals("Reset Password / Please check your email for your new password", tap(R.id.passwordResetSubmitButton));
        assertEquals(1, Backend.outbox().size());
        assertEquals("hilda@example.com", Backend.outbox().get(0).get("to"));
        assertEquals("Your new password is " + Backend.user("hilda").get("_password").getAsString(), Backend.outbox().get(0).get("body"));
    }

    /**
     * startsWith is used because the dialog text continues after the address.
     */
    @Test
    public void forgotUserNameMailsIt() throws Exception {
        openLogin();
        login.findViewById(R.id.usernameButton).performClick();
        type(R.id.forgotUserNameText, "marcus@example.com");

        assertTrue(tap(R.id.usernameResetSubmitButton).startsWith("Success / For security reasons, the username has been sent to the email provided."
                + "\n\nmarcus@example.com"));
        assertEquals("marcus@example.com", Backend.outbox().get(0).get("to"));
        assertEquals("Your username is marcus", Backend.outbox().get(0).get("body"));
    }

    /**
     * Checks the login mistakes in order: unticked terms first, then password length, then the
     * backend's refusal.
     */
    @Test
    public void logInMistakesShowTheirMessages() throws Exception {
        openLogin();
        type(R.id.loginNameText, "demo");
        login.findViewById(R.id.loginSubmitButton).performClick();   // terms box unticked
        // The terms dialog is opened by a plain click rather than by tap, so the test waits until
        // it is showing before reading it.
        AppTest.settle(2, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms of Service", shadowOf(terms).getTitle());
        assertEquals("Please agree to our terms and conditions.", ((TextView) shadowOf(terms).getView()).getText().toString());
        // Arrays.toString lists the three dialog items in order, and item 0, OK, is the one
        // clicked next to dismiss it.
        assertEquals("[OK, Privacy Policy, Terms & Conditions]", Arrays.toString(shadowOf(terms).getItems()));
        shadowOf(terms).clickOnItem(0);

        ((CheckBox) login.findViewById(R.id.agreeTermsLogin)).setChecked(true);
        // Only the name has been typed so far, so the empty password trips the six-character check
        // before any request.
        assertEquals("Login / Please enter a password of at least 6 characters.", tap(R.id.loginSubmitButton));
        type(R.id.loginPasswordText, "password2");
        // password2 passes the length check but is wrong for the seeded account, so the backend
        // refuses it.
        assertEquals("Login / Invalid username or password", tap(R.id.loginSubmitButton));
        // A refused login leaves no user details set and keeps the screen open.
        assertNull(PlacesAPI.getUserDetails());
        assertFalse(login.isFinishing());
    }

    /**
     * Walks the register, password and user-name panels on one login screen. Each panel's mistakes
     * are checked before the next panel is opened.
     */
    @Test
    public void registerAndRecoveryMistakesShowTheirMessages() throws Exception {
        openLogin();
        login.findViewById(R.id.registerButton).performClick();
        login.findViewById(R.id.registerSubmitButton).performClick();   // terms box unticked
        AppTest.settle(2, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Terms of Service", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((CheckBox) login.findViewById(R.id.agreeTermsRegister)).setChecked(true);
        // With the terms ticked, length is checked before unit type. An empty length gives the
        // 3-15m message, and after typing 7 the missing unit type is reported.
        assertEquals("Register / Please specify a valid unit length (3-15m).", tap(R.id.registerSubmitButton));
        type(R.id.unitLength, "7");
        assertEquals("Register / Please select a unit type.", tap(R.id.registerSubmitButton));

        login.findViewById(R.id.passwordButton).performClick();
        type(R.id.forgotPasswordNameText, "demo");
        // An address without an @ fails the app's own email check.
        type(R.id.forgotPasswordEmailText, "demo(at)example.com");
        assertEquals("Password Reset / Please enter a valid email address.", tap(R.id.passwordResetSubmitButton));
        type(R.id.forgotPasswordEmailText, "hilda@example.com");
        // A well-formed address that does not belong to the typed user name is refused by the
        // backend.
        assertEquals("Password Reset / No account matches that username and email address", tap(R.id.passwordResetSubmitButton));

        login.findViewById(R.id.usernameButton).performClick();
        type(R.id.forgotUserNameText, "nobody@example.com");
        assertEquals("Forgot Username / No account is registered with that email address", tap(R.id.usernameResetSubmitButton));
        // An empty outbox and the unchanged seeded password show that no failed request sent mail
        // or reset the account.
        assertEquals(0, Backend.outbox().size());
        assertEquals("password1", Backend.user("demo").get("_password").getAsString());
    }
}
