/*
 * Collects stateless static helpers used across the app's screens: building and restyling views
 * (progress and alert dialogs, clickable or coloured text spans, a pulse animation, Picasso image
 * loading), formatting and parsing dates, durations and measurements, and building ExoPlayer and
 * Cast media objects from URLs or workouts. Dates go through SimpleDateFormat instances from
 * getSimpleDateFormat, pinned to UK locale and to either UTC or the device zone. Parsing helpers
 * swallow errors and return a default, so callers get 0, null, "" or a given fallback instead of
 * an exception. The one piece of shared mutable state is PENDING_TARGETS, which keeps in-flight
 * Picasso targets reachable until their load ends.
 */
package com.aldevia.qdq.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.common.images.WebImage;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.redesign.ForumPost2Activity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UserInterfaceUtils {
    /**
     * Public, non-final switches and unit labels; none of them is read inside this class, so their
     * effect lives in the callers, and any code can flip them at runtime.
     */
    public static boolean SHOW_PURCHASE_FIRST = true;

    public static boolean TESTING_SHOW_PURCHASE = true;
    public static boolean TESTING_REAL_PURCHASE = true;
    public static boolean TESTING_STEPS_ENABLED = false;
    public static boolean TESTING_PHASES_UNLOCKED = false;



    public static boolean TESTING_STAGING_SERVER_IDS = false;
    public static boolean TESTING_SHORT_REMINDERS = false;
    public static boolean TESTING_DEV_SERVER = false;
    public static boolean TESTING_STAGING_SERVER = false;

    public static boolean TESTING_DROPSET_FORCE_5 = false;

    public static boolean TESTING_WEB_SERVICES = false;

    public static boolean TESTING_ALLOW_SUBSCRIBE_IN_APP = true;

    public static boolean TESTING_NEWSLETTER_ENABLED = true;
    public static boolean TESTING_ALWAYS_SHOW_FREE_TRIAL = false;
    public static boolean TESTING_5MIN_SUBS = false;

    public static boolean TESTING_ALWAYS_SHOW_OFFER = false;
    public static boolean TESTING_ALWAYS_SHOW_FREE_FOR_ALL_USERS = false;

    public static boolean TESTING_ALWAYS_SHOW_WORKOUT_COMPLETE = false;

    public static boolean TESTING_QUOTES = false;

    public static boolean TESTING_ACHIEVEMENTS_ON = true;

    public static boolean TESTING_LOYALTY_OFFER_ALWAYS_SHOW = false;
    public static boolean TESTING_NEWSLETTER_ALWAYS_SHOW = false;

    public static String HEIGHT_UNITS_CM = "cm";
    public static String HEIGHT_UNITS_IN = "in";
    public static String HEIGHT_UNITS_FT_IN = "ft/in";
    public static String WEIGHT_UNITS_KG = "kg";
    public static String WEIGHT_UNITS_LBS = "lbs";
    public static String WEIGHT_UNITS_GRAMS = "g";
    public static String WEIGHT_UNITS_OZ = "oz";
    public static boolean isNotBlank(String s) {
        return s != null && !"".equals(s.trim());
    }
    public static boolean isBlank(String s){
        return !isNotBlank(s);
    }
    public static boolean isNotBlank(List l) {
        return l != null && !l.isEmpty();
    }
    public static boolean isBlank(List l) {
        return !isNotBlank(l);
    }
    public static boolean compare(Object o1, Object o2) {
        return o1==null ? o2==null : o1.equals(o2);
    }
    /**
     * Returns a calendar for the current instant in UTC with en-GB conventions, so results do not
     * shift with the device time zone.
     */
    public static Calendar getCalendar() {
        Locale currentLocale = new Locale("en", "GB");
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"), currentLocale);
        return calendar;
    }
    public static Calendar getCalendar(int day, int month, int year) {
        Locale currentLocale = new Locale("en", "GB");
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"), currentLocale);
        // Month is zero-based as in Calendar, so getCalendar(1, 0, 2020) means 1 January 2020;
        // hour, minute and second keep the current instant's UTC values because set(y, m, d)
        // leaves them untouched.
        calendar.set(year, month, day);
        return calendar;
    }
    public static Dialog showProgressDialog(Context context, final String message, Dialog progress) {
        // Reuse path: an existing dialog only gets its label changed and is shown again, and none
        // of the window setup below is repeated.
        if (progress != null) {
            ((TextView)progress.findViewById(R.id.CategoryLabel)).setText(message);
            progress.show();
            return progress;
        }
        // A new dialog is returned without being shown, so the caller must call show() and later
        // dismiss it; it is not cancelable, so back presses will not close it.
        Dialog dialog = new Dialog(context, context.getApplicationInfo().theme);

        dialog.setContentView(R.layout.loading_dialog);
        dialog.setCancelable(false);


        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        // Zero dim keeps the screen behind the full-screen transparent window undarkened.
        layoutParams.dimAmount=0f;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        final ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar1);
        // Tints the spinner with the app colour; SRC_IN keeps the drawable's shape and replaces
        // its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.kimBlue), PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(true);

        ((TextView)dialog.findViewById(R.id.CategoryLabel)).setText(message);
        return dialog;
    }

    public static String getCacheKey(String urlIntegrityTest) {
        // Builds the key the way ExoPlayer's default cache key factory does, which uses the URI
        // string when no custom key is set, so the result matches cache entries stored for the
        // same URL.
        DataSpec dataSpec = new DataSpec(Uri.parse(urlIntegrityTest));
        String key = CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec);
        return key;
    }
    public static MediaItem getMediaItemFromUrl(Uri uri) {

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .build();

        return mediaItem;
    }

    public static void showToastMessage(Context context, String message1) {
        Toast.makeText(context,message1,Toast.LENGTH_LONG).show();
    }

    public static void disableAutofill(ListView lvInbox) {
        // Autofill importance exists only from API 26, so older devices skip the call; the flag
        // also excludes every row view beneath the list.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            lvInbox.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }
    public static void disableAutofill(StickyListHeadersListView lvInbox) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            lvInbox.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform e-mail pattern runs.
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    public static RealTimeWorkout getNextLiveWorkout(List<RealTimeWorkout> liveWorkouts) {
        // Returns null for a null list, and also when no workout in it ends in the future.
        if (liveWorkouts==null) return null;
        long timeNow = new Date().getTime();
        long timeInMs = 1000L * 60;
        long currentClosestWorkoutTimeInMs = -1;
        RealTimeWorkout nextLiveWorkout = null;
        for(RealTimeWorkout rtw : liveWorkouts) {
            // End time is the posted time, taken as milliseconds, plus the duration in minutes
            // times 60000; a workout posted at 10:00 with time 45 ends at 10:45, so at 10:30 its
            // diff is 15 minutes.
            long mEnd = rtw.getDatePosted() + (rtw.time * timeInMs);
            if(mEnd > timeNow) {
                long diff = mEnd - timeNow;
                // A negative running best means nothing has been picked yet; otherwise only a
                // strictly smaller remaining time wins, so on ties the earlier list entry stays.
                if(currentClosestWorkoutTimeInMs < 0 || diff < currentClosestWorkoutTimeInMs) {
                    currentClosestWorkoutTimeInMs = diff;
                    nextLiveWorkout = rtw;
                }
            }
        }
        return nextLiveWorkout;
    }

    // We have multiple spans so each span is attached to a String in the array of words which
    // we use to search through the Spannable. For each found word it spans the word.
    public static TextView createLinks(TextView tv, String text, String[] span_words, ClickableSpan[] click_span) {

        Spannable spann = new SpannableString(text);

        int index = 0;
        // Words and spans are paired by position, so click_span needs at least as many entries as
        // span_words and each word must occur in text.
        for(String word : span_words) {
            final int ini = text.indexOf(word);
            // The span runs from the first occurrence to the end of the last, so a word that
            // appears twice covers everything in between.
            final int fin = text.lastIndexOf(word) + word.length();
            spann.setSpan(click_span[index], ini, fin, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            index++;
        }

        tv.setText(spann);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return tv;
    }

    public static TextView createLinks(TextView tv, String text, String[] span_words, ClickableSpan[] click_span, int colour) {

        Spannable spann = new SpannableString(text);

        int index = 0;
        for(String word : span_words) {
            final int ini = text.indexOf(word);
            final int fin = text.lastIndexOf(word) + word.length();
            spann.setSpan(click_span[index], ini, fin, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Same range as the click span, so the clickable text also gets the given colour.
            spann.setSpan(new ForegroundColorSpan(colour), ini, fin, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            index++;
        }

        tv.setText(spann);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return tv;
    }

    public static String sha512(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                // OR-ing 0x100 forces three hex digits and substring(1, 3) keeps the last two, so
                // a byte 0x0a becomes "10a" then "0a"; the 64-byte digest yields 128 lowercase hex
                // characters.
                hexString.append(Integer.toHexString((0xff & hash[i]) | 0x100).substring(1, 3));
            }

            return hexString.toString();
        } catch(Exception ex){
            // Any failure, including a null input, makes the method return null instead of
            // throwing.
            return null;
        }
    }

    public static void pulse(View view) {
        if(view != null) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
            animation.setDuration(1000); // duration - 1 second
            animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
            animation.setRepeatMode(Animation.REVERSE); // and reverse
            // Clearing first stops a previous pulse so repeated calls do not stack; the started
            // animation runs until cleared.
            view.clearAnimation();
            view.startAnimation(animation);
        }
    }
    public static void showAlertDialogMessage(Context context, String title, String message, String buttontext) {
        // A null context is ignored so callers can pass a context that may already be gone.
        if (context == null) return;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttontext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        // An error from show(), such as one raised when the host window can no longer show
        // dialogs, is printed instead of thrown; the empty button handler still closes the dialog,
        // which AlertDialog buttons do by default.
        try{
            builder.create().show();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public static TextView addColour (TextView tv, String text, String[] span_words, int color) {
        SpannableString spanText = new SpannableString(text);

        for(String word : span_words) {

            final int ini = text.indexOf(word);
            // Words missing from text are skipped here, unlike createLinks; a found word is
            // coloured from its first occurrence to the end of its last.
            if(ini >= 0) {
                final int fin = text.lastIndexOf(word) + word.length();
                spanText.setSpan(new ForegroundColorSpan(color), ini, fin, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        tv.setText(spanText);

        return tv;
    }

    public static TextView addBold (TextView tv, String text, String[] span_words) {

        SpannableString spanText = new SpannableString(text);

        for(String word : span_words) {

            final int ini = text.indexOf(word);
            // Same lookup as addColour, applying bold instead of colour.
            if(ini >= 0) {
                final int fin = text.lastIndexOf(word) + word.length();
                spanText.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), ini, fin, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        tv.setText(spanText);

        return tv;
    }

    /**
     * Shared formatters built once when the class loads; the plain ones use UTC and the local ones
     * the device zone, and dayMonthYearFormatter actually uses the pattern yyyy-MM-dd.
     */
    public static SimpleDateFormat dayMonthYearFormatter = getSimpleDateFormat();
    public static SimpleDateFormat dateFormatter = getSimpleDateFormat("ddMMyyyy");
    public static SimpleDateFormat dashDateFormatter = getSimpleDateFormat("dd-MM-yyyy");
    public static SimpleDateFormat TIME_FORMATTER = getSimpleDateFormat("HH:mm");
    public static SimpleDateFormat dayMonthYearSlashesFormatter = getSimpleDateFormat("dd/MM/yy");
    public static SimpleDateFormat localDayMonthYearFormatter = getSimpleDateFormat(true);
    public static SimpleDateFormat localDateFormatter = getSimpleDateFormat("ddMMyyyy", true);
    public static SimpleDateFormat localUserDateFormatter = getSimpleDateFormat("dd-MM-yyyy", true);
    public static SimpleDateFormat LOCAL_TIME_FORMATTER = getSimpleDateFormat("HH:mm", true);

    public static SimpleDateFormat getSimpleDateFormat() {
        return getSimpleDateFormat(false);
    }

    public static SimpleDateFormat getSimpleDateFormat(boolean isLocal) {
        return getSimpleDateFormat("yyyy-MM-dd", isLocal);
    }

    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        return getSimpleDateFormat(pattern, false);
    }
    public static SimpleDateFormat getSimpleDateFormat(String pattern, boolean isLocal) {
        // Every formatter uses UK symbols and a Gregorian en-GB calendar whose zone is UTC unless
        // isLocal asks for the device default, so text does not vary with the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.UK);
        Locale currentLocale = new Locale("en", "GB");
        TimeZone localTimezone = isLocal ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC");
        Calendar calendar =
                GregorianCalendar.getInstance(localTimezone, currentLocale);

        formatter.setCalendar(calendar);

        return formatter;
    }
    public static String getNow() {
        // The formatter is UTC, so the XXX offset prints as "Z" and the output has the form
        // yyyy-MM-ddTHH:mm:ssZ.
        return getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(Calendar.getInstance(Locale.UK).getTime());
    }
    public static String getUserKeyFromVoucherJson(JSONObject jsonObject) {
        String ret = null;
        try {
            // Expects {"INFO":{"KEYS":[...]}} and returns the first key; any missing level or
            // empty array throws inside the try, and the method then returns null.
            JSONObject json2 = jsonObject.optJSONObject("INFO");
            JSONArray keys = json2.optJSONArray("KEYS");

            ret = keys.getString(0);
        }
        catch(Exception ex) {

        }

        return ret;
    }

    public static String getVoucherCodeFromVoucherJson(JSONObject jsonObject) {
        String ret = null;

        try {
            // optString gives "" when the field is absent; only a null object reaches the catch
            // and leaves null.
            ret = jsonObject.optString("VoucherCode");
        }
        catch(Exception ex) {

        }


        return ret;
    }

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static Class FORUM_POST_CLASS = ForumPost2Activity.class;

    /** Create a file Uri for saving an image or video */
    public static Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            // Any type other than MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO returns null.
            return null;
        }

        return mediaFile;
    }
    public static String capitalizeString(String s) {
        String ret = "";
        try {
            // Null or whitespace-only input returns ""; otherwise only the first character is
            // upper-cased, so "hello world" becomes "Hello world".
            if (s != null && !s.trim().equals("")) {
                ret = s.substring(0, 1).toUpperCase() + s.substring(1);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return ret;

    }
    public static MediaQueueItem buildMediaQueueItem(RealTimeWorkout workout) {
        String urlToUse = workout.getVideoUrlToUse();
        String contentType = "application/mp4";
        // An HLS URL on the workout switches the declared type to the HLS MIME type; otherwise the
        // receiver is told to expect MP4.
        if(UserInterfaceUtils.isNotBlank(workout.getVideoHlsUrl())) {
            contentType = "application/x-mpegURL";
        }

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE,
                workout.getName());
        movieMetadata.addImage(new WebImage(Uri.parse(workout.getImageBanner())));
        // The Cast item is a buffered (not live) movie titled with the workout name and showing
        // its banner image.
        MediaInfo mediaInfo = new MediaInfo.Builder(Uri.parse(urlToUse).toString())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMetadata(movieMetadata)
                .build();
        MediaQueueItem mediaItem = new MediaQueueItem.Builder(mediaInfo).build();
        return mediaItem;
    }
    // return MMM dd - dd
    private static SimpleDateFormat formatter1 = UserInterfaceUtils.getSimpleDateFormat("MMM dd");
    /**
     * Both formatters are UTC, so getWeekString gives "MMM dd - dd", for example "Jan 01 - 08",
     * the end being seven days after the start.
     */
    private static SimpleDateFormat formatter2 = UserInterfaceUtils.getSimpleDateFormat("dd");
    public static String getWeekString(Date startDate) {
        // Seven days is 604,800,000 ms, which still fits in an int, so the product does not
        // overflow before widening.
        Date endDate = new Date(startDate.getTime() + 1000 * 60 * 60 * 24 * 7);
        return formatter1.format(startDate) + " - " + formatter2.format(endDate);
    }
    public static String prettyTimeString(int timeInSeconds) {
        // Compact form: 3725 seconds becomes "1h02m05s" (1 h, left 125; "02m", left 5; seconds
        // kept because trimHours is true).
        return prettyTimeString(timeInSeconds, true, "d","h","m","s", false);
    }
    public static String prettyTimeString2(String workoutDurationMins) {
        int time = -1;
        try {
            // Non-numeric input leaves time at -1, and zero or negative minutes return "".
            time = Integer.parseInt(workoutDurationMins);
        }
        catch(Exception ex) {

        }

        if(time > 0) {
            // Seconds are dropped because trimHours is false and the value is at least 60, so "45"
            // gives "45mins" and "90" gives "1hrs30mins".
            return prettyTimeString(time*60, false,"days","hrs","mins", "s", false);
        }
        else return "";
    }
    public static Date getMidnightOfDate(Date date) {
        Calendar cal = Calendar.getInstance();
        // The zone is set before the date so the fields read and reset are UTC; an instant at
        // 01:30 in a UTC+2 zone is 23:30 UTC the day before, so it maps to that earlier UTC
        // midnight.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        // Hour, minute, second and millisecond are reset in UTC.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    public static Date getMondayOfWeek(Date currentDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(currentDate);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Wednesday gives 2 - 4 = -2 and
        // Monday gives 0.
        int diff = Calendar.MONDAY - day;
        if (diff > 0) {
            // Only Sunday yields a positive diff (1); subtracting 7 gives -6, so Sunday goes back
            // to the Monday before it instead of forward.
            diff = diff - 7;
        }
        cal.add(Calendar.DAY_OF_WEEK, diff);
        // Hour, minute, second and millisecond are reset.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date monday = cal.getTime();

        return monday;
    }
    public static int getDayIndex(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Returns the raw Calendar value in UTC, Sunday = 1 through Saturday = 7; setting Monday
        // as first day does not change these numbers.
        return day;
    }
    public static String loadStringFromAsset(Context context, String file) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(file);
            // The whole asset is read into one buffer sized by available() and decoded as UTF-8;
            // an IOException returns null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
    public static String prettyTimeString(int time, boolean trimHours, String calendar_day, String calendar_hour, String calendar_min, String calendar_sec, boolean plural) {
        return prettyTimeString(time, trimHours, calendar_day, calendar_hour, calendar_min, calendar_sec, plural, false, "");
    }
    /**
     * Units are emitted from largest to smallest, each only when at least one whole unit remains,
     * and each is subtracted before the next; minutes and seconds are zero-padded to two digits,
     * days and hours are not.
     */
    public static String prettyTimeString(int time, boolean trimHours, String calendar_day, String calendar_hour, String calendar_min, String calendar_sec, boolean plural, boolean addHoursZero, String separator) {

        String ret = "";

        int secondsLeft = time;

        // Build day
        if(secondsLeft >= 60*60*24) {
            int days = secondsLeft / (60*60*24);
            ret = days + calendar_day;
            if(plural && days > 1) {
                // The plural suffix is a literal "s" added only for counts above one.
                ret += "s";
            }
            secondsLeft -= (days * 60*60*24);

        }

        // Build hours
        if(secondsLeft >= 60*60) {
            if(isNotBlank(ret)) {
                // The separator goes only between parts, never before the first one.
                ret += separator;
            }

            int hours = secondsLeft / (60*60);
            ret += (hours + calendar_hour);
            if(plural && hours > 1) {
                ret += "s";
            }
            secondsLeft -= (hours * 60*60);
        }

        // Build minutes
        if(secondsLeft >= 60) {
            if(isNotBlank(ret)) {
                ret += separator;
            }
            int minutes = secondsLeft / 60;
            ret += (String.format("%02d", minutes) + calendar_min);
            if(plural && minutes > 1) {
                ret += "s";
            }
            secondsLeft -= (minutes * 60);
        }

        // Build seconds
        if(secondsLeft >= 0 && (time <60 || trimHours) ) {
            if(isNotBlank(ret)) {
                ret += separator;
            }
            else if(addHoursZero) {
                // With nothing emitted yet, addHoursZero puts "00" and the separator before the
                // seconds, so 5 seconds with ":" gives "00:05".
                ret += ("00" + separator);
            }
            ret += (String.format("%02d", secondsLeft) + calendar_sec);
            if(plural && secondsLeft > 1) {
                ret += "s";
            }
        }

        return ret;
    }
    public static String join(String delimiter, List<String> list) {
        // A null or empty list gives ""; otherwise the delimiter goes only between items, so
        // ["a","b","c"] with "," gives "a,b,c".
        if(list == null || list.size() <= 0) return "";
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            stringBuilder.append(list.get(i));
            if (i != list.size() - 1) {
                stringBuilder.append(delimiter);
            }
        }

        return stringBuilder.toString();
    }
    public static void safeSetImage(Context context, ImageView imageView, String image) {
        if(imageView == null) return;
        ColorDrawable placeholderid = new ColorDrawable(context.getResources().getColor(R.color.kimPlaceholder));
        // Cancelling any pending Picasso request for this view keeps a slower earlier load from
        // overwriting the new image; a blank URL leaves the current drawable in place.
        Picasso.with(context).cancelRequest(imageView);
        if(isNotBlank(image)) {
            Picasso.with(context).load(image).into(imageView);
        }
    }
    public static void safeSetImage(Context context,ImageView imageView, String image, Integer placeholder) {
        Picasso.with(context).cancelRequest(imageView);
        imageView.setImageDrawable(null);
        if(placeholder != null) {
            imageView.setImageResource(placeholder);
        }

        // The literal text "null", in any case, is treated like a missing URL, so the placeholder
        // stays.
        if(isNotBlank(image) && !"null".equalsIgnoreCase(image)) {
            Picasso.with(context).load(image).into(imageView);

        }
    }

    /**
     * Picasso keeps Target objects only weakly, so in-flight anonymous targets are held here to
     * stop them being collected before their callback runs.
     */
    private static final Set<Target> PENDING_TARGETS = new HashSet<>();

    public static void safeSetImage(Context context,final ImageView imageView, String image, Integer placeholder, final Target target) {
        Picasso.with(context).cancelRequest(imageView);
        imageView.setImageDrawable(null);
        if(placeholder != null) {
            imageView.setImageResource(placeholder);
        }

        if(isNotBlank(image) && !"null".equalsIgnoreCase(image)) {
            // The wrapper shows the bitmap on the view itself and forwards only successful
            // non-null loads to the caller's target; failures are not passed on.
            Picasso.with(context).load(image).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    PENDING_TARGETS.remove(this);
                    if(bitmap != null) {
                        imageView.setImageBitmap(bitmap);

                        target.onBitmapLoaded(bitmap, from);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    PENDING_TARGETS.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Added when the load starts and removed on success or failure, so the set
                    // only holds loads still in progress.
                    PENDING_TARGETS.add(this);
                }
            });

        }
    }
    public static String wrapInHtml(String html, String textColour, String bgColour) {
        // The colours are inserted raw into CSS, so they must already be valid CSS values such as
        // "#000000"; images are stretched to the full width.
        String resultString = "<html><head><style type='text/css'>body { background-color:" +
                bgColour + "; color:" + textColour + "; font-size:12pt; font-family: 'poppins', Avenir; margin:0px; } img {width:100%} </style></head>" +
                "<body><div style=\"" + "color:" + textColour + "; background-color:" + bgColour + "\">";
        resultString += html;
        resultString += "</body></html>";
        return resultString;
    }
    public static String replaceCommasWithSeparator(String s) {
        if(s != null)
            s = s.replaceAll(",", ".");
        return s;
    }

    // Measurement Conversion Util
    public static String convertFromKgs(String value, boolean metric, boolean round) {
        value = replaceCommasWithSeparator(value);
        // The flag decides whether the factor is applied at all: true multiplies by 2.20462, so
        // "70" with rounding gives 154.3234, formatted "154.3"; false only reformats, or returns
        // the cleaned input unchanged when round is false.
        if(metric) {
            DecimalFormat formatter = round ? df : dfUnrounded;
            return formatter.format(safeParseDouble(value) * 2.20462);
        }
        else {
            return round ? df.format(safeParseDouble(value)) : value;
        }
    }
    public static String convertToKgs(String value, boolean metric, boolean round) {
        value = replaceCommasWithSeparator(value);
        if(metric) {
            DecimalFormat formatter = round ? df : dfUnrounded;
            // Inverse of convertFromKgs: "154.3" with the flag set gives about 69.99, formatted
            // "70".
            return formatter.format(safeParseDouble(value) / 2.20462);
        }
        else {
            return round ? df.format(safeParseDouble(value)) : value;
        }
    }
    public static String convertFromCm(String value, boolean metric, boolean round) {
        value = replaceCommasWithSeparator(value);
        if(metric) {
            DecimalFormat formatter = round ? df : dfUnrounded;
            // With the flag set the value is divided by 2.54, so "180" with rounding gives 70.866,
            // formatted "70.9"; unparsable text becomes 0 and formats as "0".
            return formatter.format(safeParseDouble(value) / 2.54);
        }
        else return round ? df.format(safeParseDouble(value)) : value;
    }
    public static String convertToCm(String value, boolean metric, boolean round) {
        value = replaceCommasWithSeparator(value);
        if(metric) {
            DecimalFormat formatter = round ? df : dfUnrounded;
            return formatter.format(safeParseDouble(value) * 2.54);
        }
        else return round ? df.format(safeParseDouble(value)) : value;
    }
    /**
     * Shared formatters with up to one or five fraction digits and no trailing zeros, so 2.0
     * prints "2"; they use the device locale, so the decimal mark follows it.
     */
    public static DecimalFormat df = new DecimalFormat("#.#");
    public static DecimalFormat dfUnrounded = new DecimalFormat("#.#####");
    public static String padString(String s) {
        // Only a single-character string gets a leading zero, so "5" becomes "05" and "12" stays.
        if(s.length() == 1) return "0"+s;
        else return s;
    }
    public static String blankForZero(String val) {
        // Zero, negative and unparsable values all come back as "".
        if(safeParseDouble(val) > 0) return val;
        else return "";
    }
    public static double safeParseDouble(String s) {
        double ret = 0;
        try {
            // Comma decimals are accepted; anything that still fails to parse, null included,
            // leaves the default 0.
            ret = Double.parseDouble(replaceCommasWithSeparator(s));
        }
        catch(Exception ex) {

        }

        return ret;
    }
    public static Date safeParseDate(SimpleDateFormat formatter, String s, Date def) {
        Date ret = def;
        try {
            // Any parse failure returns def, which may itself be null.
            ret = formatter.parse(s);
        }
        catch (Exception ex) {

        }
        return ret;
    }
    public static boolean isValidDouble(String text) {
        try {
            // Applies the same comma-to-dot cleanup as safeParseDouble, so the two agree on what
            // counts as a number.
            Double.parseDouble(UserInterfaceUtils.replaceCommasWithSeparator(text));
            return true;
        }
        catch(Exception ex) {
            return false;
        }
    }
    public static int safeParseInt(String string) {
        return safeParseInt(string, 0);
    }
    public static int safeParseInt(String string, int defaultVal) {
        int ret = defaultVal;
        try {
            // No comma cleanup here, so "3.5" or "3,5" fall back to defaultVal.
            ret = Integer.parseInt(string);
        }
        catch(Exception ex) {
        }
        return ret;
    }
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Duration in milliseconds.
        int duration = 250;
        vibrator.vibrate(duration);
    }
    public static String getInitials(String displayName) {
        String ret = "";
        if(UserInterfaceUtils.isNotBlank(displayName)) {
            // Splitting on runs of whitespace can yield an empty first token for leading spaces,
            // which the length check below skips.
            String[] bits = displayName.split("\\s+");

            for(String b : bits) {
                // At most two letters are taken: "ab cd" gives "AC", three words keep only the
                // first two, and a single word gives its first two characters, so "ab" gives "AB".
                if(b.length() > 0 && ret.length() < 2) {
                    ret += b.charAt(0);
                    if(bits.length == 1 && b.length() > 1) ret += b.charAt(1);
                }
            }
        }

        return ret.toUpperCase();
    }
    public static String timeAgoString(int secondsAgo) {
        // Only the largest unit is used, so 7300 seconds gives "2 hours ago" and anything under a
        // minute gives "0 min ago".
        return timeAgoString(secondsAgo, true, " day", " hour", " min", "s", true, " ago");
    }
    public static String timeAgoString(int time, boolean trimHours, String caldaay, String calhour, String calminute, String calsecond, boolean plural, String trail) {

        String ret = "";

        int secondsLeft = time;

        // Build day
        if(secondsLeft >= 60*60*24) {
            // The day, hour and minute branches are exclusive, so ret is always empty when the
            // blank checks below run and no leading space is added.
            int days = secondsLeft / (60*60*24);
            ret = (days + caldaay);
            if(plural && days > 1) {
                ret += "s";
            }
        }
        else if(secondsLeft >= 60*60) {
            if(isNotBlank(ret)) {
                ret += " ";
            }
            int hours = secondsLeft / (60*60);
            ret += (hours + calhour);
            if(plural && hours > 1) {
                ret += "s";
            }
        }
        // Build minutes
        else {
            if(isNotBlank(ret)) {
                ret += " ";
            }
            int minutes = secondsLeft / 60;
            ret += (minutes + calminute);
            if(plural && minutes > 1) {
                ret += "s";
            }
        }

        ret += trail;

        return ret;
    }
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    public static int convertDiptoPix(Context context, int dip) {
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: 11 dp at
        // density 1.5 is 16.5, giving 17.
        return (int) (dip * getDensity(context) + 0.5f);
    }
    public static int convertPixtoDip(Context context, int pix) {
        // Undoes the rounding offset before dividing and then truncates: 17 px at density 1.5
        // gives 16.5 / 1.5 = 11 dp.
        return (int)((pix - 0.5f) / getDensity(context));
    }
    public static Bitmap getBitmapFromView(View view) {
        // Uses the measured size, so the view must have been measured; a zero width or height
        // makes createBitmap throw.
        final Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }
    public static boolean isSound(Context context) {
        // Both settings ignore the context and return constants, sound on and vibration off.
        return true;
    }
    public static boolean isVibrate(Context context) {
        return false;
    }
}
