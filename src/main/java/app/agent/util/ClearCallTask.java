/*
 * Drops VoiceService.callState if it is still set and, when a service instance exists, has it
 * updateState; a state that is already null changes nothing.
 */
package app.agent.util;

import com.albenia.agent.VoiceService;

public final class ClearCallTask implements java.lang.Runnable {
    @Override
    public final void run() {
        if (VoiceService.callState != null) {
            VoiceService.callState = null;
            VoiceService voiceService = VoiceService.instance;
            if (voiceService != null) {
                voiceService.updateState();
            }
        }
    }
}
