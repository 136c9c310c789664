/*
 * Names invoice file types by the extension string each carries, read through getFileExtension.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票文件类型
 */
public enum FileType {
    XML("XML");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
