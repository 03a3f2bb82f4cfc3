/*
 * Work posted for VoiceService, chosen by mode: 0 tears the service down, and any other value
 * checks whether the current call needs attention.
 */
package app.agent.util;

import android.util.Log;

import com.albenia.agent.VoiceService;

public final class VoiceTask implements java.lang.Runnable {
    public final int mode;
    public final VoiceService service;

    public VoiceTask(VoiceService voiceService, int i) {
        this.mode = i;
        this.service = voiceService;
    }

    @Override
    public final void run() {
        int i = this.mode;
        VoiceService voiceService = this.service;
        switch (i) {
            case 0:
                voiceService.tearDown();
                break;
            default:
                CallState callState = VoiceService.callState;
                // With relaxed timers off, such a call is ended, and ClearCallTask runs 5000 ms
                // later to clear the state if the end action left it set.
                if (callState != null && callState.isInactive() && !VoiceService.relaxedTimers) {
                    Log.i("VelmoraVoice", "the call was left paused out of view: ending it");
                    VoiceService.sendCallAction("end");
                    voiceService.handler.postDelayed(new ClearCallTask(), 5000L);
                    break;
                }
                break;
        }
    }
}
