/*
 * The outer class only holds the parameter type for the recognition-and-check open interface.
 */
package kd.imc.rim.common.service;

/**
 * 识别查验开放接口
 */
public class RecognitionCheckAPIService {

    /**
     * 接口参数：文件内容（Base64）与文件类型（"1" pdf、"2" png、"4" ofd，或扩展名）
     */
    public static class RecognitionCheckParam {

        /**
         * Both fields are plain strings with no checks and stay null until set.
         */
        private String base64;

        private String fileType;

        public String getBase64() {
            return base64;
        }

        public void setBase64(String base64) {
            this.base64 = base64;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }
    }
}
