/*
 * Value record of a release's version name, numeric code and two note lists, with the lists stored
 * as plain Objects; equality and hashing use all four fields.
 */
package app.agent.util;

import java.util.List;

public final class ReleaseInfo {
    public final int code;
    public final Object en;
    public final Object id;
    public final String version;

    public ReleaseInfo(String version, int code, List en, List id) {
        this.version = version;
        this.code = code;
        this.en = en;
        this.id = id;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof ReleaseInfo) && this.version.equals(((ReleaseInfo) obj).version) && this.code == ((ReleaseInfo) obj).code && this.en.equals(((ReleaseInfo) obj).en) && this.id.equals(((ReleaseInfo) obj).id);
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Standard 31-based chaining in the order version, code, en, id, over the same fields as
        // equals, so equal records hash alike.
        return this.id.hashCode() + ((this.en.hashCode() + (((this.version.hashCode() * 31) + Integer.hashCode(this.code)) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Entry(version=" + this.version + ", code=" + this.code + ", en=" + this.en + ", id=" + this.id + ")";
    }
}
