/*
 * Groups string helpers as static methods on a class that extends StringsBase. They delegate to
 * StringConversions, StringComparisons and StringOperations, so callers need only this one class.
 */
package strings;

/**
 * Static forwarders only. Each passes every argument, including a trailing int and Object,
 * unchanged to the helper named in its body.
 */
public abstract class StringsKt extends StringsBase {

    public static Long toLongOrNull(String toLongOrNull) {
        return StringConversions.toLongOrNull(toLongOrNull);
    }

    /**
     * The boolean named equalsIgnoreCase is only passed through; the called helper decides how it
     * is used.
     */
    public static boolean equals(String first, String second, boolean equalsIgnoreCase, int i, Object obj) {
        return StringComparisons.equalsIgnoreCase(first, second, equalsIgnoreCase, i, obj);
    }

    public static int indexOf(CharSequence charSequence, char c, int startIndex, boolean ignoreCase, int i, Object obj) {
        return StringOperations.indexOfChar(charSequence, c, startIndex, ignoreCase, i, obj);
    }

    public static String replace(String input, String oldValue, String newValue, int i, Object obj) {
        return StringOperations.replaceText(input, oldValue, newValue, i, obj);
    }

    /**
     * Java chooses between this overload and the String one by the static type of the second
     * argument, a char here.
     */
    public static String replace(String input, char oldChar, String newValue, int i, Object obj) {
        return StringOperations.replaceCharWith(input, oldChar, newValue, i, obj);
    }

    /**
     * Takes the same parameters as the char replace above but forwards to a different helper,
     * replaceCharWithIgnoreCase.
     */
    public static String replaceIgnoreCase(String input, char oldChar, String newValue, int i, Object obj) {
        return StringOperations.replaceCharWithIgnoreCase(input, oldChar, newValue, i, obj);
    }

    public static String replaceFirst(String input, String oldValue, String newValue, int i, Object obj) {
        return StringOperations.replaceFirstText(input, oldValue, newValue, i, obj);
    }

    public static CharSequence trim(CharSequence trim) {
        return StringOperations.trimCharSequence(trim);
    }
}
