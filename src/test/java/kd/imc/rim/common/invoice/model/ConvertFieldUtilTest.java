package kd.imc.rim.common.invoice.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.TestEnv;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.GeneralInvoice;
import kd.imc.rim.common.invoice.model.type.OverseaInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TrainInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

class ConvertFieldUtilTest {

    private static final String SALER = "91110000MA0000W601";

    @BeforeAll
    static void init() {
        TestEnv.init();
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text.replace('\'', '"'));
    }

    private static List<Object> recognise(String array) {
        List<Object> entities = new ArrayList<>();
        ConvertFieldUtil.convertRecognitionEntity(entities, JSON.parseArray(array.replace('\'', '"')), "items");
        return entities;
    }

    private static JSONObject asJson(Object entity) {
        return JSON.parseObject(JSON.toJSONString(entity));
    }

    private static DynamicObject load(String entity, String fields, String invoiceNo) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, new QFilter("invoice_no", "=", invoiceNo).toArray());
    }

    private static List<Object> column(JSONArray rows, String key) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(((JSONObject) row).get(key)));
        return values;
    }

    /** Sets a setting for one run and puts the old value back. */
    private static void withConfig(String type, String key, String value, Runnable run) {
        String old = RimConfigUtils.getConfig(type, key);
        TestEnv.setConfig(type, key, value);
        try {
            run.run();
        } finally {
            TestEnv.setConfig(type, key, old == null ? "" : old);
        }
    }

    @Test
    @DisplayName("C1 recognition results become type entities that save with their rows")
    void recognitionToSavedInvoice() {
        String special = "{'invoiceType':4,'invoiceCode':'1100246601','invoiceNo':'W6R00001','invoiceDate':'2024-03-05 10:11:12.345',"
                + "'invoiceAmount':'100.00','taxAmount':'13.00','totalAmount':'113.00','buyerTaxNo':'" + TestEnv.TAX_NO
                + "','buyerName':'测试公司','salerTaxNo':'" + SALER + "','salerName':'销方','items':["
                + "{'goodsName':'*纸*A4','num':'2','unitPrice':'40','detailAmount':'80','taxRate':'13%','taxAmount':'10.4'},"
                + "{'goodsName':'*蔬菜*白菜','detailAmount':'20','taxRate':'免税','taxAmount':'0'}]}";
        List<Object> entities = recognise("[" + special + ",null,{'invoiceType':99,'invoiceNo':'x'},"
                + "{'invoiceType':9,'invoiceNo':'W6T00001','issueDate':'2024-03-01','date_of_issue':'2024-03-06',"
                + "'totalAmount':'109','passengerName':'张三','customerIdNo':'110101199001011234'}]");
        assertEquals(2, entities.size());
        TrainInvoice train = (TrainInvoice) entities.get(1);
        assertEquals("2024-03-06", DateUtils.format(train.getInvoiceDate()));
        assertEquals("110101199001011234", train.getCustomerIdentityNum());
        assertEquals("2024-03-05 10:11:12", DateUtils.format(((SpecialInvoice) entities.get(0)).getInvoiceDate(),
                "yyyy-MM-dd HH:mm:ss"));

        // a required field left empty fails the null check
        JSONObject raw = json(special);
        assertTrue(ConvertFieldUtil.checkNullValidate(raw, SpecialInvoice.class));
        raw.remove("invoiceCode");
        assertFalse(ConvertFieldUtil.checkNullValidate(raw, SpecialInvoice.class));
        assertFalse(ConvertFieldUtil.checkNullValidate(null, SpecialInvoice.class));

        JSONObject invoice = asJson(entities.get(0));
        invoice.put("invoiceType", "4");
        invoice.put("checkStatus", "1");
        InvoiceSaveService.newInstance("4").save(invoice);
        DynamicObject saved = load("rim_inv_special", "total_tax_amount,items.goods_name,items.num,items.tax_rate,"
                + "items.zerotaxrate_flag", "W6R00001");
        assertEquals(0, new BigDecimal("13").compareTo(saved.getBigDecimal("total_tax_amount")));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("items");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("2").compareTo(rows.get(0).getBigDecimal("num")));
        assertEquals(0, new BigDecimal("0.13").compareTo(new BigDecimal(rows.get(0).getString("tax_rate"))));
        assertEquals("0", rows.get(1).getString("tax_rate"));
        assertEquals("1", rows.get(1).getString("zerotaxrate_flag"));
    }

    @Test
    @DisplayName("C1 rules of air, digital air, overseas and tax proof recognition")
    void recognitionTypeRules() {
        List<Object> entities = recognise("[{'invoiceType':10,'invoiceNo':'W6A1','international_flag':'国际(I)',"
                + "'internationalFlag':'1','items':[{'carrier':'x'}],'flights':[{'placeOfDeparture':'北京','destination':'上海'}]},"
                + "{'invoiceType':10,'invoiceNo':'W6A2','internationalFlag':'国内'},"
                + "{'invoiceType':28,'invoiceNo':'W6AE1','ticketPrice':0,'invoiceAmount':'480','totalAmount':'530',"
                + "'taxAmount':'30','issuingStatus':'正常','customerName':'李四','items':[{'flightNum':'CA1'}]},"
                + "{'invoiceType':28,'invoiceNo':'W6AE2','ticketPrice':0,'invoiceAmount':'480'},"
                + "{'invoiceType':22,'invoiceNo':'W6O1','taxRate1':'13%','taxRate2':'abc','taxRate3':'0.06',"
                + "'originalInvoiceReferences':['R1'],'items':[{'goodsName':'x','taxRate':'n/a'}]},"
                + "{'invoiceType':17,'invoiceNo':'W6P1','items':[{'goodsName':'wrong'}],'taxPaidProofItems':[{'goodsName':'税'}]}]");
        JSONObject air = asJson(entities.get(0));
        assertEquals("2", air.getString("internationalFlag"));
        assertEquals("北京", air.getJSONArray("items").getJSONObject(0).getString("placeOfDeparture"));
        assertEquals("1", asJson(entities.get(1)).getString("internationalFlag"));
        ElectricInvoice airEle = (ElectricInvoice) entities.get(2);
        assertEquals(0, new BigDecimal("480").compareTo(airEle.getTicketPrice()));
        assertEquals(0, new BigDecimal("500").compareTo(airEle.getInvoiceAmount()));
        assertEquals("0", airEle.getIssuingStatus());
        assertEquals("0", airEle.getInvoiceStatus());
        assertEquals("CA1", airEle.getItems().getJSONObject(0).getString("flightNum"));
        // without a total the amount moves to the ticket price and stays as it was
        ElectricInvoice noTotal = (ElectricInvoice) entities.get(3);
        assertEquals(0, new BigDecimal("480").compareTo(noTotal.getTicketPrice()));
        assertEquals(0, new BigDecimal("480").compareTo(noTotal.getInvoiceAmount()));
        OverseaInvoice oversea = (OverseaInvoice) entities.get(4);
        assertEquals("0.13", oversea.getTaxRate1());
        assertEquals("0", oversea.getTaxRate2());
        assertEquals("0.06", oversea.getTaxRate3());
        assertEquals("0", oversea.getItems().getJSONObject(0).getString("taxRate"));
        assertEquals(1, oversea.getOriginalInvoiceReferences().size());
        assertEquals("税", ((GeneralInvoice) entities.get(5)).getItems().getJSONObject(0).getString("goodsName"));
        // the caller's item key still serves the invoices after a tax proof
        entities.clear();
        ConvertFieldUtil.convertRecognitionEntity(entities, JSON.parseArray("[{'invoiceType':17,'invoiceNo':'W6P2',"
                + "'taxPaidProofItems':[{'goodsName':'税'}]},{'invoiceType':4,'invoiceNo':'W6S2','lines':[{'goodsName':'纸'}]}]"
                .replace('\'', '"')), "lines");
        assertEquals("纸", asJson(entities.get(1)).getJSONArray("items").getJSONObject(0).getString("goodsName"));
    }

    @Test
    @DisplayName("C1 standard form of recognised values, and customs or financial titles")
    void standardInvoiceAndTitles() {
        JSONObject special = json("{'invoiceType':4,'checkCode':'12345678901234567890','invoiceNo':'"
                + "1234567890123456789012345678901234','remark':'备注\u0007一\u200B','invoiceInfo':'[1,2,3,4]'}");
        ConvertFieldUtil.getStandardInvoice(special);
        assertEquals("567890", special.getString("checkCode"));
        assertEquals("12345678", special.getString("invoiceNo"));
        assertEquals("备注一", special.getString("remark"));
        assertEquals("1,2,3,4", special.getString("pixel"));
        JSONObject electric = json("{'invoiceType':26,'checkCode':'123456','invoiceNo':'1234567890123456789012345678901234'}");
        ConvertFieldUtil.getStandardInvoice(electric);
        assertEquals("123456", electric.getString("checkCode"));
        assertEquals(34, electric.getString("invoiceNo").length());
        assertFalse(electric.containsKey("pixel"));

        assertEquals(21, ConvertFieldUtil.checkCustomOrFinancialByTitle(json("{'title':'中华人民共和国海关进口增值税专用缴款书'}")));
        assertEquals(25, ConvertFieldUtil.checkCustomOrFinancialByTitle(json("{'title':'北京市非税收入统一票据(电子)'}")));
        assertEquals(25, ConvertFieldUtil.checkCustomOrFinancialByTitle(json("{'title':'医疗收费票据电子'}")));
        assertEquals(0, ConvertFieldUtil.checkCustomOrFinancialByTitle(json("{'title':'海关专用缴款书（副本）'}")));
        assertEquals(0, ConvertFieldUtil.checkCustomOrFinancialByTitle(json("{'invoiceNo':'1'}")));
        assertEquals(0, ConvertFieldUtil.checkCustomOrFinancialByTitle(new JSONObject()));
    }

    @Test
    @DisplayName("C2 a downloaded header is checked, converted and saved with its rows and proxy seller")
    void checkedHeaderIsSaved() throws Exception {
        String invoice = "{'invoiceType':'4','invoiceCode':'1100246600','invoiceNo':'W6C00001','invoiceDate':'2024-03-05',"
                + "'invoiceAmount':90,'totalTaxAmount':11.7,'totalAmount':101.7,'buyerTaxNo':'" + TestEnv.TAX_NO
                + "','buyerName':'测试公司','salerTaxNo':'" + SALER + "','salerName':'国家税务总局北京市税务局',"
                + "'checkCode':'12345678901234567890','remark':'代开企业税号：91110000MA0000W602 代开企业名称：北京小店',"
                + "'items':[{'goodsName':'*纸*A4','detailAmount':100,'taxRate':'13%','taxAmount':13},"
                + "{'goodsName':'*纸*A4','detailAmount':-10,'taxRate':'13%','taxAmount':-1.3}]}";
        TestEnv.init().load(JSON.parse("[" + invoice.replace('\'', '"') + "]"), null);
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
        data.set("serial_no", "W6D0001");
        data.set("data_type", "1");
        data.set("invoice_type", 4L);
        data.set("invoice_json_tag", invoice.replace('\'', '"'));
        data.set("inout", "1");
        data.set("handle_num", 0);
        SaveServiceHelper.save(new DynamicObject[] {data});
        assertTrue(new InputInvoiceDealService(RequestContext.get(), data.getPkValue()).call());

        DynamicObject saved = load("rim_inv_special", "check_code,type,proxy_mark,proxy_saler_name,proxy_saler_tax_no,"
                + "saler_name,items.discount_type,items.tax_rate", "W6C00001");
        assertEquals("567890", saved.getString("check_code"));
        assertEquals("0", saved.getString("type"));
        assertEquals("1", saved.getString("proxy_mark"));
        assertEquals("北京小店", saved.getString("proxy_saler_name"));
        assertEquals("91110000MA0000W602", saved.getString("proxy_saler_tax_no"));
        assertEquals("国家税务总局北京市税务局", saved.getString("saler_name"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("items");
        assertEquals("2", rows.get(0).getString("discount_type"));
        assertEquals("1", rows.get(1).getString("discount_type"));

        // a check result without its type takes the type asked for; no type gives nothing
        JSONObject result = json(invoice);
        result.remove("invoiceType");
        assertEquals(Long.valueOf(4), ((SpecialInvoice) ConvertFieldUtil.convertCheckEntityByInvoiceType(4L, result,
                "items")).getInvoiceType());
        assertNull(ConvertFieldUtil.convertCheckEntityByInvoiceType(null, result, "items"));
    }

    @Test
    @DisplayName("C2 red invoices, digital train and air rows, and the proxy mark")
    void checkConversionRules() {
        JSONObject red = asJson(ConvertFieldUtil.convertCheckEntityByInvoiceType(26L, json("{'invoiceNo':'W6E1',"
                + "'totalAmount':-113,'salerName':'某代开点','items':[{'detailAmount':-100},{'detailAmount':-10}]}"), "items"));
        assertEquals("1", red.getString("type"));
        assertEquals("1", red.getString("proxyMark"));
        assertEquals(List.of(0, 0), column(red.getJSONArray("items"), "discountType"));

        JSONObject train = asJson(ConvertFieldUtil.convertCheckEntityByInvoiceType(29L, json("{'invoiceNo':'W6TE1',"
                + "'totalAmount':'109','passengerName':'张三','trainNum':'G1','remark':'代开发票税务机构代码1101',"
                + "'items':[{'goodsName':'铁路旅客运输服务','detailAmount':100,'taxAmount':9}]}"), "items"));
        assertEquals("1", train.getString("proxyMark"));
        assertEquals("", train.getString("proxySalerName"));
        assertEquals("铁路旅客运输服务", train.getJSONArray("goodsItems").getJSONObject(0).getString("goodsName"));
        assertEquals("G1", train.getString("trainNum"));

        JSONObject air = asJson(ConvertFieldUtil.convertCheckEntityByInvoiceType(28L, json("{'invoiceNo':'W6AE3',"
                + "'totalAmount':'530','proxyMark':'0','remark':'代开发票税务机构名称','items':[{'flightNum':'CA1'}],"
                + "'goodsItems':[{'goodsName':'机票','detailAmount':500},{'goodsName':'燃油','detailAmount':-20}]}"), "items"));
        assertEquals("0", air.getString("proxyMark"));
        assertEquals("CA1", air.getJSONArray("items").getJSONObject(0).getString("flightNum"));
        assertEquals(List.of(2, 1), column(air.getJSONArray("goodsItems"), "discountType"));
    }

    @Test
    @DisplayName("C2 check parameters from a result and from a converted entity")
    void checkParts() {
        CheckParam special = ConvertFieldUtil.getInvoiceCheckPart(json("{'invoiceType':'4','invoiceCode':'1100','invoiceNo':'1',"
                + "'invoiceDate':'2024-03-05','invoiceAmount':100,'totalAmount':113,'checkCode':'123456','etaxInvoiceNo':'E1'}"));
        assertEquals("", special.getCheckCode());
        assertEquals(0, new BigDecimal("100").compareTo(special.getCheckAmount()));
        assertEquals("E1", special.getEtaxInvoiceNo());
        CheckParam ordinary = ConvertFieldUtil.getInvoiceCheckPart(json("{'invoiceType':'3','invoiceAmount':100,"
                + "'totalAmount':113,'checkCode':'123456'}"));
        assertEquals("123456", ordinary.getCheckCode());
        assertEquals(0, new BigDecimal("100").compareTo(ordinary.getCheckAmount()));
        CheckParam electric = ConvertFieldUtil.getInvoiceCheckPart(json("{'invoiceType':'27','invoiceAmount':100,'totalAmount':113}"));
        assertEquals(Long.valueOf(27), electric.getInvoiceType());
        assertEquals("", electric.getCheckCode());
        assertEquals(0, new BigDecimal("113").compareTo(electric.getCheckAmount()));
        assertNull(ConvertFieldUtil.getInvoiceCheckPart((JSONObject) null));
        assertNull(ConvertFieldUtil.getInvoiceCheckPart(json("{'invoiceType':'4','invoiceDate':'not a date'}")));

        UsedCarInvoice usedCar = new UsedCarInvoice();
        usedCar.setInvoiceAmount(new BigDecimal("100"));
        usedCar.setTotalAmount(new BigDecimal("120"));
        assertEquals(0, new BigDecimal("120").compareTo(ConvertFieldUtil.getInvoiceCheckPart((Object) usedCar).getCheckAmount()));
        ElectricInvoice ele = new ElectricInvoice();
        ele.setInvoiceType(26L);
        CheckParam eleParam = ConvertFieldUtil.getInvoiceCheckPart((Object) ele);
        assertEquals("", eleParam.getInvoiceCode());
        assertNull(eleParam.getInvoiceType());
        assertNull(ConvertFieldUtil.getInvoiceCheckPart((Object) new GeneralInvoice()));
    }

    @Test
    @DisplayName("C2 second-channel check results merged and converted")
    void lqCheckResults() {
        JSONObject usedCar = json("{'kjlx':'2','zzfphm':'W6U00001','fphm':'E1','cjhj':'120.5','gmfkhh':'工行','xsfzh':'6222',"
                + "'xhfdz':'北京','xsfdh':'010','gmfdz':'','gmfdh':''}");
        ConvertFieldUtil.mixLqPartField(usedCar, 13L);
        assertEquals("1", usedCar.getString("kjlx"));
        assertEquals("工行", usedCar.getString("gmfkhh"));
        assertEquals("6222", usedCar.getString("xsfkhh"));
        assertEquals("北京 010", usedCar.getString("xhfdz"));
        assertEquals("", usedCar.getString("gmfdz"));
        UsedCarInvoice converted = (UsedCarInvoice) ConvertFieldUtil.convertCheckEntityByInvoiceType(13L, usedCar, "hwxx");
        assertEquals("W6U00001", converted.getInvoiceNo());
        assertEquals(0, new BigDecimal("120.5").compareTo(converted.getTotalAmount()));
        assertEquals("1", converted.getProxyMark());

        JSONObject roll = json("{'kjlx':'1','hwxx':[{'xm':'餐费','hsdj':'50','hsje':'100'}]}");
        ConvertFieldUtil.mixLqPartField(roll, 5L);
        JSONObject rollInvoice = asJson(ConvertFieldUtil.convertCheckEntityByInvoiceType(5L, roll, "hwxx"));
        assertEquals("0", rollInvoice.getString("proxyMark"));
        JSONObject row = rollInvoice.getJSONArray("items").getJSONObject(0);
        assertEquals("餐费", row.getString("goodsName"));
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("detailAmount")));

        JSONObject air = json("{'hwxx':[{'xmmc':'票价','je':'500','sl':'0.09'},{'xmmc':'燃油附加费','je':'20'}],"
                + "'tdywxx':[{'ccrxm':'李四','cfd':'北京','ddd':'上海','hbh':'CA1','cfsj':'2024-03-07 08:30:00'}],"
                + "'gmfdz':'北京','gmflxdh':'010'}");
        ConvertFieldUtil.mixLqPartField(air, 28L);
        assertEquals("北京 010", air.getString("gmfdz"));
        ElectricInvoice airInvoice = (ElectricInvoice) ConvertFieldUtil.convertCheckEntityByInvoiceType(28L, air, "none");
        assertEquals(0, new BigDecimal("500").compareTo(airInvoice.getTicketPrice()));
        assertEquals(0, new BigDecimal("20").compareTo(airInvoice.getFuelSurcharge()));
        assertEquals("李四", airInvoice.getCustomerName());
        assertEquals("2024-03-07", airInvoice.getCarrierDate());
        assertEquals("08:30", airInvoice.getAirTime());
    }

    @Test
    @DisplayName("C2 field conversion: aliases, dates and the conversion type")
    void convertFields() {
        JSONObject invoice = ConvertFieldUtil.convert(SpecialInvoice.class, json("{'totalTaxAmount':'','taxAmount':5,"
                + "'issueDate':{'year':2024,'monthValue':3,'dayOfMonth':5,'hour':8},'unknown':1}"), ConvertFieldUtil.CHECK);
        assertEquals(5, invoice.get("totalTaxAmount"));
        assertEquals("2024-03-05 08:00:00", DateUtils.format(invoice.getDate("invoiceDate"), "yyyy-MM-dd HH:mm:ss"));
        assertFalse(invoice.containsKey("unknown"));
        assertTrue(ConvertFieldUtil.convert(SpecialInvoice.class, json("{'invoiceNo':'1'}"), "3").isEmpty());
        // the superclass's keys count for a subclass
        assertEquals("2024-03-01", DateUtils.format(ConvertFieldUtil.convert(TrainInvoice.class,
                json("{'issueDate':'2024-03-01'}"), ConvertFieldUtil.RECOGNITION).getDate("invoiceDate")));
    }

    @Test
    @DisplayName("C3 transport deduction conditions read the fields named on the type")
    void transportDeductionFields() {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("er_invoicetype");
        type.set("number", "16");
        type.set("enable", true);
        type.set("isoffset", true);
        type.set("istransportinvoice", true);
        type.set("js", "totalamount > 100 && invoicedate >= '2024-03-01' && buyername != ''");
        SaveServiceHelper.save(new DynamicObject[] {type});
        JSONObject bus = json("{'invoiceType':'16','totalAmount':109,'invoiceDate':'2024-03-06','buyerName':'测试公司'}");
        try {
            withConfig("rim_deduction", "trans_deduction_config", "1", () -> {
                assertEquals("1", DeductionConstant.canBeDeductionForTransport(bus, TestEnv.orgId()));
                bus.put("invoiceDate", "2024-02-28");
                assertEquals("0", DeductionConstant.canBeDeductionForTransport(bus, TestEnv.orgId()));
                bus.remove("buyerName");
                bus.put("invoiceDate", "2024-03-06");
                assertEquals("0", DeductionConstant.canBeDeductionForTransport(bus, TestEnv.orgId()));
            });
        } finally {
            type.set("enable", false);
            SaveServiceHelper.save(new DynamicObject[] {type});
        }
        assertEquals("totalAmount", ConvertFieldUtil.getFieldTransportDeductionRelation(TrainInvoice.class).get("totalamount"));
        assertTrue(ConvertFieldUtil.getFieldTransportDeductionRelation(null).isEmpty());
    }

    @Test
    @DisplayName("C3 proxy seller from the remark, by the replace setting")
    void proxySellerRules() {
        String remark = "代开企业税号：91110000MA0000W603；代开企业名称：上海小店；";
        JSONObject restored = json("{'proxyMark':'1','salerName':'税务局','originalSalerTaxNo':'" + SALER
                + "','originalSalerName':'原销方'}");
        restored.put("remark", remark);
        JSONObject replaced = json("{'proxyMark':'1','salerName':'税务局','salerTaxNo':'T'}");
        replaced.put("remark", remark);
        JSONObject institute = json("{'proxyMark':'1','salerName':'税务局','salerTaxNo':'T','remark':"
                + "'代开企业税号:91110000MA0000W603 代开企业名称:上海小店 代开发票税务机构代码:11101 代开发票税务机构名称:北京朝阳税务局'}");
        JSONObject notProxy = json("{'proxyMark':'0','salerName':'税务局'}");
        notProxy.put("remark", remark);
        JSONObject fullStop = json("{'proxyMark':'1','salerName':'税务局','salerTaxNo':'T'}");
        fullStop.put("remark", "代开企业税号：91110000MA0000000X 代开企业名称：北京戊己服务有限公司。");
        ConvertFieldUtil.setProxySalerInfoByRemark(restored);
        withConfig("rim_recog_check", "proxymarkremake", "1", () -> {
            ConvertFieldUtil.setProxySalerInfoByRemark(replaced);
            ConvertFieldUtil.setProxySalerInfoByRemark(fullStop);
            ConvertFieldUtil.setProxySalerInfoByRemark(institute);
        });
        ConvertFieldUtil.setProxySalerInfoByRemark(notProxy);
        assertEquals("原销方", restored.getString("salerName"));
        assertEquals("上海小店", restored.getString("proxySalerName"));
        assertEquals("91110000MA0000W603", restored.getString("proxySalerTaxNo"));
        assertEquals("上海小店", replaced.getString("salerName"));
        assertEquals("91110000MA0000W603", replaced.getString("salerTaxNo"));
        assertEquals("北京戊己服务有限公司", fullStop.getString("salerName"));
        assertEquals("T", institute.getString("salerTaxNo"));
        assertEquals("北京朝阳税务局", institute.getString("proxySalerName"));
        assertEquals("11101", institute.getString("proxySalerTaxNo"));
        assertFalse(notProxy.containsKey("proxySalerName"));
    }

    @Test
    @DisplayName("C3 discount rows")
    void discountRows() {
        JSONArray rows = JSON.parseArray("[{'detailAmount':100},{'detailAmount':-10},{'detailAmount':50},{},"
                + "{'detailAmount':-5}]".replace('\'', '"'));
        ConvertFieldUtil.setDisCountType(rows, "0");
        assertEquals(List.of(2, 1, 0, 2, 1), column(rows, "discountType"));
        ConvertFieldUtil.setDisCountType(rows, "1");
        assertEquals(List.of(0, 0, 0, 0, 0), column(rows, "discountType"));
        JSONArray single = JSON.parseArray("[{\"detailAmount\":-1}]");
        ConvertFieldUtil.setDisCountType(single, "0");
        assertEquals(List.of(0), column(single, "discountType"));
    }
}
