/*
 * Reads the bdm_allele_account setting for a seller tax number and walks its accounts entries.
 * getDrawerByAccount and checkIssueAccount go through findAccount, and elePaperSetValue calls
 * getAccountByTaxNo directly. Every call runs its own load, and nothing is cached. getAccountList
 * decides the current account: the first enabled default, otherwise the first listed.
 */
package kd.imc.bdm.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 数电（电子发票服务平台）开票账号：每个销方税号一条 bdm_allele_account，分录 accounts 为可开票的账号及其开票人。
 * 有启用账号的销方即电子发票服务平台纳税人，其纸质发票为数电纸票。
 */
public class AllEleAuthHelper {

    private static final String ACCOUNT_ENTITY = "bdm_allele_account";

    private static final String ACCOUNTS = "accounts";

    private AllEleAuthHelper() {
    }

    /** 是否数电纸票（iselepaper 为 1） */
    public static boolean isElePaper(Object isElePaper) {
        return isElePaper != null && "1".equals(isElePaper.toString());
    }

    /** 销方为电子发票服务平台纳税人且开纸质发票时，应标记为数电纸票 */
    public static boolean elePaperSetValue(Object sellerTaxNo, Object invoiceType) {
        if (sellerTaxNo == null || invoiceType == null || !InvoiceUtils.isPaperInvoice(invoiceType.toString())) {
            return false;
        }
        DynamicObject account = getAccountByTaxNo(sellerTaxNo.toString());
        return account != null && !getAccountList(account, true).getValue().isEmpty();
    }

    /** 按单据模型上的销方税号、发票种类判断 */
    public static boolean elePaperSetValue(IDataModel model) {
        return elePaperSetValue(model.getValue("salertaxno"), model.getValue("invoicetype"));
    }

    /** 销方税号的数电账号设置，没有时为 null */
    public static DynamicObject getAccountByTaxNo(String taxNo) {
        // A blank tax number skips the query. Only the listed fields are loaded, so entry rows
        // carry only account, drawer, isdefault and enable.
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ACCOUNT_ENTITY, "number,accounts.account,accounts.drawer,accounts.isdefault,accounts.enable",
                new QFilter("number", "=", taxNo).toArray());
    }

    /**
     * 账号列表
     *
     * @param account    销方的数电账号设置
     * @param onlyEnable 只取启用的账号
     * @return 当前账号（默认账号，没有时取第一个） 与 账号 -> “开票人 | 账号”
     */
    public static Pair<String, Map<String, String>> getAccountList(DynamicObject account, boolean onlyEnable) {
        // LinkedHashMap keeps entry order, so the fallback "first account" is the first qualifying
        // row. A repeated account name keeps its first position but takes the later row's display
        // text. Example: row A is enabled and not default, row B is disabled and default, and
        // onlyEnable is true. The map holds only A, and A becomes current.
        Map<String, String> accounts = new LinkedHashMap<>();
        String current = "";
        if (account != null) {
            for (DynamicObject row : account.getDynamicObjectCollection(ACCOUNTS)) {
                if (onlyEnable && !row.getBoolean("enable")) {
                    continue;
                }
                String name = row.getString("account");
                accounts.put(name, row.getString("drawer") + " | " + name);
                if (current.isEmpty() && row.getBoolean("isdefault")) {
                    current = name;
                }
            }
        }
        // When no row qualifies, the key is "" (not null) and the map is empty.
        if (current.isEmpty() && !accounts.isEmpty()) {
            current = accounts.keySet().iterator().next();
        }
        return Pair.of(current, accounts);
    }

    /** 账号对应的开票人，账号不存在时为空串 */
    public static String getDrawerByAccount(String taxNo, String account) {
        // A blank tax number, blank account or unmatched account all give "".
        DynamicObject row = findAccount(taxNo, account);
        return row == null ? "" : row.getString("drawer");
    }

    /** 校验销方能否用该账号开票，可以时返回空串，否则返回原因 */
    public static String checkIssueAccount(String taxNo, String account) {
        // Existence is checked before the enabled flag, so an unknown account reports the
        // missing-account message even if a disabled row could exist under another seller.
        DynamicObject row = findAccount(taxNo, account);
        if (row == null) {
            return String.format(ResManager.loadKDString("销方%1$s不存在数电账号%2$s", "AllEleAuthHelper_0", "imc-bdm-common"), taxNo, account);
        }
        if (!row.getBoolean("enable")) {
            return String.format(ResManager.loadKDString("数电账号%s已禁用", "AllEleAuthHelper_1", "imc-bdm-common"), account);
        }
        return "";
    }

    /**
     * Exact, case-sensitive match, and the first matching row wins. Disabled rows are returned
     * too, so callers check enable themselves.
     */
    private static DynamicObject findAccount(String taxNo, String account) {
        DynamicObject setting = getAccountByTaxNo(taxNo);
        if (setting == null || StringUtils.isBlank(account)) {
            return null;
        }
        for (DynamicObject row : setting.getDynamicObjectCollection(ACCOUNTS)) {
            if (account.equals(row.getString("account"))) {
                return row;
            }
        }
        return null;
    }
}
