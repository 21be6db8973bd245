/*
 * Maps the business-type text returned by the electronic tax bureau to special-type mark codes,
 * through one lookup table that accepts either a Chinese name or the code itself.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.constant.SpecialTypeMarkEnum;

/**
 * 电子税局(RPA)返回数据的转换
 */
public class RpaConvertUtil {

    private static final Map<String, String> BUSINESS_TYPE_MARKS = new HashMap<>(16);

    static {
        BUSINESS_TYPE_MARKS.put("农产品", SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode());
        BUSINESS_TYPE_MARKS.put("通行费", SpecialTypeMarkEnum.TOLL_FEE.getCode());
        BUSINESS_TYPE_MARKS.put("农产品收购", SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode());
        BUSINESS_TYPE_MARKS.put("自产农产品销售", SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode());
        BUSINESS_TYPE_MARKS.put("机动车", SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode());
        BUSINESS_TYPE_MARKS.put("二手车", SpecialTypeMarkEnum.USERED_CAR.getCode());
        BUSINESS_TYPE_MARKS.put("航空运输电子客票", SpecialTypeMarkEnum.AIR_ELETRIC.getCode());
        BUSINESS_TYPE_MARKS.put("铁路电子客票", SpecialTypeMarkEnum.TRAIN_ELETRIC.getCode());
        // Each enum code is also mapped to itself, so input that is already a code passes through
        // unchanged.
        for (SpecialTypeMarkEnum mark : SpecialTypeMarkEnum.values()) {
            BUSINESS_TYPE_MARKS.put(mark.getCode(), mark.getCode());
        }
    }

    /**
     * 特定业务类型(名称或编码)转为特殊票种标识，未知类型为空串
     */
    public static String convertSpecialTypeMark(String businessType) {
        if (StringUtils.isBlank(businessType)) {
            return "";
        }
        // Input is trimmed before lookup and matching is exact, so an unlisted name gives ""
        // rather than null.
        String mark = BUSINESS_TYPE_MARKS.get(businessType.trim());
        return mark == null ? "" : mark;
    }
}
