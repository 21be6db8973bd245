/*
 * Checks the lookups of AllEleAuthUtil over tax accounts, and its interception of automatic
 * deduction when several tax numbers share one account. Each test saves bdm_einvoice_account rows
 * through the accounts helper first, then compares what the lookups return for each account's
 * default, enabled, type and business settings. The second test writes account-use records for the
 * shared account and reads whether a tax number is stopped, with the verify switch turned on and
 * then back off.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.TestEnv;

/**
 * Tax accounts of tax numbers (bdm_einvoice_account) and the account-use records that guard a shared account.
 */
class AllEleAuthUtilTest {

    @BeforeAll
    static void init() {
        TestEnv.init();
    }

    /** A tax number's accounts, each given as account, isdefault, isenable, accounttype, defaultbusiness. */
    private static DynamicObject accounts(String taxNo, String city, DynamicObject baseinfo, String... entries) {
        // Each entry string is split on commas and its five values are set in field order, so an
        // entry with fewer than five values throws; the account is saved before it is returned, so
        // the lookups can find it.
        DynamicObject accountObj = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
        accountObj.set("taxno", taxNo);
        accountObj.set("cityname", city);
        accountObj.set("epinfo", baseinfo);
        for (String entry : entries) {
            String[] values = entry.split(",");
            DynamicObject item = accountObj.getDynamicObjectCollection("entryentity").addNew();
            String[] fields = {"account", "isdefault", "isenable", "accounttype", "defaultbusiness"};
            for (int i = 0; i < fields.length; i++) {
                item.set(fields[i], values[i]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {accountObj});
        return accountObj;
    }

    @Test
    @DisplayName("A1 accounts of tax numbers, tax numbers of an account, and the tax city")
    void accounts() {
        DynamicObject city = BusinessDataServiceHelper.newDynamicObject("bdm_tax_city_info");
        city.set("number", "3100");
        SaveServiceHelper.save(new DynamicObject[] {city});
        DynamicObject baseinfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        baseinfo.set("number", "91310000A1TAX00001");
        baseinfo.set("name", "甲公司");
        baseinfo.set("tax_city", city);
        SaveServiceHelper.save(new DynamicObject[] {baseinfo});
        // The first tax number has three accounts: a1other not default, a1input with type and
        // business 3, a1issue with type and business 1. The second has a1input and a1off, which is
        // disabled.
        accounts("91310000A1TAX00001", "上海", baseinfo, "a1other,0,1,2,2", "a1input,1,1,3,3", "a1issue,1,1,1,1");
        accounts("91174137N7GTQ24320", "杭州", null, "a1input,1,1,2,3", "a1off,1,0,3,3");

        // Of the first tax number's three accounts only a1input is given as its account; an empty
        // tax number gives "" and an unknown one null.
        assertEquals("a1input", AllEleAuthUtil.getAllEaccount("91310000A1TAX00001"));
        assertEquals("上海", AllEleAuthUtil.getAllEaccountAndCity("91310000A1TAX00001").getString("city"));
        assertEquals("", AllEleAuthUtil.getAllEaccount(""));
        assertNull(AllEleAuthUtil.getAllEaccountAndCity("91310000A1NOTAXNO1"));

        Map<String, List<JSONObject>> available = AllEleAuthUtil.getAllAvailableInputAccounts(
                Arrays.asList("91310000A1TAX00001", "91174137N7GTQ24320"));
        // The first tax number keeps two accounts, dropping a1issue of type 1; the second keeps
        // only a1input, dropping the disabled a1off.
        assertEquals(2, available.get("91310000A1TAX00001").size());
        assertEquals(1, available.get("91174137N7GTQ24320").size());

        // With the flag set there is one row per tax number: the first carries the enterprise name
        // from its baseinfo, and the second the account a1input.
        List<JSONObject> input = AllEleAuthUtil.getInputAccounts(Arrays.asList("91310000A1TAX00001", "91174137N7GTQ24320"), true);
        assertEquals(2, input.size());
        assertEquals("甲公司", input.get(0).getString("name"));
        assertEquals("a1input", input.get(1).getString("account"));
        accounts("91310000A1TAX00003", "南京", null, "a1none,1,1,3,1");
        // For a tax number whose only account has business 1, the flag still gives a row, with no
        // account in it, while the call without the flag gives nothing.
        assertNull(AllEleAuthUtil.getInputAccounts(Arrays.asList("91310000A1TAX00003"), true).get(0).get("account"));
        assertTrue(AllEleAuthUtil.getInputAccounts(Arrays.asList("91310000A1TAX00003")).isEmpty());

        List<String> taxNos = AllEleAuthUtil.getTaxNosByAccount("a1input");
        assertEquals(2, taxNos.size());
        // Each match is the tax number with its city name appended; a1other, not a default,
        // matches no tax number.
        assertTrue(taxNos.contains("91174137N7GTQ24320杭州"));
        assertTrue(AllEleAuthUtil.getTaxNosByAccount("a1other").isEmpty());

        assertEquals("杭州", AllEleAuthUtil.getEtaxCityName("91174137N7GTQ24320"));
        // The tax city is the number of the baseinfo's tax_city, 3100 here, and "" when the
        // account has no baseinfo.
        assertEquals("3100", AllEleAuthUtil.getTaxCity("91310000A1TAX00001"));
        assertEquals("", AllEleAuthUtil.getTaxCity("91174137N7GTQ24320"));
        assertEquals("", AllEleAuthUtil.getTaxCity(""));
    }

    @Test
    @DisplayName("A2 an account shared by tax numbers is stopped when others used it within the hour")
    void interceptAutoDeduct() throws InterruptedException {
        String[] taxNos = {"91110000A2TAX00001", "91110000A2TAX00002", "91110000A2TAX00003", "91110000A2TAX00004"};
        for (String taxNo : taxNos) {
            accounts(taxNo, "北京", null, "a2shared,1,1,3,3");
        }
        TestEnv.setConfig("imc_config", "rim_deduction", "tax_no_verify_switch", "1");
        try {
            assertFalse(AllEleAuthUtil.shouldInterceptAutoDeduct(taxNos[0], "4"));
            // The other three tax numbers record use of a2shared, each a few milliseconds apart so
            // that the records' times differ.
            for (int i = 1; i < taxNos.length; i++) {
                Thread.sleep(5);
                AllEleAuthUtil.insertAccountRecord("a2shared", "1", taxNos[i]);
            }
            // taxNos[0] now sees three other tax numbers on its account and is stopped; taxNos[3]
            // sees two and is not. Operation "5" and an empty tax number are never stopped.
            assertTrue(AllEleAuthUtil.shouldInterceptAutoDeduct(taxNos[0], "4"));
            assertFalse(AllEleAuthUtil.shouldInterceptAutoDeduct(taxNos[3], "4"));
            assertFalse(AllEleAuthUtil.shouldInterceptAutoDeduct(taxNos[0], "5"));
            assertFalse(AllEleAuthUtil.shouldInterceptAutoDeduct("", "4"));

            // without an account the tax number's own account and city are recorded
            Thread.sleep(5);
            // Given no account, the record takes the tax number's own account and city, and the
            // current user as creator.
            AllEleAuthUtil.insertAccountRecord("", "5", taxNos[0]);
            DynamicObject record = QueryServiceHelper.queryOne("rim_rpa_account_record", "account,cityname,creator",
                    new QFilter("taxno", "=", taxNos[0]).toArray());
            assertEquals("a2shared", record.getString("account"));
            assertEquals("北京", record.getString("cityname"));
            assertEquals(TestEnv.USER_ID, record.getLong("creator"));
            // Once taxNos[0] has its own newer record, it is no longer stopped.
            assertFalse(AllEleAuthUtil.shouldInterceptAutoDeduct(taxNos[0], "4"));
        } finally {
            TestEnv.setConfig("imc_config", "rim_deduction", "tax_no_verify_switch", "0");
        }
        // With the verify switch back at "0", a tax number that shares the account is not stopped.
        assertFalse(AllEleAuthUtil.shouldInterceptAutoDeduct(taxNos[1], "4"));
    }
}
