/*
 * Callback that receives one RecognitionListenerResult for each processed file.
 */
package kd.imc.rim.common.invoice.recognition.listener;

/**
 * 识别监听：一个文件的识别（查验）结束后收到其结果，失败时结果的发票为空
 */
public interface IRecognitionListener {

    void handle(RecognitionListenerResult result);
}
