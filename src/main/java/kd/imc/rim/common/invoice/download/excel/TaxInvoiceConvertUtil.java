/*
 * Turns invoice-state names from tax-bureau table data into state codes via a static map filled
 * once at class load; values the map lacks pass through unchanged.
 */
package kd.imc.rim.common.invoice.download.excel;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.utils.StringUtils;

/**
 * 税局发票表格数据转换
 */
public class TaxInvoiceConvertUtil {

    /**
     * 发票状态中文名称 -> 发票状态编码
     */
    private static final Map<String, String> INVOICE_STATE_CN = new HashMap<>(16);

    static {
        INVOICE_STATE_CN.put("正常", "0");
        INVOICE_STATE_CN.put("失控", "1");
        INVOICE_STATE_CN.put("作废", "2");
        // Both spellings give one code, so either wording in a sheet maps alike.
        INVOICE_STATE_CN.put("已作废", "2");
        INVOICE_STATE_CN.put("红冲", "3");
        INVOICE_STATE_CN.put("已红冲", "3");
        INVOICE_STATE_CN.put("异常", "4");
        INVOICE_STATE_CN.put("部分红冲", "7");
        INVOICE_STATE_CN.put("已部分红冲", "7");
        INVOICE_STATE_CN.put("全额红冲", "8");
        INVOICE_STATE_CN.put("已全额红冲", "8");
    }

    private TaxInvoiceConvertUtil() {
    }

    /**
     * 发票状态中文名称转编码，不是已知名称时（如已是编码）原样返回
     */
    public static String getInvoiceStateByCN(String invoiceState) {
        if (StringUtils.isEmpty(invoiceState)) {
            return invoiceState;
        }
        String code = INVOICE_STATE_CN.get(invoiceState.trim());
        // Trimming applies only to the lookup: ' 作废 ' gives '2', but an unknown ' 2 ' comes back
        // untrimmed.
        return code == null ? invoiceState : code;
    }
}
