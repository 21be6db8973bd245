/*
 * Maps a deduction channel code to a service. newInstanceForDeductSelect accepts exactly the two
 * codes that newInstanceForDeduct serves, so a DeductSelectService it returns always gets a
 * non-null DeductService for its own channel.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 按抵扣通道创建抵扣服务：电子税局新平台走 NewEtaxDeductService，乐企平台走 LqDeductService。
 * 其他通道（税盘、公有云、航信、百望）在本工程没有实现，返回 null。
 */
public class DeductServiceFactory {

    /**
     * 抵扣服务
     *
     * @param dkType 抵扣通道，见 DeductionConstant.TAX_SUPPLIER_*
     * @param orgId 组织ID
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        if (DeductionConstant.TAX_SUPPLIER_NEW.equals(dkType)) {
            return new NewEtaxDeductService(orgId);
        }
        if (DeductionConstant.TAX_SUPPLIER_LQ.equals(dkType)) {
            return new LqDeductService(orgId);
        }
        // Any other code, null included, returns null.
        return null;
    }

    /**
     * 批量勾选服务，通道无抵扣服务时返回 null
     */
    public static DeductSelectService newInstanceForDeductSelect(String dkType) {
        if (DeductionConstant.TAX_SUPPLIER_NEW.equals(dkType) || DeductionConstant.TAX_SUPPLIER_LQ.equals(dkType)) {
            return new DeductSelectService(dkType);
        }
        return null;
    }
}
