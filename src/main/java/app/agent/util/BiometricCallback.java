/*
 * Adapts BiometricPrompt results to two Function0 callbacks: a terminal error, including the user
 * cancelling, runs onError.invoke(), and success runs onSuccess.invoke(). Rejected attempts are not
 * overridden, so they run neither callback while the prompt stays up.
 */
package app.agent.util;

import android.hardware.biometrics.BiometricPrompt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final Function0 onError;
    public final Function0 onSuccess;

    public BiometricCallback(Function0 onSuccess, Function0 onError) {
        super();
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override // android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Intrinsics.checkNotNullParameter(errString, "errString");
        this.onError.invoke();
    }

    @Override // android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        this.onSuccess.invoke();
    }
}
