/*
 * Whole-string match: 1 to 40 lowercase letters, digits or underscores.
 */
package app.agent.util;

public abstract class ChatIds {
    public static final java.util.regex.Pattern namePattern = java.util.regex.Pattern.compile("^[a-z0-9_]{1,40}$");
}
