/*
 * Static helpers shared across the app for HTTP and FTP access, device and feature checks, time
 * conversion and formatting, toasts, dialog padding, preference reads and app-file cleanup. The
 * two HTTP methods follow redirects by hand, up to ten hops, and carry cookies and intent-URI
 * fallbacks from one hop to the next. The toast methods share the static currentToast field, so a
 * new toast cancels the one still on screen. The SimpleDateFormat fields are built once, when the
 * class loads, with the Lingver locale of that moment, so a later locale change does not reach
 * them. Times move between methods as epoch seconds and are multiplied by 1000 only where a Date
 * is built.
 */
package com.fenvivan.fenvivan.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenvivan.fenvivan.ForegroundService;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.settings.OptionsActivity;
import com.fenvivan.fenvivan.GroupLabels;
import com.google.android.gms.common.GoogleApiAvailability;
import com.yariksoffice.lingver.Lingver;

import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    /**
     * Returns the server's Last-Modified time in epoch seconds, or 0 when it is missing or not at
     * least five minutes older than the server's Date. Example: Date 1,000,600,000 ms and
     * Last-Modified 1,000,000,000 ms differ by 600,000, which is more than 300,000, so the result
     * is 1,000,000. If Date is missing, getDate() gives 0, the difference is negative and the
     * result is 0.
     */
    public static long getRemoteLastModified(final Context context, String urlStr, final String requestMethod) throws IOException {

        String cookies = null;
        String newUrl;
        int connectionAttempts = 0;

        // The pre-increment allows attempts 1 to 10, so at most ten requests are made before the
        // loop gives up.
        while (++connectionAttempts <= 10) {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(requestMethod);
            if (cookies != null && !cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            connection.setRequestProperty("User-Agent", AppSettings.getInstance(context).getUserAgent(2));
            final int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                // 307 (temporary redirect) has no named constant in HttpURLConnection, so it is
                // written as a number.
                case 307:
                    connection.disconnect();
                    newUrl = connection.getHeaderField("Location");
                    if (newUrl.startsWith("intent://")) {
                        Intent intent = null;
                        try {
                            intent = Intent.parseUri(newUrl, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if (intent != null) {
                            newUrl = intent.getStringExtra("browser_fallback_url");
                        }
                    }
                    // Only one Set-Cookie value is kept, and it replaces the cookie from the
                    // previous hop. When the header repeats, getHeaderField returns the last
                    // value.
                    cookies = connection.getHeaderField("Set-Cookie");
                    String redirect = new URL(new URL(urlStr), newUrl).toExternalForm();
                    urlStr = redirect;
                    break;
                // A 520 status ends the lookup with an IOException instead of reading the headers.
                case 520:
                    connection.disconnect();
                    throw new IOException();
                default:
                    final long lastModified = connection.getLastModified();
                    final long serverTime = connection.getDate();
                    // getInputStream throws IOException for error statuses, so a 4xx or 5xx
                    // response reaches the caller as an exception rather than a timestamp.
                    InputStream input = connection.getInputStream();
                    input.close();
                    connection.disconnect();
                    if (lastModified == 0 || serverTime - lastModified <= 300000) {
                        return 0;
                    }
                    // Converts milliseconds to seconds to match the other epoch-second values in
                    // this class.
                    return lastModified / 1000;
            }
        }

        throw new IOException("Stuck in redirect loop");
    }

    /**
     * Requires API 24 and the picture-in-picture system feature. On API 26 and later, the app-op
     * for this package must also be MODE_ALLOWED. On API 24 and 25, or when no AppOpsManager is
     * available, the feature alone gives true.
     */
    public static boolean isPipSupported(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (manager != null) {
                    int mode = -1;
                    // From API 29, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow.
                    // Both report the mode without throwing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mode = manager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), "com.fenvivan.fenvivan");
                    } else {
                        mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), "com.fenvivan.fenvivan");
                    }
                    return mode == AppOpsManager.MODE_ALLOWED;
                }
            }
            return true;
        }
        return  false;
    }

    /**
     * Null and zero both give 0. For example, 2 hours gives 7200.
     */
    public static long hoursToSeconds(final Integer hours) {
        if (hours != null && hours != 0) {
            return TimeUnit.HOURS.toSeconds(hours);
        } else {
            return 0;
        }
    }

    /**
     * TimeUnit truncates, so 1999 ms gives 1 second. Null gives 0.
     */
    public static long millisToSeconds(final Long millis) {
        if (millis != null && millis != 0) {
            return TimeUnit.MILLISECONDS.toSeconds(millis);
        } else {
            return 0;
        }
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Null or zero hours give the current time, unchanged.
     */
    public static long nowPlusHours(final Integer hours) {
        if (hours != null && hours != 0) {
            return nowSeconds() + hoursToSeconds(hours);
        } else {
            return nowSeconds();
        }
    }

    /**
     * Midnight of the current day in the device's default time zone, as epoch seconds.
     */
    private static long startOfToday() {
        final Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis() / 1000L;
    }

    public static long startOfTomorrow() {
        // Adds a fixed 86,400 seconds to today's local midnight.
        return startOfToday() + (24 * 3600);
    }

    public static boolean isPhone(final Context context) {
        return context.getResources().getBoolean(R.bool.isPhone);
    }

    public static boolean isTablet(final Context context) {
        // Null context gives false, and a TV device never counts as a tablet, even when the
        // isTablet resource is set.
        return context != null && !isTvDevice(context) && context.getResources().getBoolean(R.bool.isTablet);
    }

    public static int getActionBarHeight(final Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(new int[] { R.attr.actionBarSize });
        // Gives -1 when the theme does not define actionBarSize. recycle() must follow the read,
        // because the TypedArray is returned to a shared pool.
        final int actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    public static void hideKeyboard(final Context context, final View view) {
        // Nothing happens for a null view, because the window token is needed to hide the
        // keyboard.
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static boolean isPlaylistUrlHidden(final Context context) {
        // Reads the "Settings" preferences file. A null context or an unset key gives false.
        if (context == null) return false;
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("HidePlaylistUrlOnMainScreen", false);
    }

    public static void applyAppLanguage(final Context context) {
        // Looks up the stored language choice in LANGUAGE_CODES. "system" follows the device
        // locale, another code forces that locale, and a missing entry leaves the locale
        // unchanged.
        final String languageCode = OptionsActivity.LANGUAGE_CODES.get(PreferenceStore.getAppLanguage());
        if (languageCode != null) {
            if (languageCode.equals("system")) {
                Lingver.getInstance().setFollowSystemLocale(context);
            } else {
                Lingver.getInstance().setLocale(context, languageCode);
            }
        }
    }

    public static boolean isAlwaysFinishActivities(final Context context) {
        // Reflects the developer option that destroys each activity as soon as the user leaves it.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean isGooglePlayServicesAvailable(final Context context) {
        if (context == null) return false;
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Status 0 is the Play services success code, so any other status, such as missing or
        // outdated, gives false.
        return status == 0;
    }

    public static boolean isAndroidTv(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isAmazonFireTv(final Context context) {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Checks, in order, the isTV resource, the leanback feature, the vendor TV feature and finally
     * the television UI mode. The first positive check ends the search.
     */
    public static boolean isTvDevice(final Context context) {
        if (context.getResources().getBoolean(R.bool.isTV)) {
            return true;
        }
        if (isAndroidTv(context)) {
            return true;
        }
        if (isAmazonFireTv(context)) {
            return true;
        }
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever an active network exists. Whether that network is actually connected is
        // not checked.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null;
    }

    public static boolean isRtl(final Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isAutoRotateEnabled(final Context context) {
        if (context == null) return false;
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on. A null context or a missing setting
        // gives false.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean shouldRebootPlayer(final Context context) {
        // Defaults to true both for a null context and when the preference was never written.
        if (context == null) return true;
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("RebootVideoPlayer", true);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Gives true only when PreferenceStore.isPrfpEnabled() and a non-empty "Pwd" is stored in the
     * "ParentalControlPwd" preferences. Otherwise it gives false.
     */
    public static boolean isParentalPasswordSet(final Context context) {
        if (PreferenceStore.isPrfpEnabled()) {
            // The comparison result is not used
            PreferenceStore.getSecurityCode().equals(Keys.premiumSecurityCode());
            final String pwd = context.getSharedPreferences("ParentalControlPwd", Context.MODE_PRIVATE)
                    .getString("Pwd", "");
            return !pwd.equals("");
        }
        return false;
    }

    public static void saveParentalPassword(final Context context, final String pass) {
        // A null context or password leaves the stored value unchanged. The password is written as
        // given and saved asynchronously by apply().
        if (context == null || pass == null) return;
        context
                .getSharedPreferences("ParentalControlPwd", Context.MODE_PRIVATE)
                .edit().putString("Pwd", pass).apply();
    }

    /**
     * Compares the given password with the stored one exactly. With nothing stored, only the empty
     * string matches.
     */
    public static boolean checkParentalPassword(final Context context, final String pass) {
        if (context == null) return false;
        final String savedPass = context
                .getSharedPreferences("ParentalControlPwd", Context.MODE_PRIVATE)
                .getString("Pwd", "");
        return pass.equals(savedPass);
    }

    /**
     * Uses the same ten-hop redirect loop as getRemoteLastModified, but always sends GET and lets
     * the caller choose the user-agent type. It returns the first non-redirect response with any
     * status, still connected, so the caller must read it and disconnect it.
     */
    public static HttpURLConnection openConnectionFollowRedirects(final Context context, String urlStr, final int agentType) throws IOException {

        String cookies = null;
        String newUrl;
        int connectionAttempts = 0;

        while (++connectionAttempts <= 10) {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            if (cookies != null && !cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            connection.setRequestProperty("User-Agent", AppSettings.getInstance(context).getUserAgent(agentType));
            final int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                    connection.disconnect();
                    newUrl = connection.getHeaderField("Location");
                    if (newUrl.startsWith("intent://")) {
                        Intent intent = null;
                        try {
                            intent = Intent.parseUri(newUrl, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if (intent != null) {
                            newUrl = intent.getStringExtra("browser_fallback_url");
                        }
                    }
                    cookies = connection.getHeaderField("Set-Cookie");
                    String redirect = new URL(new URL(urlStr), newUrl).toExternalForm();
                    urlStr = redirect;
                    break;
                default:
                    return connection;
            }
        }

        throw new IOException("Stuck in redirect loop");
    }

    /**
     * Connects to the URL's host, on the default FTP port when the URL has none (getPort() is -1),
     * and then logs in. The caller owns the returned client and must disconnect it.
     */
    public static FTPClient createFtpClient(final String urlStr) throws IOException {
        final FTPClient client = new FTPClient();
        final URL url = new URL(urlStr);
        // The encoding is set before connect, so it applies to the control connection from the
        // first reply.
        client.setAutodetectUTF8(true);
        client.setControlEncoding("UTF-8");
        if (url.getPort() == -1) {
            client.connect(url.getHost());
        } else {
            client.connect(url.getHost(), url.getPort());
        }
        try {
            // Passive mode makes the client open the data connections, which works when the device
            // is behind NAT.
            client.enterLocalPassiveMode();
            // User info is split at the first colon, e.g. "bob:p:w" gives login "bob" and password
            // "p:w", and "bob" alone an empty password. Both parts are used as written in the URL,
            // without percent-decoding.
            if (url.getUserInfo() != null) {
                // Setup authentication
                int colon = url.getUserInfo().indexOf(':');
                String login = colon < 0 ? url.getUserInfo() : url.getUserInfo().substring(0, colon);
                String password = colon < 0 ? "" : url.getUserInfo().substring(colon + 1);
                client.login(login, password);
            } else {
                // Setup anonymous access
                client.login("anonymous", "nobody");
            }
        } catch (IOException | RuntimeException e) {
            // The caller never gets the connected client, so it is closed here.
            client.disconnect();
            throw e;
        }

        return client;
    }

    public static boolean hasStoragePermission(final Context context) {
        // Below API 23 the permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void requestStoragePermission(final Activity activity, final int requestCode) {
        try {
            // Failures are logged and then rethrown, so the caller still sees them.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Opens the overlay-permission settings screen only on API 29 and later. On older versions
     * nothing happens. Any failure is logged and shown as a generic error toast.
     */
    public static void requestOverlayPermission(final Activity activity, final int requestCode) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                        requestCode
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(activity, activity.getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
        }
    }

    /**
     * These formats keep the Lingver locale of class-load time and are shared by every caller.
     */
    private static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm",
            Lingver.getInstance().getLocale());

    private static final SimpleDateFormat timeFormat12Am= new SimpleDateFormat("hh:mm a",
            Lingver.getInstance().getLocale());

    private static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm",
            Lingver.getInstance().getLocale());

    /**
     * True only for the five language codes bn, hi, ja, ko and zh of the current Lingver locale.
     */
    public static boolean isCjkLanguage() {
        final String currentLanguage = Lingver.getInstance().getLocale().getLanguage();
        return currentLanguage.equals("bn") ||
                currentLanguage.equals("hi") ||
                currentLanguage.equals("ja") ||
                currentLanguage.equals("ko") ||
                currentLanguage.equals("zh");
    }

    private static final SimpleDateFormat dayDateFormat = new SimpleDateFormat("EEE d MMM",
            Lingver.getInstance().getLocale());

    /**
     * Formats epoch seconds as weekday, day and month in the load-time locale, and upper-cases the
     * first letter.
     */
    public static String formatDayDate(final long seconds) {
        return capitalize(dayDateFormat.format(new Date(seconds * 1000)));
    }

    /**
     * Uses decimal units of 1000. Values between -999 and 999 are shown as whole bytes, for
     * example "999 B". Larger values are divided by 1000 while they would round to 1000.0, and the
     * unit steps one letter each time. Examples: 1,500 gives "1.5 kB", 1,234,567 becomes 1234 with
     * "M" and gives "1.2 MB", and 999,950 already moves to "1.0 MB" instead of "1000.0 kB". The
     * decimal separator follows the default locale.
     */
    @SuppressLint("DefaultLocale")
    public static String formatBytesShort(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        final CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    public static boolean isClockShown(final Context context) {
        // Defaults to showing the clock for a null context or an unset key.
        if (context == null) return true;
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("ShowClock", true);
    }

    /**
     * Follows the device's 24-hour setting. The 12-hour form includes the AM/PM marker.
     */
    public static String formatTime(final Context context, final long epochSeconds) {
        if (DateFormat.is24HourFormat(context)) {
            return timeFormat24.format(new Date(epochSeconds * 1000));
        }
        return timeFormat12Am.format(new Date(epochSeconds * 1000));
    }

    /**
     * Unlike formatTime, the 12-hour form here has no AM/PM marker.
     */
    public static String currentTimeText(final Context context) {
        if (DateFormat.is24HourFormat(context)) {
            return timeFormat24.format(Calendar.getInstance().getTime());
        }
        return timeFormat12.format(Calendar.getInstance().getTime());
    }

    /**
     * Inflates the custom toast layout and puts the text into its toast_text view. The toast is
     * built on the application context and replaces the current toast.
     */
    public static void showCustomToast(final Activity activity, final String text) {
        if (activity == null || text == null) return;

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(
                R.layout.content_custom_toast_view,
                null
        );

        final TextView textView = layout.findViewById(R.id.toast_text);
        textView.setText(text);

        if (currentToast != null) currentToast.cancel();
        currentToast = new Toast(activity.getApplicationContext());
        currentToast.setView(layout);
        currentToast.setDuration(Toast.LENGTH_SHORT);
        currentToast.setGravity(Gravity.CENTER, 0, 0);
        currentToast.show();
    }

    public static void toggleKeyboard(final Context context) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED shows the keyboard when it is hidden and hides it when it is shown.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Null becomes "", and a blank string is returned unchanged. Otherwise only the first
     * character is upper-cased, in the default locale, so "mon" gives "Mon".
     */
    public static String capitalize(String str) {
        if (str == null) str = "";
        if (str.trim().isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String decapitalize(String str) {
        if (str == null) str = "";
        if (str.trim().isEmpty()) return str;
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    private static final SimpleDateFormat dateTimeFormat12 = new SimpleDateFormat("d MMMM yyyy — hh:mm:ss a",
            Lingver.getInstance().getLocale());

    private static final SimpleDateFormat dateTimeFormat24 = new SimpleDateFormat("d MMMM yyyy — HH:mm:ss",
            Lingver.getInstance().getLocale());

    /**
     * Picks the 24-hour or the 12-hour-with-marker pattern from the device setting, using epoch
     * seconds as input.
     */
    public static String formatDateTime(final Context context, final long epochSeconds) {
        if (DateFormat.is24HourFormat(context)) {
            return dateTimeFormat24.format(new Date(epochSeconds * 1000));
        } else {
            return dateTimeFormat12.format(new Date(epochSeconds * 1000));
        }
    }

    /**
     * The toast currently shown by showToast or showCustomToast, kept so that the next toast can
     * cancel it first.
     */
    private static Toast currentToast;

    public static void showToast(final Context context, final String text, final int length) {
        if (context == null || text == null) return;
        if (currentToast != null) currentToast.cancel();
        currentToast = Toast.makeText(context, text, length);
        // getView() can be null, so the message is centered vertically only when a view exists.
        if (currentToast.getView() != null) {
            TextView messageView = currentToast.getView().findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        currentToast.show();
    }

    /**
     * Posts showToast to the main looper, so this can be called from any thread. The toast appears
     * only after the posted call runs.
     */
    public static void postToast(final Context context, final String text, final int length) {
        new Handler(Looper.getMainLooper())
                .post(() -> showToast(context, text, length));
    }

    /**
     * Tablets and TVs get 64 dp on every side. Phones get 32 dp at the sides and 64 dp at top and
     * bottom in portrait, and the reverse in landscape. Any other orientation value leaves the
     * padding unchanged. Relative padding swaps start and end under RTL.
     */
    public static void applyDialogPadding(final Dialog dialog, final int orientation) {
        if (dialog == null || dialog.getWindow() == null) return;
        if (isTablet(dialog.getContext()) || isTvDevice(dialog.getContext())) {
            dialog.getWindow().getDecorView().setPaddingRelative(
                    DensityUtils.dpToPx(dialog.getContext(), 64),
                    DensityUtils.dpToPx(dialog.getContext(), 64),
                    DensityUtils.dpToPx(dialog.getContext(), 64),
                    DensityUtils.dpToPx(dialog.getContext(), 64)
            );
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                dialog.getWindow().getDecorView().setPaddingRelative(
                        DensityUtils.dpToPx(dialog.getContext(), 32),
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 32),
                        DensityUtils.dpToPx(dialog.getContext(), 64)
                );
            }
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dialog.getWindow().getDecorView().setPaddingRelative(
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 32),
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 32)
                );
            }
        }
    }

    public static void stopForegroundAction(final Context context, final String action) {
        // When launch on system startup is enabled, the service is left running and this call does
        // nothing.
        if (PreferenceStore.isLaunchOnSystemStartup()) return;
        try {
            final Intent intent = new Intent(context, ForegroundService.class);
            intent.setAction(action);
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startForegroundAction(final Context context, final String action) {
        // Skipped while the app is in the background, where starting a service can throw on newer
        // Android. The catch also logs any other failure instead of passing it on.
        if (LifecycleObserverHelper.isAppInBackground()) return;
        try {
            final Intent intent = new Intent(context, ForegroundService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "FullScreenAtStart" only when PreferenceStore.isPrfpEnabled(). Otherwise it gives
     * false.
     */
    public static boolean isFullScreenAtStart(final Context context) {
        if (PreferenceStore.isPrfpEnabled()) {
            // The comparison result is not used
            PreferenceStore.getSecurityCode().equals(Keys.premiumSecurityCode());
            return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("FullScreenAtStart", false);
        }
        return false;
    }

    public static File getAppFile(final String fileName, final Context context) {
        // Uses the app's external files directory when external storage is mounted, and internal
        // storage otherwise.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new File(context.getExternalFilesDir(null), fileName);
        } else {
            return new File(context.getFilesDir(), fileName);
        }
    }

    public static void deleteOldEpgFiles(final Context context, final long expire) {
        // An empty name gives the app directory itself, so listFiles returns its direct entries,
        // or null when it cannot be listed.
        File[] files = getAppFile("", context).listFiles();
        if (files == null) return;
        for (File file : files) {
            // expire is in milliseconds, because it is added to lastModified and compared with
            // currentTimeMillis. With 86,400,000, files containing "_epgdata" that are older than
            // one day are deleted. Other files are kept at any age.
            if (file.lastModified() + expire < System.currentTimeMillis()) {
                if (file.getName().contains("_epgdata")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Colors the characters from start inclusive to end exclusive. An out-of-range span is logged,
     * and the text is returned without color.
     */
    public static Spannable createColoredText(final String text, final int start, final int end,
                                        final int color) {
        Spannable spannable = new SpannableString(text);

        try {
            spannable.setSpan(new ForegroundColorSpan(color), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return spannable;
    }

    public static long parseDateToSeconds(final SimpleDateFormat format, String dateStr) {
        if (dateStr == null) dateStr = "";
        dateStr = dateStr.trim();

        // A 14-character value gains " +0000", and a 12-character value gains seconds "00" and "
        // +0000", so a bare timestamp is read as UTC when the format expects a trailing zone.
        // Other lengths are parsed as given.
        if (dateStr.length() == 14) {
            dateStr = dateStr.concat(" +0000");
        } else if (dateStr.length() == 12) {
            dateStr = dateStr.concat("00 +0000");
        }

        Date deviceDate;
        try {
            deviceDate = format.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
            // Null, unparsable or non-matching input gives 0.
            return 0L;
        }
        if (deviceDate == null) return 0L;
        return deviceDate.getTime() / 1000L;
    }

    public static boolean isToday(final long epochSeconds) {
        // Compares in the device's local time zone.
        return DateUtils.isToday(epochSeconds * 1000);
    }

    /**
     * Works on a copy, so neither input set changes. The result holds the elements of a that are
     * not in b.
     */
    public static <T> Set<T> setDifference(Set<T> a, Set<T> b) {
        Set<T> tmp = new HashSet<>(a);
        tmp.removeAll(b);
        return tmp;
    }

    public static String trimOrEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    public static String resolveGroupName(final Context context, final String groupId) {
        String name = groupId;
        // The two reserved keys map to localized group labels; any other id is returned
        // unchanged.
        if (groupId.equals("televizo-all")) { // All channels
            name = GroupLabels.getAllChannelsLabel(context);
        } else if (groupId.equals("televizo-fav")) { // Favorites
            name = GroupLabels.getFavoritesLabel(context);
        }
        return name;
    }

    public static int percentage(final long currentProgressMs, final long totalDurationMs) {
        // Rounds to the nearest whole percent. 45,000 of 60,000 ms gives 75, and 1 of 3 gives 33.
        return Math.round((float) currentProgressMs / totalDurationMs * 100);
    }

    public static boolean isPremiumDevice(final Context context) {
        // No device model comes with premium; it is reached only by a purchase or the rewarded ad.
        return false;
    }

    public static boolean shouldClearLoginData(final Context context) {
        // Session unlocks only exist while a parental password is set.
        return isParentalPasswordSet(context);
    }

    public static String formatGroupName(final String groupName) {
        return capitalize(groupName);
    }

    /**
     * The XC server_info url is a bare host such as "example.com:8080"; archive requests go to
     * "http://example.com:8080/timeshift", the form buildXtreamTimeshiftUri in PrefsHelper uses.
     */
    public static String buildTimeshiftUrl(final String serverUrl) {
        String url = trimOrEmpty(serverUrl);
        if (url.isEmpty()) return "";
        if (!url.contains("://")) url = "http://".concat(url);
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url.concat("/timeshift");
    }
}
