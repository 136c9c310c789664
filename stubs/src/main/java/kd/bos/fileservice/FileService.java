// Stand-in for the Kingdee Cosmic platform (kd.bos): the attachment file service: files under a local folder, members this app calls only.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final File root;

    public FileService(File root) {
        this.root = root;
    }

    /** 存入文件，返回它在文件服务上的路径（path 以 / 结尾时是目录，文件名接在后面） */
    public String upload(FileItem item) {
        String path = item.getPath().endsWith("/") ? item.getPath() + item.getFileName() : item.getPath();
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (InputStream in = item.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("file service: cannot store " + path, e);
        }
        return path;
    }

    /** 文件服务上 path（如 /tenant/sim/a.pdf）的内容 */
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(new File(root, path));
        } catch (IOException e) {
            throw new IllegalStateException("file service: no file " + path, e);
        }
    }
}
