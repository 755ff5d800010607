package kd.imc.rim.common.utils;

/**
 * An uploaded file to recognise: its URL in the file service, its name and, when known, its hash.
 */
public class FormFileEntity {

    private final String fileUrl;
    private final String fileName;
    private String fileHash;

    public FormFileEntity(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }
}
