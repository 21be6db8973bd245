/*
 * Two hooks receive the invoice type and the raw check or recognition result; a returned non-null
 * object supplies the fields that replace the standard conversion.
 */
package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

/**
 * 识别、查验结果转换的二开扩展点：返回的字段覆盖标准转换结果。默认返回 null，即不覆盖。
 */
public interface InvoiceConvertEkService {

    default JSONObject checkEkConvert(Long invoiceType, JSONObject checkResult) {
        return null;
    }

    default JSONObject recognitionEkConvert(Long invoiceType, JSONObject recognitionResult) {
        return null;
    }
}
