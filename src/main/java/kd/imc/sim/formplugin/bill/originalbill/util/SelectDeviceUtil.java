/*
 * Static helpers for choosing a device or account. setAccount fills the account drop-down of any
 * given form plugin from the seller tax number and then sets the account field.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票设备与数电账号的选择
 */
public class SelectDeviceUtil {

    private SelectDeviceUtil() {
    }

    /**
     * 数电开票：账号下拉框列出销方启用的数电账号（显示“开票人 | 账号”），并选中当前账号
     */
    public static void setAccount(AbstractFormPlugin plugin, String saleTaxNo) {
        // The left part of the returned pair is written to the account field, and the right part
        // supplies the drop-down entries.
        Pair<String, Map<String, String>> accounts = AllEleAuthHelper.getAccountList(AllEleAuthHelper.getAccountByTaxNo(saleTaxNo), true);
        Map<String, String> selectMap = new LinkedHashMap<>();
        // Each entry is inverted, value to key, and LinkedHashMap keeps the order received; two
        // accounts with the same value collapse into one entry.
        for (Map.Entry<String, String> account : accounts.getValue().entrySet()) {
            selectMap.put(account.getValue(), account.getKey());
        }
        ViewUtil.setDropDownViewData(plugin, "account", selectMap);
        plugin.getView().getModel().setValue("account", accounts.getKey());
    }
}
