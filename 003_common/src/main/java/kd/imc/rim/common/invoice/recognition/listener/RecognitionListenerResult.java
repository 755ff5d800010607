/*
 * Immutable result for one file, passed to listeners; all fields are set once in the constructor.
 */
package kd.imc.rim.common.invoice.recognition.listener;

import com.alibaba.fastjson.JSONArray;

/**
 * 一个文件的识别结果：文件地址、文件名、第几个文件与文件数（从1起），以及识别（查验）得到的发票
 */
public class RecognitionListenerResult {

    private final String fileUrl;

    private final String fileName;

    /**
     * Position among total files, counting from 1, so index equals total for the last file.
     */
    private final int index;

    private final int total;

    private final JSONArray invoices;

    public RecognitionListenerResult(String fileUrl, String fileName, int index, int total, JSONArray invoices) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.index = index;
        this.total = total;
        this.invoices = invoices;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the stored array itself rather than a copy, so a listener's changes affect every
     * other holder of the array.
     */
    public JSONArray getInvoices() {
        return invoices;
    }
}
