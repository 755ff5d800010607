/*
 * Stand-in for the platform's upload listener (kd.bos.form.control.events.UploadListener): a plug-in that handles
 * uploads implements it.
 */
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }
}
