/*
 * Holds an id, text, item list, timestamp and label. id and text are checked for null before they
 * are stored; the other three are stored as given.
 */
package app.agent.util;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class Message {
    public final String id;
    public final String text;
    public final ArrayList items;
    public final long timestamp;
    public final String label;

    public Message(String id, String text, ArrayList items, long timestamp, String label) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(text, "text");
        this.id = id;
        this.text = text;
        this.items = items;
        this.timestamp = timestamp;
        this.label = label;
    }
}
