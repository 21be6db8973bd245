/*
 * Runtime field marker; exclude defaults to an empty array, so a bare @NullValidate lists no
 * exempt invoice type codes.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 识别结果非空校验：字段不可为空，exclude 中的发票类型编码除外
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NullValidate {

    String[] exclude() default {};
}
