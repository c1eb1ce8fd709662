/*
 * Stand-in for the accsoft commons library's Assert (outside library, not served by any registry):
 * only the checks this project calls. Each failed check throws IllegalArgumentException.
 */
package cern.accsoft.commons.util;

public final class Assert {

    private Assert() {
    }

    public static void notNull(Object object) {
        notNull(object, "Argument must not be null");
    }

    public static void notNull(Object object, String message) {
        isTrue(object != null, message);
    }

    public static void hasText(String text, String message) {
        isTrue(text != null && !text.trim().isEmpty(), message);
    }

    public static void notEmpty(Object[] array, String message) {
        isTrue(array != null && array.length > 0, message);
    }

    public static void isTrue(boolean expression) {
        isTrue(expression, "Assertion failed");
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
