/*
 * A blob save in progress: the temp file, its open stream, the page's name and type, and the
 * bytes written so far.
 */
package app.agent.util;

import java.io.File;
import java.io.FileOutputStream;

public final class SaveSession {
    public final File file;
    public final FileOutputStream stream;
    public final String name;
    public final String mime;
    public long written;

    public SaveSession(File file, FileOutputStream stream, String name, String mime) {
        this.file = file;
        this.stream = stream;
        this.name = name;
        this.mime = mime;
    }
}
