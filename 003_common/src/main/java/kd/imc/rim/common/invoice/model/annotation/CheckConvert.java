/*
 * Runtime field annotation whose key lists ConvertFieldUtil reads when it fills entities and check
 * parameters from check data.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查验报文字段别名：查验返回（fphm、kprq、jshj…）或查验请求中可取该字段值的键，按顺序取第一个非空值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckConvert {
    String[] keys();
}
