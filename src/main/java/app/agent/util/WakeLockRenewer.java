/*
 * Keeps the service's wake lock held during a call by reacquiring it with a 600000 ms timeout and
 * reposting itself every 300000 ms.
 */
package app.agent.util;

import android.os.PowerManager;

import com.albenia.agent.VoiceService;

public final class WakeLockRenewer implements java.lang.Runnable {
    public final VoiceService service;

    public WakeLockRenewer(VoiceService voiceService) {
        this.service = voiceService;
    }

    @Override
    public final void run() {
        // Once the call state is null it returns without reposting, which ends the cycle.
        if (VoiceService.callState == null) {
            return;
        }
        VoiceService voiceService = this.service;
        PowerManager.WakeLock wakeLock = voiceService.wakeLock;
        if (wakeLock != null) {
            wakeLock.acquire(600000L);
        }
        voiceService.handler.postDelayed(this, 300000L);
    }
}
