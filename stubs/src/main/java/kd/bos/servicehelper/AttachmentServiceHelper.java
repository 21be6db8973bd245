// Stand-in for the platform's attachment service: tells which file types its viewer can preview.
package kd.bos.servicehelper;

import java.util.Locale;
import java.util.Set;

public class AttachmentServiceHelper {

    private static final Set<String> PREVIEW_TYPES = Set.of(
            "pdf", "ofd", "jpg", "jpeg", "png", "bmp", "gif", "txt", "xml");

    public static boolean ablePreView(String fileExtension) {
        return fileExtension != null && PREVIEW_TYPES.contains(fileExtension.toLowerCase(Locale.ROOT));
    }
}
