/*
 * Prepares the view of a red-letter information form, driven by init, which reads the
 * organization, looks up its seller info and then runs a fixed sequence of steps. The steps are:
 * flag special enterprise types, let the subclass load the red-info record, set up equipment and
 * header fields, the special-type and tax-flag selectors, the items, and finally an HTML custom
 * control. Subclasses supply the record and its item lines through the two abstract methods. The
 * protected flags isSaler and isFind, which default to false, decide which header fields are
 * hidden or locked. The fields orgId and taxFlag are filled during init and read by later steps,
 * so the step order matters.
 */
package kd.imc.sim.formplugin.redinfo.service;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.BillConstant;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

public abstract class AbstractInitRedInfoService {

    protected static final Log log = LogFactory.getLog(AbstractInitRedInfoService.class);

    /**
     * true 销方申请 false 购方申请
     **/
    protected boolean isSaler = false;

    /**
     * true 勾选红字发票 false 录入红字信息表
     **/
    protected boolean isFind = false;

    /**
     * Passed to RedInfoHelper.initDescribe to choose the description shown on the form.
     */
    protected boolean isDeduction = false;

    /**
     * Set by setTaxFlagView from the record's hsbz, with blank becoming "0". It is sent later as
     * hsbz to the custom control, so setTaxFlagView must run before initCustomControl.
     */
    protected String taxFlag = "0";

    /**
     * Written at the start of init and read by setTobacco, so setTobacco depends on init having
     * run first.
     */
    private long orgId;

    public void init(AbstractFormPlugin that) {
        orgId = DynamicObjectUtil.getDynamicObjectLongValue(that.getView().getModel().getValue("org"));
        //销方信息
        SaleInfo saleInfo = CreateInvoiceBaseControl.getSaleInfoByOrg(orgId, that.getView());
        // Without seller info the form is left untouched: nothing is set in the page cache, model
        // or view.
        if (saleInfo == null) {
            return;
        }

        //是否是烟草
        setSpeicalType(that, saleInfo);

        //初始化红字信息表
        DynamicObject obj = initRedInfo(that, saleInfo);
        // Runs after initRedInfo and binds the jqbh and terminalno fields for the seller's tax
        // number.
        EquipmentUtil.initEquipmentAndTerminal(that, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);

        //基础信息
        setInvoiceHeadView(that);

        //特殊票种
        setTobacco(obj, that);

        //含税标志
        setTaxFlagView(obj, that);

        //显示描述
        RedInfoHelper.initDescribe(that, isDeduction);

        //票面明细
        String itemStr = createInvoiceItems(obj, that);

        //界面自定义控件
        initCustomControl(obj, itemStr, that, saleInfo);
    }

    /**
     * Stores "1" or "0" in the page cache under tobacco_enterprise and oil_enterprise, both judged
     * from the seller's tax number.
     */
    protected void setSpeicalType(AbstractFormPlugin that, SaleInfo saleInfo) {
        // 税控设备要进行选择  需要先记录当前选择的是否是烟草企业
        if (!TaxUtils.isTobaccoEnterprise(saleInfo.getSaleTaxNo())) {
            that.getPageCache().put("tobacco_enterprise", "0");
        } else {
            that.getPageCache().put("tobacco_enterprise", "1");
        }

        if(TaxUtils.isOilEnterpriseByTaxNo(saleInfo.getSaleTaxNo())){
            that.getPageCache().put("oil_enterprise", "1");
        }else{
            that.getPageCache().put("oil_enterprise", "0");
        }
    }

    /**
     * The same map is reused, so when the seller enters the table by hand, buyername is bound to
     * querytitlediy and also goes on into customcontrolap.
     */
    private void initCustomControl(DynamicObject obj, String itemStr, AbstractFormPlugin that, SaleInfo saleInfo) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("inputStyle", "text-indent: 16px;height: 23px;width: 100%;font-size: 10px;");
        if (isSaler) {
            if (!isFind) {
                showDataMap.put("buyername", obj.get("buyername"));
                ViewUtil.bindDataToHtml(that, showDataMap, "querytitlediy");
            }

        } else {
            showDataMap.put("salername", obj.get("salername"));
            ViewUtil.bindDataToHtml(that, showDataMap, "saletitlediy");
        }
        DynamicObjectCollection items = obj.getDynamicObjectCollection("items");
        String invoiceType = (String) that.getView().getModel().getValue("invoicetype");

        showDataMap.put("items", JSONArray.parseArray(itemStr));
        // The value is "1" only for a paper invoice type that has more than 8 lines or any line
        // whose goodsname equals TIP_ITEM_DETAIL. For example, 9 lines on a paper type gives "1",
        // while 9 lines on a non-paper type gives "0".
        showDataMap.put("qdhp", InvoiceUtils.isPaperInvoice(invoiceType) && (items.size() > 8 || items.stream().anyMatch(item -> BillConstant.TIP_ITEM_DETAIL.equals(item.getString("goodsname")))) ? "1" : "0");
        showDataMap.put("kplx", String.valueOf(IssueTypeEnum.RED_INFO.getValue()));
        showDataMap.put("editType", "0");
        showDataMap.put("hsbz", taxFlag);

        // Any non-blank configured value for the seller's tax number switches taxAdjustMode to
        // "1"; a blank or missing value gives "-1".
        String taxEdit = ImcConfigUtil.getValue("sim_red_info_tax_edit", saleInfo.getSaleTaxNo());
        if (StringUtils.isNotBlank(taxEdit)) {
            showDataMap.put("taxAdjustMode", "1");
        } else {
            showDataMap.put("taxAdjustMode", "-1");
        }

        ViewUtil.bindDataToHtml(that, showDataMap, "customcontrolap");
    }

    private void setInvoiceHeadView(AbstractFormPlugin that) {
        that.getView().getModel().setValue("issuetype", IssueTypeEnum.red.getValue());
        // Seller side locks the seller fields and, in find mode, also the buyer fields. Buyer side
        // locks the buyer fields and hides the seller flex.
        if (isSaler) {
            that.getView().setVisible(Boolean.FALSE, "customsalername", "buyeraddrflex", "saleraddrtextflex");
            that.getView().setEnable(Boolean.FALSE, "salername", "salertaxno");
            if (isFind) {
                that.getView().setVisible(Boolean.FALSE, "custombuyername");
                that.getView().setEnable(Boolean.FALSE, "buyername", "buyertaxno");
            } else {
                that.getView().setVisible(Boolean.FALSE, "flexbuyername");
            }
        } else {
            that.getView().setEnable(Boolean.FALSE, "buyertaxno", "buyername");
            that.getView().setVisible(Boolean.FALSE, "custombuyername", "flexsalername", "buyeraddrtextflex", "saleraddrflex");
        }

        //特殊业务
        setInvoiceType(that);
    }

    /**
     * 特殊发票 如卷烟、成品油
     *
     * @param obj
     * @param that
     */
    protected void setTobacco(DynamicObject obj, AbstractFormPlugin that) {
        //特殊票种
        Map<String, String> specialTypeSelectMap = new HashMap<>();
        // Keys are display labels and values are codes; the "00" entry is always offered.
        specialTypeSelectMap.put(ResManager.loadKDString("非特殊票种", "AbstractInitRedInfoService_0", "imc-sim-service", new Object[0]), "00");
        // These checks use orgId, while setSpeicalType checks the seller tax number.
        boolean tobaccoEnterprise = TaxUtils.isTobaccoEnterprise(Long.valueOf(orgId));
        boolean oilEnterprise = TaxUtils.isOilEnterprise(orgId);
        if (tobaccoEnterprise) {
            specialTypeSelectMap.put(ResManager.loadKDString("卷烟", "AbstractInitRedInfoService_1", "imc-sim-service", new Object[0]), "11");
        }

        if (oilEnterprise) {
            specialTypeSelectMap.put(ResManager.loadKDString("成品油", "AbstractInitRedInfoService_2", "imc-sim-service", new Object[0]), "08");
        }

        ViewUtil.setDropDownViewData(that, "checkboxtobacco", specialTypeSelectMap);
        // A blank specialtype on the record falls back to "00".
        that.getView().getModel().setValue("checkboxtobacco", StringUtils.isBlank(obj.getString("specialtype")) ? "00" : obj.getString("specialtype"));

        if (isFind) {
            that.getView().setEnable(Boolean.FALSE, "checkboxtobacco");
        }

        if (isSaler) {
            // For a seller that is neither tobacco nor oil, the raw specialtype is written back
            // even if blank, and the selector is hidden.
            if (!(tobaccoEnterprise || oilEnterprise)) {
                that.getView().getModel().setValue("checkboxtobacco", obj.getString("specialtype"));
                that.getView().setVisible(Boolean.FALSE, "checkboxtobacco");
            }
        }

    }


    /**
     * 根据原票代码判断为电子还是纸质发票
     */
    private void setInvoiceType(AbstractFormPlugin that) {
        String invoiceCode = (String) that.getView().getModel().getValue("originalinvoicecode");

        String invoiceType = null;
        if (StringUtils.isNotBlank(invoiceCode)) {
            // Takes the characters from index 10 on. Only a 12-character code whose last two
            // characters are "13" counts as electronic.
            String type = invoiceCode.substring(10);
            Map<String, String> invoiceTypeSelectMap = new HashMap<>();
            // For a 12-character code ending in "13", only the electronic special option is
            // offered and invoiceType stays null, so the default below selects electronic. Any
            // other code offers and selects paper special.
            if (invoiceCode.length() == 12 && "13".equals(type)) {
                invoiceTypeSelectMap.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getDescription(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());
            } else {
                invoiceTypeSelectMap.put(InvoiceType.PAPER_SPECIAL_INVOICE.getDescription(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
                invoiceType = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            }
            ViewUtil.setDropDownViewData(that, "invoicetype", invoiceTypeSelectMap);
        } else {
            // With no original code, the type already in the model is kept.
            invoiceType = (String) that.getView().getModel().getValue("invoicetype");
        }
        if (StringUtils.isBlank(invoiceType)) {
            invoiceType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
        }
        that.getView().getModel().setValue("invoicetype", invoiceType);
    }

    protected void setTaxFlagView(DynamicObject obj, AbstractFormPlugin that) {
        taxFlag = obj.getString("hsbz");
        if (isFind) {
            // In find mode the dropdown holds only the record's own value. If hsbz is neither "0"
            // nor "1", the map stays empty.
            Map<String, String> hsbzSelectMap = new HashMap<>();
            if ("0".equals(taxFlag)) {
                hsbzSelectMap.put("不含税", "0");
            } else if ("1".equals(taxFlag)) {
                hsbzSelectMap.put("含税", "1");
            }
            ViewUtil.setDropDownViewData(that, "hsbz", hsbzSelectMap);
        }
        if (StringUtils.isBlank(taxFlag)) {
            taxFlag = "0";
        }
        // The normalized flag goes both to the page cache and to the model.
        that.getPageCache().put("hsbz", taxFlag);
        that.getView().getModel().setValue("hsbz", taxFlag);
    }

    protected String createInvoiceItems(DynamicObject obj, AbstractFormPlugin that) {
        DynamicObjectCollection items;
        // A KDBizException is shown to the user, while any other exception is only logged. In both
        // cases the items string becomes "", and that is what gets cached under loadItems.
        try {
            items = buildRedInfoItems(obj, that);
        } catch (KDBizException e) {
            items = null;
            that.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            items = null;
            log.error("红字信息表构建明细出错:" + e.getMessage(), e);
        }
        String itemsStr = items == null ? "" : RedInvoiceUtil.convertRedDynamicObjectItemsToJsonArray(obj, items).toJSONString();
        that.getPageCache().put("loadItems", itemsStr);
        return itemsStr;
    }


    /**
     * Returns the record that later steps read buyername, salername, specialtype, hsbz and items
     * from.
     */
    protected abstract DynamicObject initRedInfo(AbstractFormPlugin that, SaleInfo saleInfo);


    /**
     * Builds the item lines that createInvoiceItems converts to the JSON array bound to the custom
     * control.
     */
    protected abstract DynamicObjectCollection buildRedInfoItems(DynamicObject obj, AbstractFormPlugin that);
}
