/*
 * Builds tenant-scoped directories for invoice files and sends file streams to the platform's
 * attachment file service; getInvoiceDir yields a directory string that can be used as the path
 * argument of upload.
 */
package kd.imc.bdm.common.util;

import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 上传文件到附件文件服务
 */
public class FileUploadUtils {

    private FileUploadUtils() {
    }

    /**
     * 发票文件目录：租户/sim/invoice/子目录
     *
     * @param subDir 子目录，以 / 结尾
     */
    public static String getInvoiceDir(String subDir) {
        // The result is the tenant id, then "/sim/invoice/", then subDir unchanged, so any
        // separator before a later file name has to come from subDir itself.
        return RequestContext.get().getTenantId() + "/sim/invoice/" + subDir;
    }

    /**
     * @param path     文件服务上的路径
     * @param fileName 文件名
     * @return 文件服务上的路径
     */
    public static String upload(String path, String fileName, InputStream in) {
        // Name, path and stream go into one FileItem; the returned path comes from the file
        // service, not from the path argument.
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
    }
}
