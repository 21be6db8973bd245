package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

/**
 * 数电航空、铁路电子客票的商品明细行：识别与查验结果的明细按同名键转换成的字段。
 */
public class AirEleAndTrainGoodsItems {

    private String goodsName;
    private String goodsCode;
    private BigDecimal detailAmount;
    private String taxRate;
    private BigDecimal taxAmount;
    private String zeroTaxRateFlag;
}
