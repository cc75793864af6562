package com.valleto.voicechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * One phone with the app on it, in Robolectric, the host here: it does what Android does for the app,
 * starting the activities and the service that the app asks for. Several phones share the one
 * process, and so the one database tree; each keeps its own WalkiePrefs, its screens and its service.
 */
public class Phone {
    private static Phone inUse;
    private static Toast toastShown;

    private Map<String, ?> prefs = new HashMap<>();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    ServiceController<WalkieService> service;
    String uid;

    /** Starts the app as a phone's launcher would. */
    public static Phone launch() {
        // The speaker stand-in plays any clip, for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Phone phone = new Phone();
        phone.use();
        Application app = RuntimeEnvironment.getApplication();
        phone.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        phone.settle();
        phone.uid = app.getSharedPreferences("WalkiePrefs", Context.MODE_PRIVATE).getString("MY_UID", null);
        return phone;
    }

    /** Makes this the phone in the user's hands: its own WalkiePrefs are the app's. */
    public Phone use() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("WalkiePrefs", Context.MODE_PRIVATE);
        if (inUse != this) {
            if (inUse != null) inUse.prefs = sp.getAll();
            SharedPreferences.Editor editor = sp.edit().clear();
            prefs.forEach((key, value) -> editor.putString(key, (String) value));
            editor.commit();
            inUse = this;
        }
        return this;
    }

    public Activity screen() {
        return screens.peek().get();
    }

    public String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    public Phone tap(int id) {
        use().screen().findViewById(id).performClick();
        return settle();
    }

    public Phone type(int id, String text) {
        ((EditText) use().screen().findViewById(id)).setText(text);
        return this;
    }

    /** Holds the talk button while the microphone stand-in hears these bytes, then lets it go. */
    public Phone talk(byte[] sound) throws IOException {
        View ptt = use().screen().findViewById(R.id.btnPtt);
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Robolectric's MediaRecorder writes no file, so the recorded bytes are put where it records to
        try (FileOutputStream out = new FileOutputStream(screen().getCacheDir() + "/walkie_audio.amr")) {
            out.write(sound);
        }
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        return settle();
    }

    private void start(Intent intent) {
        String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (permissions != null) {
            // The user allows what the app asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the app has asked Android for: the activities and services it started or stopped. */
    private Phone settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = app.getNextStartedActivity()) != null; busy = true) start(intent);
            for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true) {
                if (service == null) service = Robolectric.buildService(WalkieService.class, intent).create();
                service.withIntent(intent).startCommand(0, 0);
            }
            for (; app.getNextStoppedService() != null; busy = true) {
                if (service != null) service.destroy();
                service = null;
            }
            // Android destroys the screens that finished
            screens.stream().filter(screen -> screen.get().isFinishing()).forEach(screen -> screen.pause().stop().destroy());
            screens.removeIf(screen -> screen.get().isFinishing());
        }
        return this;
    }

    /** The screen's name, the texts of its views, and the newest toast. */
    public String describe() {
        StringBuilder out = new StringBuilder(screen().getClass().getSimpleName());
        describe(screen().getWindow().getDecorView(), out);
        if (ShadowToast.getLatestToast() != toastShown) {
            toastShown = ShadowToast.getLatestToast();
            out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && view.getId() != View.NO_ID) {
            out.append("\n  ").append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(text);
            if (!view.isEnabled()) out.append(" (disabled)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
