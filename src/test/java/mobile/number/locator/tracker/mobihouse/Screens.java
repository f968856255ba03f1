package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test helpers: waiting on the app's background work, and reading a screen's visible texts. */
final class Screens {

    /**
     * The device as a phone has it after install: the network permission granted and, when online,
     * one connected Wi-Fi network.
     */
    static void device(boolean online) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Robolectric starts with a connected network; clearing it first makes device(false)
        // offline.
        connectivity.clearAllNetworks();
        if (online) {
            connectivity.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    /**
     * The preferences that the splash and the consent screen leave: consent given, an ad id, ad
     * tracking allowed and the backend's application id.
     */
    static SharedPreferences consented(String adId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes at once, so the app reads these values on its first access.
        prefs.edit().putBoolean("verified", true).putString("adId", adId).putBoolean("isRandom", true)
                .putBoolean("isLimitAdTrack", false).commit();
        // Stores the key that offer requests need; removing "mcloc_" later tests its absence.
        ServerClient.storeTrackingKey(RuntimeEnvironment.getApplication());
        return prefs;
    }

    /**
     * Hands the intent to the manifest's receiver of that class, as the system does. Robolectric
     * registers manifest receivers without their data schemes, so its sendBroadcast would not
     * reach a receiver whose filter names one (PACKAGE_ADDED with "package:").
     */
    static void deliver(Class<? extends BroadcastReceiver> receiverClass, Intent intent) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Matched on action only; the first receiver of the class gets the intent, once.
            if (receiverClass.isInstance(wrapper.getBroadcastReceiver())
                    && wrapper.getIntentFilter().matchAction(intent.getAction())) {
                // Called on the test thread and returns when onReceive does.
                wrapper.getBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
                return;
            }
        }
        fail("no receiver in the manifest for " + intent);
    }

    /** Waits for the next activity that the given one starts. */
    static Intent nextStarted(Activity from) {
        // Peek waits without consuming; the get then takes exactly that one intent.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Runs the main looper in small time steps until the condition holds, for up to 20 s. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each step, so one already true costs no looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            // idleFor moves the paused looper's clock, running due tasks; the sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Moves the main looper's clock by millis, running what falls due; nothing really waits.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the visible text views on the activity's window, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are text views, so their labels count; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
