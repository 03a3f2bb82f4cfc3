/*
 * Download work posted by kind: 1 shows text b as a short toast on context a; 2 saves the
 * finished blob session a into Downloads for activity b and then deletes its temp file.
 */
package androidx.activity;

import android.content.Context;
import android.widget.Toast;

import app.agent.util.DownloadUtils;
import app.agent.util.SaveSession;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class n_2 implements Runnable {
    public final Object a;
    public final int kind;
    public final Object b;

    public n_2(Object a, int kind, Object b) {
        this.a = a;
        this.kind = kind;
        this.b = b;
    }

    @Override
    public void run() {
        if (kind == 1) {
            Toast.makeText((Context) a, (String) b, Toast.LENGTH_SHORT).show();
            return;
        }
        SaveSession session = (SaveSession) a;
        Context context = (Context) b;
        String fileName = DownloadUtils.resolveFileName(session.name, null, null, session.mime);
        try (InputStream input = new FileInputStream(session.file)) {
            DownloadUtils.saveToDownloads(context, fileName, session.mime, input);
        } catch (IOException e) {
            DownloadUtils.showToast(context, context.getString(com.albenia.agent.R.string.download_failed, fileName));
        } finally {
            session.file.delete();
        }
    }
}
