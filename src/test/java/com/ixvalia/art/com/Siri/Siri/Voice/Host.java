package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part for the tests: binds screens to one real AudioService, runs the
 * services that the app starts, delivers broadcasts, and lets every track play as a 10 s medium.
 */
final class Host {
    static final String P = "com.ixvalia.art.com.Siri.Siri.Voice.";
    static final int TRACK_MILLIS = 10000;

    /** The actions of the started services that were run, in order. */
    static final List<String> ran = new ArrayList<>();

    private static AudioService audio;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AudioService startAudioService() {
        ran.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), audio.onBind(null));
        return audio;
    }

    /** The last broadcast sent with the given action, or null. */
    static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and their results reach the main thread. */
    static void await(java.util.function.BooleanSupplier done) {
        for (int tries = 0; !done.getAsBoolean() && tries < 250; tries++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            runServices();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Runs every service the app has started, and what those start in turn. */
    static void runServices() {
        try {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            idle();
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                Class<?> cls = Class.forName(started.getComponent().getClassName());
                ran.add(started.getAction() == null ? cls.getSimpleName() : started.getAction().replace(P, ""));
                if (cls == AudioService.class && audio != null) {
                    audio.onStartCommand(started, 0, 1);
                } else if (IntentService.class.isAssignableFrom(cls)) {
                    handle.invoke(Robolectric.buildService(cls.asSubclass(IntentService.class), started).create().get(), started);
                }
                idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
