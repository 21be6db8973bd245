// Stand-in for the platform's file service: files under a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String path) {
        return root.resolve(path.replaceFirst("^[/\\\\]+", ""));
    }

    /** Writes the item's content under its path (replacing a file already there) and gives back the path. */
    public String upload(FileItem item) {
        Path target = resolve(item.getPath());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }
}
