/*
 * Runtime field marker with one required key; every value used on the entities is lowercase,
 * unlike the camelCase field names.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 旅客运输抵扣条件：字段在抵扣条件脚本中的变量名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TransportDeductionConvert {

    String key();
}
