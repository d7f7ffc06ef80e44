/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): OpenCV's Android part is
 * not served for a JVM, so this hands on to the served org.openpnp:opencv jar's loader.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initLocal() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
