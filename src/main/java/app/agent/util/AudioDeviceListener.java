/*
 * Reacts to audio devices being added or removed by asking MainActivity to recompute its audio
 * route, passing false.
 */
package app.agent.util;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import com.albenia.agent.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class AudioDeviceListener extends AudioDeviceCallback {
    public final MainActivity activity;

    public AudioDeviceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] audioDeviceInfoArr) {
        Intrinsics.checkNotNullParameter(audioDeviceInfoArr, "addedDevices");
        MainActivity mainActivity = this.activity;
        // The device arrays are never inspected, so any change, whatever the device, triggers the
        // same full update; onPageFinished makes the same call with true.
        mainActivity.updateAudioRoute(false);
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfoArr) {
        Intrinsics.checkNotNullParameter(audioDeviceInfoArr, "removedDevices");
        MainActivity mainActivity = this.activity;
        mainActivity.updateAudioRoute(false);
    }
}
