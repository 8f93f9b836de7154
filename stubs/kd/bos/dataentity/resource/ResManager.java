// Stand-in for the host report platform's class of this name.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        // Returns the text unchanged and ignores key and project, whereas the platform looks the
        // key up in its resources for the current language.
        return text;
    }
}
