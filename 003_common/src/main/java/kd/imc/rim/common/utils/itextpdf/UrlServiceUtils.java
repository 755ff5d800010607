package kd.imc.rim.common.utils.itextpdf;

import java.io.InputStream;

/**
 * Streams of the attachment service.
 */
public class UrlServiceUtils {

    /**
     * The decoded content of a stored attachment. The files of the platform stand-in are stored plain, so the
     * stream is given back as it is.
     */
    public static InputStream getAttachmentDecodedStream(InputStream raw) {
        return raw;
    }
}
