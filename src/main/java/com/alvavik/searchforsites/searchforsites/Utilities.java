/*
 * Static helpers shared by the app's activities. Settings and stored values live in one private
 * SharedPreferences file named root, reached through MainApplication's application context;
 * non-String values are serialised into Base64 strings there. Files live in fixed subfolders of
 * the app's files directory, which getRoot creates on demand. Dialog helpers build AlertDialogs,
 * show them on the UI thread and report the choice through dialogResult. Icon helpers pull bitmaps
 * and descriptions from PlacesAPI into FlexboxLayouts; the rest formats dates, distances and
 * coordinates and turns a radius into map bounds.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    public static final String DATABASE_NAME = "searchforsites.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * Index 0 is January, matching Calendar.MONTH.
     */
    static final String[] MONTHS = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    // Prefix of values stored by storeData that are not Strings (serialised, Base64)
    static final String OBJECT_PREFIX = "obj:";

    /**
     * The meaning of the int depends on the dialog. simpleDialog reports 1 or 0 for its two
     * buttons. List dialogs report a 1-based item index, or 0 for cancel. callDialog reports a
     * phone slot.
     */
    public interface dialogResult {
        void pressed(int index);
    }

    //
    //  PREFERENCES, STORED DATA AND FILES
    //

    static SharedPreferences getSharedPrefs() {
        // Every preference and stored-data helper here goes through this one file, so all their
        // keys share one namespace.
        return MainApplication.getAppContext().getSharedPreferences("root", Context.MODE_PRIVATE);
    }

    public static void savePrefs(String key, String value) {
        getSharedPrefs().edit().putString(key, value).apply();
    }

    public static String getPrefs(String key) {
        // A missing key reads as an empty string.
        return getSharedPrefs().getString(key, "");
    }

    public static String getPrefs(String key, String defaultValue) {
        return getSharedPrefs().getString(key, defaultValue);
    }

    public static void storeData(Context ctx, String key, Object value) {
        // Strings are stored as they are, so getPrefs can read them too. Any other value must be
        // Serializable; otherwise writeObject throws an IOException that is only logged, and
        // nothing is written. A null value is not a String, so it is serialised and reads back as
        // null.
        if (value instanceof String) {
            getSharedPrefs().edit().putString(key, (String) value).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the Base64 on one line, and decoding uses the same flag.
            getSharedPrefs().edit().putString(key, OBJECT_PREFIX + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Object getStoredData(Context ctx, String key) {
        String data = getSharedPrefs().getString(key, null);
        // A value without the prefix comes back as a plain String, and an absent key as null.
        // Decoding or class-loading errors also give null.
        if (data == null || !data.startsWith(OBJECT_PREFIX)) {
            return data;
        }
        try {
            byte[] bytes = Base64.decode(data.substring(OBJECT_PREFIX.length()), Base64.NO_WRAP);
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveSyncTimeStanp(String key, long time) {
        getSharedPrefs().edit().putLong(key, time).apply();
    }

    public static long getSyncTimeStamp(String key) {
        // Returns 0 when no sync time was ever saved for the key.
        return getSharedPrefs().getLong(key, 0);
    }

    public static String getRoot(Context ctx) {
        File root = ctx.getFilesDir();
        // Runs on every call, so callers can rely on the subfolders existing. A failed mkdirs is
        // not reported.
        for (String folder : new String[]{"thumbs", "markers", "resources", "profile", "data"}) {
            File dir = new File(root, folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return root.getAbsolutePath();
    }

    public static boolean deleteFolderRecursive(File dir) {
        // listFiles returns null for a plain file, which ends the recursion. The result reports
        // only whether dir itself was deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFolderRecursive(file);
            }
        }
        return dir.delete();
    }

    public static void deleteContentsOfFolder(Context ctx, String subFolder) {
        // Empties subFolder but keeps the folder itself. A missing folder lists as null, and
        // nothing happens.
        File[] files = new File(getRoot(ctx), subFolder).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFolderRecursive(file);
            }
        }
    }

    // Unpacks zipFile into destDir; entries that would land outside destDir are refused (returns false).
    public static Boolean unzip(File zipFile, File destDir, final KProgressHUD hud) throws IOException {
        // The trailing separator makes the prefix check exact, so a sibling such as /data/ab is
        // not taken as inside /data/a.
        String target = destDir.getCanonicalPath() + File.separator;
        Handler main = new Handler(Looper.getMainLooper());
        byte[] buffer = new byte[8192];
        int count = 0, lastProgress = -1;
        ZipFile zip = new ZipFile(zipFile);
        try {
            // Kept at least 1 so an empty archive cannot divide by zero.
            int total = Math.max(1, zip.size());
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(destDir, entry.getName());
                // Canonical paths resolve ".." segments and links. An entry like ../x therefore
                // falls outside target and stops the whole extraction, and entries already written
                // stay on disk.
                if (!file.getCanonicalPath().startsWith(target)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    try {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
                // This is the integer percent of entries done. With 250 entries it goes 0, 0, 1,
                // and so on. A HUD update is posted only when the value changes, and the handler
                // runs setProgress on the main thread whatever thread unzip runs on.
                final int progress = ++count * 100 / total;
                if (hud != null && progress != lastProgress) {
                    lastProgress = progress;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            hud.setProgress(progress);
                        }
                    });
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }

    public static boolean freeMemoryCheck(Activity a, float requiredMB, String title) {
        long free = new File(getRoot(a)).getUsableSpace();
        // Megabytes are converted to bytes in float arithmetic, so 50 MB needs 52428800 usable
        // bytes on the volume holding the files directory.
        if (free >= requiredMB * 1024 * 1024) {
            return true;
        }
        verySimpleDialog(a, title, String.format("There is not enough free space on this device. %.0f MB is required.", requiredMB));
        return false;
    }

    //
    //  NETWORK
    //

    static NetworkInfo getActiveNetwork(Context c) {
        // Only a network that reports itself connected counts. A missing service or no active
        // network gives null.
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean hasNetworkConnection(Context c) {
        return getActiveNetwork(c) != null;
    }

    public static boolean hasWifiConnection(Context c) {
        NetworkInfo info = getActiveNetwork(c);
        // Mobile data and other network types return false even when connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // True (after telling the user) when there is no internet connection.
    public static boolean noInternetMessage(Activity a, String actionSuffix) {
        if (hasNetworkConnection(a)) {
            return false;
        }
        verySimpleDialog(a, "No Internet Connection", "An internet connection is required to " + actionSuffix);
        return true;
    }

    //
    //  SUBSCRIPTION AND TRIAL
    //

    // Minutes until the subscription or trial ends (user detail appExpDate, unix seconds); negative when ended or unknown.
    public static long getMinutesToExpire() {
        try {
            // Long.parseLong throws on a missing or non-numeric appExpDate. The catch then returns
            // -1, which reads as expired.
            long expires = Long.parseLong(PlacesAPI.getUserInfo("appExpDate").trim());
            // floorDiv rounds down. So 30 seconds past expiry gives -1 (expired), while 30 seconds
            // before gives 0 (still active); plain division would give 0 for both.
            return Math.floorDiv(expires - System.currentTimeMillis() / 1000, 60L);
        } catch (Exception e) {
            return -1;
        }
    }

    // Lite mode: neither a running subscription nor trial time left (also when no one is logged in).
    public static boolean isDemoMode() {
        // Exactly zero minutes still counts as active.
        return getMinutesToExpire() < 0;
    }

    public static String getTrialExpireTime() {
        long minutes = getMinutesToExpire();
        // Counts whole units, rounded down: 1500 minutes gives "1 day" and 90 gives "1 hour". A
        // negative count shows as "0 minutes".
        if (minutes >= 24 * 60) {
            return formatPlural(minutes / (24 * 60), "day");
        }
        if (minutes >= 60) {
            return formatPlural(minutes / 60, "hour");
        }
        return formatPlural(Math.max(0, minutes), "minute");
    }

    static String formatPlural(long n, String unit) {
        // Only exactly 1 takes the singular, so 0 gives "0 days".
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    //
    //  DIALOGS
    //

    static void showDialogOnUiThread(Activity a, final AlertDialog.Builder builder) {
        // runOnUiThread shows the dialog at once when already on the UI thread, and otherwise
        // queues the show. So builders can be prepared on any thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    // button1 reports 1, button2 (shown only when not empty) reports 0; cb may be null.
    public static void simpleDialog(Activity a, String title, String message, String button1, String button2, final dialogResult cb) {
        // The dialog is not cancellable, so the user must press a button. button1 is the positive
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(button1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cb != null) cb.pressed(1);
                    }
                });
        if (button2 != null && button2.length() > 0) {
            builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cb != null) cb.pressed(0);
                }
            });
        }
        showDialogOnUiThread(a, builder);
    }

    public static void verySimpleDialog(Activity a, String title, String message) {
        showDialogOnUiThread(a, new AlertDialog.Builder(a).setTitle(title).setMessage(message).setPositiveButton("OK", null));
    }

    public static void showMessage(final Activity a, final String title, final String message, final int seconds) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike simpleDialog, this dialog can be cancelled by the user, so the delayed
                // close checks isShowing first. The 1000L widens the delay to long before
                // multiplying.
                final AlertDialog dialog = new AlertDialog.Builder(a).setTitle(title).setMessage(message).show();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) dialog.dismiss();
                    }
                }, seconds * 1000L);
            }
        });
    }

    // A list dialog: the message goes under the list; with cancel, Cancel and Back report 0.
    static AlertDialog.Builder createListDialog(Activity a, String title, String message, boolean cancel, final dialogResult cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle(title).setCancelable(cancel);
        // The message is a separate TextView, padded 24 dp at the sides and 8 dp on top, instead
        // of the builder's message.
        if (message != null && message.length() > 0) {
            TextView text = new TextView(a);
            text.setText(message);
            text.setPadding(convertDpToPixels(a, 24), convertDpToPixels(a, 8), convertDpToPixels(a, 24), 0);
            builder.setView(text);
        }
        if (cancel) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With cancel true, cb must not be null, because both Cancel and Back call it.
                    cb.pressed(0);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cb.pressed(0);
                }
            });
        }
        return builder;
    }

    // Items report their 1-based index.
    public static void menuDialog(Activity a, String title, String message, ArrayList<String> items, final dialogResult cb) {
        // The item labels are copied into an array at build time, so later changes to items do not
        // show.
        showDialogOnUiThread(a, createListDialog(a, title, message, true, cb).setItems(items.toArray(new String[0]), reportPressedItem(cb)));
    }

    public static void menuDialogNoCancel(Activity a, String title, String message, ArrayList<String> items, final dialogResult cb) {
        showDialogOnUiThread(a, createListDialog(a, title, message, false, cb).setItems(items.toArray(new String[0]), reportPressedItem(cb)));
    }

    // Reports the 1-based index of the item pressed.
    static DialogInterface.OnClickListener reportPressedItem(final dialogResult cb) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Converts the list's 0-based which to a 1-based index, which leaves 0 free for
                // cancel.
                cb.pressed(which + 1);
            }
        };
    }

    // Items with their userUnit icons; selectedIndex (1-based, -1 for none) is highlighted.
    public static void menuDialogWithImages(final Activity a, String title, String message, ArrayList<String> items, final int selectedIndex,
                                            final ArrayList<String> keyIDs, final dialogResult cb) {
        // Layout id 0 is never inflated, because getView builds every row itself and ignores
        // convertView. keyIDs must be at least as long as items, since each row looks up its icon
        // at the same position.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(convertDpToPixels(a, 24), convertDpToPixels(a, 8), convertDpToPixels(a, 24), convertDpToPixels(a, 8));
                // selectedIndex is 1-based while position is 0-based, so -1 matches no row.
                if (position == selectedIndex - 1) {
                    row.setBackgroundColor(Color.LTGRAY);
                }
                ImageView icon = new ImageView(a);
                icon.setImageBitmap(PlacesAPI.getIconResource("userUnit", keyIDs.get(position)));
                row.addView(icon, new LinearLayout.LayoutParams(convertDpToPixels(a, 40), convertDpToPixels(a, 40)));
                TextView text = new TextView(a);
                text.setText(getItem(position));
                text.setPadding(convertDpToPixels(a, 16), 0, 0, 0);
                row.addView(text);
                return row;
            }
        };
        showDialogOnUiThread(a, createListDialog(a, title, message, true, cb).setAdapter(adapter, reportPressedItem(cb)));
    }

    // Lists the contact's non-empty phone numbers; reports 1 for phone1, 2 for phone2, 0 for cancel.
    public static void callDialog(Activity a, JSONObject contact, final dialogResult cb) {
        JSONObject phone = contact == null ? null : contact.optJSONObject("phone");
        ArrayList<String> numbers = new ArrayList<>();
        final ArrayList<Integer> indices = new ArrayList<>();
        // Checks phone1 then phone2 and keeps the non-empty ones. indices maps each list row to
        // its slot, so if only phone2 is set, its single row (which 0) reports 2.
        for (int i = 1; i <= 2; i++) {
            String number = phone == null ? "" : phone.optString("phone" + i);
            if (number.length() > 0) {
                numbers.add(number);
                indices.add(i);
            }
        }
        showDialogOnUiThread(a, createListDialog(a, "Call", null, true, cb).setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cb.pressed(indices.get(which));
            }
        }));
    }

    //
    //  SMALL UI HELPERS
    //

    static int convertDpToPixels(Context c, float dp) {
        // Multiplies dp by the screen density and rounds, so 24 dp at density 2.75 gives 66 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static void setTitle(AppCompatActivity a, String title) {
        a.setTitle(title);
    }

    public static void addUnderlineText(TextView tv, String text) {
        SpannableString underlined = new SpannableString(text);
        underlined.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        tv.setText(underlined);
    }

    public static void addToolTip(final Context appCtx, View anchor, String category, String keyID) {
        final String description = PlacesAPI.getDescriptionForResource(category, keyID, "title");
        // No listener is set when PlacesAPI has no title for the resource, so the view keeps
        // whatever click behaviour it had.
        if (description != null) {
            anchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(appCtx, description, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    static void addIcon(FlexboxLayout box, Bitmap bmp, int sizeDp) {
        ImageView icon = new ImageView(box.getContext());
        if (bmp != null) {
            icon.setImageBitmap(bmp);
        } else {
            // A null bitmap shows the unknown drawable, so the icon still takes its place in the
            // row.
            icon.setImageResource(R.drawable.unknown);
        }
        int size = convertDpToPixels(box.getContext(), sizeDp);
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(size, size);
        // The margin on each side is an eighth of the size: 32 dp at density 2 gives 64 px icons
        // with 8 px margins.
        params.setMargins(size / 8, size / 8, size / 8, size / 8);
        box.addView(icon, params);
    }

    public static void addIconList(FlexboxLayout box, String category, String keyIDs, int sizeDp) {
        // Clears the box first, so each call replaces the icons instead of adding to them.
        box.removeAllViews();
        // The pattern drops spaces around commas, and empty pieces such as the middle of "a,,b"
        // are skipped.
        for (String keyID : keyIDs.split("\\s*,\\s*")) {
            if (keyID.length() > 0) {
                addIcon(box, PlacesAPI.getIconResource(category, keyID), sizeDp);
            }
        }
    }

    public static void addPartnerIconList(FlexboxLayout box, String category, String keyIDs, int sizeDp) {
        addIconList(box, category, keyIDs, sizeDp);
    }

    public static void addACSIRateIconToList(FlexboxLayout box, String acsiRate, int sizeDp) {
        addIcon(box, PlacesAPI.getIconResource("acsi", acsiRate), sizeDp);
    }

    // unitsJson maps unitKey to "1" (allowed) or "0" (not allowed, shown crossed out).
    public static void addUnitIconList(FlexboxLayout box, String unitsJson) {
        box.removeAllViews();
        try {
            // Icons follow the order of the units resource list, not the order of unitsJson. A
            // unit that is missing from unitsJson, or has any other value, gets no icon. Malformed
            // JSON stops the loop, keeping the icons added so far.
            JSONObject units = new JSONObject(unitsJson);
            JSONArray list = PlacesAPI.getResourceList("units");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject unit = list.getJSONObject(i);
                String allowed = units.optString(unit.getString("unitKey"));
                Bitmap icon = PlacesAPI.getIconResource("units", unit.getString("keyID"));
                if (allowed.equals("1")) {
                    addIcon(box, icon, 28);
                } else if (allowed.equals("0")) {
                    addIcon(box, crossOutIcon(icon), 28);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static Bitmap crossOutIcon(Bitmap src) {
        if (src == null) return null;
        // Draws on a mutable ARGB copy, so the source bitmap is left untouched. The red line runs
        // from bottom left to top right and is a tenth of the width thick.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(out.getWidth() / 10f);
        new Canvas(out).drawLine(0, out.getHeight(), out.getWidth(), 0, paint);
        return out;
    }

    //
    //  BITMAPS
    //

    public static Bitmap scaleDown(Bitmap src, float maxSize, boolean filter) {
        // Keeps the aspect ratio and fits the larger side to maxSize. The ratio can exceed 1, so
        // small images are enlarged; 400×200 with maxSize 100 gives ratio 0.25 and a 100×50
        // result.
        float ratio = Math.min(maxSize / src.getWidth(), maxSize / src.getHeight());
        return Bitmap.createScaledBitmap(src, Math.round(ratio * src.getWidth()), Math.round(ratio * src.getHeight()), filter);
    }

    // Applies the EXIF orientation of imagePath; returns bmp unchanged when there is none or the file cannot be read.
    public static Bitmap RotateIfRequired(Bitmap bmp, String imagePath) {
        try {
            int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            // Handles only the three plain rotations; mirrored orientations leave the degrees at 0
            // and the bitmap unchanged.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
            if (degrees == 0) return bmp;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } catch (Exception e) {
            return bmp;
        }
    }

    // Draws the logo centred in the upper third of the background.
    public static Bitmap overlayBKImage(Context c, Bitmap background, Bitmap logo) {
        if (logo == null) return background;
        Bitmap out = background.copy(Bitmap.Config.ARGB_8888, true);
        // The scale can only shrink the logo, keeping it at most 60% of the background width. With
        // a 1000 px background and an 800 px logo, the scale is 0.75 and the logo is 600 px wide,
        // with its top at a sixth of the height.
        float scale = Math.min(1f, out.getWidth() * 0.6f / logo.getWidth());
        int w = Math.round(logo.getWidth() * scale), h = Math.round(logo.getHeight() * scale);
        new Canvas(out).drawBitmap(Bitmap.createScaledBitmap(logo, w, h, true), (out.getWidth() - w) / 2f, out.getHeight() / 6f, null);
        return out;
    }

    // The marker icon with a round badge holding a symbol in its top right corner.
    static Bitmap addBadgeToIcon(Bitmap src, String symbol, int colour) {
        if (src == null) return null;
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        // The badge radius is a quarter of the width, and the circle touches the top and right
        // edges. On a 64 px icon r is 16, the circle sits at (48, 16), and the symbol is 24 px
        // tall with its baseline at y 24.
        float r = out.getWidth() / 4f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        canvas.drawCircle(out.getWidth() - r, r, r, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(r * 1.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(symbol, out.getWidth() - r, r * 1.5f, paint);
        return out;
    }

    public static Bitmap createPrivateIcon(Context c, Bitmap markerIcon) {
        return addBadgeToIcon(markerIcon, "P", Color.DKGRAY);
    }

    public static Bitmap createFavouriteIcon(Context c, Bitmap markerIcon) {
        return addBadgeToIcon(markerIcon, "\u2605", Color.rgb(230, 160, 0));
    }

    public static class DownLoadImageTask extends AsyncTask<String, Void, Bitmap> {
        final ImageView imageView;

        public DownLoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only urls[0] is used.
            try {
                InputStream in = new URL(urls[0]).openStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download returns null, which leaves the ImageView's current picture in
            // place.
            if (result != null) {
                imageView.setImageBitmap(result);
            }
        }
    }

    //
    //  DATES, FORMATTING, PARSING AND GEO
    //

    // 0-based, as Calendar.MONTH
    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static String getMonthLongString(int month) {
        // Out-of-range months, including a 1-based 12, give an empty string.
        return month >= 0 && month < 12 ? MONTHS[month] : "";
    }

    public static String getMonthString(int month) {
        String name = getMonthLongString(month);
        // Returns the first three letters of the name, so 8 gives "Sep".
        return name.length() > 3 ? name.substring(0, 3) : name;
    }

    // ts: unix seconds
    public static String timeStampToDate(String ts) {
        try {
            // Converts seconds to milliseconds and formats with the default time zone and locale.
            // Unparsable input is returned unchanged.
            return new SimpleDateFormat("d MMM yyyy").format(new Date(Long.parseLong(ts.trim()) * 1000L));
        } catch (Exception e) {
            return ts;
        }
    }

    public static String timeStampToTime(int unixSeconds) {
        // The 1000L makes the multiplication long. In int arithmetic, any time more than about
        // 24.8 days after 1970 would overflow.
        return new SimpleDateFormat("HH:mm").format(new Date(unixSeconds * 1000L));
    }

    public static String metersToDistanceString(float meters) {
        // A distance_units value of "1" selects miles, and any other value, including unset,
        // selects metric. So 950 gives "950 m", 2500 gives "2.5 km", and 1609.344 in miles mode
        // gives "1.0 miles".
        if (getPrefs("distance_units", "0").equals("1")) {
            return String.format("%.1f miles", meters / 1609.344f);
        }
        if (meters < 1000) {
            return String.format("%d m", Math.round(meters));
        }
        return String.format("%.1f km", meters / 1000f);
    }

    // Degrees, minutes and seconds of abs(deg), e.g. 51°30'26.46"
    public static String deg_to_dms(double deg) {
        // Rounding to hundredths of a second first lets carries happen before splitting, so a
        // value of 59.999 seconds rolls into the next minute instead of printing 60.00. For
        // example, 51.5073 gives 18542628 hundredths, printed as 51°30'26.28". The sign is
        // dropped.
        long hundredths = Math.round(Math.abs(deg) * 360000);
        return String.format("%d\u00b0%02d'%05.2f\"", hundredths / 360000, hundredths / 6000 % 60, hundredths % 6000 / 100.0);
    }

    // Degrees and decimal minutes of abs(deg), e.g. 51°30.441'
    public static String deg_to_ddm(double deg) {
        long thousandths = Math.round(Math.abs(deg) * 60000);
        // Works the same way with thousandths of a minute: 51.5073 gives 3090438, printed as
        // 51°30.438'. Minutes are padded to two integer digits, as in 05.500.
        return String.format("%d\u00b0%06.3f'", thousandths / 60000, thousandths % 60000 / 1000.0);
    }

    public static String safeGetString(JSONObject object, String key) {
        // isNull is also true for absent keys, so both a missing key and a JSON null give "".
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    public static int safeInt(String s) {
        try {
            // Null, blank or non-integer input such as "12.5" gives 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float safeFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // The square around centre reaching radiusMeters in each direction.
    public static LatLngBounds convertBounds(LatLng centre, double radiusMeters) {
        // One degree of latitude is taken as 111320 m, and a degree of longitude shrinks with
        // cos(latitude). The 0.01 floor on the cosine stops dLng blowing up at the poles. At
        // latitude 60 with 1000 m, dLat is about 0.00898 and dLng about 0.01797.
        double dLat = radiusMeters / 111320.0;
        double dLng = dLat / Math.max(0.01, Math.cos(Math.toRadians(centre.latitude)));
        return new LatLngBounds(new LatLng(centre.latitude - dLat, centre.longitude - dLng),
                new LatLng(centre.latitude + dLat, centre.longitude + dLng));
    }
}
