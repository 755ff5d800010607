/*
 * Stand-in for the platform's file service (kd.bos.fileservice.FileService): files on this machine.
 */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /**
     * The content of the file at the URL: an absolute path, a "file:" URL, or a path relative to the files folder.
     * A missing file gives an unchecked exception.
     */
    InputStream getInputStream(String url);
}
