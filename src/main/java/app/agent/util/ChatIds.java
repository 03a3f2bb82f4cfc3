/*
 * Whole-string match: 1 to 40 lowercase letters, digits or underscores.
 */
package app.agent.util;

public abstract class ChatIds {
    public static final P.d_2 namePattern = new P.d_2("^[a-z0-9_]{1,40}$");
}
