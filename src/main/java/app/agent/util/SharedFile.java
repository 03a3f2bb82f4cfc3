/*
 * Immutable value holding a shared item's content URI with its display name and MIME type; two
 * records are equal exactly when all three values are equal.
 */
package app.agent.util;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class SharedFile {
    public final Uri uri;
    public final String name;
    public final String type;

    /**
     * Only uri is checked for null; name and type are accepted as null.
     */
    public SharedFile(Uri uri, String name, String type) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.uri = uri;
        this.name = name;
        this.type = type;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SharedFile)) {
            return false;
        }
        SharedFile that = (SharedFile) other;
        if (!Intrinsics.areEqual(this.uri, that.uri)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, that.type)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.uri.hashCode();
        // Combines the three hashes as ((uri*31)+name)*31+type, over the same fields that equals
        // compares; a null name or type counts as 0.
        return (((result * 31) + (this.name == null ? 0 : this.name.hashCode())) * 31) + (this.type == null ? 0 : this.type.hashCode());
    }

    @Override
    public final String toString() {
        return "SharedFile(uri=" + this.uri + ", name=" + this.name + ", type=" + this.type + ')';
    }
}
