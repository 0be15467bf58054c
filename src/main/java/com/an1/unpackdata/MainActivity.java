/*
 * Downloads, unpacks and launches game data from one full-screen activity, keeping its progress in
 * private shared preferences so an interrupted install can resume. onCreate compares the stored
 * and installed version codes to flag an update, then asks for an edition or calls proceed.
 * Preparation loads a native library, gets the manifest address from the native method and fetches
 * the JSON manifest, then launches, keeps old data or asks to download. A worker thread fetches
 * each archive with resumable ranged requests, extracts it under files/game and records it, then
 * writes a marker. Launching sets bin files executable, writes mod-list.json and starts the
 * launcher activity.
 */
package com.an1.unpackdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    // --- Prefs Keys ---
    private static final String PREFS_NAME = "installer_an1_prefs";
    /**
     * Set to true only after every archive is extracted; onCreate resets it to false when the
     * version code changes and proceed resets it when the game files are gone.
     */
    private static final String KEY_DOWNLOAD_DONE = "download_donev3";
    /**
     * Holds the version code seen on the previous run; -1 means no run has stored one yet, which
     * onCreate treats as a first install rather than an update.
     */
    private static final String KEY_LAST_VERSION = "last_version_code";
    /**
     * String set of manifest entry names already downloaded and extracted, used to skip them on
     * resume and to compute starting progress.
     */
    private static final String KEY_PROCESSED_FILES = "processed_files_set";
    /**
     * True from a version change until the old data is either wiped in startDownloadProcess or
     * kept by the non-mandatory skip path.
     */
    private static final String KEY_UPDATE_PENDING = "update_pending";
    /**
     * Records whether data from the previous version existed when the version changed, so
     * canSkipDownload only keeps data that was actually installed before.
     */
    private static final String KEY_HAS_OLD_DATA = "has_old_data";
    /**
     * Stores the chosen edition string; while it is absent, onCreate shows the edition dialog
     * instead of proceeding.
     */
    private static final String KEY_EDITION = "factorio_edition";

    /**
     * Reset to false whenever a new edition is picked so applyEdition rewrites mod-list.json once
     * on the next launch.
     */
    private static final String KEY_EDITION_APPLIED = "factorio_edition_applied";

    /**
     * The stored edition value is compared against this one; any other stored value, including
     * EDITION_BASE, disables the DLC mods.
     */
    private static final String EDITION_SPACE_AGE = "space_age";
    private static final String EDITION_BASE = "base";

    // --- Edition (DLC) Mod Names ---
    private static final String[] DLC_MODS = { "space-age", "quality", "elevated-rails" };

    // --- Connection & Network ---
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Per-archive timeouts for downloadFileWithResume; the read timeout applies to each blocking
     * read, not to the whole transfer.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * The manifest is small, so both its connect and read timeouts use this shorter value.
     */
    private static final int MANIFEST_TIMEOUT_MS = 7000;

    // --- Game data paths ---
    private static final String GAME_DIR_NAME = "game";
    /**
     * Together with GAME_INFO, this path is what isGameDataPresent checks to decide that extracted
     * data is usable.
     */
    private static final String GAME_BINARY = "bin/arm64/factorio";
    private static final String GAME_INFO = "data/base/info.json";
    /**
     * Marker file in the game directory whose contents must equal manifestSignature() for the
     * installed data to count as complete.
     */
    private static final String DATA_MARKER = ".an1_data_complete";

    // --- Update: files kept on update ---
    private static final String[] KEEP_ON_UPDATE = null;

    // --- Launcher activity ---
    private static final String GAME_ACTIVITY = "app.alveria.LauncherActivity";

    // --- Colors ---
    private static final int COLOR_BG_TOP = 0xFF0D1710;
    private static final int COLOR_BG_BOTTOM = 0xFF17261B;
    private static final int COLOR_ACCENT = 0xFF68CB5B;
    private static final int COLOR_TEXT_PRIMARY = 0xFFEEEEEE;
    private static final int COLOR_TEXT_SECONDARY = 0xFFA6B5A7;
    private static final int COLOR_PROGRESS_BG = 0xFF293B2B;
    private static final int COLOR_ERROR = 0xFFEF4444;
    private static final int COLOR_SUCCESS = 0xFF68CB5B;

    // --- State ---
    private LinearLayout contentLayout;
    /**
     * View fields stay null until createUI runs, which is why the status and error helpers check
     * them before use.
     */
    private TextView titleText;
    private TextView statusText;
    private TextView percentText;
    private TextView detailText;
    private View progressFill;

    private SharedPreferences prefs;
    /**
     * Byte totals from the manifest and from already processed archives; written on worker threads
     * and read inside UI-thread callbacks for the progress bar.
     */
    private long globalTotal = 0;
    private long globalDownloaded = 0;
    private boolean isUpdateMode = false;
    /**
     * Defaults to true so a manifest without a "mandatory" field never allows skipping the
     * download on update.
     */
    private boolean manifestMandatory = true;
    /**
     * Filled by the native call in startPreparation and read by downloadManifest on a later worker
     * thread.
     */
    private String manifestUrl;
    private List<FileEntry> manifestFiles;
    /**
     * Guards proceed so it runs its body at most once per activity instance, whichever of onCreate
     * or the dialog callback reaches it first.
     */
    private boolean proceeded;

    // Native helper (libNotnolib) returning the manifest URL for the given version code.
    private native String yrjrgpenkjzp(long versionCode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created fullscreen without an
        // action bar.
        setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before any network call, since it replaces the default HTTPS socket factory
        // used by the later connections.
        enableTls12OnOldAndroid();

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // getAppVersionCode returns -1 when the lookup fails; a failed lookup with a stored
        // version does not count as a change because of the currentVersion != -1 test.
        long currentVersion = getAppVersionCode();
        long lastVersion = prefs.getLong(KEY_LAST_VERSION, -1);
        // Example: stored 5, installed 6 gives versionChanged true; stored -1 gives true as well,
        // but the first branch below only records the version and does not mark an update.
        boolean versionChanged = (lastVersion == -1) || (currentVersion != -1 && lastVersion != currentVersion);

        if (lastVersion == -1) {
            // On a first run only the version is stored; if the lookup also failed, -1 is stored
            // and the next run is again treated as a first run.
            prefs.edit().putLong(KEY_LAST_VERSION, currentVersion).commit();
        } else if (versionChanged) {
            // Old data counts as present if the previous version finished its download or if an
            // earlier, still pending update already recorded it, so two version bumps in a row
            // keep the flag.
            boolean oldDoneFlag = prefs.getBoolean(KEY_DOWNLOAD_DONE, false);
            boolean previousDataExists = oldDoneFlag || prefs.getBoolean(KEY_HAS_OLD_DATA, false);
            // commit() writes synchronously, so the reset flags are on disk before proceed reads
            // them on this same thread.
            prefs.edit()
                 .putBoolean(KEY_DOWNLOAD_DONE, false)
                 .putLong(KEY_LAST_VERSION, currentVersion)
                 .remove(KEY_PROCESSED_FILES)
                 .putBoolean(KEY_UPDATE_PENDING, true)
                 .putBoolean(KEY_HAS_OLD_DATA, previousDataExists)
                 .commit();
        }

        // Read back from prefs rather than from versionChanged so an update interrupted on a
        // previous run is still treated as one.
        isUpdateMode = prefs.getBoolean(KEY_UPDATE_PENDING, false);

        // No edition chosen yet: ask which edition to play before the download overview.
        if (prefs.getString(KEY_EDITION, null) == null) {
            // The progress screen is built early so the dialog has a background; proceed later
            // sees contentLayout set and does not rebuild it.
            createUI(isUpdateMode);
            updateStatus("Choose what to play\u2026");
            showEditionDialog();
        } else {
            proceed();
        }
    }

    private void proceed() {
        // Both onCreate and the edition dialog can reach this point; the flag stops a second
        // preparation thread from starting.
        if (proceeded) return;
        proceeded = true;

        if (prefs.getBoolean(KEY_DOWNLOAD_DONE, false)) {
            // The done flag alone is not trusted: if the binary or info file is missing, the flag
            // and processed set are cleared so every archive is fetched again.
            if (isGameDataPresent()) {
                launchGame();
                return;
            }
            prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, false)
                        .remove(KEY_PROCESSED_FILES)
                        .commit();
        }

        if (contentLayout == null) {
            // Only built here when the edition dialog was skipped, since showEditionDialog's path
            // already created the screen.
            createUI(isUpdateMode);
        }
        startPreparation();
    }

    // =========================================================
    // EDITION SELECTION (space-age / base) — applied via mod-list.json
    // =========================================================

    private void showEditionDialog() {
        // Index 0 maps to EDITION_SPACE_AGE and index 1 to EDITION_BASE in the click handler
        // below.
        String[] options = new String[] { "Factorio: Space Age", "Factorio (base game)" };
        // Not cancelable, so the only way forward is picking an item, which stores the edition and
        // calls proceed.
        showDialog(dialog()
            .setTitle("What do you want to play?")
            .setCancelable(false)
            .setItems(options, (d, which) -> {
                // commit() persists the choice before proceed runs, and clearing the applied flag
                // makes applyEdition rewrite the mod list.
                prefs.edit()
                    .putString(KEY_EDITION, which == 0 ? EDITION_SPACE_AGE : EDITION_BASE)
                    .putBoolean(KEY_EDITION_APPLIED, false)
                    .commit();
                proceed();
            }));
    }

    // Applied once before launching; only edits mod-list.json.
    private void applyEdition() {
        // Once applied, the file is left alone on later launches until a new edition is chosen.
        if (prefs.getBoolean(KEY_EDITION_APPLIED, false)) return;

        // A missing edition value falls back to space age, so the DLC mods get enabled.
        boolean spaceAge = EDITION_SPACE_AGE.equals(
                prefs.getString(KEY_EDITION, EDITION_SPACE_AGE));

        // The mod list lives under files/factorio/mods, a different tree from files/game where the
        // archives are extracted.
        File modsDir = new File(new File(getFilesDir(), "factorio"), "mods");
        File modListFile = new File(modsDir, "mod-list.json");

        try {
            // An existing mod list is read and edited in place so entries for other mods keep
            // their settings; an absent file starts from an empty object.
            JSONObject doc = modListFile.isFile()
                    ? new JSONObject(readText(modListFile))
                    : new JSONObject();
            JSONArray mods = doc.optJSONArray("mods");
            if (mods == null) {
                mods = new JSONArray();
                doc.put("mods", mods);
            }

            // The base mod is enabled whichever edition was picked.
            setModEnabled(mods, "base", true);

            File dataDir = new File(getTargetDir(), "data");
            for (String dlc : DLC_MODS) {
                // A DLC mod is only written when its data directory exists, so a download without
                // that DLC gets no entry to enable.
                if (new File(dataDir, dlc).isDirectory()) {
                    setModEnabled(mods, dlc, spaceAge);
                }
            }

            modsDir.mkdirs();
            // Written with two-space indentation; the applied flag is set only after a successful
            // write, so any exception leaves it false and the edit is retried on the next launch.
            writeText(modListFile, doc.toString(2));
            prefs.edit().putBoolean(KEY_EDITION_APPLIED, true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the first entry whose name matches and returns; if none matches, appends a new
     * {name, enabled} object, so repeated calls never add duplicates.
     */
    private static void setModEnabled(JSONArray mods, String name, boolean enabled) throws Exception {
        for (int i = 0; i < mods.length(); i++) {
            JSONObject m = mods.getJSONObject(i);
            if (name.equals(m.optString("name"))) {
                m.put("enabled", enabled);
                return;
            }
        }
        mods.put(new JSONObject().put("name", name).put("enabled", enabled));
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; used for both the mod list and the
     * data marker.
     */
    private String readText(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Truncates and overwrites the file with the UTF-8 bytes of text; the parent directory must
     * already exist.
     */
    private void writeText(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            closeQuietly(out);
        }
    }

    // =========================================================
    // UI CREATION
    // =========================================================

    private void createUI(boolean isUpdate) {
        // Builds the whole screen in code: a gradient root with a centered column of icon, title,
        // status, progress track, percentage and size detail.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The background drawable paints the top-to-bottom gradient sized to the root's bounds.
        root.setBackground(new GradientBgDrawable(COLOR_BG_TOP, COLOR_BG_BOTTOM));

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(dp(32), 0, dp(32), 0);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentParams);

        TextView iconText = new TextView(this);
        iconText.setText("\u2193");
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        iconText.setTextColor(COLOR_ACCENT);
        iconText.setGravity(Gravity.CENTER);
        // Alpha 26 of 255 gives the accent color at roughly ten percent opacity behind the arrow.
        iconText.setBackground(createCircleDrawable(COLOR_ACCENT, 26));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        iconParams.gravity = Gravity.CENTER;
        iconParams.bottomMargin = dp(24);
        iconText.setLayoutParams(iconParams);

        titleText = new TextView(this);
        // The title is chosen once at build time; it is not changed when an update later finishes
        // cleaning.
        titleText.setText(isUpdate ? "Updating\u2026" : "Downloading\u2026");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        titleParams.bottomMargin = dp(8);
        titleText.setLayoutParams(titleParams);

        statusText = new TextView(this);
        statusText.setText("Preparing\u2026");
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusText.setTextColor(COLOR_TEXT_SECONDARY);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.CENTER;
        statusParams.bottomMargin = dp(28);
        statusText.setLayoutParams(statusParams);

        FrameLayout progressTrack = new FrameLayout(this);
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
        trackParams.gravity = Gravity.CENTER;
        trackParams.bottomMargin = dp(12);
        progressTrack.setLayoutParams(trackParams);
        progressTrack.setBackground(createRoundRectDrawable(COLOR_PROGRESS_BG, dp(3)));

        progressFill = new View(this);
        // The fill starts at zero width and is widened by updateProgressUI relative to the track's
        // measured width.
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        progressFill.setLayoutParams(fillParams);
        progressFill.setBackground(createRoundRectDrawable(COLOR_ACCENT, dp(3)));
        progressTrack.addView(progressFill);

        percentText = new TextView(this);
        percentText.setText("0%");
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        percentText.setTextColor(COLOR_TEXT_SECONDARY);
        percentText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        percentParams.gravity = Gravity.CENTER;
        percentParams.bottomMargin = dp(6);
        percentText.setLayoutParams(percentParams);

        detailText = new TextView(this);
        detailText.setText("");
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        detailText.setTextColor(COLOR_TEXT_SECONDARY);
        detailText.setGravity(Gravity.CENTER);

        contentLayout.addView(iconText);
        contentLayout.addView(titleText);
        contentLayout.addView(statusText);
        contentLayout.addView(progressTrack);
        contentLayout.addView(percentText);
        contentLayout.addView(detailText);

        root.addView(contentLayout);
        setContentView(root);
        animateEntrance(contentLayout);
    }

    /**
     * Converts density-independent pixels to pixels and truncates; at density 2.0, dp(32) gives 64
     * and dp(3) gives 6.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private Drawable createCircleDrawable(int color, int alpha) {
        // Draws a filled circle centered in its bounds using the given color and fixed alpha;
        // setAlpha and setColorFilter are no-ops, so outside tinting has no effect.
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas c) {
                p.setColor(color); p.setAlpha(alpha);
                // The radius is the smaller of the center coordinates; for the 72dp view whose
                // bounds start at 0 this is half the side, giving a circle that fills the square.
                float cx = getBounds().centerX(), cy = getBounds().centerY(), r = Math.min(cx, cy);
                c.drawCircle(cx, cy, r, p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    private Drawable createRoundRectDrawable(int color, int radius) {
        // Fills its bounds with a rounded rectangle; the fill is rebuilt with new colors for the
        // error and success states rather than recolored.
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas c) {
                p.setColor(color);
                RectF rect = new RectF(getBounds());
                c.drawRoundRect(rect, radius, radius, p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    private void animateEntrance(View v) {
        // Fades in from transparent while sliding up from 15% of the view's own height over 600
        // ms, slowing toward the end.
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator(1.5f));
        set.setDuration(600);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        TranslateAnimation translate = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.15f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        set.addAnimation(alpha);
        set.addAnimation(translate);
        v.startAnimation(set);
    }

    private AlertDialog.Builder dialog() {
        // Every dialog uses the Material alert theme so it matches the dark fullscreen screen.
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    }

    /**
     * Vertical gradient from colorTop at the top edge to colorBottom at the bottom edge; the
     * shader is recreated on each draw so it follows the current bounds height.
     */
    private static class GradientBgDrawable extends Drawable {
        private final int colorTop, colorBottom;
        private final Paint p = new Paint();
        GradientBgDrawable(int top, int bottom) { this.colorTop = top; this.colorBottom = bottom; }
        @Override public void draw(Canvas c) {
            p.setShader(new LinearGradient(
                    0, 0, 0, getBounds().height(), colorTop, colorBottom, Shader.TileMode.CLAMP));
            c.drawRect(getBounds(), p);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        /**
         * Reports itself opaque because both gradient colors have full alpha.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    private void updateStatus(final String status) {
        // Callable from any thread because the view update is posted to the UI thread; the null
        // check covers calls made before createUI.
        runOnUiThread(() -> { if (statusText != null) statusText.setText(status); });
    }

    /**
     * Touches views directly, so it must run on the UI thread; worker callers wrap it in
     * runOnUiThread.
     */
    private void updateProgressUI(long current, long total) {
        // A non-positive total is ignored, which also avoids dividing by zero before the manifest
        // is known.
        if (total <= 0 || percentText == null) return;
        if (current > total) current = total;
        // Multiplication happens in long arithmetic; example: 1,500,000,000 of 3,000,000,000 bytes
        // gives 150,000,000,000 / 3,000,000,000 = 50.
        int percent = (int) ((current * 100) / total);
        percentText.setText(percent + "%");
        detailText.setText(formatSize(current) + " / " + formatSize(total));
        // The width is set in a posted runnable so the track has been laid out and reports a real
        // width; the fill never shrinks below 4dp so a tiny percentage stays visible.
        progressFill.post(() -> {
            int barWidth = ((View) progressFill.getParent()).getWidth();
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) progressFill.getLayoutParams();
            int w = (int) (barWidth * (percent / 100f));
            p.width = Math.max(w, dp(4));
            progressFill.setLayoutParams(p);
        });
    }

    // =========================================================
    // CORE LOGIC
    // =========================================================

    private void startPreparation() {
        // Library loading happens off the UI thread; the native call then runs on the UI thread,
        // and the manifest work moves to yet another worker thread.
        new Thread(() -> {
            updateStatus("Initializing\u2026");
            try {
                // Must load before yrjrgpenkjzp is called; a failure ends in the fatal dialog
                // whose only button finishes the activity.
                System.loadLibrary("Notnolib");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                return;
            }
            runOnUiThread(() -> {
                try {
                    long versionCode = getAppVersionCode();
                    manifestUrl = yrjrgpenkjzp(versionCode);
                } catch (Throwable t) {
                    t.printStackTrace();
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }
                // A null or empty result is treated the same as a native failure, so
                // downloadManifest never receives an unusable address.
                if (manifestUrl == null || manifestUrl.isEmpty()) {
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }
                new Thread(this::continuePreparation).start();
            });
        }).start();
    }

    /**
     * Runs on a worker thread; the manifest must be loaded before recalcGlobalDownloaded and the
     * completeness checks, which all iterate manifestFiles.
     */
    private void continuePreparation() {
        updateStatus("Connecting\u2026");
        try {
            downloadManifest();
        } catch (Exception e) {
            e.printStackTrace();
            // Passing true makes Retry restart from startPreparation, which reloads the library
            // and asks the native method again.
            showConnectionErrorDialog(true);
            return;
        }

        recalcGlobalDownloaded();

        // Same version and already installed: just launch (no prompts).
        if (!isUpdateMode && hasCompleteDataForManifest()) {
            prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, true).commit();
            launchGame();
            return;
        }

        // Non-mandatory update with the old data still present: keep it and launch.
        if (isUpdateMode && canSkipDownload()) {
            prefs.edit()
                .putBoolean(KEY_DOWNLOAD_DONE, true)
                .putBoolean(KEY_UPDATE_PENDING, false)
                .putBoolean(KEY_HAS_OLD_DATA, false)
                .commit();
            isUpdateMode = false;
            launchGame();
            return;
        }

        // Every remaining case ends at the confirmation prompt; nothing downloads without the user
        // pressing Start Download.
        showConfirmDialog();
    }

    // --- Manifest ---------------------------------------------------

    private void downloadManifest() throws Exception {
        // Fetches and parses the manifest, replacing manifestMandatory, globalTotal and
        // manifestFiles; any HTTP, network or JSON error is thrown to continuePreparation.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(manifestUrl).openConnection();
            conn.setConnectTimeout(MANIFEST_TIMEOUT_MS);
            conn.setReadTimeout(MANIFEST_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();
            // Any status outside 200–299 is raised as an exception so the caller shows the
            // connection error dialog.
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }

            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, which does not change the meaning of the JSON text being
            // parsed.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            } finally {
                br.close();
            }

            JSONObject manifest = new JSONObject(sb.toString());
            // totalSize and files with name, url and size per entry are required; a missing field
            // makes getLong or getString throw and aborts preparation.
            manifestMandatory = manifest.optBoolean("mandatory", true);
            globalTotal = manifest.getLong("totalSize");
            JSONArray arr = manifest.getJSONArray("files");
            List<FileEntry> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new FileEntry(o.getString("name"), o.getString("url"), o.getLong("size")));
            }
            // The list is assigned only after every entry parsed, so a failure leaves the earlier
            // value untouched.
            manifestFiles = list;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private boolean canSkipDownload() {
        // Skipping requires three conditions: a non-mandatory manifest, a recorded previous
        // install and the game files still on disk.
        if (manifestMandatory) return false;                      // mandatory = never skip
        if (!prefs.getBoolean(KEY_HAS_OLD_DATA, false)) return false;
        return isGameDataPresent();                               // only if data still exists
    }

    // --- Dialogs ----------------------------------------------------

    private void showConfirmDialog() {
        // Shows what is left to fetch; if nothing is left, the full total is shown instead.
        // Example: total 2 GiB with 512 MiB processed leaves 1536 MiB, formatted as "1.50 GB".
        long needed = globalTotal - globalDownloaded;
        String sizeStr = formatSize(needed > 0 ? needed : globalTotal);

        final String title;
        final String message;

        // The update message is chosen only while isUpdateMode is still set, which
        // startDownloadProcess clears after wiping old data.
        if (isUpdateMode) {
            title = "Update Required";
            message = "A new version is available. Old data will be removed (your saves are kept) " +
                     "and " + sizeStr + " re-downloaded. Continue?";
        } else {
            title = "Data Download Required";
            message = "To start the game, " + sizeStr + " of data must be downloaded. Begin download?";
        }

        runOnUiThread(() ->
            showDialog(dialog()
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Start Download", (d, w) -> startDownloadProcess())
                .setNegativeButton("Exit", (d, w) -> finish())));
    }

    /**
     * The flag decides what Retry repeats: true restarts the whole preparation, false reruns
     * startDownloadProcess, which skips archives already marked processed.
     */
    private void showConnectionErrorDialog(final boolean fromPreparation) {
        runOnUiThread(() ->
            showDialog(dialog()
                .setTitle("Connection Error")
                .setMessage("Could not connect to the server. Please check your internet connection and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", (d, w) -> {
                    if (fromPreparation) startPreparation();
                    else startDownloadProcess();
                })
                .setNegativeButton("Exit", (d, w) -> finish())));
    }

    /**
     * Turns the status text and progress fill red before showing a non-cancelable dialog whose
     * only action finishes the activity.
     */
    private void showFatalErrorDialog(final String message) {
        runOnUiThread(() -> {
            if (statusText != null) {
                statusText.setText("Error");
                statusText.setTextColor(COLOR_ERROR);
            }
            if (progressFill != null) {
                progressFill.setBackground(createRoundRectDrawable(COLOR_ERROR, dp(3)));
            }
            showDialog(dialog()
                .setTitle("Error")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Exit", (d, w) -> finish()));
        });
    }

    /**
     * Posts to the UI thread and drops the dialog if the activity is finishing or destroyed, since
     * showing it then would fail.
     */
    private void showDialog(AlertDialog.Builder builder) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            builder.show();
        });
    }

    // --- Download ---------------------------------------------------

    private void startDownloadProcess() {
        // All download, extraction and cleanup runs on this worker thread; any exception leads to
        // the connection error dialog whose Retry repeats this method.
        new Thread(() -> {
            try {
                if (isUpdateMode) {
                    // In update mode the game directory is emptied first; with KEEP_ON_UPDATE null
                    // every entry there is removed, along with the download cache.
                    updateStatus("Cleaning old data\u2026");
                    File mainDir = getTargetDir();
                    deleteDirectoryContents(mainDir, KEEP_ON_UPDATE);
                    deleteDirectoryContents(getWorkDir(), null);
                    // The update flags are cleared right after wiping, so if the download is
                    // interrupted, the next start treats it as a plain resumable download rather
                    // than wiping again.
                    prefs.edit().putBoolean(KEY_UPDATE_PENDING, false)
                               .putBoolean(KEY_HAS_OLD_DATA, false)
                               .commit();
                    isUpdateMode = false;
                }

                // The executable bits and the marker are written only after every archive
                // succeeds, since an exception skips the rest of this block.
                processAllFiles();

                // Mark the files inside bin as executable.
                makeGameExecutable();
                writeDataMarker();

                // apply() writes asynchronously; the flag is not needed again before launchGame
                // runs.
                prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, true).apply();

                runOnUiThread(() -> {
                    statusText.setText("Ready!");
                    statusText.setTextColor(COLOR_SUCCESS);
                    percentText.setTextColor(COLOR_SUCCESS);
                    progressFill.setBackground(createRoundRectDrawable(COLOR_SUCCESS, dp(3)));
                });
                // The pause keeps the green Ready state visible before the launcher replaces this
                // screen.
                Thread.sleep(800);
                launchGame();

            } catch (Exception e) {
                e.printStackTrace();
                showConnectionErrorDialog(false);
            }
        }).start();
    }

    /**
     * Walks the manifest in order, skipping names already in the processed set, so a retry resumes
     * after the last fully extracted archive.
     */
    private void processAllFiles() throws Exception {
        int total = manifestFiles.size();
        int current = 0;
        for (FileEntry entry : manifestFiles) {
            current++;
            if (isFileProcessed(entry.name)) {
                updateStatus("Skipping " + entry.name + " (" + current + "/" + total + ")");
                continue;
            }
            updateStatus("Downloading " + entry.name + " (" + current + "/" + total + ")");
            processZip(entry);
            // An archive is marked processed only after extraction finished, so a crash
            // mid-extract refetches or reuses it on the next attempt.
            markFileProcessed(entry.name);

            // Progress advances by the manifest size of the archive, not by the bytes actually
            // received.
            globalDownloaded += entry.size;
            final long d = globalDownloaded;
            runOnUiThread(() -> updateProgressUI(d, globalTotal));
        }
    }

    // =========================================================
    // DOWNLOAD + UNZIP (with Zip-Slip protection)
    // =========================================================

    private void processZip(FileEntry e) throws Exception {
        // The archive and its .part file sit in the cache directory; the name may contain
        // subdirectories, so the parent is created first.
        File workDir = getWorkDir();
        File zipFile = new File(workDir, e.name);
        File downloadFile = new File(workDir, e.name + ".part");
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        downloadFileWithResume(e, zipFile, downloadFile);

        updateStatus("Extracting " + e.name + "\u2026");
        // Files are written into the shared game directory, overwriting same-named files from
        // earlier archives.
        unzipFile(zipFile, getTargetDir());

        // The archive is deleted only after a successful extraction; an earlier failure leaves it
        // for the next attempt.
        zipFile.delete();
        downloadFile.delete();
    }

    private void downloadFileWithResume(FileEntry fileEntry, File destination, File part) throws Exception {
        // A complete archive left from an earlier run whose extraction failed is reused without
        // another request.
        if (destination.exists()) return;

        // Resumes from the size of an existing .part file; the same offset is shown immediately in
        // the progress bar.
        long beginAt = part.exists() ? part.length() : 0;
        long resumeBase = beginAt;
        runOnUiThread(() -> updateProgressUI(globalDownloaded + resumeBase, globalTotal));

        Exception lastErr = null;
        // Up to five attempts, one second apart; after each failure the offset is recomputed from
        // the .part file so the next attempt continues where the last stopped.
        for (int tries = 0; tries < 5; tries++) {
            HttpURLConnection conn = null;
            FileOutputStream out = null;
            InputStream in = null;
            try {
                conn = (HttpURLConnection) new URL(fileEntry.url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                // Asks for the rest of the file from the current offset; with offset 0 no Range
                // header is sent.
                if (beginAt > 0) conn.setRequestProperty("Range", "bytes=" + beginAt + "-");

                int code = conn.getResponseCode();
                if (code != 200 && code != 206) {
                    throw new Exception("HTTP " + code);
                }
                // A 200 reply to a ranged request means the server sent the whole file, so the
                // offset resets and the .part file is opened without append, overwriting it.
                if (beginAt > 0 && code == 200) {
                    beginAt = 0;
                }
                long len = getContentLengthCompat(conn);
                // Example: a 3 MB partial file answered with 206 and a 7 MB content length expects
                // 10 MB in total; an unknown length gives -1 and skips both size checks below.
                long expected = (len > 0) ? beginAt + len : -1;
                in = conn.getInputStream();
                out = new FileOutputStream(part, beginAt > 0);

                byte[] buffer = new byte[8192];
                int read;
                long ticker = System.currentTimeMillis();
                long done = beginAt;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    // UI updates are throttled to one per 150 ms so the UI thread is not flooded
                    // on fast connections.
                    if (now - ticker > 150) {
                        ticker = now;
                        final long d = done;
                        runOnUiThread(() -> updateProgressUI(globalDownloaded + d, globalTotal));
                    }
                }
                // Streams are closed and nulled before checking the size, so part.length() sees
                // all written bytes and the finally block does not close them twice.
                out.flush();
                closeQuietly(out); out = null;
                closeQuietly(in); in = null;
                conn.disconnect(); conn = null;

                if (expected > 0 && done < expected) {
                    throw new Exception("Incomplete download: got " + done + " of " + expected + " bytes");
                }
                if (expected > 0 && part.length() != expected) {
                    throw new Exception("File size mismatch: expected " + expected + ", got " + part.length());
                }
                // If rename fails, the partial file is copied to the destination and then removed.
                if (!part.renameTo(destination)) {
                    copyFile(part, destination);
                    part.delete();
                }
                return;
            } catch (Exception err) {
                lastErr = err;
                err.printStackTrace();
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                beginAt = part.exists() ? part.length() : 0;
            } finally {
                closeQuietly(out);
                closeQuietly(in);
                if (conn != null) conn.disconnect();
            }
        }
        // The last error is attached as the cause so the stack trace shows why the final attempt
        // failed.
        if (lastErr != null) {
            throw new Exception("Failed download: " + fileEntry.url, lastErr);
        }
        throw new Exception("Failed download: " + fileEntry.url);
    }

    /**
     * Returns the response's content length, or -1 when unknown; below API level N it parses the
     * header as a long before falling back to the int value.
     */
    private long getContentLengthCompat(HttpURLConnection conn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return conn.getContentLengthLong();
        String h = conn.getHeaderField("Content-Length");
        if (h != null) { try { return Long.parseLong(h); } catch (NumberFormatException ignored) {} }
        return conn.getContentLength();
    }

    /**
     * Copies source to destination byte for byte, truncating any existing destination.
     */
    private void copyFile(File source, File destination) throws Exception {
        FileInputStream in = new FileInputStream(source);
        FileOutputStream out = new FileOutputStream(destination);
        try {
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.flush();
        } finally { closeQuietly(out); closeQuietly(in); }
    }

    private void unzipFile(File f, File dir) throws Exception {
        byte[] buf = new byte[8192];
        // The trailing separator makes the prefix test match only paths inside dir, so a sibling
        // such as game2 does not pass as inside game.
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Zip-Slip: reject entries that resolve outside the target directory.
                String outPath = out.getCanonicalPath();
                // Each entry's canonical path must start with the root prefix or equal the
                // directory itself; anything else aborts the whole extraction with an exception.
                boolean ok = outPath.startsWith(root)
                        || (outPath + File.separator).equals(root);
                if (!ok) {
                    throw new SecurityException("Zip-slip found: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent directories are created for every file because archives may list
                    // files without separate directory entries.
                    out.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        int n;
                        while ((n = zis.read(buf)) != -1) fos.write(buf, 0, n);
                    } finally {
                        closeQuietly(fos);
                    }
                }
                // Closes the current entry before advancing, so the next getNextEntry starts at a
                // clean position in the stream.
                zis.closeEntry();
            }
        } finally {
            closeQuietly(zis);
        }
    }

    // =========================================================
    // START GAME
    // =========================================================

    private void makeGameExecutable() {
        // Sets every file under game/bin executable; called after download and again on each
        // launch.
        setExecutableRecursively(new File(getTargetDir(), "bin"));
    }

    private void launchGame() {
        // Runs on the UI thread so the mod-list edit and the activity start happen in order; the
        // activity finishes only when startActivity did not throw.
        runOnUiThread(() -> {
            try {
                makeGameExecutable();
                applyEdition();
                Intent i = new Intent()
                        .setClassName(getPackageName(), GAME_ACTIVITY);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                showFatalErrorDialog("Could not start the game (" + GAME_ACTIVITY + ").");
                return;
            }
            finish();
        });
    }

    // =========================================================
    // HELPERS
    // =========================================================

    private void enableTls12OnOldAndroid() {
        // Only before API level N: a TLS 1.2 context is created with default key and trust
        // managers and its factory, wrapped in Tls12SocketFactory, becomes the HTTPS default; any
        // failure leaves the platform default in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the installed version code, using the long form from API level P on, or -1 if the
     * package lookup fails.
     */
    private long getAppVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            }
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns files/game, creating it if missing, so callers can build paths under it without
     * checking.
     */
    private File getTargetDir() {
        File d = new File(getFilesDir(), GAME_DIR_NAME);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Returns the download folder inside the cache directory, creating it if missing.
     */
    private File getWorkDir() {
        File base = getCacheDir();
        File d = new File(base, "download");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    // After a complete download, stores the manifest signature as marker.
    private void writeDataMarker() {
        // A failure to write is only logged, which leaves hasCompleteDataForManifest false on the
        // next start.
        FileOutputStream out = null;
        try {
            File f = new File(getTargetDir(), DATA_MARKER);
            out = new FileOutputStream(f);
            out.write(manifestSignature().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Example: totalSize 300 with entries a.zip of 100 and b.zip of 200 gives
     * "300\na.zip:100\nb.zip:200\n"; any change in names, sizes or order produces a different
     * string.
     */
    private String manifestSignature() {
        StringBuilder sb = new StringBuilder();
        sb.append(globalTotal).append('\n');
        for (FileEntry f : manifestFiles) {
            sb.append(f.name).append(':').append(f.size).append('\n');
        }
        return sb.toString();
    }

    /**
     * True only when the key game files exist and the marker matches the current manifest; an
     * unreadable marker counts as incomplete.
     */
    private boolean hasCompleteDataForManifest() {
        if (!isGameDataPresent()) return false;
        File marker = new File(getTargetDir(), DATA_MARKER);
        if (!marker.isFile()) return false;
        try {
            return manifestSignature().equals(readText(marker));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sums manifest sizes of archives already marked processed, so a resumed session starts its
     * progress bar and confirmation size from there.
     */
    private void recalcGlobalDownloaded() {
        globalDownloaded = 0;
        for (FileEntry f : manifestFiles) {
            if (isFileProcessed(f.name)) globalDownloaded += f.size;
        }
    }

    /**
     * Both files must exist as regular files; a directory at either path does not count.
     */
    private boolean isGameDataPresent() {
        File targetDir = getTargetDir();
        File bin = new File(targetDir, GAME_BINARY);
        File info = new File(targetDir, GAME_INFO);
        return bin.isFile() && info.isFile();
    }

    /**
     * Compares names case-insensitively against the list; keep must not be null, which the caller
     * checks first.
     */
    private static boolean isKept(String name, String[] keep) {
        for (String k : keep) if (k.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Empties dir but keeps dir itself; the keep list applies only to its direct children, since
     * subdirectories are emptied with no exceptions.
     */
    private void deleteDirectoryContents(File dir, String[] filesToKeep) {
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (filesToKeep != null && isKept(f.getName(), filesToKeep)) continue;
            if (f.isDirectory()) deleteDirectoryContents(f, null);
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    /**
     * Recurses into directories and sets the execute bit for all users on each regular file; an
     * unreadable directory is skipped.
     */
    private static void setExecutableRecursively(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids == null) return;
            for (File k : kids) setExecutableRecursively(k);
        } else if (f.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            f.setExecutable(true, false);
        }
    }

    // --- Prefs / processed files ------------------------------------

    private boolean isFileProcessed(String fileName) {
        // Returns false when no set has been stored yet, since the default is an empty set.
        Set<String> done = prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<>());
        return done.contains(fileName);
    }

    private void markFileProcessed(String fileName) {
        // Copies the stored set before adding, because the instance returned by SharedPreferences
        // must not be modified; apply() then saves the new set asynchronously.
        Set<String> set = new HashSet<>(prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<>()));
        set.add(fileName);
        prefs.edit().putStringSet(KEY_PROCESSED_FILES, set).apply();
    }

    /**
     * Example: 512 gives "512 B", 1536 gives "1.5 KB", 5,242,880 gives "5 MB", and 3,221,225,472
     * gives "3.00 GB"; Locale.US keeps a dot as decimal separator.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double k = bytes / 1024.0;
        if (k < 1024) return String.format(Locale.US, "%.1f KB", k);
        double m = k / 1024.0;
        if (m < 1024) return String.format(Locale.US, "%.0f MB", m);
        double g = m / 1024.0;
        return String.format(Locale.US, "%.2f GB", g);
    }

    /**
     * Closes without throwing and accepts null, so finally blocks can call it on streams that were
     * never opened.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    /**
     * One manifest entry: the archive name used for cache files and the processed set, its
     * download URL, and the size in bytes counted toward progress and the signature.
     */
    private static class FileEntry {
        final String name, url;
        final long size;
        FileEntry(String n, String u, long s) { name = n; url = u; size = s; }
    }
}
