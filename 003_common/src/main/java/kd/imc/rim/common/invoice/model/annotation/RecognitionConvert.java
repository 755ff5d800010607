/*
 * Runtime field annotation that ConvertFieldUtil reads only when converting recognition results;
 * the field name is tried after these keys.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 识别报文字段别名：OCR识别结果或数电xml（TotalAmWithoutTax、SellerIdNum…）中可取该字段值的键，按顺序取第一个非空值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RecognitionConvert {
    String[] keys();
}
