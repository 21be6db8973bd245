/*
 * Holds one goods line of an invoice. Three fields list a second check-result key so that check
 * sources using short keys still fill them. The rest are read from same-named keys.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;

/**
 * 商品明细行：识别与查验结果的明细按同名键转换成的字段。乐企查验结果的明细（hwxx）中，
 * 名称、单价、金额在 hwhyslwfwmc、dj、je。
 */
public class GoodsItems {

    @CheckConvert(keys = {"goodsName", "hwhyslwfwmc"})
    private String goodsName;
    private String goodsCode;
    private String specModel;
    private String unit;
    private BigDecimal num;
    @CheckConvert(keys = {"unitPrice", "dj"})
    private BigDecimal unitPrice;
    @CheckConvert(keys = {"detailAmount", "je"})
    private BigDecimal detailAmount;
    /**
     * The tax rate is kept as text, unlike the numeric tax amount. zeroTaxRateFlag pairs with the
     * zerotaxrate_flag field that InvoiceConvertService maps explicitly.
     */
    private String taxRate;
    private BigDecimal taxAmount;
    private String zeroTaxRateFlag;
}
