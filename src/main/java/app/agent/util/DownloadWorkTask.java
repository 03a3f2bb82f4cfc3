/*
 * Download work posted by kind: 1 shows text second as a short toast on context first; 2 saves
 * the finished blob session first into Downloads for context second and then deletes its temp
 * file. What first and second hold depends on kind, as in ResultHandler.
 */
package app.agent.util;

import android.content.Context;
import android.widget.Toast;

import com.albenia.agent.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadWorkTask implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    public DownloadWorkTask(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 1) {
            Toast.makeText((Context) first, (String) second, Toast.LENGTH_SHORT).show();
            return;
        }
        SaveSession session = (SaveSession) first;
        Context context = (Context) second;
        String fileName = DownloadUtils.resolveFileName(session.name, null, null, session.mime);
        try (InputStream input = new FileInputStream(session.file)) {
            DownloadUtils.saveToDownloads(context, fileName, session.mime, input);
        } catch (IOException e) {
            DownloadUtils.showToast(context, context.getString(R.string.download_failed, fileName));
        } finally {
            session.file.delete();
        }
    }
}
