/*
 * Device services the app leans on: the lock prompt (biometric or screen lock) and location
 * providers and fixes in the form the page reads.
 */
package support;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;

import app.agent.util.BiometricCallback;

import com.albenia.agent.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AgentSupport {
    /** Best first: the fused provider, then satellites, then the network. */
    public static final String[] PROVIDERS = {"fused", LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** Shows the device's confirmation; success runs onSuccess, an error or cancel runs onError. */
    public static void promptUser(Activity activity, Function0 onSuccess, Function0 onError) {
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.lock_locked));
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            builder.setDeviceCredentialAllowed(true);
        }
        builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(),
                new BiometricCallback(onSuccess, onError));
    }

    /** The enabled providers, best first. */
    public static List<String> locationProviders(LocationManager lm) {
        List<String> enabled = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (lm.isProviderEnabled(provider)) {
                enabled.add(provider);
            }
        }
        return enabled;
    }

    /** A fix as the page's JSON; a value the fix does not have is null. */
    public static String formatLocation(Location location) {
        try {
            return new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL)
                    .put("altitude", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL)
                    .put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL)
                    .put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL)
                    .put("timestamp", location.getTime())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
