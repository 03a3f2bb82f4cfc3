/*
 * A chat the page offers as a share target: its id and the title shown on the shortcut.
 */
package model;

public final class ShareTarget {
    public final String id;
    public final String label;

    public ShareTarget(String id, String label) {
        this.id = id;
        this.label = label;
    }
}
