// Stand-in for the Kingdee Cosmic platform (kd.bos): who is told when a file was uploaded through a control, in memory, members this app calls only.
package kd.bos.form.control.events;

public interface UploadListener {
    void afterUpload(UploadEvent evt);
}
