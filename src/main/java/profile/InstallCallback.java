/*
 * The profile installer's diagnostics as WebMessageBridge reports them.
 */
package profile;

public interface InstallCallback {
    void logDiagnostic();

    void wrapper(int code, Object data);
}
