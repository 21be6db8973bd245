// Stand-in for the platform's resource manager: gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {

    /** Gives back the text; the key and project name a translation that this stand-in doesn't hold. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
