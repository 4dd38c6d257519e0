/*
 * Holds the log tag string that the utility classes pass to their Log calls.
 */
package app.util;

public class AppConstants {
    public static String appName = "contactdiary";

}
