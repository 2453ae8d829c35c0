/*
 * Covers the My Account screen as reached from a logged-in main screen through the menu.
 * openAccount logs in once per test and stores the main and account activities in fields, which
 * the text, type, tap and tapForToast helpers read. Tests change fields and submit, then assert on
 * dialog text, toasts, header views, the user info cached by PlacesAPI, and the account stored by
 * Backend. Finishing the screen and calling openAccount again reopens it on the same main
 * activity. Tests use this to compare what the phone kept with what a wifi fetch returns.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvavik.searchforsites.backend.Backend;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// My Account, reached as a user reaches it: the app logged in as the seeded user `demo`, the menu button, My Account.
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    /**
     * Created by the first openAccount call and reused by later calls in the same test, so a
     * reopen keeps the logged-in session.
     */
    MainActivity main;
    /**
     * Replaced on every openAccount call, so the helpers always act on the newest account screen.
     */
    MyAccountActivity account;

    void openAccount() throws InterruptedException {
        if (main == null)
            main = AppTest.startLoggedIn();
        main.findViewById(R.id.menuButton).performClick();
        MainMenuActivity menu = AppTest.next(main, MainMenuActivity.class).get();
        menu.findViewById(R.id.myAccountButton).performClick();
        AppTest.settle(20, () -> {   // on wifi it fetches the account first
            // peekNextStartedActivity leaves the intent queued, so AppTest.next can still take it
            // once the wait ends.
            Intent next = shadowOf(menu).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MyAccountActivity.class.getName());
        });
        // By this point the intent is known to target MyAccountActivity, and next builds that
        // screen.
        account = AppTest.next(menu, MyAccountActivity.class).get();
    }

    String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) account.findViewById(id)).setText(text);
    }

    String tap(int id) throws InterruptedException {
        return AppTest.tapForDialog(account, id);
    }

    // Taps a button whose failure is a toast with the server's answer; true once that toast shows.
    boolean tapForToast(int id, String toast) throws InterruptedException {
        account.findViewById(id).performClick();
        // The final comparison is returned instead of relying on settle, so a toast that never
        // shows gives false and fails the caller's assertTrue.
        AppTest.settle(20, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return toast.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shows the seeded account in lite mode first. It then turns the account into a subscriber on
     * the backend, reopens on wifi, and checks that the status and the subscribe link follow.
     */
    @Test
    public void showsTheAccountInLiteModeThenAsSubscriber() throws Exception {
        openAccount();
        assertEquals("demo", text(R.id.userNameHeaderText));
        assertEquals("demo@example.com", text(R.id.emailHeaderText));
        // The expected date goes through the same Utilities conversion the screen uses, so the
        // assertion holds whatever the local date format.
        assertEquals("Registered Date: " + Utilities.timeStampToDate("1672531200"), text(R.id.registeredDate));
        assertEquals("Software Version 2.99.13 Build 98", text(R.id.softwareVersion));
        // The length appears with two decimals inside the unit-type header.
        assertEquals("Motorhome (7.00m)", text(R.id.unitTypeHeaderText));
        assertEquals("Subscription Status: Not subscribed, lite mode", text(R.id.subscriptionStatus));
        assertEquals(View.VISIBLE, account.findViewById(R.id.subscribeLink).getVisibility());
        assertEquals("Tap here to purchase a subscription now", text(R.id.subscribeLink));

        // the user subscribes on the website, then opens My Account again on wifi (which fetches the account)
        Backend.makeSubscriber("demo");
        // Finishing the old screen first means the reopen works on a fresh account activity.
        account.finish();
        // The shadow connectivity manager reports a connected wifi network from here on.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openAccount();
        assertEquals("Subscription Status: Expires on " + Utilities.timeStampToDate(Backend.user("demo").get("appExpDate").getAsString()),
                text(R.id.subscriptionStatus));
        assertEquals(View.GONE, account.findViewById(R.id.subscribeLink).getVisibility());
        // Demo mode switches off once the fetched account is a subscriber.
        assertFalse(Utilities.isDemoMode());
    }

    /**
     * Each change is confirmed with the current password. The password change runs last, so the
     * first two can still use password1.
     */
    @Test
    public void changesUserNameEmailAndPassword() throws Exception {
        openAccount();
        account.findViewById(R.id.userNameButton).performClick();
        type(R.id.changeUserNameText, "demo2");
        type(R.id.changeUserPasswordText, "password1");
        assertEquals("Change Username / Username changed successfully", tap(R.id.nameChangeSubmitButton));
        assertEquals("demo2", text(R.id.userNameHeaderText));

        account.findViewById(R.id.emailButton).performClick();
        type(R.id.changeEmailText, "demo2@example.com");
        type(R.id.changeEmailPasswordText, "password1");
        assertEquals("Change Email / Email address changed successfully", tap(R.id.emailChangeSubmitButton));
        assertEquals("demo2@example.com", text(R.id.emailHeaderText));

        account.findViewById(R.id.passwordButton).performClick();
        type(R.id.changePasswordOriginalText, "password1");
        type(R.id.changePasswordNewPasswordText, "newpass22");
        type(R.id.changePasswordNewPasswordConfirmText, "newpass22");
        assertEquals("Change Password / Password changed successfully", tap(R.id.passwordChangeSubmitButton));

        // The account is found under its new name and still has id 2, so the three changes edited
        // one account instead of creating another.
        JsonObject user = Backend.user("demo2");
        assertEquals("2", user.get("id_user").getAsString());
        assertEquals("demo2@example.com", user.get("email").getAsString());
        assertEquals("newpass22", user.get("_password").getAsString());
        assertEquals("demo2", PlacesAPI.getUserInfo("username"));
        assertEquals("demo2@example.com", PlacesAPI.getUserInfo("email"));
    }

    /**
     * Triggers one mistake on each of the three forms, then checks that the stored account and the
     * header are unchanged.
     */
    @Test
    public void accountChangeMistakesShowTheirMessages() throws Exception {
        openAccount();
        type(R.id.changeUserNameText, "demo2");
        type(R.id.changeUserPasswordText, "password9");
        // A wrong password is reported by the server as a toast rather than a dialog.
        assertTrue(tapForToast(R.id.nameChangeSubmitButton, "Your password is incorrect"));

        // The address has no @, so the app's own check rejects it before any request.
        type(R.id.changeEmailText, "demo2.example.com");
        type(R.id.changeEmailPasswordText, "password1");
        assertEquals("Change Email / Please enter a valid email address.", tap(R.id.emailChangeSubmitButton));

        type(R.id.changePasswordOriginalText, "password1");
        // The new password field is still empty, so the six-character check fires.
        assertEquals("Change Password / Please enter a password of at least 6 characters.", tap(R.id.passwordChangeSubmitButton));
        type(R.id.changePasswordNewPasswordText, "newpass22");
        type(R.id.changePasswordNewPasswordConfirmText, "newpass23");   // only the server compares them
        assertTrue(tapForToast(R.id.passwordChangeSubmitButton, "Passwords do not match"));

        JsonObject user = Backend.user("demo");
        assertEquals("demo@example.com", user.get("email").getAsString());
        assertEquals("password1", user.get("_password").getAsString());
        assertEquals("demo", text(R.id.userNameHeaderText));
    }

    /**
     * Changes the unit type, length, manufacturer, profile type and model in one submit. It then
     * checks the header, the backend, and a reopen that shows the values kept on the phone.
     */
    @Test
    public void changesUnitTypeAndProfile() throws Exception {
        openAccount();
        account.findViewById(R.id.unitTypeButton).performClick();
        account.findViewById(4).performClick();   // the fourth unit type's box: Campervan
        type(R.id.unitLength, "6.0");
        account.findViewById(R.id.manufacturerCombo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Adria
        account.findViewById(R.id.profileTypeCombo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Weekender
        type(R.id.modelNameText, "Twin 600");
        assertEquals("Change Profile / Profile changed successfully", tap(R.id.submitButton));
        // The typed 6.0 is shown with two decimals as 6.00m.
        assertEquals("Campervan (6.00m)", text(R.id.unitTypeHeaderText));

        JsonObject user = Backend.user("demo");
        assertEquals("cp", user.get("unitType").getAsString());
        assertEquals("6.0", user.get("unitLength").getAsString());
        // The stored ids are one above the zero-based dialog positions clicked: item 0 gives
        // manufacturer 1, and item 1 gives profile 2.
        assertEquals("1", user.get("manufacturerID").getAsString());
        assertEquals("2", user.get("profileID").getAsString());
        assertEquals("Twin 600", user.get("modelName").getAsString());

        account.finish();
        openAccount();   // not on wifi: the screen shows what the phone kept
        assertEquals("Campervan (6.00m)", text(R.id.unitTypeHeaderText));
        assertEquals("Adria", text(R.id.manufacturerText));
        assertEquals("Weekender", text(R.id.profileTypeText));
        assertEquals("Twin 600", text(R.id.modelNameText));
    }

    // Picks a picture from the photo library for the avatar or unit image and uploads it.
    String uploadFromLibrary(int image, int upload) throws Exception {
        // Writes a 40 by 30 pixel PNG into the app's cache directory, so the picked URI points to
        // a real image that can be decoded.
        File png = new File(account.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("Select Photo / Select an option.", tap(image));   // OK is "Photo Library"
        // The app starts a chooser, and the GET_CONTENT intent travels inside it as EXTRA_INTENT.
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers the file's URI through the result path of the request the app started, as if
        // the user had picked it.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        return tap(upload);
    }

    /**
     * After both uploads, the backend must hold each file under avatars/ or units/, using the name
     * stored on the account. PlacesAPI must cache the same names.
     */
    @Test
    public void uploadsAvatarAndUnitPhotoFromTheLibrary() throws Exception {
        openAccount();
        assertEquals("Submit Avatar / Your avatar image was uploaded successfully", uploadFromLibrary(R.id.avatarImage, R.id.uploadAvatarButton));
        assertEquals("Submit Unit / Your unit image was updated successully", uploadFromLibrary(R.id.unitImage, R.id.uploadUnitButton));

        JsonObject user = Backend.user("demo");
        assertNotNull(Backend.uploads().get("avatars/" + user.get("avatar").getAsString()));
        assertNotNull(Backend.uploads().get("units/" + user.get("unitPic").getAsString()));
        assertEquals(user.get("avatar").getAsString(), PlacesAPI.getUserInfo("avatar"));
        assertEquals(user.get("unitPic").getAsString(), PlacesAPI.getUserInfo("unitPic"));
    }

    @Test
    public void logOutShowsTheLoginAgain() throws Exception {
        openAccount();
        account.findViewById(R.id.logOutButton).performClick();
        // Logging out clears the user details and the lists at once, without waiting.
        assertNull(PlacesAPI.getUserDetails());
        assertEquals(0, PlacesAPI.getUserLists().length());   // not merged into the next account to log in

        // Logging out starts MainActivity again.
        Intent back = shadowOf(account).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, back);   // CLEAR_TOP | SINGLE_TOP
        // Robolectric only records the started intent, so the test delivers it through
        // onNewIntent. MainActivity then asks for the login screen for a result.
        AppTest.settle(5, () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
