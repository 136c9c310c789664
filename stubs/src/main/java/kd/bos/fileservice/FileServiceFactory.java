// Stand-in for the Kingdee Cosmic platform (kd.bos): gives the file services (a temp folder), members this app calls only.
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService(
            new File(System.getProperty("java.io.tmpdir"), "kd-fileservice/attachment"));

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
