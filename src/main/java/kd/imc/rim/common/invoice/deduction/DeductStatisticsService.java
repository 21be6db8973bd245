/*
 * Builds the deduction statistics workbook and supports the tax-period deduction flow for a buyer
 * tax number. exportData fills a statistics sheet from convertStatisticsArray and
 * createStatisticsSheet, fills an invoice list sheet with createInvoicesSheet, and returns the
 * temp-file URL of the workbook. getLqStatisticsInfo asks LqDeductService for the period status,
 * maps it to UI flags, and takes statistics rows from the server batch or else from
 * createStatistics, which totals local rim_invoice rows read through queryTaxPeriodInvoices and
 * queryTableInvoices. updateLqSelected queues local invoices with addInvoiceToLqPurposeList, then
 * hands server invoices to updateInvoiceStatus, which runs updates on one static pool shared by
 * all callers. Every inserSelectLog overload ends in an async call to inserSelectLogSync, which
 * writes one SelectLog.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductInvoiceTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 抵扣统计表服务
 */
public class DeductStatisticsService {

    private static Log LOGGER = LogFactory.getLog(DeductStatisticsService.class);
    /**
     * Size of the shared update pool; updateInvoiceStatus also passes it to CommonUtils.futureWait
     * as the bound for waiting on submitted futures.
     */
    private static final int PERIOD_THREADPOOL_SIZE = 6;
    /**
     * Created once when the class loads and shared by every updateInvoiceStatus call in the
     * process; nothing in this class shuts it down.
     */
    private static ThreadPool periodInvoiceThreadPool =
            ThreadPools.newFixedThreadPool("upate_period_invoice_thread", PERIOD_THREADPOOL_SIZE);

    /**
     * Bill types for which updateUnselectInvoice applies for tables; "1" is mapped to the HGJKS
     * type code for the existTask check, and "0" to 0L.
     */
    private static final String[] BILL_TYPES = new String[]{"0", "1"};

    /**
     * Columns read by queryTableInvoices; the converter and the four extra puts there read from
     * the queried row, so special_type_mark, purchase_ticket, agric_handle_status and
     * electronic_no must stay in this list.
     */
    private static final String SELECT_FILED = "serial_no,invoice_code,invoice_no,"
            + "invoice_date,invoice_amount,effective_tax_amount,total_tax_amount,saler_name,buyer_tax_no,buyer_name,invoice_type,"
            + "invoice_status,manage_status,deduction_purpose,tax_period,authenticate_time,authenticate_flag,"
            + "select_time,not_deductible_type,invoice_source,invoice_risk_level,"
            + "special_type_mark,purchase_ticket,agric_handle_status,electronic_no,domestic_sale_cert_no,total_amount";

    /**
     * Gives the fourteen invoice-list headers in column order; createInvoicesSheet writes cells 0
     * to 13 in the same order (for example cell 9 holds the authenticate flag name and cell 10 the
     * select time), so a header added here needs a matching cell there.
     */
    private static List<String> getItemsHeaders() {
        List<String> list = new ArrayList<String>(16);
        list.add(ResManager.loadKDString("序号", "DeductStatisticsService_0", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("发票类型", "DeductStatisticsService_1", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("发票代码", "DeductStatisticsService_2", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("发票号码", "DeductStatisticsService_3", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("开票日期", "DeductStatisticsService_4", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("销方名称", "DeductStatisticsService_31", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("不含税金额", "DeductStatisticsService_5", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("发票状态", "DeductStatisticsService_7", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("勾选状态", "DeductStatisticsService_8", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("勾选时间", "DeductStatisticsService_9", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("抵扣用途", "DeductStatisticsService_10", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("不抵扣原因", "DeductStatisticsService_11", "imc-rim-common", new Object[0]));
        list.add(ResManager.loadKDString("管理状态", "DeductStatisticsService_12", "imc-rim-common", new Object[0]));
        return list;
    }


    /**
     * The tax-org lookup wins; the org lookup runs only when the tax-org lookup was skipped or
     * gave an empty map. The result is null when neither id is positive, and can be an empty map
     * when the lookups find nothing.
     */
    public static Map<String, String> getCompanyNameAndTaxNo(Long orgId, Long taxOrgId) {
        Map<String, String> nameAndTaxNoResult = null;
        if (taxOrgId != null && taxOrgId > 0) {
            nameAndTaxNoResult = TenantUtils.getCompanyNameAndTaxNoByTaxOrgId(taxOrgId);
        }
        // A taxOrgId of null or 0 leaves the result unset, so a positive orgId decides the lookup;
        // the same rule picks the key in getCacheKey.
        if (CollectionUtils.isEmpty(nameAndTaxNoResult) && orgId != null && orgId > 0) {
            nameAndTaxNoResult = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        }
        return nameAndTaxNoResult;
    }

    /**
     * Uses the same precedence as getCompanyNameAndTaxNo: taxOrgId 5 with orgId 9 gives 5, while
     * taxOrgId 0 with orgId 9 gives 9.
     */
    private static Long getCacheKey(Long orgId, Long taxOrgId) {
        if (taxOrgId != null && taxOrgId > 0) {
            return taxOrgId;
        }
        return orgId;
    }

    /**
     * The statistics sheet is written only when statisticsEntity has rows, and the invoice sheet
     * always is, so sheet order follows creation order. The result is a success object whose
     * "data" holds the temp-file URL, or a "1002" result when the workbook cannot be written.
     */
    public static JSONObject exportData(DynamicObjectCollection statisticsEntity, JSONObject invoiceJson, Long orgId,
            String taxNo, String companyName, Date updateTime, String caption, String taxperiod) {
        JSONObject result = ResultContant.createSuccessJSONObject();
        // try-with-resources closes the workbook; an IOException from the close lands in the outer
        // catch and also yields "1002".
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            JSONArray statisticsArray = null;
            if (!CollectionUtils.isEmpty(statisticsEntity)) {
                // The entity is turned into the JSON keys (deductibleNum, deductibleAmount and so
                // on) that createStatisticsSheet reads.
                statisticsArray = convertStatisticsArray(statisticsEntity);
                createStatisticsSheet(wb,
                        ResManager.loadKDString("抵扣统计表", "DeductStatisticsService_13", "imc-rim-common", new Object[0]),
                        updateTime, companyName, taxNo, taxperiod, statisticsArray);
            }
            // createInvoicesSheet may save the invoices through DeductInvoiceOperateService unless
            // invoiceJson carries saveFlag "0", so an export can write data. Its returned counts
            // are ignored here.
            createInvoicesSheet(wb, ResManager.loadKDString("属期发票清单", "DeductStatisticsService_14", "imc-rim-common", new Object[0]),
                    invoiceJson, orgId, taxNo);

            // bytes stays null when wb.write fails, which sends control to the else branch below;
            // that branch sets the same "1002" result again.
            byte[] bytes = null;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                wb.write(os);
                bytes = os.toByteArray();
            } catch (IOException ioe) {
                result = ResultContant.createJSONObject("1002",
                        ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common", new Object[0]));
                LOGGER.error("导出Excel失败", ioe);
            }

            if (bytes != null) {
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    // The name is caption_taxNo_taxperiod_ followed by today's date in yyyy-MM-dd
                    // and .xlsx, so two exports on the same day with the same inputs get the same
                    // file name.
                    String fileName = new StringBuilder(caption).append("_")
                            .append(taxNo).append("_").append(taxperiod).append("_")
                            .append(DateUtils.format(new Date(), "yyyy-MM-dd")).append(".xlsx")
                            .toString();
                    // The workbook bytes go to the common temp file cache, and the URL it returns
                    // is what callers get under "data".
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(fileName, in, 5000);
                    result.put("data", urls);
                }
            } else {
                result = ResultContant.createJSONObject("1002",
                        ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common", new Object[0]));
            }

        } catch (IOException ex) {
            // Only failures from closing the workbook or the input stream reach here; write
            // failures are handled in the inner catch.
            LOGGER.error(ex);
            result = ResultContant.createJSONObject("1002",
                    ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common", new Object[0]));
        }
        return result;
    }

    /**
     * Copies each statistics entity row into one JSON object under the keys createStatisticsSheet
     * expects. Counts come from getInt, so the later Integer.parseInt of their string form
     * succeeds; amount columns are read as strings and turned into BigDecimal by
     * BigDecimalUtil.transDecimal.
     */
    private static JSONArray convertStatisticsArray(DynamicObjectCollection statisticsEntity) {
        JSONArray statisticsArr = new JSONArray();
        for (DynamicObject dynamicObject : statisticsEntity) {
            JSONObject json = new JSONObject();
            String invoiceType = dynamicObject.getString("c_deduct_invoice_type");
            json.put("invoiceType", invoiceType);
            json.put("deductibleNum", dynamicObject.getInt("c_deduct_num"));
            String itemDeductibleAmount = dynamicObject.getString("c_deduct_invoice_amount");
            json.put("deductibleAmount", BigDecimalUtil.transDecimal(itemDeductibleAmount));
            String itemDeductibleTax = dynamicObject.getString("c_deducteffectiveamount");
            json.put("deductibleTax", BigDecimalUtil.transDecimal(itemDeductibleTax));
            json.put("unDeductibleNum", dynamicObject.getInt("c_undeduct_num"));
            String itemUnDeductibleAmount = dynamicObject.getString("c_undeduct_invoice_amount");
            json.put("unDeductibleAmount", BigDecimalUtil.transDecimal(itemUnDeductibleAmount));
            String itemUnDeductibleTax = dynamicObject.getString("c_undeducteffectiveamount");
            json.put("unDeductibleTax", BigDecimalUtil.transDecimal(itemUnDeductibleTax));
            statisticsArr.add(json);
        }
        return statisticsArr;
    }

    /**
     * 创建统计表
     *
     * @param wb
     * @param sheetName
     * @param updateTime
     * @param companyName
     * @param taxNo
     * @param taxperiod
     * @param statisticsArr
     */
    public static JSONObject createStatisticsSheet(XSSFWorkbook wb, String sheetName, Date updateTime,
            String companyName, String taxNo, String taxperiod, JSONArray statisticsArr) {
        // Layout: row 0 holds the title across columns 0 to 6, row 1 the update time, row 2 name,
        // tax number, month and unit, rows 3 and 4 a two-level header, rows from 5 one line per
        // invoice type, then a total row. POI rejects a sheet name already used in the same
        // workbook, so each call needs a fresh name.
        XSSFSheet statisticSheet = wb.createSheet(sheetName);
        // 创建标题行
        XSSFRow titleRow = statisticSheet.createRow(0);
        // Columns 0 to 6 are the seven data columns (type, then count, amount and tax for deduct
        // and for non-deduct), so the title spans all of them.
        statisticSheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 6));
        // 标题居中
        XSSFCell titleCell = titleRow.createCell(0);
        XSSFRichTextString titleText = new XSSFRichTextString(
                ResManager.loadKDString("抵扣发票统计表", "DeductStatisticsService_16", "imc-rim-common", new Object[0]));
        titleCell.setCellValue(titleText);
        // One style object is shared by the title, the time row and the two group headers, so
        // changing it changes all four.
        XSSFCellStyle styleTitle = wb.createCellStyle();
        styleTitle.setAlignment(HorizontalAlignment.CENTER);
        styleTitle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleCell.setCellStyle(styleTitle);

        // 生成时间行
        XSSFRow updateTimeRow = statisticSheet.createRow(1);
        statisticSheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 6));
        // The localized pattern carries a single %s that receives the update time in yyyy-MM-dd
        // HH:mm:ss.
        updateTimeRow.createCell(0).setCellValue(new XSSFRichTextString(String
                .format(ResManager.loadKDString("（报表更新时间：%s）", "DeductStatisticsService_17", "imc-rim-common", new Object[0]),
                        DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss"))));
        updateTimeRow.getCell(0).setCellStyle(styleTitle);

        // 生成基本信息行
        XSSFRow baseInfoRow = statisticSheet.createRow(2);
        // Name, tax number and month each take two merged columns (0-1, 2-3, 4-5), leaving column
        // 6 for the unit note.
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 1));
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 2, 3));
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 4, 5));
        baseInfoRow.createCell(0).setCellValue(new XSSFRichTextString(
                String.format(ResManager.loadKDString("纳税人名称:%s", "DeductStatisticsService_20", "imc-rim-common", new Object[0]),
                        companyName)));
        baseInfoRow.createCell(2).setCellValue(new XSSFRichTextString(
                String.format(ResManager.loadKDString("纳税人识别号:%s", "DeductStatisticsService_21", "imc-rim-common", new Object[0]),
                        taxNo)));
        baseInfoRow.createCell(4).setCellValue(new XSSFRichTextString(
                String.format(ResManager.loadKDString("所属月份:%s", "DeductStatisticsService_22", "imc-rim-common", new Object[0]),
                        taxperiod)));
        baseInfoRow.createCell(6).setCellValue(
                ResManager.loadKDString("单位:（份、元）", "DeductStatisticsService_23", "imc-rim-common", new Object[0]));

        // 标题行1
        XSSFRow titleRow1 = statisticSheet.createRow(3);
        // "抵扣" spans the three deduct columns 1-3 and "不抵扣" spans the non-deduct columns 4-6 in
        // header row 3.
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 3, 1, 3));
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 3, 4, 6));

        // 标题行2
        XSSFRow titleRow2 = statisticSheet.createRow(4);
        // Merging column 0 across rows 3 and 4 makes the invoice type header fill both header
        // rows, beside the two-level group headers.
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 4, 0, 0));

        titleRow1.createCell(0).setCellValue(new XSSFRichTextString(
                ResManager.loadKDString("发票类型", "DeductStatisticsService_1", "imc-rim-common", new Object[0])));
        // POI column width is in 1/256 of a character, so byte length times 256 sizes the column
        // to the longest type name; getBytes uses the platform charset, and under UTF-8 a
        // nine-character Chinese name gives 27 bytes, so 6912 units.
        statisticSheet.setColumnWidth(0, ResManager
                .loadKDString("增值税电子专用发票", "DeductStatisticsService_25", "imc-rim-common", new Object[0]).getBytes().length
                * 256);

        titleRow1.createCell(1)
                .setCellValue(new XSSFRichTextString(ResManager.loadKDString("抵扣", "DeductStatisticsService_26", "imc-rim-common", new Object[0])));
        titleRow1.getCell(1).setCellStyle(styleTitle);

        titleRow1.createCell(4).setCellValue(new XSSFRichTextString(
                ResManager.loadKDString("不抵扣", "DeductStatisticsService_27", "imc-rim-common", new Object[0])));
        titleRow1.getCell(4).setCellStyle(styleTitle);

        titleRow2.createCell(1).setCellValue(
                ResManager.loadKDString("份数", "DeductStatisticsService_28", "imc-rim-common", new Object[0]));
        titleRow2.createCell(2)
                .setCellValue(ResManager.loadKDString("金额", "DeductStatisticsService_24", "imc-rim-common", new Object[0]));
        titleRow2.createCell(3).setCellValue(
                ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[0]));
        // Columns 3 and 6 get the width of the "可抵扣税额" label in the same way, since that is the
        // longest header in those columns.
        statisticSheet.setColumnWidth(3, ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[0])
                .getBytes().length * 256);
        titleRow2.createCell(4).setCellValue(
                ResManager.loadKDString("份数", "DeductStatisticsService_28", "imc-rim-common", new Object[0]));
        titleRow2.createCell(5)
                .setCellValue(ResManager.loadKDString("金额", "DeductStatisticsService_24", "imc-rim-common", new Object[0]));
        titleRow2.createCell(6).setCellValue(
                ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[0]));
        statisticSheet.setColumnWidth(6, ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[0])
                .getBytes().length * 256);

        // 转换金额,得到合计金额
        int rowId = 5;
        // 抵扣份数
        int deductNum = 0;
        // 不抵扣份数
        int unDeductNum = 0;
        // 抵扣金额
        BigDecimal deductInvoiceAmount = BigDecimal.ZERO;
        // 不抵扣金额
        BigDecimal unDeductInvoiceAmount = BigDecimal.ZERO;
        // 抵扣税额
        BigDecimal deducteffectiveamount = BigDecimal.ZERO;
        // 不抵扣税额
        BigDecimal unDeducteffectiveamount = BigDecimal.ZERO;

        // The totals below start at zero, so a null or empty array still writes a total row of
        // zeros at row 5.
        if (!CollectionUtils.isEmpty(statisticsArr)) {
            for (int i = 0; i < statisticsArr.size(); i++) {
                JSONObject statistics = statisticsArr.getJSONObject(i);
                String invoiceType = statistics.getString("invoiceType");
                // Type "99" is the total row that createStatistics appends; it is skipped because
                // the totals are summed again here, and keeping it would double them.
                if (!"99".equals(invoiceType)) {
                    XSSFRow row = statisticSheet.createRow(rowId);
                    String invoiceTypeName = DeductInvoiceTypeEnum.getNameByType(invoiceType);
                    // Falls back to the raw type code when DeductInvoiceTypeEnum has no name for
                    // it.
                    row.createCell(0).setCellValue(StringUtils.isNotBlank(invoiceTypeName) ? invoiceTypeName : invoiceType);
                    String itemDeductNum = statistics.getString("deductibleNum");
                    // The count is read back as a string and parsed, so it must be present and
                    // integral; the cell stores that string, not a number.
                    deductNum += Integer.parseInt(itemDeductNum);
                    row.createCell(1).setCellValue(itemDeductNum);
                    String itemDeductInvoiceAmount = statistics.getString("deductibleAmount");
                    // Amounts are summed as BigDecimal so the totals keep exact decimals; the cell
                    // again gets the original string.
                    deductInvoiceAmount = deductInvoiceAmount.add(BigDecimalUtil.transDecimal(itemDeductInvoiceAmount));
                    row.createCell(2).setCellValue(itemDeductInvoiceAmount);
                    String itemDeducteffectiveAmount = statistics.getString("deductibleTax");
                    deducteffectiveamount = deducteffectiveamount.add(BigDecimalUtil.transDecimal(itemDeducteffectiveAmount));
                    row.createCell(3).setCellValue(itemDeducteffectiveAmount);
                    String itemUndeductNum = statistics.getString("unDeductibleNum");
                    unDeductNum += Integer.parseInt(itemUndeductNum);
                    row.createCell(4).setCellValue(itemUndeductNum);
                    String itemUndeductInvoiceAmount = statistics.getString("unDeductibleAmount");
                    unDeductInvoiceAmount = unDeductInvoiceAmount.add(BigDecimalUtil.transDecimal(itemUndeductInvoiceAmount));
                    row.createCell(5).setCellValue(itemUndeductInvoiceAmount);
                    String itemUndeducteffectiveAmount = statistics.getString("unDeductibleTax");
                    unDeducteffectiveamount = unDeducteffectiveamount.add(BigDecimalUtil.transDecimal(itemUndeducteffectiveAmount));
                    row.createCell(6).setCellValue(itemUndeducteffectiveAmount);
                    rowId++;
                }
            }
        }

        // 创建合计金额
        XSSFRow allRow = statisticSheet.createRow(rowId);
        // The total row lands right after the last written data row; with no data rows it is row
        // 5.
        allRow.createCell(0)
                .setCellValue(ResManager.loadKDString("合计", "DeductStatisticsService_18", "imc-rim-common", new Object[0]));
        allRow.createCell(1).setCellValue(String.valueOf(deductNum));
        allRow.createCell(2).setCellValue(String.valueOf(deductInvoiceAmount));
        allRow.createCell(3).setCellValue(String.valueOf(deducteffectiveamount));
        allRow.createCell(4).setCellValue(String.valueOf(unDeductNum));
        allRow.createCell(5).setCellValue(String.valueOf(unDeductInvoiceAmount));
        allRow.createCell(6).setCellValue(String.valueOf(unDeducteffectiveamount));

        // Returns only the summed counts; exportData does not read them.
        JSONObject result = new JSONObject();
        result.put("deductNum", deductNum);
        result.put("unDeductNum", unDeductNum);
        return result;
    }

    /**
     * 生成属期发票清单
     *
     * @param wb
     * @param sheetName
     * @param invoiceJson
     * @param orgId
     * @param taxNo
     */
    public static JSONObject createInvoicesSheet(XSSFWorkbook wb, String sheetName, JSONObject invoiceJson, Long orgId,
            String taxNo) {
        // Writes a header row and then one row per invoice from invoiceJson "data", in array
        // order, and returns how many of them are for deduction and how many are not.
        XSSFSheet itemsSheet = wb.createSheet(sheetName);
        XSSFRow itemsRow = itemsSheet.createRow(0);
        List<String> heads = getItemsHeaders();
        for (int i = 0; i < heads.size(); i++) {
            XSSFCell cell = itemsRow.createCell(i);
            XSSFRichTextString text = new XSSFRichTextString(heads.get(i));
            cell.setCellValue(text);
            // Each column is as wide as its header's byte length, using the same 256-unit sizing
            // as the statistics sheet.
            itemsSheet.setColumnWidth(i, heads.get(i).getBytes().length * 256);
        }
        int itemRowId = 1;
        // queryTableInvoices only puts "data" when rows are found; without it the list is empty.
        JSONArray invoices = invoiceJson.getJSONArray("data");
        if (invoices == null) {
            invoices = new JSONArray();
        }
        // A null orgId falls back to the org in the current request context, and that org is used
        // for the save below.
        if (orgId == null) {
            orgId = RequestContext.get().getOrgId();
        }
        // queryTableInvoices always sets saveFlag "0", so invoices read from the local table are
        // not saved again; JSON without that flag, or with another value, is saved through
        // saveDownInvoice before any row is written.
        if (!"0".equals(invoiceJson.getString("saveFlag"))) {
            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
            deductInvoiceOperateService.saveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, RequestContext.get().getUserId(), taxNo);
        }

        // 抵扣份数
        int deductNum = 0;
        // 不抵扣份数
        int unDeductNum = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType"));
            XSSFRow row = itemsSheet.createRow(itemRowId);
            // Column 0 is a 1-based running number, separate from itemRowId, which starts at 1
            // because row 0 is the header.
            row.createCell(0).setCellValue(i + 1);
            row.createCell(1).setCellValue(invoiceType.getName());
            row.createCell(2).setCellValue(invoice.getString("invoiceCode"));
            row.createCell(3).setCellValue(invoice.getString("invoiceNo"));
            row.createCell(4).setCellValue(invoice.getString("invoiceDate"));
            row.createCell(5).setCellValue(invoice.getString("salerName"));
            row.createCell(6).setCellValue(invoice.getString("invoiceAmount"));
            row.createCell(7).setCellValue(invoice.getString("effectiveTaxAmount"));
            // Codes are shown through the display names of the rim_invoice combo fields, so the
            // sheet shows names rather than raw codes; the same holds for the flag, purpose,
            // non-deduct type and manage status below.
            String invoiceStatus = MetadataUtil.getComboItemName("rim_invoice", "invoice_status",
                    invoice.getString("invoiceStatus"));
            row.createCell(8).setCellValue(invoiceStatus);
            String selectTime = invoice.getString("selectTime");
            String authenticateFlag = invoice.getString("authenticateFlag");
            String authenticateFlagName = MetadataUtil.getComboItemName("rim_invoice", "authenticate_flag",
                    authenticateFlag);
            row.createCell(9).setCellValue(authenticateFlagName);
            row.createCell(10).setCellValue(selectTime);
            String deductionPurpose = invoice.getString("deductionPurpose");
            // Only purpose "1" counts as deduct; any other value, null included, counts as
            // non-deduct. For purposes "1", "2" and null the counts are 1 and 2.
            if ("1".equals(deductionPurpose)) {
                deductNum++;
            } else {
                unDeductNum++;
            }
            String deductionPurposeName = MetadataUtil.getComboItemName("rim_invoice", "deduction_purpose",
                    deductionPurpose);
            row.createCell(11).setCellValue(deductionPurposeName);
            String notDeductibleType = MetadataUtil.getComboItemName("rim_invoice", "not_deductible_type",
                    invoice.getString("notDeductibleType"));
            row.createCell(12).setCellValue(notDeductibleType);
            String manageStatus = MetadataUtil.getComboItemName("rim_invoice", "manage_status",
                    invoice.getString("manageStatus"));
            row.createCell(13).setCellValue(manageStatus);
            itemRowId++;
        }
        // The two counts always add up to the number of invoice rows written.
        JSONObject result = new JSONObject();
        result.put("deductNum", deductNum);
        result.put("unDeductNum", unDeductNum);
        return result;
    }

    /**
     * Uses handleStatus "1", asyncFlag "0", no result JSON and selectOperaType "1".
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq) {
        inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, skssq, "1", "0", null, "1");
    }

    /**
     * Gives the log a new random task number and then uses the defaults of the overload above.
     */
    public static void inserSelectLog(String batchNo, String taxNo, Long orgId, String operateType, String skssq) {
        inserSelectLog(UUID.randomUUID(), batchNo, taxNo, orgId, operateType, skssq);
    }

    /**
     * Leaves the result text and statistics status null.
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
            String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType) {
        inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, null, null);
    }

    /**
     * Leaves the account null, so the SelectLog keeps its own default.
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
            String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType, String text, String statisticsStatus) {
        inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, text, statisticsStatus, null);
    }

    /**
     * Every async overload ends here. The insert is handed to
     * ThreadPools.executeOnceIncludeRequestContext, so the caller returns without waiting for the
     * log row and never sees an error from the insert.
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
            String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType, String text, String statisticsStatus, String account) {
        ThreadPools.executeOnceIncludeRequestContext("StatisticsService.inserSelectLog", () -> inserSelectLogSync(taskNo, batchNo, taxNo, orgId, operateType, skssq,
                handleStatus, asyncFlag, resultJson, selectOperaType, text, statisticsStatus, account));
    }

    /**
     * This overload takes statisticsStatus as its last argument and passes null text, unlike the
     * overload below whose text comes before statisticsStatus; both values are Strings, so mixing
     * up the order still compiles.
     */
    public static void inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
            String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType, String statisticsStatus) {
        inserSelectLogSync(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, null, statisticsStatus);
    }

    public static void inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
            String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType, String text, String statisticsStatus) {
        inserSelectLogSync(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, text, statisticsStatus, null);
    }

    /**
     * Builds one SelectLog and inserts it at once on the calling thread through
     * SelectAccountService.insertSelectLog.
     */
    public static void inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
            String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType, String text, String statisticsStatus, String account) {
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(taskNo);
        selectLog.setBatchNo(batchNo);
        selectLog.setSelectType("6");
        selectLog.setOperateType(operateType);
        selectLog.setSelectOperaType(selectOperaType);
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        selectLog.setAsyncFlag(asyncFlag);
        // text fills the result JSON text, separate from resultJson, which is set below.
        selectLog.setResultJsonText(text);
        selectLog.setHandleStatus(handleStatus);
        selectLog.setSelectType("6");
        // The account is set only when non-empty, so an empty account keeps the SelectLog default.
        if (StringUtils.isNotEmpty(account)) {
            selectLog.setAccount(account);
        }
        Date taxPeriod = null;
        // skssq must be yyyyMM; when empty the tax period stays unset.
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
            selectLog.setTaxPeriod(taxPeriod);
        }
        selectLog.setResultJson(resultJson);
        selectLog.setStatisticsStatus(statisticsStatus);
        SelectAccountService.insertSelectLog(selectLog);
    }


    /**
     * 查询统计表信息
     *
     * @param taxNo
     * @param orgId
     * @return
     */
    public static JSONObject getLqStatisticsInfo(String taxNo, Long orgId) {
        LqDeductService deductService = new LqDeductService(orgId);
        JSONObject result = deductService.queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        // After a success, "data" is expected to hold skssq and zt.
        JSONObject data = result.getJSONObject("data");
        // 属期 yyyymm
        String taxPeriod = data.getString("skssq");
        data.put("taxPeriod", taxPeriod);
        // 服务端状态:0 待生成，1 事前，2 事后
        String status = data.getString("zt");
        // yyyymm字符串转属期日期
        Date taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        // updateTime is always blank here; the status branches below do not set it.
        data.put("updateTime", "");

        // 未生成
        if ("0".equals(status)) {
            // No table exists yet, so only updating invoice selection is allowed, and the method
            // returns before any statistics lookup.
            data.put("tjInfo", "");
            data.put("isAllowQxTj", false);
            data.put("isAllowQrtj", false);
            data.put("isAllowGxInvoice", true);
            data.put("createTjbbStatus", StatisticsStatusEnum.UN_CREATE.getCode());
            return result;
        }
        if ("1".equals(status)) {
            // 1-事前统计
            data.put("createTjbbStatus", StatisticsStatusEnum.CREATED_CONFIRM.getCode());
            // 已生成统计表，允许取消，不允许更新发票
            data.put("isAllowQxTj", true);
            // Confirm starts allowed for status "1" and is turned off again below while the period
            // month has not ended.
            data.put("isAllowQrtj", true);
            data.put("isAllowGxInvoice", false);
            // 预统计：当前日期小于当前所属期的月底，确认统计按钮置灰
            if (DateUtils.getLastDateOfMonth(taxPeriodDate).compareTo(new Date()) >= 0) {
                // 预统计
                data.put("createTjbbStatus", StatisticsStatusEnum.PRE_CREATED.getCode());
                // 确认按钮，属期当月月底才可点击
                data.put("isAllowQrtj", false);
            }
        } else if ("2".equals(status)) {
            // 2-事后统计
            // 确认按钮，已确认按钮置灰
            data.put("isAllowQrtj", false);
            // 已生成统计表，允许取消，不允许更新发票
            data.put("isAllowGxInvoice", false);
            // A confirmed table can still be cancelled, so cancel stays allowed while confirm and
            // invoice updates are off.
            data.put("isAllowQxTj", true);
            data.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
        } else {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("查询当前属期统计表状态异常，请稍后再试。", "DeductStatisticsService_19", "imc-rim-common", new Object[0]));
        }

        // 查询下载统计表
        JSONArray tjxx = null;
        // Stays 0 whenever the server statistics are not used, including when the local fallback
        // below runs.
        int lqTotalNum = 0;
        // The batch comes from the newest successful local log of a statistics request for this
        // tax number and period.
        String batchNo = queryLastLqBatchNo(taxNo, taxPeriod);
        if (StringUtils.isNotEmpty(batchNo)) {
            JSONObject queryParam = new JSONObject();
            queryParam.put("batchNo", batchNo);
            queryParam.put("taxNo", taxNo);
            queryParam.put("tjbz", "1");
            // The server table is used only when the query succeeds and its data holds tjxx;
            // otherwise tjxx stays null and the local fallback below runs.
            JSONObject queryResult = deductService.queryStatisticTable(queryParam);
            if (ResultContant.isSuccess(queryResult)) {
                JSONObject queryData = queryResult.getJSONObject("data");
                if (queryData != null) {
                    tjxx = queryData.getJSONArray("tjxx");
                    lqTotalNum = queryData.getIntValue("lqTotalNum");
                }
            }
        }
        // With no batch, a failed query or an empty server table, the rows are computed from local
        // invoices by createStatistics, which adds a "99" total row.
        if (CollectionUtils.isEmpty(tjxx)) {
            tjxx = createStatistics(taxPeriod, taxNo);
        }
        // The same array is stored under both keys, so changing one on the client changes the
        // other.
        data.put("tjxx", tjxx);
        data.put("tjInfoArr", tjxx);
        data.put("lqTotalNum", lqTotalNum);

        return result;
    }

    /**
     * 查询上次请求成功的统计表批次号
     *
     * @param taxNo
     * @param taxPeriod yyyyMM字符串
     * @return
     */
    private static String queryLastLqBatchNo(String taxNo, String taxPeriod) {
        // Picks the newest rim_select_log row, by createtime, with operate type "7" or "8" and
        // handle status "1" or "3" for this tax number and period; returns null when there is
        // none.
        Date period = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        QFilter filter = new QFilter("tax_no", "=", taxNo).and("tax_period", "=", period)
                .and("operate_type", "in", new String[]{"7", "8"})
                .and("handle_status", "in", new String[]{"1", "3"});
        DynamicObjectCollection list = QueryServiceHelper.query("rim_select_log", "batch_no,createtime", filter.toArray(),
                "createtime desc");
        if (!CollectionUtils.isEmpty(list)) {
            DynamicObject obj = list.get(0);
            return obj.getString("batch_no");
        }
        return null;
    }


    /**
     * True when any rim_leqi_purpose row for this buyer tax number still has handle status "0",
     * the status addInvoiceToLqPurposeList gives to new rows.
     */
    public static boolean hasLqPurposePending(String taxNo) {
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("handle_status", "=", "0");
        DynamicObjectCollection result = QueryServiceHelper.query("rim_leqi_purpose", "id", filter.toArray());
        return !CollectionUtils.isEmpty(result);
    }

    /**
     * 获取本地可抵扣的发票数量
     *
     * @param taxNo
     * @param taxPeriod yyyyMM字符串
     * @return
     */
    public static int getLocalDeductCount(String taxNo, String taxPeriod) {
        // Counts rim_invoice rows of the current tenant and period whose type is in the full
        // deduction type list, with flag "1", "2" or "3" and purpose "1" or "2"; it loads the ids
        // and returns their number.
        Date period = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("tax_period", "=", period)
                .and("tenant_no", "=", TenantUtils.getTenantNo())
                .and("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes())
                .and("authenticate_flag", "in", new String[]{"1", "2", "3"})
                .and("deduction_purpose", "in", new String[]{"1", "2"});
        DynamicObjectCollection result = QueryServiceHelper.query("rim_invoice", "id", filter.toArray());
        return CollectionUtils.isEmpty(result) ? 0 : result.size();
    }

    /**
     * 更新乐企用途发票
     *
     * @param orgId
     * @param taxNo
     */
    public static void updateLqSelected(Long orgId, String taxNo) {
        // Runs only for the Lq deduct type. The steps are: read the current period, queue the
        // period's local invoices into the purpose list, fetch the server's current deduct
        // invoices, and push their status into local rows. Any failed server call ends the method
        // without an error.
        String dkType = DeductionConstant.getDkType(taxNo);
        if (!DeductionConstant.TAX_SUPPLIER_LQ.equals(dkType)) {
            return;
        }
        LqDeductService deductService = new LqDeductService(orgId);
        JSONObject result = deductService.queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(result)) {
            return;
        }
        JSONObject data = result.getJSONObject("data");
        // 属期 yyyymm
        String taxPeriod = data.getString("skssq");
        // 增加本地发票到乐企统计列表
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo);
        filter.and("tax_period", "=", DateUtils.stringToDate(taxPeriod, "yyyyMM"));
        filter.and("authenticate_flag", "in", new String[]{"1", "2", "3"});
        filter.and("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        // Queuing happens before the current invoice query, so rows are queued even if that query
        // later fails.
        addInvoiceToLqPurposeList(filter, orgId, taxNo);
        data.put("taxPeriod", taxPeriod);
        // 服务端状态:0 待生成，1 事前，2 事后
        String status = data.getString("zt");

        // 获取当期抵扣发票
        JSONObject queryInvoice = deductService.quereyCurrDeductInvoices(taxNo);
        if (!ResultContant.isSuccess(queryInvoice)) {
            return;
        }
        JSONArray invoices = queryInvoice.getJSONArray("data");

        // 更新勾选状态
        updateInvoiceStatus(invoices, status, orgId);
    }


    /**
     * 整表未勾选专票需下载
     *
     * @param taxNo
     * @param taxPeriod 下载属期
     * @param deductNum 乐企统计表抵扣发票数量
     */
    public static void updateUnselectInvoice(String taxNo, Date taxPeriod, int deductNum, Long orgId,
            String userId) {
        // Does nothing when the local count of deductible invoices for the period equals
        // deductNum. On a mismatch, the TAX_SUPPLIER_NEW type applies for unselected and selected
        // tables; every other type downloads invoices from the factory service and saves them
        // asynchronously.
        LOGGER.info("开始下载近2个月未勾选的发票:{}", taxNo);

        // Tax numbers set not to download the difference table skip the whole check.
        if (DeductionUtils.isNotDownDiffTable(taxNo)) {
            // 不下载统计表
            return;
        }

        String dkType = DeductionConstant.getDkType(taxNo);

        // Uses getDeductionTypes, not the getDeductionAllTypes list that getLocalDeductCount uses,
        // so the two counts can differ for the same period.
        QFilter filters = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes());
        filters.and("tenant_no", "=", TenantUtils.getTenantNo());
        filters.and("buyer_tax_no", "=", taxNo);
        // 属期
        filters.and("tax_period", "=", taxPeriod);
        // 抵扣
        filters.and("deduction_purpose", "in", new String[]{"1", "2"});
        // 勾选状态
        filters.and("authenticate_flag", "in", new String[]{"1", "2", "3"});
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,invoice_date",
                filters.toArray());

        // A mismatch either way (more or fewer local rows than deductNum) starts the download.
        if (deductNum != collection.size()) {
            LOGGER.info("统计表数量不一致:{},deductNum:{},querySize:{}", taxNo, deductNum, collection.size());
            if (DeductionConstant.TAX_SUPPLIER_NEW.equals(dkType)) {
                HeaderInvoiceDownServiceImpl headerInvoiceDownService = new HeaderInvoiceDownServiceImpl();
                InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
                // 根据发票日期范围，申请未勾选发票表格文件
                Set<Date> dateSet = collection.stream().filter(s -> s.getDate("invoice_date") != null)
                        .map(s -> s.getDate("invoice_date"))
                        .collect(Collectors.toSet());
                // Only invoices with an invoice date count; when none have one, no unselected
                // table is requested, but the selected tables below still are.
                if (!CollectionUtils.isEmpty(dateSet)) {
                    Date minDate = Collections.min(dateSet);
                    Date maxDate = Collections.max(dateSet);
                    // 每个区间不超过180天
                    long between = DateUtils.daysBetween(maxDate, minDate);
                    if (between == 0) {
                        between = 1;
                    }
                    // Rounds up to whole 180-day ranges: 200 days gives 2, 360 gives 2, and 1
                    // gives 1.
                    long num = between % 180 == 0 ? between / 180 : (between / 180) + 1;
                    // 两个日期拆分N个时间区间
                    Map<Date, Date> dateDateMap = DateUtils.cutTimeRange(minDate, maxDate, (int)num);
                    // 循环申请下载
                    for (Map.Entry<Date, Date> entry : dateDateMap.entrySet()) {
                        // Each date range is applied for once per bill type, so N ranges give 2N
                        // applications at most.
                        for (String billType : BILL_TYPES) {
                            Long longType = 0L;
                            if ("1".equals(billType)) {
                                longType = InputInvoiceTypeEnum.HGJKS.getCode();
                            }
                            // The truncated start and end feed both the existence check and the
                            // application, so both use the same range.
                            Date startTime = DateUtils.trunc(entry.getKey());
                            Date endTime = DateUtils.trunc(entry.getValue());
                            // An application is skipped when a matching task of kind "8" already
                            // exists for this range and type, which keeps repeated calls from
                            // applying twice.
                            if (!headerInvoiceDownService.existTask(taxNo, startTime, endTime, longType, "8", true)) {
                                invoiceHeaderDownService.applyUnSelectTable(taxNo, billType, DateUtils.format(startTime), DateUtils.format(endTime), "-1");
                            }
                        }
                    }
                }

                // 申请已勾选发票表格文件
                for (String billType : BILL_TYPES) {
                    Long longType = 0L;
                    if ("1".equals(billType)) {
                        longType = InputInvoiceTypeEnum.HGJKS.getCode();
                    }
                    // Selected tables are checked per bill type against the period with no end
                    // date, under task kind "9".
                    if (!headerInvoiceDownService.existTask(taxNo, taxPeriod, null, longType, "9", true)) {
                        invoiceHeaderDownService.applySelectedTable(taxNo, billType, "1", "");
                    }
                }
                // The generic download below is only for other supplier types.
                return;
            }

            // For other types, invoices from the first day of the previous month up to now are
            // fetched and saved.
            DeductService downService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            // 增加同步类型入参
            param.put("synctype", "04");
            JSONObject searchOpt = new JSONObject();
            Date endDate = new Date();
            //默认查询当月往前推一个月抵扣发票
            Date startDate = DateUtils.addMonth(endDate, -1);
            startDate = DateUtils.getFirstDateOfMonth(startDate);
            searchOpt.put("startTime", DateUtils.format(startDate));
            searchOpt.put("endTime", DateUtils.format(endDate));
            // 在税局发票状态
            searchOpt.put("authenticateFlags", "0");
            // The sync condition repeats the same start and end as "start,end".
            param.put("synccondition", searchOpt.getString("startTime") + "," + searchOpt.getString("endTime"));
            param.put("searchOpt", searchOpt);
            JSONObject result = downService.queryInvoices(param);
            if (!ResultContant.isSuccess(result)) {
                return;
            }
            JSONArray invoices = result.getJSONArray("data");
            if (!CollectionUtils.isEmpty(invoices)) {
                DeductInvoiceOperateService service = new DeductInvoiceOperateService();
                // The save is started async, so the method returns before the invoices are stored.
                service.asyncSaveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, userId, taxNo);
            }
        }
    }


    /**
     * 将数据库里面的数据利用工具的统计方法生成统计表
     *
     * @param taxPeriod
     * @param taxNo
     */
    public static JSONArray createStatistics(String taxPeriod, String taxNo) {
        JSONArray result = new JSONArray();
        Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();

        JSONObject taxPeriodInvoices = queryTaxPeriodInvoices(taxNo, taxPeriod);
        if (ResultContant.isSuccess(taxPeriodInvoices)) {
            JSONArray invoices = taxPeriodInvoices.getJSONArray("data");
            if (!CollectionUtils.isEmpty(invoices)) {
                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject item = invoices.getJSONObject(i);
                    String invoiceType = item.getString("invoiceType");
                    StatisticService.getStatictMapData(statisticMap, item, invoiceType);
                }
            }
        }
        // The totals are summed from the type buckets only, before the total row is added, so the
        // total does not count itself.
        result.addAll(statisticMap.values());
        // 计算合计
        if (!CollectionUtils.isEmpty(result)) {
            int deductibleNum = 0;
            BigDecimal deductibleAmount = BigDecimal.ZERO;
            BigDecimal deductibleTax = BigDecimal.ZERO;
            int unDeductibleNum = 0;
            BigDecimal unDeductibleAmount = BigDecimal.ZERO;
            BigDecimal unDeductibleTax = BigDecimal.ZERO;
            for (int i = 0; i < result.size(); i++) {
                JSONObject object = result.getJSONObject(i);
                deductibleNum += object.getInteger("deductibleNum");
                deductibleAmount = deductibleAmount.add(BigDecimalUtil.transDecimal(object.get("deductibleAmount")));
                deductibleTax = deductibleTax.add(BigDecimalUtil.transDecimal(object.get("deductibleTax")));
                unDeductibleNum += object.getInteger("unDeductibleNum");
                unDeductibleAmount = unDeductibleAmount.add(BigDecimalUtil.transDecimal(object.get("unDeductibleAmount")));
                unDeductibleTax = unDeductibleTax.add(BigDecimalUtil.transDecimal(object.get("unDeductibleTax")));
            }
            JSONObject hz = new JSONObject();
            // "99" marks the total row; createStatisticsSheet skips it and sums the totals itself.
            hz.put("invoiceType", "99");
            hz.put("deductibleNum", deductibleNum);
            hz.put("deductibleAmount", deductibleAmount);
            hz.put("deductibleTax", deductibleTax);
            hz.put("unDeductibleNum", unDeductibleNum);
            hz.put("unDeductibleAmount", unDeductibleAmount);
            hz.put("unDeductibleTax", unDeductibleTax);
            result.add(hz);
        }
        return result;
    }

    /**
     * 更新购方发票勾选状态
     *
     * @param invoices invoices
     * @param orgId
     */
    public static void updateInvoiceStatus(JSONArray invoices, String status, Long orgId) {
        if (!CollectionUtils.isEmpty(invoices)) {
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            int index = 1;
            long start = System.currentTimeMillis();
            LOGGER.info("当期抵扣发票更新开始:{}", orgId);

            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                String authenticateFlag = invoice.getString("authenticateFlag");
                // The server status rides along on each invoice so the update task receives it.
                invoice.put("lqStatus", status);
                // Only when the period is in status "2" is flag "1" raised to "2"; for example
                // flag "1" under status "1" stays "1".
                if ("1".equals(authenticateFlag) && "2".equals(status)) {
                    invoice.put("authenticateFlag", "2");
                }

                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");

                // A null code becomes "" so the filter compares with an empty code column rather
                // than null.
                QFilter codeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
                QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);

                String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
                // An invoice with an electronic number and no code is matched by electronic_no
                // alone; the filter array then has null slots for the missing code and date
                // filters.
                if (StringUtils.isNotEmpty(etaxInvoiceNo) && StringUtils.isEmpty(invoiceCode)) {
                    codeFilter = null;
                    // 全电发票按电子发票号码查询
                    noFilter = new QFilter("electronic_no", "=", etaxInvoiceNo);
                }
                QFilter dateFilter = null;
                // 代扣票按开票日期过滤
                if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoice.getString("invoiceType"))) {
                    Date invoiceDate = invoice.getDate("invoiceDate");
                    if (invoiceDate == null) {
                        continue;
                    }
                    dateFilter = new QFilter("invoice_date", ">=", invoiceDate);
                    dateFilter.and(new QFilter("invoice_date", "<", DateUtils.addDay(invoiceDate, 1)));
                }

                // At most 10 keys are fetched and only the first is updated, so a duplicate local
                // row is left unchanged.
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                        new QFilter[]{codeFilter, noFilter, dateFilter}, null, 10);
                if (!CollectionUtils.isEmpty(idList)) {
                    // The caller's RequestContext is handed to the task because it runs on a pool
                    // thread.
                    UpdatePeriodInvoiceTask updateTask =
                            new UpdatePeriodInvoiceTask(RequestContext.get(), idList.get(0), orgId, invoice);
                    futureList.add(periodInvoiceThreadPool.submit(updateTask));
                    // futureWait is called after every submit with the running index, and once
                    // more after the loop with the pool size, so the method waits for the
                    // submitted tasks before logging the end.
                    CommonUtils.futureWait(futureList, PERIOD_THREADPOOL_SIZE, index);
                    index++;
                }
            }
            CommonUtils.futureWait(futureList, PERIOD_THREADPOOL_SIZE, PERIOD_THREADPOOL_SIZE);
            LOGGER.info("当期抵扣发票更新结束:{},耗时:{}", orgId, System.currentTimeMillis() - start);
        }

    }

    /**
     * 查询属期抵扣发票
     *
     * @param taxNo
     * @param taxPeriod 属期
     * @return
     */
    public static JSONObject queryTaxPeriodInvoices(String taxNo, String taxPeriod) {
        if (StringUtils.isEmpty(taxNo) || StringUtils.isEmpty(taxPeriod)) {
            return ResultContant.createSuccessJSONObject(new JSONArray());
        }

        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        // Dashes are stripped, so both yyyy-MM and yyyyMM periods are accepted.
        Date taxperiod = DateUtils.stringToDate(taxPeriod.replaceAll("-", ""), "yyyyMM");
        QFilter taxPeriodFilter = new QFilter("tax_period", "=", taxperiod);
        QFilter buyerTaxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "in", new String[]{"1", "2"});
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"});
        return queryTableInvoices(new QFilter[]{invoiceTypeFilter, authenticateFlagFilter, buyerTaxNoFilter, taxPeriodFilter, deductionPurposeFilter});

    }

    /**
     * 从本地表查询发票
     *
     * @param qFilters
     * @return
     */
    private static JSONObject queryTableInvoices(QFilter[] qFilters) {

        // Turns each matched row into invoice JSON and adds four fields the converter does not
        // set; "data" is put only when rows were found, and "saveFlag" is always "0".
        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice", SELECT_FILED, qFilters);
        JSONObject result = ResultContant.createSuccessJSONObject();
        if (!CollectionUtils.isEmpty(collection)) {
            JSONArray invoices = new JSONArray();
            for (DynamicObject dynamicObject : collection) {
                JSONObject jsonObject = InvoiceConvertService.convertInviceMainInfo(dynamicObject);
                jsonObject.put("specialTypeMark", dynamicObject.getString("special_type_mark"));
                jsonObject.put("purchaseTicket", dynamicObject.getString("purchase_ticket"));
                jsonObject.put("agricHandleStatus", dynamicObject.getString("agric_handle_status"));
                // 电子发票号码
                jsonObject.put("etaxInvoiceNo", dynamicObject.getString("electronic_no"));
                invoices.add(jsonObject);
            }
            result.put("data", invoices);
        }
        // createInvoicesSheet reads this flag, so invoices that came from the local table are not
        // saved back.
        result.put("saveFlag", "0");
        return result;
    }

    /**
     * 按流水号查询发票
     *
     * @param serialNos
     * @return
     */
    public static JSONObject queryTableInvoices(List<String> serialNos) {
        // Matches only on serial number, with no tax number or period condition.
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
        return queryTableInvoices(new QFilter[]{serialNoFilter});
    }

    /**
     * 更新抵扣勾选状态
     *
     * @param taxNo
     * @param authenticateFlag
     */
    public static void updateDeduction(String taxNo, String authenticateFlag) {
        // Passes an empty period, so the current period for the tax number is used, with no
        // operate time.
        updateDeduction(taxNo, authenticateFlag, "", null);
    }

    /**
     * 更新抵扣勾选状态-批量
     *
     * @param taxNo
     * @param authenticateFlag
     */
    public static void updateDeduction(String taxNo, String authenticateFlag, String skssq, Date operateTime) {
        // An empty flag or tax number returns without any update.
        if (StringUtils.isEmpty(authenticateFlag) || StringUtils.isEmpty(taxNo)) {
            return;
        }
        // A blank period is resolved from the tax number; a list such as "A;B" uses only "A".
        if (StringUtils.isEmpty(skssq)) {
            // 当月属期
            skssq = DeductionConstant.getSkssq(taxNo);
        } else {
            String[] ssqs = skssq.split(";");
            skssq = ssqs[0];
        }
        if (StringUtils.isEmpty(skssq)) {
            return;
        }
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        // 属期yyyyMM
        deductInvoiceOperateService.updateAuthenticateFlag(authenticateFlag, taxNo, DateUtils.stringToDate(skssq, "yyyyMM"), operateTime, new String[]{"1", "2"});
    }

    /**
     * 乐企发票用途存入列表中
     *
     * @param filter
     * @param orgId
     * @param taxNo
     * @return
     */
    public static int addInvoiceToLqPurposeList(QFilter filter, Long orgId, String taxNo) {
        return addInvoiceToLqPurposeList(filter, orgId, taxNo, "1");
    }

    /**
     * 乐企发票用途存入列表中
     *
     * @param filter
     * @param orgId
     * @param taxNo
     * @param operateType
     * @return
     */
    public static int addInvoiceToLqPurposeList(QFilter filter, Long orgId, String taxNo, String operateType) {
        // A null filter returns 0 without a query.
        if (filter == null) {
            return 0;
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "invoice_type,invoice_code,invoice_no,electronic_no,invoice_date,serial_no,buyer_tax_no", filter.toArray());
        // New rows get handle status "0" and handle count 0, which hasLqPurposePending counts as
        // pending. Existing rows are not checked, so calling again with the same filter queues the
        // same invoices again.
        if (!CollectionUtils.isEmpty(collection)) {
            // 税号
            if (StringUtils.isBlank(taxNo)) {
                // The tax number is looked up from the org only when rows exist and it is blank,
                // and only rows without their own buyer tax number use it.
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }
            List<DynamicObject> leqiPurposeList = new ArrayList<>(collection.size());
            for (DynamicObject dynamicObject : collection) {
                DynamicObject leqiPurpose = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
                leqiPurpose.set("org", orgId);
                leqiPurpose.set("handle_status", "0");
                leqiPurpose.set("invoice_code", dynamicObject.get("invoice_code"));
                leqiPurpose.set("invoice_no", dynamicObject.get("invoice_no"));
                leqiPurpose.set("electronic_no", dynamicObject.get("electronic_no"));
                leqiPurpose.set("invoice_date", dynamicObject.get("invoice_date"));
                leqiPurpose.set("serial_no", dynamicObject.get("serial_no"));
                String buyerTaxNo = dynamicObject.getString("buyer_tax_no");
                if (StringUtils.isNotEmpty(buyerTaxNo)) {
                    leqiPurpose.set("buyer_tax_no", buyerTaxNo);
                } else {
                    leqiPurpose.set("buyer_tax_no", taxNo);
                }
                // The invoice type is stored as a Long from the queried value.
                leqiPurpose.set("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type")));
                leqiPurpose.set("operate_type", operateType);
                leqiPurpose.set("handle_num", 0);
                leqiPurposeList.add(leqiPurpose);
            }
            // All rows are saved in one call.
            ImcSaveServiceHelper.save(leqiPurposeList);
        }

        // Returns the number of matched invoices, which equals the number of rows saved.
        return collection.size();
    }

    /**
     * True when rim_select_log has a row for this tax number with select type "1" or "2" and
     * handle status "3".
     */
    public static boolean isExistSelectingTask(String taxNo) {
        QFilter qFilter = new QFilter("tax_no", "=", taxNo).and("select_type", "in", new String[]{"1", "2"})
                .and("handle_status", "=", "3");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_select_log", "id", qFilter.toArray());
        return dynamicObject != null;
    }

}
