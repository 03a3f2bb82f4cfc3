/*
 * Adapts BiometricPrompt results to two H.a_2 callbacks: a terminal error, including the user
 * cancelling, runs onError.a(), and success runs onSuccess.a(). Rejected attempts are not
 * overridden, so they run neither callback while the prompt stays up.
 */
package app.agent.util;

import android.hardware.biometrics.BiometricPrompt;

import kotlin.jvm.internal.Intrinsics;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final H.a_2 onError;
    public final H.a_2 onSuccess;

    public BiometricCallback(H.a_2 onSuccess, H.a_2 onError) {
        super();
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override // android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Intrinsics.checkNotNullParameter(errString, "errString");
        this.onError.a();
    }

    @Override // android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        this.onSuccess.a();
    }
}
