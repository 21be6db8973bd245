/*
 * Runtime field marker with required keys; in these entities each use sits beside a CheckConvert
 * listing the same keys.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 识别结果转换：字段可从这些键取值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RecognitionConvert {

    String[] keys();
}
