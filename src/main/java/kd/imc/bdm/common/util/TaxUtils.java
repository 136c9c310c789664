/*
 * Looks up tax organizations, their enterprise records and seller invoicing settings. Organization
 * reads load bdm_org with every header field and take the first match. The seller methods build on
 * one another: getSaleInfoByOrg resolves name and tax number from the organization's enterprise,
 * getSaleAddrBankArrByOrg loads settings by that tax number, getSaleAddrBankByOrg picks one, and
 * getDefaultAddrAndPayee packs it into a DTO. The enterprise flag checks return false whenever the
 * record cannot be found.
 */
package kd.imc.bdm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 税务组织与企业信息：
 * 税务组织 bdm_org（epinfo 为企业信息 bdm_enterprise_baseinfo，企业信息的 number 为纳税人识别号），
 * 销方开票资料 sim_invoice_setting（按税号）
 */
public class TaxUtils {

    private static final String ORG = "bdm_org";
    private static final String ENTERPRISE = "bdm_enterprise_baseinfo";
    private static final String INVOICE_SETTING = "sim_invoice_setting";

    /** 收购类特殊票种 */
    private static final String PURCHASE_SPECIAL_TYPE = "02";

    private TaxUtils() {
    }

    /**
     * 税务组织，未引入时为null
     */
    public static DynamicObject getOrgDynamicObject(long orgId) {
        // The field list is rebuilt from metadata on every call. An unknown id gives an empty
        // array and therefore null.
        DynamicObject[] orgs = BusinessDataServiceHelper.load(ORG, PropertieUtil.getAllPropertiesSplitByComma(ORG),
                new QFilter("id", "=", orgId).toArray());
        return orgs.length == 0 ? null : orgs[0];
    }

    /**
     * 按纳税人识别号查税务组织，无则为null
     */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        // Filters through the epinfo reference by its number. When several organizations share a
        // tax number, only the first one loaded is returned.
        DynamicObject[] orgs = BusinessDataServiceHelper.load(ORG, PropertieUtil.getAllPropertiesSplitByComma(ORG),
                new QFilter("epinfo.number", "=", taxNo).toArray());
        return orgs.length == 0 ? null : orgs[0];
    }

    /**
     * 组织的企业信息（number 为纳税人识别号）
     */
    public static DynamicObject getEnterpriseDynamicObjectByOrg(long orgId) {
        // Null when the organization or its epinfo reference is missing.
        return getEnterprise(orgId);
    }

    /**
     * 组织及其企业信息的查询行：epinfo.number、epinfo.name、qyhyxzdm（企业行业性质代码）
     */
    public static DynamicObject getEpInfoByOrg(long orgId) {
        // Returns a flat query row holding only the listed property paths, not a fully loaded
        // entity.
        return QueryServiceHelper.queryOne(ORG, "id,number,name,epinfo.number,epinfo.name,qyhyxzdm",
                new QFilter("id", "=", orgId).toArray());
    }

    public static SaleInfo getSaleInfoByOrg() {
        // Uses the organization of the current request context.
        return getSaleInfoByOrg(RequestContext.get().getOrgId());
    }

    /**
     * 组织的销方信息：名称、税号、默认开票设备及终端
     */
    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        DynamicObject org = getOrgDynamicObject(orgId);
        // The two business errors separate an organization that was never imported from one whose
        // enterprise reference is empty.
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织未引入，请联系管理员引入该组织", "TaxUtils_0", "imc-bdm-common"));
        }
        DynamicObject epInfo = org.getDynamicObject("epinfo");
        if (epInfo == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织未维护企业信息，请联系管理员维护企业信息", "TaxUtils_1", "imc-bdm-common"));
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setOrgId(orgId);
        saleInfo.setSaleName(epInfo.getString("name"));
        saleInfo.setSaleTaxNo(epInfo.getString("number"));
        // The default device and terminal come from the organization record, not from the
        // enterprise.
        saleInfo.setDefaultDev(org.getString("defaultdev"));
        saleInfo.setDefaultTerminal(org.getString("defaultterminal"));
        return saleInfo;
    }

    /**
     * 销方税号下的全部开票资料（地址电话、开户行及账号）
     */
    public static DynamicObject[] getSaleAddrBankArrByOrg(SaleInfo saleInfo) {
        // Settings are matched by seller tax number only, so every organization with the same tax
        // number sees the same settings.
        return BusinessDataServiceHelper.load(INVOICE_SETTING, PropertieUtil.getAllPropertiesSplitByComma(INVOICE_SETTING),
                new QFilter("taxno", "=", saleInfo.getSaleTaxNo()).toArray());
    }

    /**
     * 销方默认开票资料：勾选为默认（ischeck=1）的一条，没有则取第一条
     */
    public static DynamicObject getSaleAddrBankByOrg(SaleInfo saleInfo) {
        DynamicObject[] settings = getSaleAddrBankArrByOrg(saleInfo);
        if (settings.length == 0) {
            return null;
        }
        // Example: for settings [A(ischeck=0), B(ischeck=1)], B is returned. With none checked, A
        // is returned. The order is whatever load returns.
        for (DynamicObject setting : settings) {
            if ("1".equals(setting.getString("ischeck"))) {
                return setting;
            }
        }
        return settings[0];
    }

    /**
     * 销方名称、税号及默认的开户行账号、地址电话
     */
    public static SaleAddrAndPayeeDTO getDefaultAddrAndPayee(SaleInfo saleInfo) {
        DynamicObject setting = getSaleAddrBankByOrg(saleInfo);
        // Without any settings, both fields become empty strings, so the DTO still carries the
        // seller name and tax number.
        String openUserBank = setting == null ? "" : setting.getString("openuserbank");
        String invoiceAddr = setting == null ? "" : setting.getString("invoiceaddr");
        return new SaleAddrAndPayeeDTO(saleInfo.getSaleName(), saleInfo.getSaleTaxNo(), openUserBank, invoiceAddr);
    }

    /**
     * 是否收购发票（特殊票种 02）
     */
    public static boolean isPurchaseInvoice(String specialType) {
        // The constant comes first, so a null specialType returns false.
        return PURCHASE_SPECIAL_TYPE.equals(specialType);
    }

    public static boolean isTobaccoEnterprise(String taxNo) {
        return enterpriseFlag(getEnterpriseByTaxNo(taxNo), "istobacco");
    }

    public static boolean isTobaccoEnterprise(Long orgId) {
        return enterpriseFlag(getEnterprise(orgId), "istobacco");
    }

    public static boolean isOilEnterprise(Long orgId) {
        return enterpriseFlag(getEnterprise(orgId), "isoil");
    }

    public static boolean isOilEnterpriseByTaxNo(String taxNo) {
        return enterpriseFlag(getEnterpriseByTaxNo(taxNo), "isoil");
    }

    public static boolean isPurchaseEnterpriseByTaxNo(String taxNo) {
        return enterpriseFlag(getEnterpriseByTaxNo(taxNo), "ispurchase");
    }

    private static boolean enterpriseFlag(DynamicObject enterprise, String flag) {
        // A missing enterprise counts as false rather than an error.
        return enterprise != null && enterprise.getBoolean(flag);
    }

    private static DynamicObject getEnterprise(long orgId) {
        DynamicObject org = getOrgDynamicObject(orgId);
        return org == null ? null : org.getDynamicObject("epinfo");
    }

    private static DynamicObject getEnterpriseByTaxNo(String taxNo) {
        // A null or empty tax number skips the query. A whitespace-only value is still queried.
        if (taxNo == null || taxNo.isEmpty()) {
            return null;
        }
        DynamicObject[] enterprises = BusinessDataServiceHelper.load(ENTERPRISE,
                PropertieUtil.getAllPropertiesSplitByComma(ENTERPRISE), new QFilter("number", "=", taxNo).toArray());
        // If several enterprise records share the number, the first one loaded wins.
        return enterprises.length == 0 ? null : enterprises[0];
    }
}
