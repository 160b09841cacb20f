/*
 * Turns a photo from the camera, the gallery or another app's share into a square image and hands
 * the written file to a send intent. Each reload of the displayed image runs through
 * launchSetImage, which starts setLoadImageTask: it decodes at a display-fitted size, applies any
 * pending filter, turn, flip or reflection, pads the result over a colour, texture or blurred
 * copy, and writes it. Menus set static pending-operation fields and preference keys before
 * calling launchSetImage, and the task reads them and clears the pending ones. dlBgTask downloads
 * and unzips textures that loadBackgroundTask lists into the grid dialog.
 */
package com.velvoria.snapshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.lightbox.android.photoprocessing.PhotoProcessing;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class main_overview extends AppCompatActivity {
    // debug data
    private boolean DEBUG_ACTIVATED = false;
    /**
     * When true, onCreate builds an ad request for adView and shows layoutAdview; when false the
     * container is hidden and adView stays null, which onDestroy checks before destroying it.
     */
    private boolean ADS_ACTIVATED = true;

    // views
    private static Button btnSend = null;
    /**
     * The view fields are static, so they outlive one activity instance; onCreate reassigns them,
     * and listeners, menu callbacks and the background tasks read them directly rather than
     * through parameters.
     */
    private static ImageButton btnFilter, btnSettings = null;
    private static ImageView imgBg = null;
    private static RelativeLayout rlImg = null;
    private static RelativeLayout layoutAdview = null;
    /**
     * Both progress dialogs are created only by onCreateDialog when showDialog first asks for
     * their ids, so dlBgTask relies on its onPreExecute having shown them before doInBackground
     * and onProgressUpdate use progressDialogData.
     */
    private static ProgressDialog progressDialog, progressDialogData = null;
    private static ProgressBar progressDialogBar, progressBarData = null;
    private static LayoutInflater inflaterBg = null;
    private static View layoutBg = null;
    private static GridView gridViewBg = null;
    /**
     * Names of the texture files found by loadBackgroundTask, sorted; ImageAdapterBg reports zero
     * cells while it is null and indexes it by grid position otherwise.
     */
    private static List<String> list_background_name;

    // views - colorbar
    private static RelativeLayout relativeLayoutRangeBlur = null;
    /**
     * Its stop-tracking handler, set in onStart, applies the last progress as the blur radius; a
     * progress of zero is ignored.
     */
    private static SeekBar seekBarBlur = null;

    // process data
    private static int feature_square = 0, feature_filter = 0,
            feature_rotate = 0, feature_camera = 0, feature_reload = 0,
            feature_load = 0, feature_send = 0;
    /**
     * Default tag text: when copyTags is on and the list_tags preference is empty, launchShare
     * stores this text there and copies it to the clipboard.
     */
    private static String list_tags_backup = "#snapshare #edited #art #amazing #beautiful #bestoftheday #cute #fashion "
            + "#follow #fun #happy #igdaily #igers #instacool #instadaily #instafollow #instago #instagood "
            + "#instagramers #instahub #instalike #instamood #life #like #me #photo #photooftheday #picoftheday #tbt";
    /**
     * Recomputed by each launchShare: true only when the com.instagram.android package is
     * installed and the instagramOnly preference (default true) is on, in which case the send
     * intent is addressed to that package without a chooser.
     */
    private static boolean service_instagram = false;
    private static SharedPreferences appPrefs;
    /**
     * Set in onCreate when the launch intent carries an image. While true, each successful load
     * may auto-share, and the return from sharing shows an edit-or-quit dialog that clears it.
     */
    private static boolean comingFromIntent = false;
    /**
     * Request codes matched in onActivityResult; each one selects a single branch there.
     */
    private static final int CAMERA_REQUEST = 13, SELECT_PICTURE = 1,
            SELECT_PICTURE_BACKGROUND = 113;
    /**
     * Output file passed to the camera as EXTRA_OUTPUT; the camera branch of onActivityResult
     * loads it and setLoadImageTask.onPostExecute reads its EXIF orientation.
     */
    private static File fileStrCamera = null;
    /**
     * Pending operations: the rotate and filter menus set them before calling launchSetImage, -1
     * means none, and setLoadImageTask resets each to -1 once it has applied it.
     */
    private static int position_edit_photo = -1, position_filter_photo = -1;
    /**
     * Passed to PhotoProcessing.applyEditAction as the action; this class compares
     * position_edit_photo only with EDIT_PHOTO_FLIPPING.
     */
    private static final int EDIT_PHOTO_FLIPPING = 0, EDIT_PHOTO_ROTATE_90_RIGHT = 1,
            EDIT_PHOTO_ROTATE_90_LEFT = 1, EDIT_PHOTO_ROTATE_180 = 1,
            EDIT_PHOTO_ROTATE = 1;
    private static final int FILTER_PHOTO_ = 1;
    /**
     * Flip counter, reset to zero together with iter_angle whenever a load's recorded operation is
     * not a rotation.
     */
    private static int countFlip = 0;
    private static boolean comingFromQuickFilter = false, comingFromRotation = false;
    /**
     * Content length of the last response opened by OpenHttpConnection, used by dlBgTask as the
     * progress maximum in kilobytes; HttpURLConnection reports -1 when the length is unknown.
     */
    private static int totalSizeTemp = 4000;
    /**
     * Select how makeBigBitmap fills the square behind the photo: both true gives a blurred copy
     * of the photo, only background_activated gives the texture at filepath_bg_texture, and false
     * gives the plain colour. The autoBlur preference sets both during each squaring.
     */
    private static boolean background_activated = false, blurred_background = false;
    /**
     * Radius passed to blur; ScriptIntrinsicBlur accepts values above 0 and up to 25.
     * blur_radius_backup keeps the starting 20, which the blur menu item restores to the seek bar.
     */
    private static int blur_radius = 20, blur_radius_backup = blur_radius;
    /**
     * comingFromCamera is set by the camera result branch and cleared by the next onPostExecute
     * after it checks EXIF. shareAfterRotation defers auto-share while initRotate re-renders a
     * turned shot; the next ordinary, non-intent load shares and clears it.
     */
    private static boolean comingFromCamera = false, shareAfterRotation = false;

    // menu
    private static final int CODE_PREFS = 0;
    /**
     * Request code of the ACTION_EDIT intent from the image menu; the returned Uri becomes the
     * processing file of a new load.
     */
    private static final int ACTION_REQUEST_FEATHER = 10;

    // file system - misc
    private static final int DIALOG_BG_ID = 3, DIALOG_DL_PROGRESS_DATA_ID = 5,
            DIALOG_DL_PROGRESS_ID = 6;
    /**
     * Select the prefix and extension in getOutputMediaFile; any other value yields null there.
     */
    public static final int MEDIA_TYPE_IMAGE = 1, MEDIA_TYPE_VIDEO = 2;
    private static final String TAG = "SnapKik";

    // processing images
    private static int iter_angle = 0;
    /**
     * Last decoded and processed bitmap before squaring: makeBigBitmap blurs it and samples its
     * average colour, the colour picker starts from that colour, and the save action writes it.
     */
    private static Bitmap bmOriginal = null;
    private static Bitmap bmRotated = null;
    private static Bitmap bmBackup = null;

    // sdcard
    private static boolean sdAvailable[] = { false, false };
    /**
     * Set by checkSD; sdAvailable mirrors this flag at index 0 and the writable flag at index 1.
     */
    private static boolean mExternalStorageAvailable = false;
    private static boolean mExternalStorageWriteable = false;

    /**
     * Last seen value of the bgColor preference; returning from settings with a different value
     * reloads the image.
     */
    private static String bgColorBackup = "#ffffff";
    private static String bgColorWhite = "#ffffff", bgColorBlack = "#000000";
    /**
     * Path of the last file writeBitmap wrote, normally the square render; launchShare sends it
     * and the open action views it.
     */
    private static String complete_path = "";
    /**
     * original_path is the image the user loaded, also kept in the original_path preference for
     * launchReload. backup_proc_path is the current processed file that the next edit starts from.
     * previous_path is set after a reflection.
     */
    private static String original_path = "", backup_proc_path = "",
            previous_path = "";
    /**
     * Operation record for the next load: menus set ID_PROCESS and PARAMETER, then
     * setLoadImageTask fills its paths, appends it to list_processes when an operation is applied
     * and replaces it with a fresh record.
     */
    private dataEditor imgOp = null;
    /**
     * Last cursor obtained by getPathFromUri; onDestroy closes it.
     */
    private static Cursor cursor;
    private static int column_index;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 22;
    private static final int REQUEST_APP_PERMISSION_SETTING = 23;
    private static final int ID_PROCESS_ROTATION = 0;
    private static final int ID_PROCESS_FILTER = 1;
    private static final int ID_PROCESS_REFLECTION = 2;
    /**
     * When activateImagePosition is set, makeBigBitmap places the photo at the start (0) or end
     * (2) of the square's long axis instead of centring it, then clears the flag; other positions
     * keep it centred.
     */
    private int iterImagePosition = 2;
    private boolean activateImagePosition = false;
    private static final int ID_SHARE_DATA = 20, ID_EXPLORE = 29;
    /**
     * Shared by saveExifData and setExifAttribute: saveExifData must open both before any
     * attribute is copied.
     */
    ExifInterface oldexif = null;
    ExifInterface newexif = null;
    private AdView adView = null;
    private boolean ad_displayed = false;
    /**
     * add_reflection is the pending reflection request from the rotate menu, cleared once applied;
     * save_reflection_ready is cleared at the start of each load and set after a reflection is
     * written.
     */
    private boolean save_reflection_ready = false, add_reflection = false,
            toggle_reflection = true;
    /**
     * When true after an ordinary load, onPostExecute stores backup_proc_path as
     * backup_proc_path_source and clears it; reloads from a path and editor results set it.
     */
    private boolean bitmap_changed_global = true;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * History of applied operations; the load task compares the newest entry's ID_PROCESS with the
     * pending one to decide where a repeated operation starts.
     */
    private ArrayList<dataEditor> list_processes = new ArrayList<dataEditor>();
    /**
     * Read from the http.agent system property in onCreate and prefixed to the User-Agent header
     * of downloads; stays "Android" if reading throws.
     */
    private String userAgent = "Android";

    /**
     * One recorded edit. ID_PROCESS is an ID_PROCESS_ constant or -1 for none; PARAMETER is the
     * filter position, the turn angle or -2 for a flip; DATA_IMAGE is the file the edit started
     * from and DATA_IMAGE_PROCESS the file it produced, and after a flip both hold the output.
     */
    class dataEditor {
        int ID_PROCESS = -1;
        int PARAMETER = -1;
        String DATA_IMAGE = "";
        String DATA_IMAGE_PROCESS = "";

        @Override
        public String toString() {
            // Called only inside the setLog traces of the load task, which print nothing unless
            // DEBUG_ACTIVATED is true.
            return "datEditor:{ID_PROCESS:"
                    + String.valueOf(ID_PROCESS) + ",PARAMETER:"
                    + String.valueOf(PARAMETER) + ",DATA_IMAGE:" + DATA_IMAGE
                    + ",DATA_IMAGE_PROCESS:" + DATA_IMAGE_PROCESS + "}";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Sets up the window, analytics, ads and views, then reads the launch intent: a shared image
     * is loaded at once, otherwise the camera opens and setDeleteData empties the working folders.
     * Listeners are attached in onStart, which runs after this and so finds the views assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        // requestWindowFeature has to come before setContentView below; the window rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.hide();
        }

        // With readAgain false, defaults from prefs_screen are written only if they were never
        // applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.prefs_screen, false);
        Fabric.with(this, new Crashlytics());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.main);

        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One flag is added and the opposite one cleared so the window does not keep a state from
        // before; onActivityResult repeats this block after the settings screen.
        boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen", false);
        if (mainFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // initializing views
        progressBarData = findViewById(R.id.progressBarData);
        btnSend = findViewById(R.id.btnSend);
        btnFilter = findViewById(R.id.btnFilter);
        btnSettings = findViewById(R.id.btnSettings);
        imgBg = findViewById(R.id.imgBg);
        rlImg = findViewById(R.id.rlImg);
        relativeLayoutRangeBlur = findViewById(R.id.relativeLayoutRangeBlur);
        seekBarBlur = findViewById(R.id.seekBarBlur);
        // Runs before any camera launch or load, all of which build file paths from the utils
        // folders.
        utils.initSDDir();

        // initializing layout ads
        layoutAdview = findViewById(R.id.layoutAdview);
        if (ADS_ACTIVATED) {
            adView = this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            layoutAdview.setVisibility(View.VISIBLE);
        } else {
            layoutAdview.setVisibility(View.GONE);
        }
        // Starting from the stored value means onActivityResult reloads only when settings really
        // changed the colour.
        bgColorBackup = appPrefs.getString("bgColor", bgColorWhite);

        // Empty paths mean nothing is loaded: launchSend refuses to share while original_path is
        // empty. Resetting matters because these fields are static and keep values from a previous
        // instance.
        original_path = "";
        backup_proc_path = "";

        // ID_PROCESS -1 marks no pending operation.
        imgOp = new dataEditor();
        imgOp.ID_PROCESS = -1;
        imgOp.DATA_IMAGE = original_path;
        imgOp.DATA_IMAGE_PROCESS = original_path;

        try {
            userAgent = System.getProperty("http.agent");
        } catch (Exception e) {
        }

        // intent data
        boolean intent_ok = false;
        String data_str = "";
        // A send intent carries the image as an EXTRA_STREAM Uri; a view intent carries it as the
        // data string, tried below only when no stream was found. Any exception here leaves the
        // activity in camera mode.
        try {
            Uri receivedUri = getIntent().getParcelableExtra(
                    Intent.EXTRA_STREAM);
            if (receivedUri != null) {
                comingFromIntent = true;
                intent_ok = true;
                data_str = receivedUri.toString();
            }
        } catch (Exception e) {
        }

        // check data for other type of uri
        if (!intent_ok) {
            try {
                String result = getIntent().getDataString();

                if (result != null) {
                    if (!result.equals("")) {
                        comingFromIntent = true;
                        intent_ok = true;
                        data_str = result;
                    }
                }
            } catch (Exception e) {
            }
        }

        // permission for Marshmallow onwards setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The runtime check runs only when both the device and the target SDK are Marshmallow
            // or later; below that, storage permission is granted at install.
            if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                launchPermissionHandle();
            }
        }

        // An incoming image is loaded right away; otherwise the camera opens and setDeleteData
        // clears the files directly inside the mdpi, ldpi, temp and explore folders of utils.
        if (intent_ok) {
            treatIntentData(data_str);
        } else {
            // initial actions
            sendTrackerEvent("mode", "camera", "launch_feature_camera_mode", 1);
            launchCamera_init();
            new setDeleteData().execute("");
        }

    }

    /**
     * Does nothing when write permission is held. Otherwise, if the system says a rationale is
     * due, a dialog offers Cancel, which finishes the activity, or Settings, which opens this
     * app's details screen; returning from there runs this check again via onActivityResult.
     * Without a rationale it asks directly. Always returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean launchPermissionHandle() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        getString(R.string.permission_explanation_write_external_storage))
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        finish();
                                    }
                                })
                        .setPositiveButton(R.string.settings,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Intent intent = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package",
                                                getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(
                                                intent,
                                                REQUEST_APP_PERMISSION_SETTING);
                                    }
                                });
                AlertDialog dlg = builder.create();
                dlg.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, which the system sends when the request is interrupted,
                // counts as denied and closes the activity just like a refusal.
                if (!((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * getPathFromUri turns the Uri into a file path, falling back to the Uri's own path when the
     * media query gives none.
     */
    private void treatIntentData(String result) {
        launchSetImage(getPathFromUri(Uri.parse(result)));
    }

    /**
     * Attaches the view listeners each time the activity becomes visible; each set call replaces
     * the listener from the previous start.
     */
    @Override
    public void onStart() {
        super.onStart();

        appPrefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
            }
        });

        seekBarBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last position; the blur is applied only on release, so dragging does not
            // start one load per step.
            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                progressChanged = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressChanged > 0) {
                    launchBlur(progressChanged);
                }
            }
        });

        // Long press opens the image menu (open, save, gallery, edit); a plain tap starts a new
        // camera shot.
        imgBg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sendTrackerEvent("image", "long_click", "main", -1);
                launchQuickActionImage(v);
                return true;

            }
        });

        imgBg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                sendTrackerEvent("image", "click", "main", 1);
                launchCamera_init();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSend();
            }
        });

        // One tap opens two menus: the filter list anchored on the settings button and the
        // processing list anchored on the send button.
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchQuickActionFilter(btnSettings);
                launchQuickActionProcess(btnSend);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchQuickMenu(v);
            }
        });
    }

    /**
     * Checks original_path, set after a successful load, while launchShare itself sends
     * complete_path, the last written render.
     */
    private void launchSend() {
        printToast(getString(R.string.sharing));
        if (!original_path.equals("")) {
            sendTrackerEvent("share", "main", "launch_send", 1);
            launchShare();
        } else {
            printToast(getString(R.string.nothing_to_share));
            sendTrackerEvent("share", "main", "error", -1);
        }
    }

    /**
     * Without the camera feature, or with no PackageManager, a dialog offers cancel or force
     * continue, and the latter still tries the capture intent.
     */
    private void launchCamera_init() {

        boolean launch_ok = false;
        PackageManager pm = getPackageManager();
        if (pm != null
                && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            launch_ok = true;
        }

        if (launch_ok) {
            launchCamera();
        } else {
            sendTrackerEvent("camera", "init", "feature_camera", -1);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_camera))
                    .setPositiveButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            })
                    .setNegativeButton(R.string.force_continue,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    sendTrackerEvent("camera", "not supported",
                                            "feature_camera_absent", -1);

                                    launchCamera();
                                }
                            });
            AlertDialog dg = builder.create();
            dg.show();
        }
    }

    /**
     * Opens the colour picker dialog. The old centre shows the stored bgColorOther colour, white
     * when it does not parse; the new centre starts at the photo's average colour. Confirming
     * saves the choice, turns texture and blur off and reloads so makeBigBitmap paints the square
     * with it.
     */
    private void launchMenuColorbar() {
        relativeLayoutRangeBlur.setVisibility(View.GONE);
        int color;
        String colorValue = appPrefs.getString("bgColorOther",
                appPrefs.getString("bgColorOther", bgColorWhite));
        setLog("Color found:(" + colorValue + ")");
        if (colorValue.equals("other")) {
            colorValue = appPrefs.getString("bgColorOther", bgColorWhite);
        }
        Color.parseColor(bgColorWhite);
        try {
            color = Color.parseColor(colorValue);

        } catch (Exception e1) {
            color = Color.parseColor(bgColorWhite);
        }

        sendTrackerEvent("menu_colorbar", "menu", "", 1);

        LayoutInflater inflater = getLayoutInflater();
        final View layoutOptions = inflater.inflate(R.layout.layout_dialog_color,
                findViewById(R.id.layout_root_color));
        final ColorPicker picker = layoutOptions.findViewById(R.id.picker);
        SVBar svBar = layoutOptions.findViewById(R.id.svbar);
        OpacityBar opacityBar = layoutOptions
                .findViewById(R.id.opacitybar);
        Button btnColorPicker = layoutOptions.findViewById(R.id.btnColorPicker);
        Button btnColorPickerCancel = layoutOptions.findViewById(R.id.btnColorPickerCancel);

        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setOldCenterColor(color);

        // to display the average color of the picture as the default color
        // for picker
        if (bmOriginal != null) {
            // The picker's current colour defaults to this average, so confirming without moving
            // keeps the photo's tone.
            int centerColor = getOnePixelFromBitmap(bmOriginal);
            picker.setNewCenterColor(centerColor);
            picker.setColor(centerColor);
        }

        final Dialog builderColor = new Dialog(this);

        builderColor.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        builderColor.setCancelable(true);
        builderColor.setContentView(layoutOptions);

        builderColor.setCanceledOnTouchOutside(true);

        btnColorPickerCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builderColor.dismiss();
            }
        });

        btnColorPicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int color = picker.getColor();
                // %08X prints all 32 bits of the ARGB int as eight hex digits, e.g. opaque black
                // -16777216 becomes "#FF000000", a form Color.parseColor reads back in
                // makeBigBitmap.
                String strColor = String.format("#%08X", 0xFFFFFFFF & color);

                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putString("bgColorOther", strColor);
                editor.putString("bgColor", "other");
                editor.putBoolean("color_selected", true);
                // commit writes synchronously, so the load started just below already sees bgColor
                // "other" and the new bgColorOther.
                editor.commit();
                background_activated = false;
                blurred_background = false;

                // Reloads from the current processed file so earlier edits are kept under the new
                // background.
                launchReload(backup_proc_path);
                printToast(getString(R.string.modifications_done));

            }
        });
        builderColor.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builderColor.show();
    }

    /**
     * Logs a SELECT_CONTENT event with id, name and content type, only while the sendStats
     * preference (default true) is on.
     */
    private void sendStats(String id, String name, String content_type) {
        boolean sendStats = appPrefs.getBoolean("sendStats", true);
        if (sendStats) {

            final Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
            if (mFirebaseAnalytics != null)
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        }
    }

    /**
     * Sends the same event to Firebase, with the category prefixed by "main" and no separator (cat
     * "share" becomes item id "mainshare"), and to Answers as a custom event named by the raw
     * category with action, label and value attributes.
     */
    private void sendTrackerEvent(String cat, String action, String label,
                                  long value) {

        boolean sendStats = appPrefs.getBoolean("sendStats", true);
        if (sendStats) {
            String screen_name = "main";
            String cat_ext = screen_name + cat;

            sendStats(cat_ext, action, label);

            // Crashlytics -> answers
            if (Answers.getInstance() != null ) Answers.getInstance()
                    .logCustom(new CustomEvent(cat)
                            .putCustomAttribute("action", action)
                            .putCustomAttribute("label", label)
                            .putCustomAttribute("value", Long.valueOf(value)));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Closes the last media cursor and destroys the banner; a failure from destroy is ignored so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception e1) {
        }
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns by the accumulated iter_angle.
     */
    private void initRotate() {
        initRotate(iter_angle);
    }

    /**
     * Re-renders the current image turned by angle degrees: reads the source from
     * backup_proc_path_source (original_path when empty), decodes it scaled by getBitmapFromFile,
     * rotates it, writes a JPEG under utils.fdirTemp and loads original_path with that file as the
     * processing path. onPostExecute calls it for camera shots whose EXIF orientation is 90, 180
     * or 270, so such a capture runs two loads.
     */
    private void initRotate(int angle) {

        // The load task stores this key on each fresh load and after each processed write, so it
        // names the newest processed file.
        backup_proc_path = appPrefs.getString("backup_proc_path_source",
                original_path);
        if (backup_proc_path.equals("")) {
            backup_proc_path = original_path;
        }

        Bitmap bmSource = getBitmapFromFile(backup_proc_path);

        setLog("############### initRotate - angle:" + angle
                + " proc_source=>" + backup_proc_path);
        bmRotated = launchRotateBitmap(bmSource, angle);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmRotated.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Three random numbers up to 9999 name the file, e.g. temp_42_7_9931; a file already there
        // is deleted and created anew.
        Random random = new Random();
        File rotatedFile = new File(utils.fdirTemp, "/temp_"
                + String.valueOf(random.nextInt(10000)) + "_"
                + String.valueOf(random.nextInt(10000)) + "_"
                + String.valueOf(random.nextInt(10000)));
        setLog("########### initrotate file exists:" + rotatedFile.exists());
        try {
            setLog("Test fichier");
            if (!rotatedFile.exists())
                rotatedFile.createNewFile();
            else {
                rotatedFile.delete();
                rotatedFile.createNewFile();
            }
            setLog("Test fichier 1");
            FileOutputStream fileOut = new FileOutputStream(rotatedFile);
            fileOut.write(bytes.toByteArray());
            fileOut.close();
        } catch (Exception e2) {
            setLog("#####err bm 89907:" + e2.toString());
        }
        backup_proc_path = getPathFromUri(Uri.fromFile(rotatedFile));
        toggle_reflection = true;

        setLog("############### initRotate - angle:" + angle
                + " proc current=>" + backup_proc_path);
        setLog("############### init rotate file:" + backup_proc_path);
        setLog("############### init rotate file/original path:"
                + original_path);
        // The turned file is passed as procPath, so the load decodes it while original_path stays
        // the image recorded as loaded.
        launchSetImage(original_path, getPathFromUri(Uri.fromFile(rotatedFile)));

    }

    /**
     * Trims the ends, then six passes each replace pairs of spaces with one; a run of n spaces
     * shrinks to about half per pass, e.g. 5 → 3 → 2 → 1, so runs of up to 64 end as a single
     * space.
     */
    private String clearTags(String req) {
        String temp = req;
        temp = temp.trim().replaceAll("\\ \\ ", "\\ ").replaceAll("\\ \\ ", "\\ ")
                .replaceAll("\\ \\ ", "\\ ").replaceAll("\\ \\ ", "\\ ")
                .replaceAll("\\ \\ ", "\\ ").replaceAll("\\ \\ ", "\\ ");

        return temp;
    }

    /**
     * Creates a timestamped file under utils.fdirPhotos and asks the camera to write there; if the
     * file cannot be created, an error toast replaces the capture.
     */
    private void launchCamera() {
        feature_camera++;
        Intent cameraIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        boolean error_camera = false;
        try {
            fileStrCamera = createImageFile();
        } catch (Exception e) {
            error_camera = true;
            Log.i(TAG, "##### reading error 989:" + e.toString());
        }
        if (fileStrCamera == null)
            error_camera = true;
        if (!error_camera) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(fileStrCamera));
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } else {
            printToast(getString(R.string.error));
        }
    }

    private void launchReload() {
        launchReload("");
    }

    /**
     * Reloads the image stored in the original_path preference, falling back to the field. A
     * non-empty fromPath is decoded instead and marks bitmap_changed_global; an empty one makes a
     * fresh load. With nothing loaded yet, only a toast appears.
     */
    private void launchReload(String fromPath) {
        feature_reload++;

        String orig_temp = appPrefs.getString("original_path", original_path);
        if (!orig_temp.equals("")) {

            if (!fromPath.equals("")) {
                launchSetImage(orig_temp, fromPath);
                bitmap_changed_global = true;
            } else {
                launchSetImage(orig_temp);
            }
        } else {
            printToast(getString(R.string.nothing_to_reload));
        }
    }

    /**
     * Returns a copy with rounded corners: an opaque rounded rectangle of radius 40 px is drawn
     * first, then the bitmap is drawn with SRC_IN, which keeps source pixels only where that shape
     * was drawn, so the corners stay transparent.
     */
    public static Bitmap GetCurveImage(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 40;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return result;
    }

    private boolean launchShare() {
        return launchShare("");
    }

    private boolean launchShare(String msg_share) {
        return launchShare(msg_share, "");

    }

    /**
     * Sends imgPath, or complete_path when imgPath is empty, through a send intent. Returns false
     * with a nothing-to-share toast when no path is set, storage is not mounted or the file is
     * missing; otherwise returns true, also after a chooser launch that failed and showed an
     * error. After a started share the tag list may go to the clipboard.
     */
    @SuppressLint("SdCardPath")
    private boolean launchShare(String msg_share, String imgPath) {

        feature_send++;
        boolean launch_ok = false;
        // check if instagram exists
        boolean appExists = true;
        // getPackageInfo throws NameNotFoundException when the package is absent, and that is the
        // only way appExists turns false.
        try {
            PackageManager pm = getPackageManager();

            if (pm != null) {
                pm.getPackageInfo("com.instagram.android",
                        PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // if application doesn't exist, launch regular send process
            appExists = false;
        }
        if (appExists) {
            service_instagram = true;
        } else {
            service_instagram = false;
        }
        if (service_instagram) {

            boolean instagramOnlyPref = appPrefs.getBoolean("instagramOnly",
                    true);
            if (!instagramOnlyPref) {
                service_instagram = false;
            }
        }
        if (appPrefs.getBoolean("instagramOnly", true)) {
            if (!service_instagram) {
            }
        }
        Intent iShare = new Intent(Intent.ACTION_SEND);
        iShare.setType("image/*");
        File fShare = null;
        boolean loadStream = false;
        boolean okRead = false;
        boolean noText = false;
        // Mounted and mounted read-only both allow reading the file to share.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            okRead = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            okRead = true;
        }
        if (okRead) {
            if (imgPath == null)
                imgPath = "";
            if (imgPath.equals("")) {
                if (!complete_path.equals("")) {

                    fShare = new File(complete_path);
                }
            } else {
                fShare = new File(imgPath);
            }
            if (fShare != null) {

                if (fShare.exists()) {
                    loadStream = true;
                }
            } else {
                printToast(getString(R.string.error));
            }
        }
        if (loadStream) {
            if (fShare != null) {
                Uri streamUri = Uri.fromFile(fShare);
                iShare.putExtra(Intent.EXTRA_STREAM, streamUri);
                // With the package pinned there is no chooser; in both branches ID_SHARE_DATA
                // brings the return to onActivityResult.
                if (service_instagram) {
                    iShare.setPackage("com.instagram.android");
                    startActivityForResult(iShare, ID_SHARE_DATA);
                    launch_ok = true;
                } else {
                    iShare.addCategory(Intent.CATEGORY_DEFAULT);

                    // sms_body feeds messaging apps and EXTRA_TEXT others; both hold msg_share,
                    // which the shorter overloads pass as an empty string.
                    iShare.putExtra("sms_body", msg_share);
                    if (!noText) {
                        iShare.putExtra(Intent.EXTRA_TEXT, msg_share);
                        iShare.putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.share_subject));
                    }
                    try {
                        startActivityForResult(Intent.createChooser(iShare,
                                getString(R.string.share_chooser_title)),
                                ID_SHARE_DATA);
                        launch_ok = true;
                    } catch (Exception er) {
                        Log.i(TAG, "########### Error - sharing");
                        printToast(getString(R.string.error));
                    }
                }

                // tags
                if (launch_ok) {
                    // Tags are copied only after a share was started and only when copyTags
                    // (default false) is on.
                    if (appPrefs.getBoolean("copyTags", false)) {
                        String list_tags_share = appPrefs.getString("list_tags",
                                "");
                        if (list_tags_share.equals("")) {
                            SharedPreferences.Editor prefsEditor5 = appPrefs
                                    .edit();
                            prefsEditor5.putString("list_tags", list_tags_backup);
                            prefsEditor5.commit();
                            list_tags_share = list_tags_backup;
                        }
                        try {
                            final String str_tags = clearTags(list_tags_share);
                            // tagsDuration is a string of seconds, default "0": e.g. "5" posts the
                            // copy 5000 ms later through a Handler on the calling (main) thread,
                            // "0" copies at once, and a non-number throws into the catch below so
                            // nothing is copied.
                            int delaySeconds = Integer.parseInt(appPrefs
                                    .getString("tagsDuration", "0"));

                            if (delaySeconds != 0) {
                                sendTrackerEvent(
                                        "share",
                                        "tags",
                                        "copy_"
                                                + String.valueOf(delaySeconds),
                                        1);
                                // copy the tags after the configured delay
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        copyToClipBoard(str_tags,
                                                getString(R.string.app_name));
                                        printToast(getString(R.string.ready_text_copied));
                                    }
                                }, delaySeconds * 1000);
                            } else {
                                copyToClipBoard(str_tags,
                                        getString(R.string.app_name));
                                printToast(getString(R.string.ready_text_copied));
                                sendTrackerEvent("share", "tags", "copy", 1);
                            }

                        } catch (Exception e3) {
                            Log.i(TAG, "###### errro while copying texts 5345");
                        }
                        // end copy tags
                    }
                }
                sendTrackerEvent("share", "main", "share_successful", 1);
                // end if null file
            } else {
                printToast(getString(R.string.error));
                return false;
            }
        } else {
            printToast(getString(R.string.nothing_to_share));
            return false;
        }
        return true;
    }

    /**
     * Rotates about the origin with a Matrix; createBitmap then fits the output to the rotated
     * bounds, so 90 or 270 degrees swap width and height. filter true smooths the resampling.
     */
    private Bitmap launchRotateBitmap(Bitmap myBitmap, int angle) {
        feature_rotate++;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(myBitmap, 0, 0,
                myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
    }

    /**
     * Returns a blurred copy of bkg stretched to width×height times scale, where scale =
     * ceil(max(width,height) / shorter side of bkg). For a 1000×1000 square over an 800×600 photo,
     * scale is ceil(1000/600) = 2 and the result is 2000×2000; blurring that again at 1000×1000
     * gives scale ceil(1000/2000) = 1. The caller draws the result scaled into its bounds.
     */
    private Bitmap blur(Bitmap bkg, int width, int height, float radius) {

        int bkgHeight = bkg.getHeight();
        int bkgWidth = bkg.getWidth();
        int scale = (int) Math.ceil((double) Math.max(width, height)
                / Math.min(bkgHeight, bkgWidth));
        Bitmap overlay = Bitmap.createBitmap(width * scale, height * scale,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        Rect dst = new Rect(0, 0, width * scale, height * scale);
        canvas.drawBitmap(bkg, null, dst, null);

        // A RenderScript context is created per call and destroyed at the end, so nothing is kept
        // between blurs.
        RenderScript rs = RenderScript.create(this);

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);
        final ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs,
                overlayAlloc.getElement());
        blur.setInput(overlayAlloc);
        blur.setRadius(radius);
        blur.forEach(overlayAlloc);
        // The blur writes back into the same allocation, whose pixels are then copied into
        // overlay.
        overlayAlloc.copyTo(overlay);
        rs.destroy();

        return overlay;
    }

    /**
     * DEBUG_ACTIVATED is false, so these traces print nothing, though callers still build their
     * strings.
     */
    private void setLog(String str) {
        if (DEBUG_ACTIVATED) {
            Log.i(TAG, "############" + str);
        }
    }

    private void printToast(String str) {
        printToast(str, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a bottom toast with the app icon and the text from layout_toast, falling back to a
     * plain toast if inflation gives null. Toasts need a thread with a looper, so background code
     * reaches this through runOnUiThread.
     */
    private void printToast(String str, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_toast,
                findViewById(R.id.toast_layout_root));
        if (layout != null) {

            ((ImageView) layout.findViewById(R.id.imgToast))
                    .setImageResource(R.drawable.icon_tiny);
            TextView txtToast = layout.findViewById(R.id.txtToast);
            txtToast.setText(str);
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(duration);
            toast.setView(layout);
            toast.show();
        } else {
            Toast.makeText(this, str, duration).show();
        }
    }

    /**
     * Clears comingFromCamera first, so only a fresh camera result sets it for the load it starts.
     * Image results are handled only on RESULT_OK; the share and settings checks below run for any
     * result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        comingFromCamera = false;
        // Returning from the app details screen re-runs the permission check, which may show the
        // rationale again or request directly.
        if (requestCode == REQUEST_APP_PERMISSION_SETTING) {
            launchPermissionHandle();
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {

                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        String imPath = FileUtils.getPath(this, uri);
                        SharedPreferences.Editor editor = appPrefs.edit();
                        // A new pick drops the previous processing chain: with backup_proc_path
                        // and its stored source empty, the load's fresh branch records the picked
                        // file as the source.
                        editor.putString("backup_proc_path_source", "");
                        editor.commit();
                        backup_proc_path = "";
                        // Position 2 places the photo at the end of the square when
                        // makeBigBitmap's position flag is set.
                        iterImagePosition = 2;

                        launchSetImage(imPath);

                    } catch (Exception e) {
                        printToast(getString(R.string.error));
                    }
                } else {
                    printToast(getString(R.string.nothing_to_show));
                }
            } else if (requestCode == SELECT_PICTURE_BACKGROUND) {
                if (data != null) {
                    Uri uri = data.getData();
                    // FileUtils.getPath turns the picked content Uri into a file path, stored as
                    // the texture file; the load then tiles it, unless the autoBlur preference
                    // turns blur back on during squaring.
                    String imPath = FileUtils.getPath(this, uri);
                    SharedPreferences.Editor prefsEditor = appPrefs.edit();
                    prefsEditor.putString("filepath_bg_texture", imPath);
                    prefsEditor.commit();

                    background_activated = true;
                    blurred_background = false;
                    sendTrackerEvent("image", "process",
                            "image_background_applied", 1);
                    launchReload(backup_proc_path);
                    printToast(getString(R.string.done));
                } else {
                    printToast(getString(R.string.nothing_to_show));
                }

            } else if (requestCode == CAMERA_REQUEST) {
                // Marks this load as a camera shot so onPostExecute checks its EXIF orientation
                // and may share at once.
                comingFromCamera = true;
                try {
                    SharedPreferences.Editor editor2 = appPrefs.edit();
                    editor2.putString("backup_proc_path_source", "");
                    editor2.commit();
                    backup_proc_path = "";

                    launchSetImage(getPathFromUri(Uri.fromFile(fileStrCamera)));
                } catch (Exception e) {
                    Log.i(TAG, "######error camera 6529");
                    printToast(getString(R.string.error));
                }
            } else if (requestCode == ACTION_REQUEST_FEATHER) {
                Uri mImageUri = data.getData();
                if (mImageUri != null) {
                    toggle_reflection = true;
                    bitmap_changed_global = true;
                    launchSetImage(original_path, getPathFromUri(mImageUri));

                } else {
                    printToast(getString(R.string.error));
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            setLog("Activity cancelled ...");
        }

        // data after share
        if (requestCode == ID_SHARE_DATA) {
            if (comingFromIntent) {
                comingFromIntent = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.edit_photo_intent));
                builder.setPositiveButton(R.string.edit_photo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.setNegativeButton(R.string.quit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {

                boolean rateRemindLater = appPrefs.getBoolean(
                        "rateRemindLater", false);
                boolean rateRemindDone = appPrefs.getBoolean("rateRemindDone",
                        false);
                boolean rateRemindNever = appPrefs.getBoolean(
                        "rateRemindNever", false);
                // rateRemindCount starts at 1 and grows by one per return from sharing until the
                // user rates or chooses never; the dialog appears when the count before
                // incrementing is a multiple of 5, i.e. on the 5th, 10th and 15th return.
                if (!rateRemindNever && !rateRemindDone) {
                    final int rateRemindCount = appPrefs.getInt("rateRemindCount", 1);
                    int modulo = 5;
                    if (rateRemindCount % modulo == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                this);
                        builder.setMessage(Html.fromHtml("<font color='#F2F2F2'>"
                                + getString(R.string.msg_remind_rate)
                                + "</font>"));
                        builder.setPositiveButton(R.string.okay,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        try {
                                            startActivity(new Intent(
                                                    Intent.ACTION_VIEW, Uri
                                                    .parse("https://play.google.com/store/apps/details?id=com.velvoria.snapshare")));
                                            SharedPreferences.Editor editor = appPrefs
                                                    .edit();

                                            editor.putBoolean("rateRemindDone",
                                                    true);
                                            editor.commit();
                                            printToast(getString(R.string.thank_you));
                                            sendTrackerEvent("rate", "click",
                                                    "btn_dialog_remind_rate", 1);
                                            sendTrackerEvent(
                                                    "rate",
                                                    "click",
                                                    "btn_dialog_remind_rate_"
                                                            + String.valueOf(rateRemindCount),
                                                    1);

                                        } catch (Exception e) {
                                            Log.i(TAG,
                                                    "####### market not found");
                                        }
                                    }
                                });
                        builder.setNeutralButton(R.string.remind_later,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        SharedPreferences.Editor editor = appPrefs
                                                .edit();
                                        editor.putBoolean("rateRemindLater", true);
                                        editor.commit();
                                        printToast(getString(R.string.see_you_soon));
                                    }
                                });
                        builder.setNegativeButton(R.string.remind_never,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        SharedPreferences.Editor editor = appPrefs
                                                .edit();
                                        editor.putBoolean("rateRemindNever", true);
                                        editor.commit();
                                        printToast(getString(R.string.it_is_okay));
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    SharedPreferences.Editor editor = appPrefs.edit();
                    editor.putInt("rateRemindCount", rateRemindCount + 1);
                    editor.commit();
                }
            }
        }
        // CODE_PREFS is 0: reload if the background colour changed, then reapply the fullscreen
        // preference.
        if (requestCode == CODE_PREFS) {

            final boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen",
                    false);

            String bgColor = appPrefs.getString("bgColor", bgColorWhite);
            // Compared with the value seen at start or at the last change, so other settings
            // changes do not reload the image.
            if (!bgColor.equals(bgColorBackup)) {
                bgColorBackup = bgColor;
                launchReload(backup_proc_path);
            }

            if (mainFullscreen) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Queries the MediaStore DATA column for uri and returns the first row's path; a null cursor
     * or null value falls back to uri.getPath(), and an exception returns "". The cursor is kept
     * in the cursor field, which onDestroy closes.
     */
    public String getPathFromUri(Uri uri) {
        String selectedImagePath = "";
        try {
            String[] projection = {MediaStore.Images.Media.DATA};

            cursor = managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                selectedImagePath = cursor.getString(column_index);
            } else {
                selectedImagePath = null;
            }

            if (selectedImagePath == null) {
                selectedImagePath = uri.getPath();
            }
        } catch (Exception e) {
            Log.i(TAG, "##### error get path 2543");
        }
        return selectedImagePath;
    }

    /**
     * Names the file img_snapshare_ plus a yyyyMMdd_HHmmss timestamp under utils.fdirPhotos; two
     * captures in the same second share a name, and createNewFile then leaves the existing file in
     * place.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "img_snapshare_" + timeStamp + ".jpg";
        File image = new File(utils.fdirPhotos, "/" + imageFileName);
        image.createNewFile();

        return image;
    }

    /**
     * Asks the media scanner to index the file so that gallery apps can list it.
     */
    private void galleryAddPic(String mCurrentPhotoPath) {
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void launchSetImage(String imPath) {
        launchSetImage(imPath, "");
    }

    /**
     * imPath is the image recorded as original; a non-empty procPath is the file actually decoded
     * and edited, and an empty one makes a fresh load. From Honeycomb on, execute queues
     * AsyncTasks on one serial executor, so loads run one after another over the shared static
     * state.
     */
    private void launchSetImage(String imPath, String procPath) {
        feature_square++;
        new setLoadImageTask().execute(imPath, procPath);
    }

    /**
     * Decodes filename at a power-of-two sample fitted to the display, or returns null when the
     * file is missing. The sample uses the image's longer side over the display's shorter side: a
     * 4000×3000 image on a 1080-wide display gives 3.70, and 2^floor(log2 3.70) = 2. Small
     * displays count as 320×480 and add one to the exponent, so the same image gives 4000/320 =
     * 12.5 and 2^(3+1) = 16.
     */
    @SuppressLint("NewApi")
    private Bitmap getBitmapFromFile(String filename) {
        Bitmap bitmap = null;
        File f_check = new File(filename);
        if (!f_check.exists()) {
            bitmap = null;
        } else {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapOptions.inDither = true;
            BitmapFactory.decodeFile(filename, bitmapOptions);

            int imgWidth = bitmapOptions.outWidth;
            int imgHeight = bitmapOptions.outHeight;

            Display display = getWindowManager().getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();
            setLog("device size BEFORE (wxh):" + displayWidth + "/"
                    + displayHeight);

            int low_device_offset = 0;
            if (displayHeight < 500)
                displayHeight = 480;
            if (displayWidth < 350)
                displayWidth = 320;
            if ((displayHeight == 480) && (displayWidth == 320)) {
                low_device_offset = 1;
            }
            setLog("device size AFTER (wxh -lowdeviceoffset):" + displayWidth
                    + "/" + displayHeight + "-" + low_device_offset);

            float sampleSize1 = ((1f * bitmapOptions.outWidth) / displayWidth);
            float sampleSize2 = ((1f * bitmapOptions.outHeight) / displayHeight);
            float sampleSize = sampleSize2;
            if (sampleSize2 < sampleSize1)
                sampleSize = sampleSize1;
            int sampleValue = (int) sampleSize;
            setLog("sample size w=> ratioo/h=>ratio BEFORE:" + imgWidth + "=>"
                    + sampleSize1 + "|" + imgHeight + "=>" + sampleSize2
                    + "##=>" + sampleValue);

            int max_dim_img = (imgHeight > imgWidth) ? imgHeight : imgWidth;
            int max_dim_device = (displayWidth > displayHeight) ? displayWidth
                    : displayHeight;
            // Overwrites the ratio computed above, which then only reaches the log.
            sampleSize = max_dim_img
                    / ((float) (displayWidth > displayHeight ? displayHeight
                    : displayWidth));
            sampleValue = (int) sampleSize;
            setLog("max dim img/device#samplesize AFTER:" + max_dim_img + "/"
                    + max_dim_device + "#" + sampleSize);

            // A ratio below 2, e.g. 1.85 for a 2000 px image on a 1080-wide display, leaves
            // inSampleSize at its default and decodes at full size.
            if (sampleValue > 1) {
                bitmapOptions.inSampleSize = (int) Math.pow(
                        2,
                        (int) (Math.floor(Math.log(sampleSize)
                                / Math.log(2)) + low_device_offset));
            }
            setLog("getBitmapFromFile => FINAL samplesize:"
                    + bitmapOptions.inSampleSize);

            // This second bounds pass only refreshes the logged size; the decoder applies
            // inSampleSize to outWidth and outHeight.
            if (bitmapOptions.inSampleSize > 1) {
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filename, bitmapOptions);
                imgWidth = bitmapOptions.outWidth;
                imgHeight = bitmapOptions.outHeight;
            }
            bitmapOptions.inJustDecodeBounds = false;
            setLog("getBitmapFromFile => FINAL size wxh:" + imgWidth + "/"
                    + imgHeight);
            bitmap = BitmapFactory.decodeFile(filename, bitmapOptions);
        }
        return bitmap;
    }

    /**
     * From Honeycomb on, runs asyncTask on the thread pool so it does not wait behind tasks queued
     * through plain execute; earlier versions use execute.
     */
    @SuppressLint("NewApi")
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
                                            T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    /**
     * Cell views cached in each grid cell's tag, so findViewById runs only when a cell is
     * inflated; ImageAdapterBg fills layout, imgTitre and txtLabel.
     */
    private class ViewHolderAppInfo {
        View layout;
        ImageView imgTitre, imgItem1, imgItem2, imgItem3, imgItem4, imgItem5,
                imgItem6, imgItem7, imgItem8, imgItem9, imgTitreStar,
                imgTitreTiny;
        View layoutIcons;
        TextView txtLabel;
    }

    /**
     * Twelve filters whose menu position is passed to PhotoProcessing.filterPhoto, with 0 meaning
     * the unfiltered image. Choosing one records a filter operation, stores the position and
     * reloads from the current processed file, where the load task applies it.
     */
    public void launchQuickActionFilter(View v) {

        String[] items = {
                getString(R.string.filter_original),
                getString(R.string.filter_instafix),
                getString(R.string.filter_ansel),
                getString(R.string.filter_testino),
                getString(R.string.filter_xpro),
                getString(R.string.filter_retro),
                getString(R.string.filter_bw),
                getString(R.string.filter_sepia),
                getString(R.string.filter_cyano),
                getString(R.string.filter_georgia),
                getString(R.string.filter_sahara),
                getString(R.string.filter_hdr)};

        ActionItem addAction0 = new ActionItem(0, items[0],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction1 = new ActionItem(1, items[1],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction2 = new ActionItem(2, items[2],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction3 = new ActionItem(3, items[3],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction4 = new ActionItem(4, items[4],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction5 = new ActionItem(5, items[5],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction6 = new ActionItem(6, items[6],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction7 = new ActionItem(7, items[7],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction8 = new ActionItem(8, items[8],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction9 = new ActionItem(9, items[9],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction10 = new ActionItem(10, items[10],
                getResources().getDrawable(R.drawable.icon_filter));
        ActionItem addAction11 = new ActionItem(11, items[11],
                getResources().getDrawable(R.drawable.icon_filter));

        addAction0.setSticky(true);
        addAction1.setSticky(true);
        addAction2.setSticky(true);
        addAction3.setSticky(true);
        addAction4.setSticky(true);
        addAction5.setSticky(true);
        addAction6.setSticky(true);
        addAction7.setSticky(true);
        addAction8.setSticky(true);
        addAction9.setSticky(true);
        addAction10.setSticky(true);
        addAction11.setSticky(true);

        final QuickAction mQuickAction = new QuickAction(this);

        mQuickAction.addActionItem(addAction0);
        mQuickAction.addActionItem(addAction1);
        mQuickAction.addActionItem(addAction2);
        mQuickAction.addActionItem(addAction3);
        mQuickAction.addActionItem(addAction4);
        mQuickAction.addActionItem(addAction5);
        mQuickAction.addActionItem(addAction6);
        mQuickAction.addActionItem(addAction7);
        mQuickAction.addActionItem(addAction8);
        mQuickAction.addActionItem(addAction9);
        mQuickAction.addActionItem(addAction10);
        mQuickAction.addActionItem(addAction11);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        // Set before launchSetImage so the load task sees it; the task compares it
                        // with the newest history entry to restart a repeated filter from that
                        // entry's input.
                        imgOp.ID_PROCESS = ID_PROCESS_FILTER;
                        imgOp.PARAMETER = pos;
                        switch (pos) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {

                                // Stored so later fresh loads reapply it while the quickFilter
                                // preference is on; the load task restores only positions above 0.
                                position_filter_photo = pos;
                                comingFromQuickFilter = true;
                                SharedPreferences.Editor prefsEditor_procFilter = appPrefs
                                        .edit();
                                prefsEditor_procFilter.putInt(
                                        "quickFilterPosition",
                                        position_filter_photo);
                                prefsEditor_procFilter.commit();

                                // When nothing is loaded yet, backup_proc_path is empty and this
                                // becomes a fresh load of an empty original_path, which ends in
                                // the data-not-found toast.
                                launchSetImage(original_path, backup_proc_path);

                                break;
                            }
                            default: {
                                position_filter_photo = -1;
                            }
                        }
                    }
                });
        mQuickAction.show(v);
        mQuickAction.setAnimStyle(4);
    }

    // rotate - quickactions
    public void launchQuickActionRotate(View v) {

        // Offers turn right, turn left, turn 180, horizontal flip and reflection; each choice sets
        // a pending operation and reloads from the current processed file.
        String[] items = {getString(R.string.rotating_90_right),
                getString(R.string.rotating_90_left),
                getString(R.string.rotating_180),
                getString(R.string.flipping_horizontally)};

        ActionItem addAction0 = new ActionItem(0, items[0],
                getResources().getDrawable(R.drawable.ic_rotate_right));

        ActionItem addAction1 = new ActionItem(1, items[1],
                getResources().getDrawable(R.drawable.ic_rotate_left));

        ActionItem addAction2 = new ActionItem(2, items[2],
                getResources().getDrawable(R.drawable.ic_rotate_180));

        ActionItem addAction3 = new ActionItem(3, items[3],
                getResources().getDrawable(R.drawable.ic_rotate_flip));
        ActionItem addAction4 = new ActionItem(4, getString(R.string.reflection));

        addAction0.setSticky(true);

        addAction1.setSticky(true);
        addAction2.setSticky(true);
        addAction3.setSticky(true);
        addAction4.setSticky(true);

        final QuickAction mQuickAction = new QuickAction(this);

        mQuickAction.addActionItem(addAction0);
        mQuickAction.addActionItem(addAction1);
        mQuickAction.addActionItem(addAction2);
        mQuickAction.addActionItem(addAction3);
        mQuickAction.addActionItem(addAction4);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        // comingFromRotation is set for every choice, reflection included, and the
                        // load task clears it when it applies an edit.
                        comingFromRotation = true;
                        imgOp.ID_PROCESS = ID_PROCESS_ROTATION;
                        switch (pos) {
                            case 0: {

                                position_edit_photo = EDIT_PHOTO_ROTATE_90_RIGHT;
                                // iter_angle accumulates and is reduced mod 360, e.g. right twice
                                // gives 180 and four times gives 0. Java's % keeps the sign, so
                                // turning left from 0 gives -90, then -180 and -270.
                                iter_angle = iter_angle + 90;
                                iter_angle = iter_angle % 360;
                                imgOp.PARAMETER = iter_angle;

                                launchSetImage(original_path, backup_proc_path);

                                break;
                            }
                            case 1: {
                                position_edit_photo = EDIT_PHOTO_ROTATE_90_LEFT;
                                iter_angle = iter_angle - 90;
                                iter_angle = iter_angle % 360;
                                imgOp.PARAMETER = iter_angle;

                                launchSetImage(original_path, backup_proc_path);
                                break;
                            }
                            case 2: {

                                position_edit_photo = EDIT_PHOTO_ROTATE_180;
                                iter_angle = iter_angle + 180;
                                iter_angle = iter_angle % 360;
                                imgOp.PARAMETER = iter_angle;

                                launchSetImage(original_path, backup_proc_path);

                                break;
                            }
                            case 3: {
                                position_edit_photo = EDIT_PHOTO_FLIPPING;
                                // -2 in PARAMETER marks a flip in the history; the flip itself
                                // passes the current iter_angle to applyEditAction.
                                imgOp.PARAMETER = -2;

                                launchSetImage(original_path, backup_proc_path);
                                break;
                            }
                            case 4: {
                                // The reflection record replaces the rotation type set above; the
                                // load task draws the reflection after any edit.
                                imgOp.ID_PROCESS = ID_PROCESS_REFLECTION;
                                add_reflection = true;

                                launchSetImage(original_path, backup_proc_path);
                                break;
                            }

                            default: {
                                position_edit_photo = -1;
                            }
                        }
                    }
                });
        mQuickAction.show(v);
        mQuickAction.setAnimStyle(4);
    }

    // Main Menu
    public void launchQuickMenu(final View v) {

        // Settings menu whose first five entries are checkboxes toggled in the preferences and
        // whose others open settings, share or rate the app, or the about dialog; the sixth, empty
        // entry does nothing. After a toggle the menu is rebuilt so its checkbox shows the new
        // value.
        final String[] items = {getString(R.string.menu_instagram),
                getString(R.string.menu_quick_filter),
                getString(R.string.menu_quick_blur),
                getString(R.string.menu_quick_color),
                getString(R.string.menu_no_square),
                getString(R.string.empty), getString(R.string.settings),
                getString(R.string.share_app), getString(R.string.rate_app),
                getString(R.string.about)};

        // Read once when the menu is built; the handlers write the inverse of these captured
        // values, so each tap flips the stored setting once.
        final boolean instagramOnly = appPrefs.getBoolean("instagramOnly", true);
        final boolean quickFilter = appPrefs.getBoolean("quickFilter", true);
        final boolean autoBlur = appPrefs.getBoolean("autoBlur", true);
        final boolean noSquare = appPrefs.getBoolean("noSquare", false);
        final boolean autoColor = appPrefs.getBoolean("autoColor", false);

        Drawable d_instagramOnly = getResources().getDrawable(
                R.drawable.checkbox_off_background);
        if (instagramOnly) {
            d_instagramOnly = getResources().getDrawable(
                    R.drawable.checkbox_on_background);
        }
        Drawable d_quickFilter = getResources().getDrawable(
                R.drawable.checkbox_off_background);
        if (quickFilter) {
            d_quickFilter = getResources().getDrawable(
                    R.drawable.checkbox_on_background);
        }
        Drawable d_autoBlur = getResources().getDrawable(
                R.drawable.checkbox_off_background);
        if (autoBlur) {
            d_autoBlur = getResources().getDrawable(
                    R.drawable.checkbox_on_background);
        }
        Drawable d_autoColor = getResources().getDrawable(
                R.drawable.checkbox_off_background);
        if (autoColor) {
            d_autoColor = getResources().getDrawable(
                    R.drawable.checkbox_on_background);
        }
        Drawable d_noSquare = getResources().getDrawable(
                R.drawable.checkbox_off_background);
        if (noSquare) {
            d_noSquare = getResources().getDrawable(
                    R.drawable.checkbox_on_background);
        }

        int iter = 0;
        ActionItem addAction0 = new ActionItem(iter, items[iter], d_instagramOnly);
        iter++;
        ActionItem addAction1 = new ActionItem(iter, items[iter], d_quickFilter);
        iter++;
        ActionItem addAction2 = new ActionItem(iter, items[iter], d_autoBlur);
        iter++;
        ActionItem addAction3 = new ActionItem(iter, items[iter], d_autoColor);
        iter++;
        ActionItem addAction4 = new ActionItem(iter, items[iter], d_noSquare);
        iter++;
        ActionItem addAction5 = new ActionItem(iter, items[iter]);
        iter++;
        ActionItem addAction6 = new ActionItem(iter, items[iter],
                getResources().getDrawable(android.R.drawable.ic_menu_preferences));
        iter++;
        ActionItem addAction7 = new ActionItem(iter, items[iter],
                getResources().getDrawable(R.drawable.icon_share_classic));
        iter++;
        ActionItem addAction8 = new ActionItem(iter, items[iter],
                getResources().getDrawable(R.drawable.icon_star_pop));
        iter++;
        ActionItem addAction9 = new ActionItem(iter, items[iter]);

        final QuickAction mQuickAction = new QuickAction(this);

        mQuickAction.addActionItem(addAction0);
        mQuickAction.addActionItem(addAction1);
        mQuickAction.addActionItem(addAction2);
        mQuickAction.addActionItem(addAction3);
        mQuickAction.addActionItem(addAction4);
        mQuickAction.addActionItem(addAction5);
        mQuickAction.addActionItem(addAction6);
        mQuickAction.addActionItem(addAction7);
        mQuickAction.addActionItem(addAction8);
        mQuickAction.addActionItem(addAction9);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        // items holds localised strings, so this label differs with the device
                        // language.
                        sendTrackerEvent("quickMenu", "input",
                                "settings_" + items[pos], 1);

                        SharedPreferences.Editor prefsEditor;
                        switch (pos) {
                            case 0: {

                                prefsEditor = appPrefs.edit();
                                prefsEditor.putBoolean("instagramOnly",
                                        !instagramOnly);
                                prefsEditor.commit();

                                sendTrackerEvent("instagram", "input",
                                        "settings_instagram_"
                                                + String.valueOf(!instagramOnly),
                                        1);

                                printToast(getString(R.string.modifications_done));

                                launchQuickMenu(v);
                                break;
                            }
                            case 1: {
                                prefsEditor = appPrefs.edit();
                                prefsEditor.putBoolean("quickFilter",
                                        !quickFilter);
                                prefsEditor.commit();

                                sendTrackerEvent("filter", "auto_filter",
                                        "settings_filter_"
                                                + String.valueOf(!quickFilter),
                                        1);

                                printToast(getString(R.string.modifications_done));

                                launchReload(backup_proc_path);

                                launchQuickMenu(v);
                                break;
                            }
                            case 2: {
                                prefsEditor = appPrefs.edit();
                                prefsEditor.putBoolean("autoBlur", !autoBlur);
                                prefsEditor.commit();

                                // Turning auto blur off also drops the blur and texture flags, so
                                // the reload paints the plain colour.
                                if (autoBlur) {
                                    background_activated = false;
                                    blurred_background = false;
                                }
                                sendTrackerEvent("filter", "auto_blur",
                                        "settings_blur_"
                                                + String.valueOf(!autoBlur), 1);

                                printToast(getString(R.string.modifications_done));

                                launchReload(backup_proc_path);

                                launchQuickMenu(v);
                                break;
                            }
                            case 3: {
                                prefsEditor = appPrefs.edit();
                                prefsEditor.putBoolean("autoColor", !autoColor);
                                prefsEditor.commit();

                                sendTrackerEvent("filter", "color_auto",
                                        "settings_autocolor_"
                                                + String.valueOf(!autoColor), 1);

                                printToast(getString(R.string.modifications_done));

                                launchReload(backup_proc_path);

                                launchQuickMenu(v);
                                break;
                            }
                            case 4: {

                                prefsEditor = appPrefs.edit();
                                prefsEditor.putBoolean("noSquare", !noSquare);
                                prefsEditor.commit();

                                sendTrackerEvent("nosquare", "input",
                                        "settings_nosquare_"
                                                + String.valueOf(!noSquare), 1);

                                printToast(getString(R.string.modifications_done));

                                launchReload(backup_proc_path);

                                launchQuickMenu(v);
                                break;
                            }
                            case 6: {

                                sendTrackerEvent("click", "settings",
                                        "quick_menu_settings", 1);
                                // The CODE_PREFS branch of onActivityResult handles the return.
                                startActivityForResult(new Intent(main_overview.this,
                                        preferences.class), CODE_PREFS);

                                break;
                            }
                            case 7: {

                                sendTrackerEvent("share_app", "settings",
                                        "quick_menu_share", 1);
                                launchShareApp();

                                break;
                            }
                            case 8: {
                                sendTrackerEvent("rate", "settings",
                                        "quick_menu_rate", 1);
                                launchRateApp();
                                break;
                            }
                            case 9: {
                                launchAbout();
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });
        mQuickAction.show(v);
        mQuickAction.setAnimStyle(4);
    }

    // img - quickactions
    public void launchQuickActionProcess(View v) {

        // Processing menu: colour picker, blur with its range bar, downloaded textures, or a
        // texture picked from the gallery.
        String[] items = {getString(R.string.colors), getString(R.string.menu_blur),
                getString(R.string.menu_background),
                getString(R.string.menu_gallery_background)
        };

        ActionItem addAction0 = new ActionItem(0, items[0],
                getResources().getDrawable(R.drawable.icon_colorbar));
        ActionItem addAction1 = new ActionItem(1, items[1],
                getResources().getDrawable(R.drawable.icon_blur));
        ActionItem addAction2 = new ActionItem(2, items[2]);
        ActionItem addAction3 = new ActionItem(3, items[3]);

        final QuickAction mQuickAction = new QuickAction(this);

        mQuickAction.addActionItem(addAction0);
        mQuickAction.addActionItem(addAction1);
        mQuickAction.addActionItem(addAction2);
        mQuickAction.addActionItem(addAction3);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        switch (pos) {
                            case 0: {

                                sendTrackerEvent("color", "click",
                                        "quick_actions_color", 1);

                                // picker color
                                launchMenuColorbar();
                                break;
                            }
                            case 1: {
                                sendTrackerEvent("filter", "blur",
                                        "quick_actions_launch_blur", 1);
                                launchBlur();
                                // The range row is shown so seekBarBlur can adjust the radius
                                // after this first blur.
                                relativeLayoutRangeBlur.setVisibility(View.VISIBLE);
                                break;
                            }
                            case 2: {
                                // Downloads and unpacks the archive again on each choice, then
                                // lists the textures in the grid dialog.
                                new dlBgTask().execute();
                                break;
                            }
                            case 3: {
                                // The picked image comes back to the SELECT_PICTURE_BACKGROUND
                                // branch, which stores it as the texture.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                startActivityForResult(intent, SELECT_PICTURE_BACKGROUND);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
        mQuickAction.show(v);
        mQuickAction.setAnimStyle(4);
    }

    // img - quickactions
    public void launchQuickActionImage(View v) {

        // Image menu: view the last render, save the processed photo, pick another photo, or send
        // the processed file to an external editor.
        String[] items = {
                getString(R.string.open_in_folder),
                getString(R.string.save_file),
                getString(R.string.menu_gallery),
                getString(R.string.menu_edit),
        };

        ActionItem addAction0 = new ActionItem(0, items[0],
                getResources().getDrawable(R.drawable.icon_folder_tiny));
        ActionItem addAction1 = new ActionItem(1, items[1],
                getResources().getDrawable(R.drawable.icon_save));
        ActionItem addAction2 = new ActionItem(2, items[2]);
        ActionItem addAction3 = new ActionItem(3, items[3]);

        final QuickAction mQuickAction = new QuickAction(this);

        mQuickAction.addActionItem(addAction0);
        mQuickAction.addActionItem(addAction1);
        mQuickAction.addActionItem(addAction2);
        mQuickAction.addActionItem(addAction3);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        switch (pos) {

                            case 0: {

                                sendTrackerEvent("open_folder", "quick",
                                        "quick_action_image_open_in_folder", 1);
                                // complete_path is the last file writeBitmap wrote; it is opened
                                // with an image viewer.
                                File folder = new File(complete_path);

                                Intent intent = new Intent(
                                        android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(folder),
                                        "image/*");

                                startActivity(intent);

                                break;
                            }
                            case 1: {
                                sendTrackerEvent("save", "quick",
                                        "quick_action_image_save_file", 1);
                                Random random = new Random();

                                // Saves bmOriginal, the processed photo before squaring, under
                                // utils.fdirSave. The name reuses the last path segment of
                                // original_path, else of backup_proc_path, after a random prefix,
                                // and spaces become underscores: "/x/my photo.jpg" becomes e.g.
                                // "img_1234_my_photo.jpg".
                                if (bmOriginal != null) {
                                    String name;
                                    int slashIndexOriginal = original_path
                                            .lastIndexOf("/") + 1;
                                    int slashIndexBackup = backup_proc_path
                                            .lastIndexOf("/") + 1;

                                    if (slashIndexOriginal > 0) {
                                        name = "img_"
                                                + String.valueOf(random
                                                .nextInt(10000))
                                                + "_"
                                                + original_path
                                                .substring(
                                                        slashIndexOriginal,
                                                        original_path
                                                                .length());
                                    } else if (slashIndexBackup > 0) {

                                        name = "img_"
                                                + String.valueOf(random
                                                .nextInt(10000))
                                                + "_"
                                                + backup_proc_path
                                                .substring(
                                                        slashIndexBackup,
                                                        backup_proc_path
                                                                .length());
                                    } else {

                                        // With no slash in either path a fully random name is
                                        // used; the extension must be longer than two characters,
                                        // so "png" is kept while "jp" or none becomes "jpg".
                                        String ext = "";
                                        int dotIndex = original_path
                                                .lastIndexOf(".") + 1;
                                        if (dotIndex < original_path.length()
                                                && dotIndex > 0) {
                                            ext = original_path.substring(
                                                    dotIndex,
                                                    original_path.length());
                                        }
                                        boolean ext_ok = false;
                                        if (!ext.equals("") && ext.length() > 2) {
                                            ext_ok = true;
                                        }
                                        if (!ext_ok) {
                                            ext = "jpg";
                                        }
                                        name = "img_"
                                                + String.valueOf(random
                                                .nextInt(10000))
                                                + "_"
                                                + String.valueOf(random
                                                .nextInt(10000)) + "." + ext;
                                    }
                                    name = name.replaceAll("\\ \\ ", "\\ ");
                                    name = name.replaceAll("\\ \\ ", "\\ ");
                                    name = name.replaceAll("\\ ", "_");
                                    name = name.replaceAll("\\ ", "_");

                                    // The file is JPEG data at quality 100 whatever extension the
                                    // name carries.
                                    ByteArrayOutputStream bytesReflection = new ByteArrayOutputStream();
                                    bmOriginal.compress(Bitmap.CompressFormat.JPEG,
                                            100, bytesReflection);
                                    File imageFile = new File(utils.fdirSave, "/"
                                            + name);

                                    try {
                                        imageFile.createNewFile();
                                        FileOutputStream fileOut = new FileOutputStream(
                                                imageFile);
                                        fileOut.write(bytesReflection
                                                .toByteArray());
                                        fileOut.close();

                                    } catch (Exception e) {
                                        Log.i(TAG, "#####err bm 89920");
                                    }
                                    printToast(
                                            (getString(R.string.done) + " : " + imageFile
                                                    .toString()), Toast.LENGTH_LONG);

                                } else {
                                    printToast(getString(R.string.nothing_to_save));
                                }
                                break;
                            }
                            case 2: {
                                // The pick returns to the SELECT_PICTURE branch, which drops the
                                // previous processing chain before loading.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                startActivityForResult(intent, SELECT_PICTURE);
                                break;
                            }
                            case 3: {
                                // Edits the current processed file; the ACTION_REQUEST_FEATHER
                                // branch loads whatever Uri the editor returns.
                                Intent intent = new Intent(Intent.ACTION_EDIT);
                                intent.setDataAndType(Uri.fromFile(new File(backup_proc_path)),
                                        "image/*");
                                startActivityForResult(intent, ACTION_REQUEST_FEATHER);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });
        mQuickAction.show(v);
        mQuickAction.setAnimStyle(4);
    }

    /**
     * showDialog calls this once per id and reuses the dialog afterwards. The two progress dialogs
     * are stored in static fields here, which dlBgTask uses; the texture grid gets its adapter
     * once, and onPrepareDialog refreshes it on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DL_PROGRESS_ID: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading));
                return progressDialog;
            }
            case DIALOG_DL_PROGRESS_DATA_ID: {
                progressDialogData = new ProgressDialog(this);
                progressDialogData.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialogData.setMessage(getString(R.string.loading));
                return progressDialogData;
            }
            case DIALOG_BG_ID: {
                inflaterBg = getLayoutInflater();
                layoutBg = inflaterBg.inflate(R.layout.layout_dialog_bg, null);
                gridViewBg = layoutBg.findViewById(R.id.gridViewBg);
                gridViewBg.setAdapter(new ImageAdapterBg(this));
                return new AlertDialog.Builder(this).setView(layoutBg).create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The grid dialog is kept between showings, so it is told of the latest list.
        if (id == DIALOG_BG_ID) {
            ((BaseAdapter) gridViewBg.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Opens the app's store page and thanks the user.
     */
    public void launchRateApp() {

        startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.velvoria.snapshare")));
        printToast(getString(R.string.thank_you));
    }

    /**
     * Restores blur_radius_backup (20 at start) as radius and seek bar position, then applies it.
     * setProgress reports fromUser false and fires no stop-tracking event, so the seek bar
     * listener does not start a second blur.
     */
    public void launchBlur() {
        seekBarBlur.setProgress(blur_radius_backup);
        blur_radius = blur_radius_backup;
        launchBlur(blur_radius_backup);
    }

    /**
     * Stores the radius in the blur_radius preference, turns the blurred background on and reloads
     * from the current processed file so makeBigBitmap redraws the square with it.
     */
    public void launchBlur(int radius) {
        blur_radius = radius;
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putInt("blur_radius", blur_radius);
        prefsEditor.commit();
        blurred_background = true;
        background_activated = true;

        sendTrackerEvent("filter", "blur_launch", "launch_blur", 1);
        launchReload(backup_proc_path);
    }

    /**
     * About dialog with share, rate and contact buttons; a rate failure is only logged, and
     * contact opens a chooser with a prefilled feedback mail.
     */
    public void launchAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about);

        builder.setMessage(Html.fromHtml("<br>" + getString(R.string.msg_about)));
        builder.setPositiveButton(R.string.share_app,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        launchShareApp();
                    }

                });
        builder.setNegativeButton(R.string.rate_app,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id=com.velvoria.snapshare"
                                    )));

                        } catch (Exception e) {
                            Log.i(TAG, "#### market not found 765");
                        }
                    }
                });
        builder.setNeutralButton(R.string.contact,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // send email
                        Intent iMail = new Intent(Intent.ACTION_SEND);
                        iMail.setType("message/rfc822");

                        iMail.putExtra(Intent.EXTRA_TEXT,
                                getString(R.string.msg_email_contact));
                        iMail.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{"feedback@mail.example"});
                        iMail.putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.feedback) + ":");

                        startActivity(Intent.createChooser(iMail,
                                getString(R.string.feedback)));
                    }
                });

        AlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * getActiveNetworkInfo returns null with no active network; the resulting NullPointerException
     * is caught and reported as offline.
     */
    public boolean isOnline() {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        if (cm != null) {
            try {
                connected = cm.getActiveNetworkInfo().isConnected();
            } catch (Exception e) {
                connected = false;
            }
        }
        return connected;
    }

    /**
     * Returns the MediaStore DATA path of uri, storing the column index in the column_index field.
     */
    public String getMediaPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    private String writeBitmap(Bitmap bm) {
        return writeBitmap(bm, "");
    }

    /**
     * Writes bm as JPEG at quality 100 and returns the path, also stored in complete_path. An
     * empty file_path picks a random name under utils.fdirMdpi with the extension of original_path
     * when longer than two characters, else "jpg", e.g. "shot.png" gives "img_512_8821.png"
     * holding JPEG data. With the saveExifData preference on (default), the source's EXIF tags are
     * copied to the new file.
     */
    private String writeBitmap(Bitmap bm, String file_path) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Random random = new Random();
        String ext = "";
        int dotIndex = original_path.lastIndexOf(".") + 1;
        if (dotIndex < original_path.length() && dotIndex > 0) {
            ext = original_path.substring(dotIndex, original_path.length());
        }
        boolean ext_ok = false;
        if (!ext.equals("") && ext.length() > 2) {
            ext_ok = true;
        }
        if (!ext_ok) {
            ext = "jpg";
        }
        // A non-empty file_path is written exactly as given.
        File outFile = new File(file_path);
        if (file_path.equals("")) {
            outFile = new File(utils.fdirMdpi, "/img_"
                    + String.valueOf(random.nextInt(10000)) + "_"
                    + String.valueOf(random.nextInt(10000)) + "." + ext);
        }
        try {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            outFile.createNewFile();
            FileOutputStream fileOut = new FileOutputStream(outFile);
            fileOut.write(bytes.toByteArray());
            fileOut.close();

            complete_path = outFile.toString();

            // for EXIF
            if (appPrefs.getBoolean("saveExifData", true)) {
                saveExifData(original_path, outFile.toString(), bm.getWidth(),
                        bm.getHeight());
            }
        } catch (Exception e) {
            Log.i(TAG, "#####err bm 899054");
        }

        // On failure, a null bitmap included, complete_path keeps its previous value. The caller
        // then gets the last file written successfully, or "" if there is none.
        return complete_path;
    }

    /**
     * Pads srcBmp into a square whose side is its longer side, over a fill chosen by preferences
     * and flags, and returns it, or null when srcBmp is null. Drawing order is colour, then
     * blurred copy or texture, then the photo, so later layers cover earlier ones.
     */
    Bitmap makeBigBitmap(Bitmap srcBmp, int height, int width) {
        Bitmap bigBmp = null;
        if (srcBmp != null) {
            try {
                int srcHeight = srcBmp.getHeight();
                int srcWidth = srcBmp.getWidth();
                int maxSize = srcHeight;

                if (srcHeight < srcWidth) {
                    maxSize = srcWidth;
                }
                bigBmp = Bitmap.createBitmap(maxSize, maxSize,
                        Bitmap.Config.ARGB_8888);
                Canvas cs = new Canvas(bigBmp);

                float left = 0;
                float top = 0;
                // For a portrait source the square's side is the height, and left centres the
                // photo horizontally: a 1500×2000 photo gets left (2000-1500)/2 = 250. The
                // subtraction and halving are integer, so an odd difference drops the half pixel,
                // e.g. 501 gives 250.
                if (srcHeight >= srcWidth) {
                    // calculate middle

                    left = (int) Math.floor((srcHeight - srcWidth) / 2);
                    top = 0;

                    if (activateImagePosition) {
                        activateImagePosition = false;
                        switch (iterImagePosition) {
                            case 0: {
                                left = 0;
                                break;
                            }
                            case 2: {
                                left = srcHeight - srcWidth;
                                break;
                            }

                            default:
                                break;
                        }
                    }

                } else {
                    // Landscape case, mirrored: a 2000×1500 photo gets top 250.
                    left = 0;

                    top = (int) Math.floor((srcWidth - srcHeight) / 2);

                    if (activateImagePosition) {
                        activateImagePosition = false;
                        switch (iterImagePosition) {
                            case 0: {
                                top = 0;
                                break;
                            }
                            case 2: {
                                top = srcWidth - srcHeight;
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }

                int bitmapL = (int) left;
                int bitmapT = (int) top;
                int bitmapR = (int) (left + srcWidth);
                int bitmapB = (int) (top + srcHeight);

                Rect srcRect = new Rect(bitmapL, bitmapT, bitmapR, bitmapB);

                // bgColor holds a colour string or "other"; with "other", bgColorOther is used, or
                // the photo's average colour when autoColor is on.
                String color_str = appPrefs.getString("bgColor", bgColorWhite);
                setLog("Color found:(" + color_str + ")");
                if (color_str.equals("other")) {
                    color_str = appPrefs.getString("bgColorOther", bgColorWhite);
                    boolean autoColor = appPrefs.getBoolean("autoColor", false);

                    if (autoColor) {
                        if (bmOriginal != null) {
                            int centerColor = getOnePixelFromBitmap(bmOriginal);
                            String strColor = String.format("#%08X",
                                    (0xFFFFFFFF & centerColor));
                            if (!strColor.equals(color_str))
                                if (!strColor.equals(""))
                                    color_str = strColor;
                        }
                    }
                }
                // An unparsable colour string throws here, and the outer catch then returns the
                // square with nothing drawn on it.
                cs.drawColor(Color.parseColor(color_str));

                // Auto blur forces a blurred background on each squaring, overriding a texture or
                // plain colour chosen before.
                boolean autoBlur = appPrefs.getBoolean("autoBlur", true);
                if (autoBlur) {
                    background_activated = true;
                    blurred_background = true;
                }

                try {
                    // This runs on the load task's background thread, so the blur range row
                    // changes visibility through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {


                            if (blurred_background) {
                                relativeLayoutRangeBlur
                                        .setVisibility(View.VISIBLE);
                            } else {
                                relativeLayoutRangeBlur
                                        .setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (background_activated) {
                    // Two passes: the first blurs bmOriginal stretched to scale times the square,
                    // the second blurs that result at the square's size, softening it further. The
                    // drawable's bounds then scale the result to exactly maxSize.
                    if (blurred_background) {
                        // blur
                        Bitmap bmBg_temp = blur(bmOriginal, maxSize, maxSize, blur_radius);
                        Bitmap bmBg = blur(bmBg_temp, maxSize, maxSize, blur_radius);

                        BitmapDrawable background = new BitmapDrawable(bmBg);
                        background.setBounds(0, 0, maxSize, maxSize);
                        background.draw(cs);

                    } else {

                        // The texture is decoded at full size in RGB_565 and tiled with REPEAT
                        // from the top-left corner across the square; with no texture path the
                        // colour shows.
                        BitmapFactory.Options textureOptions = new BitmapFactory.Options();
                        textureOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        textureOptions.inSampleSize = 1;
                        textureOptions.inTempStorage = new byte[8092];
                        String filepath = appPrefs.getString(
                                "filepath_bg_texture", "");
                        if (!filepath.equals("")) {
                            File fBg = new File(filepath);
                            FileInputStream texIn = new FileInputStream(fBg);
                            Bitmap bmBg = BitmapFactory.decodeStream(texIn, null,
                                    textureOptions);
                            texIn.close();
                            BitmapDrawable background = new BitmapDrawable(bmBg);
                            background.setBounds(0, 0, maxSize, maxSize);
                            background.setTileModeXY(Shader.TileMode.REPEAT,
                                    Shader.TileMode.REPEAT);
                            background.draw(cs);
                        }
                    }
                } else {
                    blurred_background = false;
                }
                // end check background

                cs.drawBitmap(srcBmp, left, top, null);
            } catch (Exception e) {
                Log.i(TAG, "####### unable to set image 4566:" + e.toString());
            }
        }
        return bigBmp;
    }// end makeBigBitmap

    /**
     * Returns the response stream only for HTTP 200; offline, any exception or another status
     * gives null, and a non-HTTP URL throws IOException. The content length is stored in
     * totalSizeTemp before the status is checked.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException {
        if (!isOnline()) {
            Log.i(TAG, "#####not online !");
            return null;
        }
        InputStream in = null;
        int response = -1;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try {

            HttpURLConnection httpConn = (HttpURLConnection) conn;

            // Set the connection timeout
            int timeout = 30000;
            // Only the connect phase is limited to 30 seconds; no read timeout is set.
            httpConn.setConnectTimeout(timeout);

            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestProperty("Accept-Encoding", "gzip");

            httpConn.setRequestProperty("User-Agent",
                    userAgent + " - AppStudio_Background Android - Commons-HttpClient/3.1");

            httpConn.setRequestProperty("Accept",
                    "application/octet-stream");
            httpConn.setRequestProperty("Content-Type",
                    "application/octet-stream");
            httpConn.setRequestProperty("Expect", "100-continue");

            httpConn.connect();
            totalSizeTemp = httpConn.getContentLength();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        } catch (Exception e) {
            Log.i(TAG, "#####connection error ....");
            return null;
        }
        return in;
    }

    /**
     * Decodes a texture from utils.fdirBackground at full size in RGB_565; returns null when
     * storage is unavailable, the file is missing or decoding fails. The grid calls it for each
     * bound cell on the main thread.
     */
    private Bitmap getThumbsBackground(String nomImg) {
        checkSD();
        Bitmap bmVignette = null;
        if (!mExternalStorageAvailable) {
            Log.i(TAG, "unavailable memory card");
        } else {
            File f = new File(utils.fdirBackground, "/" + nomImg);
            if (f.exists()) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inSampleSize = 1;
                    opts.inTempStorage = new byte[16384];
                    FileInputStream in = new FileInputStream(f);
                    bmVignette = BitmapFactory.decodeStream(in, null, opts);
                    in.close();
                } catch (Exception e) {
                    Log.i("Error reading file", e.toString());
                }
            }
        }
        return bmVignette;
    }

    /**
     * Copies a fixed list of EXIF tags from old_path to new_path when the source has them, sets
     * ImageLength and ImageWidth to the written bitmap's size, and saves. Returns false, after a
     * toast and a log line, when either file cannot be read or saving fails.
     */
    private boolean saveExifData(String old_path, String new_path,
                                 int img_width, int img_height) {
        boolean saved = true;
        try {
            oldexif = new ExifInterface(old_path);
            newexif = new ExifInterface(new_path);

            int build = Build.VERSION.SDK_INT;

            if (build >= Build.VERSION_CODES.HONEYCOMB) {
                setExifAttribute("FNumber");
                setExifAttribute("ExposureTime");
                setExifAttribute("ISOSpeedRatings");
            }
            if (build >= Build.VERSION_CODES.GINGERBREAD) {
                setExifAttribute("GPSAltitude");
                setExifAttribute("GPSAltitudeRef");
            }
            if (build >= Build.VERSION_CODES.FROYO) {
                setExifAttribute("FocalLength");
                setExifAttribute("GPSDateStamp");
                setExifAttribute("GPSProcessingMethod");
                setExifAttribute("GPSTimeStamp");
            }
            setExifAttribute("DateTime");
            setExifAttribute("Flash");
            setExifAttribute("GPSLatitude");
            setExifAttribute("GPSLatitude");
            setExifAttribute("GPSLatitudeRef");
            setExifAttribute("GPSLongitude");
            setExifAttribute("GPSLatitudeRef");

            // The size tags come from the bitmap, not the source, since the written image may be
            // scaled or padded relative to it.
            newexif.setAttribute("ImageLength", String.valueOf(img_height));
            newexif.setAttribute("ImageWidth", String.valueOf(img_width));

            setExifAttribute("GPSLatitudeRef");
            setExifAttribute("Make");
            setExifAttribute("Model");
            setExifAttribute("Orientation");
            setExifAttribute("WhiteBalance");
            setExifAttribute("FNumber");
            setExifAttribute("DateTime");
            setExifAttribute("ExposureTime");
            setExifAttribute("Flash");
            setExifAttribute("FocalLength");
            setExifAttribute("GPSAltitude");
            setExifAttribute("GPSAltitudeRef");
            setExifAttribute("GPSDateStamp");
            setExifAttribute("GPSLatitude");
            setExifAttribute("GPSLongitude");
            setExifAttribute("GPSLongitudeRef");
            setExifAttribute("GPSProcessingMethod");
            setExifAttribute("GPSTimeStamp");
            setExifAttribute("ISOSpeedRatings");
            setExifAttribute("Make");
            setExifAttribute("Model");
            setExifAttribute("Orientation");
            setExifAttribute("WhiteBalance");

            newexif.saveAttributes();
        } catch (final Exception e) {
            // writeBitmap also runs on the load task's thread, where no toast can be built.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            });
            Log.i(TAG, "######error - could not save Exif data 7652");
            saved = false;
        }
        return saved;
    }

    // copies one attribute from the old exif data to the new one, if present
    private void setExifAttribute(String param) {
        // Tags missing from the source are skipped, so the new file gets no empty values.
        if (oldexif != null && newexif != null
                && oldexif.getAttribute(param) != null) {
            newexif.setAttribute(param, oldexif.getAttribute(param));
        }
    }

    /**
     * Multiplies dp by densityDpi/160, e.g. 60 dp at 480 dpi gives 180 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Converts dp to whole pixels through the display metrics, truncating, e.g. 60 dp at density
     * 2.0 is 120 px; ImageAdapterBg sizes its cells with it.
     */
    private int getDip(int val) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                val, getResources().getDisplayMetrics());
    }

    /**
     * Shares a text message with the app's store link through a chooser.
     */
    private void launchShareApp() {
        String myText = getString(R.string.msg_share_app)
                + " - https://play.google.com/store/apps/details?id=com.velvoria.snapshare";
        Intent iShare = new Intent(Intent.ACTION_SEND);
        iShare.setType("text/*");
        iShare.putExtra("sms_body", myText);
        iShare.putExtra(Intent.EXTRA_TEXT, myText);
        iShare.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.subject_share_app));
        startActivity(Intent.createChooser(iShare,
                getString(R.string.share_app)));
    }

    /**
     * Mounted gives both flags true, mounted read-only gives readable but not writable, anything
     * else gives both false. Returns the shared static array, so a later call changes what earlier
     * callers hold.
     */
    private boolean[] checkSD() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        sdAvailable[0] = mExternalStorageAvailable;
        sdAvailable[1] = mExternalStorageWriteable;
        return sdAvailable;
    }

    /**
     * Overwrites the file. Returns false when writing fails; the error is logged.
     */
    private boolean writeData(String filepath, String data) {
        FileOutputStream out = null;
        try {
            File f = new File(filepath);
            // false means the file is truncated rather than appended to.
            out = new FileOutputStream(f, false);
            OutputStreamWriter osw = new OutputStreamWriter(out);
            osw.write(data);
            osw.flush();
            osw.close();
        } catch (Exception e) {
            Log.i(TAG, "Write data error 83498:" + e.toString());
            // The writer may not exist when the error occurred, so the underlying stream is closed
            // directly.
            try {
                if (out != null)
                    out.close();
            } catch (IOException e2) {
            }
            return false;
        }
        return true;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links: with base /d, an entry
     * "../x" becomes /x and fails. The added separator keeps a sibling such as /d2 from matching
     * /d.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Deletes only direct children; File.delete fails on a non-empty subdirectory, which then
     * stays.
     */
    private void deleteFiles(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void copyToClipBoard(String str) {
        copyToClipBoard(str, getString(R.string.app_name));
    }

    /**
     * Below Honeycomb the older text clipboard service is used; later versions store a plain-text
     * clip under label.
     */
    @SuppressLint("NewApi")
    private void copyToClipBoard(String str, String label) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(str);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, str);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Back shows a quit dialog instead of closing; other keys keep default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Html.fromHtml("<font color='#A4A4A4'>"
                    + getString(R.string.msg_quit)));
            builder.setPositiveButton(R.string.quit,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            builder.setNeutralButton(R.string.other_apps,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio&hl=en")));
                            } catch (Exception e) {
                                Log.i(TAG, "####### market not found");
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            // the dialog decides whether the activity quits
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // scales the bitmap down to one pixel to get its average color
    private int getOnePixelFromBitmap(Bitmap b) {
        // filter true makes the scaling blend the source pixels instead of picking one.
        Bitmap onePixBitmap = Bitmap.createScaledBitmap(b, 1, 1, true);
        return onePixBitmap.getPixel(0, 0);
    }

    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Builds a timestamped IMG_ .jpg or VID_ .mp4 file in the public Pictures folder under the app
     * name, creating the folder if needed; returns null when it cannot be created or type is
     * neither media constant. The file itself is not created.
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.app_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.i(TAG, "#####failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Downloads the texture archive to utils.fdirTemp, unpacks it under utils.fdirApp with
     * progress in kilobytes, deletes the archive and then starts loadBackgroundTask to list and
     * show the textures. The result is -1 when offline, when no stream comes back or on an
     * exception, else 0.
     */
    private class dlBgTask extends AsyncTask<String, Integer, Long> {
        private File fzipBg = null;
        private File fDest = null;

        protected Long doInBackground(String... names) {
            if (!isOnline()) {
                return (long) -1;
            }
            long result;
            try {
                fzipBg = new File(utils.fdirTemp, "/background.zip");
                long bytesCopied = 0;
                InputStream inputStream = OpenHttpConnection("http://downloads.example/api/data/archives/background.zip");

                if (inputStream == null) {
                    return (long) -1;
                }
                FileOutputStream out = new FileOutputStream(fzipBg);
                // The maximum is in kilobytes, e.g. 5,242,880 bytes give 5120; an unknown length
                // of -1 gives 0.
                progressDialogData.setMax((int) ((float) totalSizeTemp / 1024));

                int bufferLength = 0;
                byte[] buffer1 = new byte[4096];
                while ((bufferLength = inputStream.read(buffer1)) > 0) {
                    out.write(buffer1, 0, bufferLength);
                    bytesCopied += bufferLength;
                    // publishProgress hands the count to onProgressUpdate on the main thread.
                    publishProgress((int) ((float) bytesCopied / 1024));
                }
                try {
                    out.flush();
                    out.close();
                    inputStream.close();
                } catch (Exception e1) {
                    Log.i(TAG, "############## asynctask error arch");
                }

                // unzip archive
                String src = fzipBg.toString();
                String dest = utils.fdirApp.toString();
                try {
                    FileInputStream fis = new FileInputStream(src);
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                            fis));
                    ZipEntry ze;

                    // For a FileInputStream on a fresh file, available() is about the archive's
                    // size, used as the new maximum while progress counts unpacked bytes.
                    int totalSize1 = fis.available();
                    bytesCopied = 0;
                    progressDialogData.setMax((int) ((float) totalSize1 / 1024));
                    while ((ze = zis.getNextEntry()) != null) {

                        boolean launchUnzipFile = true;

                        String zeName = ze.getName();

                        File entryFile = new File(dest + "/" + zeName);
                        // Entries whose canonical target leaves dest, such as names starting with
                        // "../", are skipped.
                        if (!isInsideDirectory(new File(dest), entryFile)) {
                            continue;
                        }
                        fDest = entryFile;

                        // Bytes of an existing file are counted before it is overwritten.
                        if (fDest.exists()) {
                            if (!fDest.isDirectory())
                                bytesCopied += fDest.length();
                        }

                        if (launchUnzipFile) {
                            if (ze.isDirectory()) {
                                fDest.mkdirs();
                            } else {

                                byte[] buffer = new byte[4096];

                                // FileOutputStream truncates an existing file. If the entry's
                                // parent folder does not exist it throws FileNotFoundException,
                                // which the inner catch logs; the remaining entries are not
                                // unpacked and the result is still 0.
                                FileOutputStream fout = new FileOutputStream(fDest);
                                BufferedOutputStream bufout = new BufferedOutputStream(
                                        fout, buffer.length);

                                int count = 0;
                                while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                                    bufout.write(buffer, 0, count);
                                    bytesCopied += count;
                                    publishProgress((int) ((float) bytesCopied / 1024));
                                }

                                bufout.flush();
                                bufout.close();
                            }
                        }
                    }
                    zis.close();

                } catch (FileNotFoundException e1) {
                    Log.i(TAG,
                            "############### errr filenotfound init thumbnails files 8765");
                }
                result = 0;
            } catch (Exception e) {
                setLog("####################### Error dl archive 879:"
                        + e.toString());
                result = -1;
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
            progressDialogData.setProgress(progress[0]);
        }

        protected void onPreExecute() {
            showDialog(DIALOG_DL_PROGRESS_ID);
            showDialog(DIALOG_DL_PROGRESS_DATA_ID);
        }

        /**
         * Closes both dialogs and removes the downloaded archive; on success the listing task
         * starts.
         */
        protected void onPostExecute(Long result) {

            progressDialog.dismiss();
            progressDialogData.dismiss();

            if (fzipBg != null) {
                if (fzipBg.exists())
                    fzipBg.delete();
            }
            if (result != -1) {
                if (fDest != null)
                    fDest.renameTo(utils.fdirBackground);
                new loadBackgroundTask().execute("");

            }

        }
    }

    /**
     * Empties the working folders (files directly inside the mdpi, ldpi, temp and explore folders
     * of utils) in the background, with the spinner shown meanwhile; any exception is ignored.
     */
    private class setDeleteData extends AsyncTask<String, Integer, Long> {

        protected Long doInBackground(String... name_imgs) {
            long result = 0;
            try {

                if (utils.fdirMdpi.exists()) {
                    deleteFiles(utils.fdirMdpi);
                }
                if (utils.fdirLdpi.exists()) {
                    deleteFiles(utils.fdirLdpi);
                }
                if (utils.fdirTemp.exists()) {
                    deleteFiles(utils.fdirTemp);
                }
                if (utils.fdirExplore.exists()) {
                    deleteFiles(utils.fdirExplore);
                }
            } catch (Exception e) {

            }
            return result;

        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPreExecute() {
            progressBarData.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Long result) {

            progressBarData.setVisibility(View.GONE);

        }
    }

    private class loadBackgroundTask extends AsyncTask<String, Integer, Long> {
        private boolean progressOk = false;
        private List<String> list_background_name_temp = null;

        /**
         * Lists .jpg and .png files in utils.fdirBackground, sorted by name; -1 when storage was
         * unavailable or the listing failed.
         */
        protected Long doInBackground(String... names) {
            long result;

            // This is the value from the last checkSD call, made when the app's folders were set
            // up; storage is not rechecked here.
            if (!utils.mExternalStorageAvailable) {
                result = -1;
            } else {
                String name_files[] = utils.fdirBackground.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".jpg")
                                || filename.endsWith(".png");
                    }
                });

                if (name_files != null) {
                    Arrays.sort(name_files);

                    // Arrays.asList gives a fixed-size view of the array; it reaches the adapter
                    // only in onPostExecute, on the main thread.
                    list_background_name_temp = Arrays.asList(name_files);
                    result = 0;
                } else {
                    Log.i(TAG,
                            "############## list file null ...");
                    result = -1;
                }
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * The progress dialog shown in onPreExecute is dismissed only if that step completed. On
         * failure an error toast appears, but the grid still opens with the previous list.
         */
        protected void onPostExecute(Long result) {
            if (progressOk) {
                try {
                    dismissDialog(DIALOG_DL_PROGRESS_ID);
                } catch (Exception e3) {

                }
            }
            if (result == -1) {
                printToast(getString(R.string.error));
                try {
                    setLog("end bgtask 1");
                    showDialog(DIALOG_BG_ID);
                    setLog("end bgtask 2");
                } catch (Exception e2) {

                }

            } else {
                setLog("end bgtask 3");

                list_background_name = list_background_name_temp;

                showDialog(DIALOG_BG_ID);

                setLog("end bgtask 4");
            }
        }

        protected void onPreExecute() {

            try {
                showDialog(DIALOG_DL_PROGRESS_ID);
            } catch (Exception e) {
                Log.i(TAG, "### Err 5432");
            }

            progressOk = true;
        }
    }

    /**
     * Grid adapter for the texture dialog: 60 dp cells with a thumbnail and a seven-character
     * label. Tapping a cell stores the texture path, name and position, switches to a tiled
     * background without blur, reloads from the current processed file and closes the dialog.
     */
    public class ImageAdapterBg extends BaseAdapter {
        private Context context;
        private int px;

        public ImageAdapterBg(Context c) {
            context = c;

            px = getDip(60);

        }

        @Override
        public int getCount() {
            int nb = 0;
            if (list_background_name != null) {
                nb = list_background_name.size();
            }
            return nb;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position only.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            View cv = convertView;
            ViewHolderAppInfo holder;

            // A recycled cell keeps its holder in the tag; only new cells are inflated and styled.
            if (cv == null) {

                cv = getLayoutInflater().inflate(
                        R.layout.layout_data_image, parent,
                        false);
                holder = new ViewHolderAppInfo();

                holder.layout = cv
                        .findViewById(R.id.relativeLayoutImage);

                holder.imgTitre = cv.findViewById(R.id.imgTitreRes);

                holder.txtLabel = cv.findViewById(R.id.txtLabel);

                RelativeLayout.LayoutParams paramsImgTextLabel = new RelativeLayout.LayoutParams(
                        px, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsImgTextLabel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsImgTextLabel.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.txtLabel.setVisibility(View.VISIBLE);
                holder.txtLabel.setLayoutParams(paramsImgTextLabel);
                holder.txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                holder.txtLabel.setGravity(Gravity.CENTER);

                holder.imgTitre.setLayoutParams(new RelativeLayout.LayoutParams(
                        px, px));

                cv.setTag(holder);
            } else {

                holder = (ViewHolderAppInfo) cv.getTag();
            }

            // The thumbnail is decoded on the main thread each time the cell is bound.
            String name_img = list_background_name.get(position);
            Bitmap bmVignette = getThumbsBackground(name_img);
            if (bmVignette != null) {
                holder.imgTitre.setImageBitmap(bmVignette);
            } else {
                holder.imgTitre.setImageResource(getResources().getIdentifier(
                        "icon_unavailable", "drawable", "com.velvoria.snapshare"));
            }
            String nom = name_img;
            // Labels keep the first seven characters, e.g. "sunset_01.jpg" shows "sunset_".
            if (name_img.length() > 7) {
                nom = name_img.substring(0, 7);
            }
            holder.txtLabel.setText(nom);
            cv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Feedback animation from 110% back to normal size over 300 ms.
                    ScaleAnimation scale = new ScaleAnimation(1.1f, 1f, 1.1f, 1f);
                    scale.setDuration(300);
                    scale.setFillAfter(false);
                    scale.setInterpolator(new AccelerateDecelerateInterpolator());
                    v.startAnimation(scale);

                    // The list may be older than the folder, so the file is checked before it is
                    // used.
                    File f = new File(utils.fdirBackground, "/"
                            + list_background_name.get(position));
                    try {
                        if (!f.exists()) {
                            printToast(getString(R.string.error));
                        } else {
                            String nom_img = list_background_name.get(position);
                            SharedPreferences.Editor prefsEditor = appPrefs
                                    .edit();
                            prefsEditor.putString("filepath_bg_texture",
                                    f.toString());
                            prefsEditor.putString("name_bg_texture", nom_img);
                            prefsEditor.putInt("bg_position", position);
                            prefsEditor.commit();
                            background_activated = true;
                            blurred_background = false;
                            sendTrackerEvent("filter", "texture",
                                    "texture_applied", 1);

                            launchReload(backup_proc_path);

                            dismissDialog(DIALOG_BG_ID);
                            printToast(getString(R.string.done));
                        }
                    } catch (Exception e) {
                        setLog("##### image error...:" + e.toString());
                        printToast(getString(R.string.error));
                    }

                }
            });

            cv.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Consumes long presses so they do not turn into a click.
                    return true;
                }
            });
            return cv;
        }
    }

    /**
     * Loads, edits and squares one image off the main thread. names[0] is the image recorded as
     * original; names[1], when non-empty, is the file decoded instead, otherwise a fresh load
     * resets the chain. The background step decodes at a display-fitted sample, applies at most
     * one pending filter, then edit, then reflection, recording each in list_processes, squares
     * the result, shows it and writes it. onPostExecute handles camera orientation, auto-share and
     * errors.
     */
    private class setLoadImageTask extends AsyncTask<String, Integer, Long> {
        private Bitmap bmSquare = null;
        private String temp_path = "";
        private String time_label = "square";
        private long time_start = 0, time_end = 0;

        /**
         * Results of doInBackground: 0 done, -1 processing failed, -2 file missing.
         */
        private int DATA_OK = 0;
        private int DATA_PROBLEM = -1;
        private int DATA_NOT_FOUND = -2;
        private boolean processing_data = false;
        private boolean bitmap_changed = false;
        private boolean filter_photo_activated = false;

        @Override
        protected Long doInBackground(String... names) {

            // Stays DATA_PROBLEM unless a square is produced.
            long result = DATA_PROBLEM;
            String imPath = names[0];
            temp_path = names[1];
            String w_path = imPath;
            Bitmap bm = null;

            save_reflection_ready = false;
            // A processing load decodes the given file and keeps the current imgOp so its pending
            // operation is applied.
            if (!temp_path.equals("")) {
                w_path = temp_path;
                processing_data = true;
                time_label = "processing_data";
                setLog("############### temp_path:" + temp_path);
            } else {

                // On a fresh load, the current processing path, or the image being loaded if there
                // is none, is saved as backup_proc_path_source. initRotate later reads it as the
                // file to rotate.
                toggle_reflection = true;
                String to_add = backup_proc_path;
                if (to_add.equals("")) {
                    to_add = imPath;
                }
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putString("backup_proc_path_source", to_add);
                editor.commit();

                backup_proc_path = to_add;

                setLog("############### proc_source saved to add=>" + to_add);
                setLog("############### proc_source saved=>" + backup_proc_path);

                // A fresh load discards any record a menu had started; since the new record has
                // ID_PROCESS -1, the check below always runs here.
                imgOp = new dataEditor();

                imgOp.DATA_IMAGE = original_path;
                imgOp.DATA_IMAGE_PROCESS = original_path;
                boolean quickFilterActivated = false;
                if (imgOp.ID_PROCESS != ID_PROCESS_FILTER) {

                    quickFilterActivated = appPrefs.getBoolean("quickFilter",
                            true);

                    int pos = appPrefs.getInt("quickFilterPosition", -1);
                    // Position 0, the unfiltered image, is never restored; any other stored
                    // position is reapplied on each fresh load while quickFilter is on.
                    if (pos > 0) {
                        position_filter_photo = pos;
                    }
                }
                // With quickFilter off, any pending filter is cancelled for fresh loads.
                if (!quickFilterActivated)
                    position_filter_photo = -1;
            }

            // From here backup_proc_path names the decoded file until an operation writes a new
            // one.
            backup_proc_path = w_path;
            setLog("############### backup_proc_path =>  :" + w_path);

            if (!(new File(w_path).exists())) {
                result = DATA_NOT_FOUND;
            } else {

                // Same sampling as getBitmapFromFile: e.g. a 3264 px image on a 720-wide display
                // gives 4.53 and inSampleSize 2^2 = 4.
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmapOptions.inDither = true;
                BitmapFactory.decodeFile(w_path, bitmapOptions);

                int imgWidth = bitmapOptions.outWidth;
                int imgHeight = bitmapOptions.outHeight;

                Display display = getWindowManager().getDefaultDisplay();
                int displayWidth = display.getWidth();
                int displayHeight = display.getHeight();
                setLog("device size BEFORE (wxh):" + displayWidth + "/"
                        + displayHeight);

                int low_device_offset = 0;
                if (displayHeight < 500)
                    displayHeight = 480;
                if (displayWidth < 350)
                    displayWidth = 320;
                if ((displayHeight == 480) && (displayWidth == 320)) {
                    low_device_offset = 1;
                }
                setLog("device size AFTER (wxh -lowdeviceoffset):" + displayWidth
                        + "/" + displayHeight + "-" + low_device_offset);

                float sampleSize1 = ((1f * bitmapOptions.outWidth) / displayWidth);
                float sampleSize2 = ((1f * bitmapOptions.outHeight) / displayHeight);
                float sampleSize = sampleSize2;
                if (sampleSize2 < sampleSize1)
                    sampleSize = sampleSize1;
                int sampleValue = (int) sampleSize;
                setLog("sample size w=> ratioo/h=>ratio BEFORE:" + imgWidth
                        + "=>" + sampleSize1 + "|" + imgHeight + "=>"
                        + sampleSize2 + "##=>" + sampleValue);

                int max_dim_img = (imgHeight > imgWidth) ? imgHeight : imgWidth;
                int max_dim_device = (displayWidth > displayHeight) ? displayWidth
                        : displayHeight;
                int min_dim_device = (displayWidth > displayHeight) ? displayHeight
                        : displayWidth;
                // Uses the longer image side over the shorter display side; the earlier width and
                // height ratios only reach the log.
                sampleSize = max_dim_img / ((float) min_dim_device);
                sampleValue = (int) sampleSize;
                setLog("max dim img/device#samplesize AFTER:" + max_dim_img
                        + "/" + max_dim_device + "#" + sampleSize);

                if (sampleValue > 1) {
                    bitmapOptions.inSampleSize = (int) Math.pow(
                            2,
                            (int) (Math.floor(Math.log(sampleSize)
                                    / Math.log(2)) + low_device_offset));
                }
                setLog("FINAL samplesize:" + bitmapOptions.inSampleSize);

                if (bitmapOptions.inSampleSize > 1) {
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(w_path, bitmapOptions);
                    imgWidth = bitmapOptions.outWidth;
                    imgHeight = bitmapOptions.outHeight;
                }
                bitmapOptions.inJustDecodeBounds = false;
                setLog("FINAL size wxh:" + imgWidth + "/" + imgHeight);
                bm = BitmapFactory.decodeFile(w_path, bitmapOptions);

                // Stores the recorded image, not the processed file.
                SharedPreferences.Editor prefsEditor = appPrefs.edit();
                prefsEditor.putString("last_image_path", imPath);
                prefsEditor.commit();
                setLog("############### last_image_path =>  :" + imPath);

                // check here backup processing data
                setLog("backup_proc_path BEFORE=>:" + backup_proc_path);
                dataEditor lastOp = new dataEditor();
                setLog("=>BEFORE lastOp:" + lastOp.toString());
                setLog("=>BEFORE imgOp:" + imgOp.toString());
                // If the pending operation has the same type as the newest history entry, is not a
                // flip and this is a processing load, it restarts from that entry's input. E.g. a
                // filter made B from A; choosing another filter passes B, but the new one is
                // applied to A, so filters replace each other instead of stacking, and turns apply
                // the accumulated angle from the same start.
                if (list_processes.size() > 0) {
                    lastOp = list_processes.get(list_processes
                            .size() - 1);
                    setLog("=>lastOp:" + lastOp.toString());
                    setLog("=>imgOp:" + imgOp.toString());

                    if (imgOp.ID_PROCESS != -1) {
                        if (lastOp.ID_PROCESS == imgOp.ID_PROCESS) {
                            if (position_edit_photo != EDIT_PHOTO_FLIPPING) {
                                if (processing_data) {
                                    backup_proc_path = lastOp.DATA_IMAGE;
                                }
                            }
                            setLog("==>same process");
                        }
                    }
                }
                // The operation starts from backup_proc_path; the filter and edit steps decode
                // this path again.
                imgOp.DATA_IMAGE_PROCESS = backup_proc_path;
                imgOp.DATA_IMAGE = backup_proc_path;

                setLog("list processes:"
                        + String.valueOf(list_processes.size()) + ":"
                        + imgOp.toString());

                setLog("backup_proc_path AFTER=>:" + backup_proc_path);
                // Any load that is not a turn resets the angle and flip count, so the next turn
                // counts from 0 again.
                if (imgOp.ID_PROCESS != ID_PROCESS_ROTATION) {
                    iter_angle = 0;
                    countFlip = 0;
                }

                // The filter step; it also clears comingFromQuickFilter.
                if (position_filter_photo != -1) {
                    comingFromQuickFilter = false;

                    setLog("filter-wpath:" + w_path);
                    setLog("filter-backup_proc_path:" + backup_proc_path);
                    // for processing data
                    String img_path_proc = imgOp.DATA_IMAGE;
                    if (img_path_proc.equals(""))
                        img_path_proc = w_path;

                    // Position 0 re-encodes the source unchanged and makes it the new processed
                    // file.
                    if (position_filter_photo == 0) {
                        // bitmapOptions still holds the sample size computed for w_path, reused
                        // for this file.
                        bm = BitmapFactory.decodeFile(img_path_proc, bitmapOptions);
                        backup_proc_path = writeBitmap(bm);
                        SharedPreferences.Editor prefsEditor_proc = appPrefs
                                .edit();
                        prefsEditor_proc.putString("backup_proc_path_source",
                                backup_proc_path);
                        prefsEditor_proc.commit();
                    }
                    else {
                        Bitmap bmSource = BitmapFactory.decodeFile(
                                img_path_proc, bitmapOptions);
                        try {
                            // On an exception the unfiltered source is kept, after an error toast.
                            bm = PhotoProcessing.filterPhoto(bmSource,
                                    position_filter_photo);
                        } catch (Exception e) {
                            // The task runs off the main thread, where no toast can be built.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    printToast(getString(R.string.error_occurred_processing));
                                }
                            });
                            bm = bmSource;
                        }
                        backup_proc_path = writeBitmap(bm);
                        SharedPreferences.Editor prefsEditor_proc = appPrefs
                                .edit();
                        prefsEditor_proc.putString("backup_proc_path_source",
                                backup_proc_path);
                        prefsEditor_proc.commit();

                        toggle_reflection = true;
                    }

                    position_filter_photo = -1;
                    filter_photo_activated = true;
                    imgOp.DATA_IMAGE_PROCESS = backup_proc_path;
                    // The record is appended and replaced, so the edit step below starts from
                    // w_path unless it gets its own record.
                    list_processes.add(imgOp);
                    imgOp = new dataEditor();
                } // position_filter_photo

                // The turn or flip step, decoding the record's input file, or w_path when there is
                // none.
                if (position_edit_photo != -1) {

                    comingFromRotation = false;
                    String img_path_proc = imgOp.DATA_IMAGE;
                    if (img_path_proc.equals(""))
                        img_path_proc = w_path;

                    setLog("rotate-wpath:" + w_path);
                    setLog("rotate-img_path_proc:" + img_path_proc);
                    setLog("rotate-backup_proc_path:" + backup_proc_path);
                    boolean flipOk = false;
                    if (position_edit_photo == EDIT_PHOTO_FLIPPING) {
                        if (countFlip % 2 == 0) {
                            flipOk = true;
                        }
                        countFlip++;

                    }
                    bm = BitmapFactory.decodeFile(img_path_proc, bitmapOptions);
                    if (iter_angle == 360) {

                    } else {
                        if (position_edit_photo == EDIT_PHOTO_FLIPPING) {
                            setLog("###############flip : " + flipOk + " =>"
                                    + backup_proc_path);
                            flipOk = true;
                            if (flipOk) {
                                bm = PhotoProcessing.applyEditAction(bm,
                                        position_edit_photo, iter_angle);
                                iter_angle = 0;
                            }
                        } else {
                            // applyEditAction gets the action and the accumulated angle; after a
                            // flip the angle restarts at 0.
                            bm = PhotoProcessing.applyEditAction(bm,
                                    position_edit_photo, iter_angle);
                        }
                    }
                    backup_proc_path = writeBitmap(bm);
                    setLog("BACKUP EDIT_PHOTO backup_proc_path=>"
                            + backup_proc_path);
                    SharedPreferences.Editor prefsEditor_proc = appPrefs.edit();
                    prefsEditor_proc.putString("backup_proc_path_source",
                            backup_proc_path);
                    prefsEditor_proc.commit();

                    toggle_reflection = true;
                    imgOp.DATA_IMAGE_PROCESS = backup_proc_path;
                    // A flip's record names its output as input too; flips are excluded from the
                    // restart rule above in any case.
                    if (position_edit_photo == EDIT_PHOTO_FLIPPING) {
                        imgOp.DATA_IMAGE = backup_proc_path;
                        setLog("BACKUP FLIPPING =>" + imgOp.toString());
                    }

                    setLog("BACKUP EDIT_PHOTO =>" + imgOp.toString());
                    list_processes.add(imgOp);
                    imgOp = new dataEditor();
                    position_edit_photo = -1;
                }

                // reflection
                if (add_reflection) {
                    // Reflection example for an 800×1000 bitmap: the bottom 250 rows are flipped
                    // vertically, the result is 800×1250 in RGB_565, the photo fills rows 0–999, a
                    // one-row rectangle is drawn at row 1000 with a default Paint, which is black,
                    // and the reflection starts at row 1001, so its last row falls outside the
                    // bitmap.
                    if (bm != null) {
                        add_reflection = false;
                        int width = bm.getWidth();
                        int height = bm.getHeight();

                        // This will not scale but will flip on the Y axis
                        Matrix matrix = new Matrix();

                        // Create a Bitmap with the flip matrix applied to it.
                        // We only want the bottom quarter of the image
                        matrix.preScale(1, -1);
                        Bitmap reflectionImage = Bitmap.createBitmap(bm, 0,
                                height * 3 / 4, width, height / 4, matrix, false);

                        // Create a new bitmap with same width but taller to
                        // fit reflection
                        Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
                                (height + height / 4), Bitmap.Config.RGB_565);
                        // Create a new Canvas with the bitmap that's big
                        // enough for
                        // the image plus gap plus reflection
                        Canvas canvas = new Canvas(bitmapWithReflection);
                        // Draw in the original image
                        canvas.drawBitmap(bm, 0, 0, null);
                        // Draw in the gap
                        Paint deafaultPaint = new Paint();

                        canvas.drawRect(0, height, width, height + 1,
                                deafaultPaint);
                        // Draw in the reflection

                        canvas.drawBitmap(reflectionImage, 0, height + 1, null);
                        // Create a shader that is a linear gradient that
                        // covers
                        // the reflection
                        Paint paint = new Paint();
                        // Both gradient colours are the same value, so every reflection row gets
                        // the same treatment from the DST_IN draw below.
                        LinearGradient shader = new LinearGradient(0,
                                bm.getHeight(), 0, bitmapWithReflection.getHeight() + 1,
                                0x70ffffff, 0x70ffffff, Shader.TileMode.CLAMP);
                        // Set the paint to use this shader (linear gradient)
                        paint.setShader(shader);
                        // Set the Transfer mode to be porter duff and
                        // destination
                        // in
                        paint.setXfermode(new PorterDuffXfermode(
                                PorterDuff.Mode.DST_IN));
                        // Draw a rectangle using the paint with our linear
                        // gradient
                        canvas.drawRect(0, height, width,
                                bitmapWithReflection.getHeight() + 1, paint);
                        // The reflected bitmap replaces bm, so the square and bmOriginal include
                        // it.
                        bm = bitmapWithReflection;

                        backup_proc_path = writeBitmap(bm);
                        SharedPreferences.Editor prefsEditor_proc = appPrefs
                                .edit();
                        prefsEditor_proc.putString("backup_proc_path_source",
                                backup_proc_path);
                        prefsEditor_proc.commit();

                        previous_path = w_path;
                        bitmap_changed = true;
                        save_reflection_ready = true;

                        setLog("############### reflection added");
                        list_processes.add(imgOp);
                        imgOp = new dataEditor();
                    }
                }

                // original_path changes only here, after processing, and is kept in the preference
                // that launchReload reads.
                original_path = imPath;
                SharedPreferences.Editor prefsEditor1 = appPrefs
                        .edit();
                prefsEditor1.putString("original_path", original_path);
                prefsEditor1.commit();

                setLog("###############added b0 original path: "
                        + original_path);
                // Set before squaring because makeBigBitmap blurs and samples bmOriginal for this
                // same render.
                bmOriginal = bm;
                setLog("###############added b0 ok");
                // With noSquare on, the photo is shown and written without padding.
                boolean sqrPref = appPrefs.getBoolean("noSquare", false);
                if (!sqrPref) {

                    bmSquare = makeBigBitmap(bm, imgHeight, imgWidth);
                    setLog("###############added no square");
                } else {
                    bmSquare = bm;
                    setLog("###############added ...general");
                }
                bmBackup = bm;

                if (bmSquare != null) {
                    // publishProgress shows the square before writing; writeBitmap then sets
                    // complete_path, the file launchShare sends.
                    publishProgress(0);
                    writeBitmap(bmSquare);
                    setLog("############### bitmap written");
                    result = DATA_OK;
                } else {
                    result = DATA_PROBLEM;
                    setLog("############### DATA_PROBLEM : bmSquare null");
                }
                // A fresh record so the next load does not reuse this one.
                imgOp = new dataEditor();
                dataEditor lastOp_final = new dataEditor();
                if (list_processes.size() > 0) {

                    lastOp_final = list_processes.get(list_processes
                            .size() - 1);
                }
                setLog("=>final lastOp_final:("
                        + String.valueOf(list_processes.size()) + ")"
                        + lastOp_final.toString());
                setLog("=>final lastOp:" + lastOp.toString());
                setLog("=>final imgOp:" + imgOp.toString());

            } // end check file exists

            return result;
        }

        protected void onProgressUpdate(Integer... progress) {

            // Runs on the main thread, the only place the displayed image is set.
            imgBg.setImageBitmap(bmSquare);
        }

        /**
         * Hides the spinner, then acts only on DATA_OK: a camera shot may be re-rendered turned
         * and shared; other loads may share for another app's image or after a deferred turn, and
         * record the processed file. Failures show a toast.
         */
        protected void onPostExecute(Long result) {
            progressBarData.setVisibility(View.GONE);
            time_end = System.currentTimeMillis();
            if (result == DATA_OK) {
                if (comingFromCamera) {
                    comingFromCamera = false;

                    try {
                        ExifInterface exif = new ExifInterface(
                                getPathFromUri(Uri.fromFile(fileStrCamera)));
                        // The orientation is read from the captured file, which is what the load
                        // decoded, since the camera branch passes no procPath.
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        // Only these three values re-render the shot through initRotate, which
                        // queues another load; since comingFromCamera was just cleared, that load
                        // takes the ordinary branch and shares via shareAfterRotation. Mirrored
                        // orientations are left as decoded.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                initRotate(270);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                initRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                initRotate(90);
                                break;
                        }
                        boolean launchSharingInstantly = appPrefs
                                .getBoolean("launchSharingInstantly",
                                        true);
                        // Auto-share is on by default, both for camera shots and for images
                        // received from other apps. A turned shot is shared by the load that
                        // initRotate queued, so the turned square is sent.
                        if (launchSharingInstantly) {
                            shareAfterRotation = orientation == ExifInterface.ORIENTATION_ROTATE_270
                                    || orientation == ExifInterface.ORIENTATION_ROTATE_180
                                    || orientation == ExifInterface.ORIENTATION_ROTATE_90;
                            if (!shareAfterRotation)
                                launchShare();
                        }
                    } catch (Exception e5) {
                        Log.i(TAG, "###error while retrieving exif data:"
                                + e5.toString());
                    }
                } else {
                    // A fresh load resets the turn angle.
                    if (temp_path.equals("")) {
                        iter_angle = 0;
                    } // end if temp_path 2
                    // comingFromIntent stays true until the share returns, so every successful
                    // load before that, edits and background changes included, starts a share when
                    // launchSharingInstantly is on.
                    if (comingFromIntent) {
                        sendTrackerEvent("share", "intent", "coming_from_intent",
                                1);
                        // auto_share
                        boolean launchSharingInstantly = appPrefs
                                .getBoolean("launchSharingInstantly",
                                        true);
                        if (launchSharingInstantly) {
                            launchShare();
                        }
                    }
                    else {
                        // Sends the turned render queued by the camera branch.
                        if (shareAfterRotation) {
                            shareAfterRotation = false;
                            launchShare();
                        }
                        // Saves the newest processed file as backup_proc_path_source, which
                        // initRotate reads as its source.
                        if (bitmap_changed || bitmap_changed_global) {
                            bitmap_changed_global = false;

                            SharedPreferences.Editor editor = appPrefs.edit();
                            editor.putString("backup_proc_path_source", backup_proc_path);
                            editor.commit();

                        }
                    } // end !comingFromIntent
                } // else comingFromCamera
            } // end if result == data_ok
            else {
                // DATA_PROBLEM also covers a decode that produced no bitmap, since makeBigBitmap
                // returns null for a null source and noSquare passes the null on.
                if (result == DATA_NOT_FOUND) {
                    setLog("############### DATA_NOT_FOUND");
                    printToast(getString(R.string.data_not_found));
                }
                if (result == DATA_PROBLEM) {
                    printToast(getString(R.string.error));
                }

            }
        }

        /**
         * The spinner stays visible until onPostExecute hides it.
         */
        protected void onPreExecute() {

            progressBarData.setVisibility(View.VISIBLE);
            time_start = System.currentTimeMillis();
        }
    }

}
