/*
 * Only the agent id number needs an explicit json key, withholdingAgentIDNum. The other fields use
 * derived keys.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 代扣代缴完税凭证：凭证号、扣缴义务人名称与识别号。
 */
public class WithHoldSaveService extends TypeSaveService {

    public WithHoldSaveService() {
        super(new String[]{"voucher_no", "withholding_agent_name", "withholdingAgentIDNum:withholding_agent_id_num"});
    }
}
