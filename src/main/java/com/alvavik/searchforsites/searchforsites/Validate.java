/*
 * Checks one user-entered value against the rule for its kind. If the value fails, it shows the
 * matching message through Utilities.verySimpleDialog and returns true; if it passes, it returns
 * false and shows no dialog.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;

public class Validate {

    // Returns true when value is invalid, after telling the user why in a dialog titled title.
    // Types: 1 e-mail, 2 user name, 3 password, 4 unit type, 5 unit length (metres).
    public static boolean validateParameterWithPrompt(Context context, String title, String value, int type) {
        // Every check except the password uses the trimmed text, so " ab " fails the name rule
        // with 2 characters, while a password keeps its spaces.
        String text = value == null ? "" : value.trim();
        String message = null;
        // A type outside 1 to 5 sets no message, so the value passes.
        switch (type) {
            case 1:
                if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) message = "Please enter a valid email address.";
                break;
            case 2:
                if (text.length() < 3) message = "Please enter a name of at least 3 characters.";
                break;
            case 3:
                if (value == null || value.length() < 6) message = "Please enter a password of at least 6 characters.";
                break;
            case 4:
                if (text.length() == 0) message = "Please select a unit type.";
                break;
            case 5:
                float length = Utilities.safeFloat(text);
                // Both ends count as valid: 3 and 15 pass, while 2.9 and 15.1 fail.
                if (length < 3 || length > 15) message = "Please specify a valid unit length (3-15m).";
                break;
        }
        if (message == null) {
            return false;
        }
        // context must be an Activity here, or the cast throws ClassCastException.
        Utilities.verySimpleDialog((Activity) context, title, message);
        return true;
    }
}
