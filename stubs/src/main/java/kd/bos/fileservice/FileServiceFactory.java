// Stand-in for the platform's file service factory. The folder that holds the files is the system
// property "kd.bos.fileservice.root" (default: "fileservice" under java.io.tmpdir).
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {

    public static final String ROOT_PROPERTY = "kd.bos.fileservice.root";

    public static FileService getAttachmentFileService() {
        String root = System.getProperty(ROOT_PROPERTY,
                Paths.get(System.getProperty("java.io.tmpdir"), "fileservice").toString());
        return new FileService(Paths.get(root));
    }
}
