/*
 * Static helpers that drive the single-invoice issuing form. They fill and toggle form fields,
 * open modal dialogs, and push event payloads to the custom HTML control through
 * ViewUtil.bindDataToHtml, with each payload tagged by an "eventkey" that tells the page what to
 * do. Dialog flows come in two halves: an opening method caches the current row JSON under
 * "rowData" and registers a close-callback id, and a matching handler later reads the dialog's
 * return data together with that cache. Page-cache keys such as "invOrg", "REISSUE_INVALID",
 * "editType", "rowid", "waitFromBill" and "batchSave" are the state these calls share with the
 * plugin that owns the form. Stock lookups pick a source by device type, and each branch writes
 * the "surplus", "invoicecode" and "invoiceno" fields.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.issuing.helper.CreateInvoiceGoodsHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Every member is static, so all state lives in the plugin, view and page cache passed in.
 * getOrgIdByView, autoBaseInit, disableOrEnableSaler, disableOrEnableBuyer, showTobaccoLabel and
 * setEquipmentAndTerminalNoByInvoiceDynamicObject are called unqualified and are reached through
 * the base class.
 */
public class CreateInvoiceControl extends CreateInvoiceBaseControl {

    /**
     * 原单重开
     */
    private static final String REISSUE_INVALID = "REISSUE_INVALID";
    /**
     * 初始开票人/收款人/复核人
     */
    public static void initDrawer(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // A non-empty "invOrg" in the page cache takes precedence over the org derived from the
        // view. parseLong throws NumberFormatException if that cached value is not numeric.
        String invOrg = plugin.getPageCache().get("invOrg");
        long org = StringUtils.isEmpty(invOrg) ?
                CreateInvoiceBaseControl.getOrgIdByView(plugin) : Long.parseLong(invOrg);
        // The first three arguments are null, so the drawer strategy is resolved from the org and
        // the current jqbh value only.
        DrawerInfo drawerInfo = DrawerStrategyHelper.getDrawerInfoNonOriginalBill(null,
                null, null, org, model.getValue("jqbh"));
        // Drawer, payee and reviewer are overwritten unconditionally, replacing anything already
        // on the form.
        model.setValue("drawer", drawerInfo.getDrawer());
        model.setValue("payee", drawerInfo.getPayee());
        model.setValue("reviewer", drawerInfo.getReviewer());
    }

    /**
     * 普通蓝票初始化数据
     */
    public static void normalBlueInvoiceInitData(AbstractFormPlugin plugin) {
        //组装购方名称控件显示隐藏
        plugin.getView().setVisible(Boolean.TRUE, new String[] {"custombuyername"});
        // The editable custom buyer-name control is shown and the flex one hidden; the batch
        // read-only view uses the opposite pairing.
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"flexbuyername"});
        //隐藏冲红按钮
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"btnred"});
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"btnsave"});
        //纳税人识别号、地址电话、银行账号提示隐藏
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"tipnsrsbh"});
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"tipdzdh"});
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"tipyhzh"});
        //启用特殊票种选择下拉框
        plugin.getView().setEnable(Boolean.TRUE, new String[] {"specialtype"});
        plugin.getView().setEnable(Boolean.TRUE, new String[] {"buyerproperty"});
        //设置流水号
        plugin.getView().getModel().setValue("billno", "200_"+UUID.getBatchNumber()+"_0001");
        //初始化票据类型
        ComboEditUtil.setComboEditDefault(plugin, "invoicetype");
        //设置开票类型
        plugin.getView().getModel().setValue("issuetype", IssueTypeEnum.blue.getValue());
    }

    /**
     * 开票响应
     */
    public static void doIssueInvoice(AbstractFormPlugin plugin, Map<String, Object> showDataMap) {
        // The red-issue permission check runs only for issuetype "1". It uses the org of the
        // existing sim_vatinvoice whose billno matches the form. If no such row exists, no check
        // is made and issuing continues.
        Object issueType = plugin.getView().getModel().getValue("issuetype");
        // 冲红前校验权限
        if("1".equals(issueType)){
            // 被冲红单据
            Object billNo = plugin.getView().getModel().getValue("billno");
            QFilter qFilter = new QFilter("billno", "=", billNo);
            // Only orgid is selected, because the permission check needs nothing else from the
            // row.
            DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "orgid", qFilter.toArray());
            if (null != invoice) {
                PermissionHelper.checkPermission("sim", "sim_vatinvoice", invoice.getLong("orgid"),
                        ImcPermItemEnum.SIM_RED);
            }
        }
        String invoiceType = (String)plugin.getView().getModel().getValue("invoicetype");

        // For invoice types that InvoiceUtils.isAllEInvoice accepts, a login check runs first. If
        // isNeedLogin returns true, the method returns and nothing is pushed to the HTML control.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            //数电票需校验是否需要登录
            HashMap<String,Object> params = Maps.newHashMap();
            String taxNo = (String)plugin.getView().getModel().getValue("salertaxno");
            // When specialtype is "02", the buyer tax number replaces the seller's as the
            // salertaxno sent to the login check.
            if("02".equals(plugin.getView().getModel().getValue("specialtype"))){
                taxNo = (String)plugin.getView().getModel().getValue("buyertaxno");
            }
            params.put("salertaxno", taxNo);
            String allEAccount = (String)plugin.getView().getModel().getValue("account");
            // drawer is included only when an account is present. The account itself is always
            // sent, trimmed.
            if (StringUtils.isNotBlank(allEAccount)) {
                params.put("drawer", plugin.getView().getModel().getValue("drawer"));
            }
            params.put("account", StringUtils.trimToEmpty(allEAccount));
            if (AllEleServiceHelper.isNeedLogin(plugin, params)) {
                return;
            }
        }

        // Reached either for non all-E types or after the login check has passed.
        openInvoiceBindDataToHtml(plugin, showDataMap);
    }

    /**
     * 开票组装发票信息到html
     */
    public static void openInvoiceBindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> showDataMap) {
        //将主按钮置为不可用，开票完成返回页面为可用
        plugin.getView().setEnable(Boolean.FALSE, new String[] {"openinvoice"});
        // On success the openinvoice button stays disabled, waiting for the issuing result to come
        // back to the page. Only an exception thrown synchronously here re-enables it and shows
        // the exception's message.
        try {
            // Any "batchSave" flag is removed from the page cache before the "openinvoice" event
            // is pushed.
            plugin.getPageCache().remove("batchSave");
            showDataMap.put("eventkey", "openinvoice");
            ViewUtil.bindDataToHtml(plugin, showDataMap, "customcontrolap");
        } catch (Exception e) {
            plugin.getView().setEnable(Boolean.TRUE, new String[] {"openinvoice"});
            plugin.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 查询购方单位名称
     */
    public static void queryBuyerTitle(String args, String key, AbstractFormPlugin formPlugin, String pageId) {
        // Companies matching args are pushed with eventkey "queryTitle" to the control named by
        // key on page pageId. Unlike most methods here, the result can therefore target a control
        // other than customcontrolap.
        Map<String, Object> showDataMap = new HashMap<>(6);
        showDataMap.put("eventkey", "queryTitle");
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        // 根据inputValue去后台查询对应的公司抬头信息
        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(args);
        showDataMap.put("companyInfos", companyInfos);
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, key, pageId);
    }
    /**
     * Opens sim_discount_dialog with the row's "sl" as taxrate. The amount is the row's xmjehs
     * when the form's hsbz is "1", otherwise xmje. For example, hsbz "1" and a row {sl:"0.13",
     * xmje:"100", xmjehs:"113"} sends amount "113". The raw row JSON is cached as "rowData" for
     * the close callback "close_call_back_discount".
     */
    public static void getDiscount(String args, AbstractFormPlugin formPlugin) {
        JSONObject json = JSONObject.parseObject(args);
        formPlugin.getPageCache().put("rowData", args);
        Map<String,Object> customParams = new HashMap<>(8);
        customParams.put("taxrate", json.getString("sl"));
        String hsbz = (String) formPlugin.getView().getModel().getValue("hsbz");
        if("1".equals(hsbz)){
            customParams.put("amount", json.getString("xmjehs"));
        }else{
            customParams.put("amount", json.getString("xmje"));
        }
        ViewUtil.openDialog(formPlugin, customParams, "sim_discount_dialog",
            "close_call_back_discount");
    }

    /**
     * 查询商品简码
     */
    public static void queryGoods(String args, AbstractFormPlugin formPlugin) {
        // Example: spmc "abc" and xmmc "*abc*pen" give xmmc "pen", and the row JSON is updated to
        // match.
        JSONObject jsonObject = JSONObject.parseObject(args);
        // 去掉项目名称中的商品简称前缀
        String spmc = jsonObject.getString("spmc");
        String xmmc = jsonObject.getString("xmmc");
        // The prefix is removed only when both values are non-empty and xmmc starts with exactly
        // "*spmc*". Otherwise xmmc passes through unchanged.
        if (StringUtils.isNotEmpty(spmc) && StringUtils.isNotEmpty(xmmc)) {
            String start = "*" + spmc + "*";
            if (xmmc.startsWith(start)) {
                xmmc = xmmc.substring(start.length());
                jsonObject.put("xmmc", xmmc);
            }
        }
        // When the page was opened from a waiting bill ("waitFromBill" = "1"), the row's sl is
        // cached as billEditDetailTaxRate. handleGoodsCodeCloseCallBack passes it to the goods
        // helper.
        if ("1".equals(formPlugin.getPageCache().get("waitFromBill"))) {
            // 待开票提交过来的税率
            formPlugin.getPageCache().put("billEditDetailTaxRate", jsonObject.getString("sl"));
        }
        // The possibly rewritten row is cached, so the callback sees xmmc without the prefix.
        formPlugin.getPageCache().put("rowData", jsonObject.toJSONString());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdm_mark_tax_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("xmmc", xmmc);
        // The org from the view limits which goods bdm_mark_tax_tab offers.
        parameter.setCustomParam("orgid", getOrgIdByView(formPlugin));
        // Adds the TOBACCO_LABEL and OIL_LABLE parameters. For an oil enterprise this can throw
        // before the dialog opens.
        setSpecialInvoiceFlag(formPlugin, parameter);
        // handleGoodsCodeCloseCallBack forwards event.getActionId() to the helper, so this
        // "queryGoods" id travels with the selection.
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "queryGoods");
        parameter.setCloseCallBack(closeCallBack);
        formPlugin.getView().showForm(parameter);
    }

    public static Map<String, Object> handleGoodsCodeCloseCallBack(ClosedCallBackEvent event,
        AbstractFormPlugin formPlugin) {
        // Requires the dialog to return a map whose "result" holds at least one selected row. Only
        // the first row's primary key is used.
        Map<String, Object> map = (Map<String, Object>)event.getReturnData();
        CreateInvoiceGoodsHelper helper = new CreateInvoiceGoodsHelper();
        Map<String, Object> showDataMap = new HashMap<>(16);
        ListSelectedRowCollection collection = (ListSelectedRowCollection)map.get("result");
        Object primaryKeyValue = collection.get(0).getPrimaryKeyValue();
        String rowData = formPlugin.getPageCache().get("rowData");
        // "rowid" is read from the page cache; no method in this class writes it.
        String currentRow = formPlugin.getPageCache().get("rowid");
        String billEditDetailTaxRate = formPlugin.getPageCache().get("billEditDetailTaxRate");
        // Type "tax" goes to goodsTreeCloseBack and "mark" to customerGoodsCloseBack. Any other
        // type returns the empty map created above.
        if ("tax".equals(map.get("type"))) {
            showDataMap = helper.goodsTreeCloseBack(rowData, currentRow, billEditDetailTaxRate, event.getActionId(),
                primaryKeyValue);
        } else if ("mark".equals(map.get("type"))) {
            showDataMap = helper.customerGoodsCloseBack(rowData, currentRow, billEditDetailTaxRate,
                event.getActionId(), primaryKeyValue);
        }
        return showDataMap;
    }

    /**
     * TOBACCO_LABEL is "0" for non-tobacco enterprises, "2" when checkboxtobacco is "11", and "1"
     * otherwise. OIL_LABLE is "0" unless oil_enterprise is "1"; then it is "2" for special type
     * "08" and "1" for anything else.
     */
    private static void setSpecialInvoiceFlag(AbstractFormPlugin formPlugin, FormShowParameter parameter) {
        if ("1".equals(formPlugin.getPageCache().get("tobacco_enterprise"))) {
            // 烟草企业
            if ("11".equals(formPlugin.getView().getModel().getValue("checkboxtobacco"))) {
                // 票种类型
                parameter.setCustomParam("TOBACCO_LABEL", "2");
            } else {
                parameter.setCustomParam("TOBACCO_LABEL", "1");
            }
        } else {
            parameter.setCustomParam("TOBACCO_LABEL", "0");
        }
        // 成品油标签
        String oilEnterprise = formPlugin.getPageCache().get("oil_enterprise");
        if (StringUtils.isNotEmpty(oilEnterprise) && "1".equals(oilEnterprise)) {
            String specialType;
            // The special type is read from the specialtype field if the entity has it, otherwise
            // from checkboxtobacco. An oil enterprise whose entity has neither field gets a
            // KDBizException.
            if (DynamicObjectUtil.checkDynamicObjectHasField(formPlugin.getView().getModel().getDataEntity(),
                "specialtype")) {
                specialType = formPlugin.getView().getModel().getDataEntity().getString("specialtype");
            } else {
                if (DynamicObjectUtil.checkDynamicObjectHasField(formPlugin.getView().getModel().getDataEntity(),
                    "checkboxtobacco")) {
                    specialType = formPlugin.getView().getModel().getDataEntity().getString("checkboxtobacco");
                } else {
                    throw new KDBizException(ResManager.loadKDString("特殊票种字段未找到","CreateInvoiceControl_0",
                    "imc-sim-service",new Object[0]));
                }
            }
            if ("08".equals(specialType)) {
                parameter.setCustomParam("OIL_LABLE", "2");
            } else {
                parameter.setCustomParam("OIL_LABLE", "1");
            }
        } else {
            parameter.setCustomParam("OIL_LABLE", "0");
        }
    }

    /**
     * 开票时差额征税确认
     */
    public static void confirmDeduction(ClosedCallBackEvent event, AbstractFormPlugin formPlugin) {
        // A null return leaves the form and the HTML untouched.
        BigDecimal deduction = (BigDecimal)event.getReturnData();
        HashMap<String, Object> showDataMap = new HashMap<String, Object>(4);
        if (deduction != null) {
            // Rounded half-up to two places, for example 12.345 becomes 12.35. The rounded value
            // is the one stored in the model, pushed to the HTML and formatted into the remark.
            deduction = deduction.setScale(2, BigDecimal.ROUND_HALF_UP);
            showDataMap.put("eventkey", "returncezs");
            showDataMap.put("kplx", String.valueOf(IssueTypeEnum.deduction.getValue()));
            showDataMap.put("deduction", deduction);// 扣除总额
            formPlugin.getView().getModel().setValue("deduction", deduction);
            String remark = String.format(ResManager.loadKDString("差额征税：%s。", "CreateInvoiceControl_1",
            "imc-sim-service", new Object[0]), deduction);
            // The deduction remark always goes to redremark. It also goes to remark when the page
            // is in reissue mode, meaning REISSUE_INVALID is cached.
            formPlugin.getView().getModel().setValue("redremark", remark);
            if (null != formPlugin.getPageCache().get(REISSUE_INVALID)) {
                formPlugin.getView().getModel().setValue("remark", remark);
            }
            // issuetype options are reduced to the positive entry "0"; selectOtherTaxedType
            // restores both "0" and "1".
            Map<String, String> issueTypeSelectMap = new HashMap<>();
            issueTypeSelectMap.put(ResManager.loadKDString("正数发票", "CreateInvoiceControl_2",
            "imc-sim-service", new Object[0]), "0");
            ViewUtil.setDropDownViewData(formPlugin, "issuetype", issueTypeSelectMap);
            // The "returncezs" event carries the rounded deduction and kplx set to the deduction
            // issue-type value.
            ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
        }

    }

    /**
     * Undoes what confirmDeduction and changeZsff set up. It clears deduction and remark,
     * re-enables remark, restores both hsbz options and both issuetype options, then pushes the
     * new taxed type through changeZSFS.
     */
    public static void selectOtherTaxedType(AbstractFormPlugin formPlugin, IFormView view, String newValue) {
        // 清空征税方式变更标记
        formPlugin.getPageCache().put("has_change_zsfs", "");
        // 设置下拉框的值
        view.getModel().setValue("taxedtype", newValue);

        view.getModel().setValue("deduction", "");// 清空扣除额

        Map<String, String> hsbzSelectMap = new HashMap<>();
        hsbzSelectMap.put(ResManager.loadKDString("含税", "CreateInvoiceControl_3",
        "imc-sim-service", new Object[0]), "1");
        hsbzSelectMap.put(ResManager.loadKDString("不含税", "CreateInvoiceControl_4", "imc-sim-service", new Object[0]), "0");
        ViewUtil.setDropDownViewData(formPlugin, "hsbz", hsbzSelectMap);

        Map<String, String> issueTypeSelectMap = new HashMap<>();
        issueTypeSelectMap.put(ResManager.loadKDString("正数发票", "CreateInvoiceControl_2", "imc-sim-service", new Object[0]), "0");
        issueTypeSelectMap.put(ResManager.loadKDString("负数发票", "CreateInvoiceControl_5", "imc-sim-service", new Object[0]), "1");
        ViewUtil.setDropDownViewData(formPlugin, "issuetype", issueTypeSelectMap);
        // 释放掉备注
        view.setEnable(Boolean.TRUE, new String[] {"remark"});
        view.getModel().setValue("remark", "");
        // 修改征税方式
        changeZSFS(formPlugin, view);
    }

    /**
     * Sends "setzsfs" with kplx fixed at the blue value. changeZsff sends the deduction value for
     * the same event key.
     */
    public static void changeZSFS(AbstractFormPlugin formPlugin, IFormView view) {
        HashMap<String, Object> showDataMap = new HashMap<String, Object>();
        showDataMap.put("eventkey", "setzsfs");
        showDataMap.put("kplx", String.valueOf(IssueTypeEnum.blue.getValue()));
        Object zsfs = view.getModel().getValue("taxedtype");
        showDataMap.put("zsfs", zsfs);
        // When EnterpriseHelper.isLqptChannel accepts the seller tax number, channelType is "leqi"
        // with companyType "38". Otherwise channelType is "rpa" and no companyType is sent.
        if (EnterpriseHelper.isLqptChannel((String)view.getModel().getValue("salertaxno"))) {
            showDataMap.put("channelType", "leqi");
            showDataMap.put("companyType", "38");
        } else {
            showDataMap.put("channelType", "rpa");
        }
        IDataModel model = view.getModel();
        showDataMap.put("specialtype", model.getValue("specialtype"));
        showDataMap.put("invoicetype", model.getValue("invoicetype"));
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");

    }

    public static void updateBuyerTaxNo(String args, AbstractFormPlugin formPlugin, String taxNoKey,
        String taxNameKey) {
        // args is JSON with "tax" and "name". The tax-number field is overwritten only when "tax"
        // is non-blank; the name field is always set, including to null when "name" is absent.
        JSONObject jsonObject = JSONObject.parseObject(args);
        if (StringUtils.isNotBlank(jsonObject.getString("tax"))) {
            formPlugin.getView().getModel().setValue(taxNoKey, jsonObject.get("tax"));
        }
        formPlugin.getView().getModel().setValue(taxNameKey, jsonObject.get("name"));
        // Both fields are refreshed explicitly after the model writes.
        formPlugin.getView().updateView(taxNoKey);
        formPlugin.getView().updateView(taxNameKey);
    }

    /**
     * 组装模式: 开票上面工具栏启用/停用
     */
    public static void disableInvoiceToolBar(Boolean flag, AbstractFormPlugin formPlugin, IFormView view) {
        // invoicetype is reset to its default and locked, taxedtype and hsbz are locked, and
        // btnred is hidden. flag controls only btnflush and btnsave, so the editable batch view
        // (flag true) shows them and the read-only view hides them.
        ComboEditUtil.setComboEditDefault(formPlugin, "invoicetype");
        formPlugin.getView().setEnable(Boolean.FALSE, new String[] {"invoicetype"});
        view.setEnable(Boolean.FALSE, new String[] {"taxedtype"});
        view.setEnable(Boolean.FALSE, new String[] {"hsbz"});
        view.setVisible(Boolean.FALSE, new String[] {"btnred"});
        view.setVisible(flag, new String[] {"btnflush"});
        view.setVisible(flag, new String[] {"btnsave"});
    }

    /**
     * 从批量开票跳转过来组装不可编辑界面
     */
    public static void batchJumpShowView(Object batchFid, AbstractFormPlugin plugin) {
        // editType "1" marks the read-only batch view. The buyer name is shown in flexbuyername
        // instead of the editable custombuyername.
        plugin.getPageCache().put("editType", "1");
        plugin.getView().setVisible(Boolean.TRUE, new String[] {"flexbuyername"});
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"custombuyername"});
        initBatchJumpDataAndView(batchFid, false, plugin, plugin.getView());
    }

    /**
     * 从批量开票跳转过来组装可编辑界面
     */
    public static void batchJumpEditView(Object batchFid, AbstractFormPlugin formPlugin) {
        // editType "0" marks the editable view, with the reverse visibility of batchJumpShowView.
        // bindViewFromReIssue writes the same "0".
        formPlugin.getPageCache().put("editType", "0");
        formPlugin.getView().setVisible(Boolean.FALSE, new String[] {"flexbuyername"});
        formPlugin.getView().setVisible(Boolean.TRUE, new String[] {"custombuyername"});
        initBatchJumpDataAndView(batchFid, true, formPlugin, formPlugin.getView());
    }

    /**
     * 批量开票跳转开票初始化页面
     */
    public static void initBatchJumpDataAndView(Object batchFid, boolean editFlag, AbstractFormPlugin formPlugin,
        IFormView view) {
        // 工具栏启用停用
        disableInvoiceToolBar(editFlag, formPlugin, view);
        // 销方基本信息
        disableOrEnableSaler(editFlag, view);
        // 购方基本信息
        disableOrEnableBuyer(editFlag, formPlugin);
        // 仅类型不同,初始化处理原理还是同一处理入口
        CreateInvoiceWaitControl.initBatchJumpAndView(formPlugin, view, batchFid, editFlag);
    }

    /**
     * 弹出差额征税框
     */
    public static void addDeduction(String args, AbstractFormPlugin formPlugin) {
        // args is a JSON array of detail rows, and only the first row is checked. An empty string
        // shows a tip and opens nothing.
        if (StringUtils.isEmpty(args)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请填写明细行信息", "CreateInvoiceControl_6",
            "imc-sim-service", new Object[0]));
            return;
        }
        JSONArray array = JSONArray.parseArray(args);
        // Example: a first row {xmjehs:"113", sl:"0.13"} passes both checks, and 113 becomes the
        // dialog amount.
        BigDecimal amount = ((JSONObject)array.get(0)).getBigDecimal("xmjehs");
        // 若是原单重开 则不需要填写金额
        if (StringUtils.isBlank(formPlugin.getPageCache().get(REISSUE_INVALID))
                && (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0)) {
            // Outside reissue mode, a missing, zero or negative first-row xmjehs stops here. In
            // reissue mode the amount is not checked and may reach the dialog as null.
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先填写商品金额", "CreateInvoiceControl_7",
            "imc-sim-service", new Object[0]));
            return;
        }
        // 差额征税方式税率不能为1.5%
        String taxRate = ((JSONObject)array.get(0)).getString("sl");
        // The comparison is by string: TAX_015's toString is compared with the row's sl text.
        if (InvoiceConstant.TAX_015.toString().equals(taxRate)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("差额征税方式税率不能为1.5%", "CreateInvoiceControl_8",
            "imc-sim-service", new Object[0]));
            return;
        }
        // The dialog result returns under the action id "callback_sim_deduction_dialog".
        Map<String, Object> deductParamMap = new HashMap<>();
        deductParamMap.put("amount", amount);
        ViewUtil.openDialog(formPlugin, deductParamMap, "sim_deduction_dialog", "callback_sim_deduction_dialog");
    }

    /**
     * 选择发票卷后设置发票代码和号码
     */
    public static void handleSelectInvoiceVolumn(ClosedCallBackEvent event, AbstractFormPlugin formPlugin) {
        // A null or empty return map does nothing.
        Map<String, Object> map = (Map<String, Object>)event.getReturnData();
        if (MapUtils.isNotEmpty(map)) {
            Map<String, String> sjdMap = new HashMap<>();
            // A missing code or number becomes an empty string. kpzl is always the paper normal
            // invoice code, whatever invoice type the form has.
            sjdMap.put("fpdm", ObjectUtils.defaultIfNull(map.get("invoice_code"), "").toString());
            sjdMap.put("fphm", ObjectUtils.defaultIfNull(map.get("invoice_num"), "").toString());
            sjdMap.put("kpzl", InvoiceType.PAPER_NOMAL_INVOICE.getTypeCodeHx());
            // A null jqbh gives an empty device id for the component URL.
            String deviceId = formPlugin.getView().getModel().getValue("jqbh") == null ? ""
                : formPlugin.getView().getModel().getValue("jqbh").toString();
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(getOrgIdByView(formPlugin));
            // The component is asked to set the invoice volume, using the org's default terminal.
            // Any errcode other than "0" throws with the component's description appended. The
            // form's code and number are written only after a successful response.
            ComponentResponse componentResponse = ComponentServiceHelper.doPost(
                ComponentServiceHelper.getComponentRequestUrl(deviceId),
                JSON.toJSONString(new ComponentRequest(ComponentInterfaceTypeEnum.SETINVOICEVOLUME.getCzlx(), sjdMap,
                    null, saleInfo.getDefaultTerminal())),
                Map.class);
            if (!"0".equals(componentResponse.getErrcode())) {
                throw new KDBizException(String.format("%s(%s)",
                ResManager.loadKDString("选择发票卷异常", "CreateInvoiceControl_9",
                "imc-sim-service", new Object[0]),componentResponse.getDescription()));
            }
            formPlugin.getView().getModel().setValue("invoicecode", sjdMap.get("fpdm"));
            formPlugin.getView().getModel().setValue("invoiceno", sjdMap.get("fphm"));
        }
    }

    /**
     * 获取下一个发票代码号码
     */
    public static void setNextInvoiceCodeNo(IFormView view) {
        // Returns without touching the form when jqbh is null or empty, or when the invoice type
        // is all-E. In that case flexsurplus is not made visible.
        if (view.getModel().getValue("jqbh") == null || StringUtils.isEmpty(view.getModel().getValue("jqbh").toString())
            || InvoiceUtils.isAllEInvoice((String)view.getModel().getValue("invoicetype"))) {
            // 如果数电，不显示剩余发票
            return;
        }
        view.setVisible(Boolean.TRUE, new String[] {"flexsurplus"});
        String equipmentNo = ObjectUtils.defaultIfNull(view.getModel().getValue("jqbh"), "").toString();
        String terminalNo = ObjectUtils.defaultIfNull(view.getModel().getValue("terminalno"), "").toString();
        String invoiceType = ObjectUtils.defaultIfNull(view.getModel().getValue("invoicetype"), "").toString();
        // DeviceUtil.getDevType turns the jqbh into the type string that selects the stock source
        // below.
        String equipmentType = DeviceUtil.getDevType(equipmentNo);
        String taxNo = ObjectUtils.defaultIfNull(view.getModel().getValue("salertaxno"), "").toString();
        switch (equipmentType) {
            // Type "3" never queries; it writes the zero-stock state.
            case "3":
                setNextInvoiceCodeNoNull(view);
                break;
            case "8":
                // A blank terminal number first writes the zero-stock state. The query below still
                // runs, and its handler then overwrites code, number and surplus.
                if (StringUtils.isBlank(terminalNo)) {
                    setNextInvoiceCodeNoNull(view);
                }
                MsgResponse bwResponse = BwServerInvoiceHelper.getInvoiceStock(equipmentNo, terminalNo, invoiceType,
                    equipmentNo, taxNo);
                handleNextInvoiceCodeNo(view, invoiceType, bwResponse);
                break;
            case "9":
            case "10":
            case "11":
                // Types "9" to "11" call LyServerInvoiceHelper with the same arguments as the type
                // "8" branch.
                MsgResponse lyResponse = LyServerInvoiceHelper.getInvoiceStock(equipmentNo, terminalNo, invoiceType,
                    equipmentNo, taxNo);
                handleNextInvoiceCodeNo(view, invoiceType, lyResponse);
                break;
            case "4":
            case "6":
            case "7":
                // Types "4", "6" and "7" use host mode, which takes no terminal number.
                MsgResponse msgResponse = HostModeInvoiceHelper.getInvoiceStock(taxNo, invoiceType, equipmentNo);
                handleNextInvoiceCodeNo(view, invoiceType, msgResponse);
                break;
            case "0":
            case "1":
            case "2":
                // 接入组件
                ComponentResponse<PaperInvoiceRollInfoDTO> response = getPaperStock(equipmentNo, terminalNo, invoiceType);
                if (response.isSucess() && response.getResponse() != null
                    && response.getResponse().getInfo() != null) {
                    view.getModel().setValue("surplus",
                        String.format(ResManager.loadKDString("剩余票量： %s份", "CreateInvoiceControl_10",
                        "imc-sim-service", new Object[0]),
                        response.getResponse().getInfo().getRemainder()));
                    // 纸质发票需要设置下一份发票代码号码
                    if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
                        view.getModel().setValue("invoicecode", response.getResponse().getInfo().getInvoice_code());
                        view.getModel().setValue("invoiceno", response.getResponse().getInfo().getInvoice_num());
                    } else {
                        view.getModel().setValue("invoicecode", "");
                        view.getModel().setValue("invoiceno", "");
                    }

                } else {
                    // When the description equals the component's success text "成功", the error
                    // popup is suppressed, but the zero-stock state is still written.
                    if (!"成功".equals(response.getDescription())) {
                        view.showErrorNotification(String.format(ResManager.loadKDString("获取剩余票量失败：%s",
                        "CreateInvoiceControl_11", "imc-sim-service", new Object[0]),
                            response.getDescription()));
                    }
                    setNextInvoiceCodeNoNull(view);
                }
                break;
            // Any other device type, including unrecognised ones, gets the zero-stock state.
            default:
                setNextInvoiceCodeNoNull(view);
                break;
        }
    }

    /**
     *处理库存查询结果
     */
    private static void handleNextInvoiceCodeNo(IFormView view, String invoiceType,MsgResponse response){
        // On a success code, respData is parsed as JSON. An empty remainder is shown as "0"; for
        // example, remainder "" gives the zero-count text. Only paper invoice types take
        // invoice_code and invoice_num, and other types get both blanked. On failure, the zero
        // state is written before the error popup.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            JSONObject retJson = JSONObject.parseObject(response.getRespData());
            String remainder = retJson.getString("remainder");
            view.getModel().setValue("surplus", String.format(ResManager.loadKDString("剩余票量： %s份",
            "CreateInvoiceControl_10", "imc-sim-service", new Object[0]),
            StringUtils.isNotEmpty(remainder) ? remainder : "0"));
            // 纸质发票需要设置下一份发票代码号码
            if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
                view.getModel().setValue("invoicecode", retJson.getString("invoice_code"));
                view.getModel().setValue("invoiceno", retJson.getString("invoice_num"));
            } else {
                view.getModel().setValue("invoicecode", "");
                view.getModel().setValue("invoiceno", "");
            }
        } else {
            setNextInvoiceCodeNoNull(view);
            view.showErrorNotification(String.format(ResManager.loadKDString("获取剩余票量失败：%s",
            "CreateInvoiceControl_11", "imc-sim-service", new Object[0]), response.getErrorMsg()));
        }
    }

    /**
     * Zero state shared by the failure and unsupported branches: blank invoice number and code and
     * a fixed zero-stock text.
     */
    public static void setNextInvoiceCodeNoNull(IFormView view) {
        view.getModel().setValue("invoiceno", "");
        view.getModel().setValue("invoicecode", "");
        view.getModel().setValue("surplus", ResManager.loadKDString("剩余票量： 0份",
        "CreateInvoiceControl_12", "imc-sim-service", new Object[0]));
    }

    /**
     * The credit quota is written into the same surplus field that paper stock uses, so whichever
     * of the two runs last decides what is shown.
     */
    public static void setCreditQuota(AbstractFormPlugin plugin) {
        String creditQuota = CreditQuotaHelper.getCreditQuota(plugin,
            (String)plugin.getView().getModel().getValue("salertaxno"));
        plugin.getView().getModel().setValue("surplus",
            String.format(ResManager.loadKDString("可用授信额度：%s元", "CreateInvoiceControl_13",
            "imc-sim-service", new Object[0]), creditQuota));
    }

    /**
     * Builds a GETINVOICEINFO request addressed to terminalNo, with invoice_type translated by
     * InvoiceType.getTypeCodeHx. It posts the request to the component URL for equipmentNo and
     * decodes the reply as PaperInvoiceRollInfoDTO.
     */
    private static ComponentResponse<PaperInvoiceRollInfoDTO> getPaperStock(String equipmentNo, String terminalNo,
        String invoiceType) {
        ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETINVOICEINFO.getCzlx(), null, null,
            terminalNo);
        request.setInvoice_type(InvoiceType.getTypeCodeHx(invoiceType));
        return ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo),
            JSON.toJSONString(request), PaperInvoiceRollInfoDTO.class);
    }

    /**
     * Fills the form from the sim_vatinvoice loaded by pk, in editable mode. The invoice's
     * reorderno is cached as singleIssueReOrderNo, and autoBaseInit copies the base fields.
     */
    public static void bindViewFromReIssue(String orderNo, Object pk, AbstractFormPlugin plugin) {
        plugin.getPageCache().put("editType", "0");
        DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(pk, "sim_vatinvoice");
        String reOrderNo = invoiceDynamicObject.getString("reorderno");
        plugin.getPageCache().put("singleIssueReOrderNo", reOrderNo);
        autoBaseInit(invoiceDynamicObject, plugin);

        // Code and number are cleared after autoBaseInit, so the new issue does not keep the
        // original invoice's code and number.
        plugin.getView().getModel().setValue("invoicecode", null);
        plugin.getView().getModel().setValue("invoiceno", null);

        CreateInvoiceCustomViewControl.initCustomInvalidViewData(plugin, invoiceDynamicObject);
        // Seller address and bank become editable, and issuetype and billno are locked. A negative
        // original total also changes the invoice-type and taxed-type choices.
        editAble(Boolean.TRUE, plugin, invoiceDynamicObject);
        visibleControl(plugin);

        // jqbh and terminalno are then set explicitly from the invoice, so the invoice's values
        // are the ones that remain after the equipment helper has run.
        setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin, invoiceDynamicObject);
        plugin.getView().getModel().setValue("jqbh", invoiceDynamicObject.getString("jqbh"));
        plugin.getView().getModel().setValue("terminalno", invoiceDynamicObject.getString("terminalno"));
        plugin.getView().getModel().setValue("startleasedate", invoiceDynamicObject.get("startleasedate"));
        plugin.getView().getModel().setValue("endleasedate", invoiceDynamicObject.get("endleasedate"));
        // The label text comes from the original invoice's type, not from the form's current
        // selection.
        bindInvoiceTypeLabel(plugin, invoiceDynamicObject.getString("invoicetype"));
        showTobaccoLabel(plugin, invoiceDynamicObject, Boolean.FALSE);
        plugin.getView().getModel().setValue("orderno", orderNo);
        // orgid is taken from the invoice's org reference, so the invoice must carry an org.
        plugin.getView().getModel().setValue("orgid", invoiceDynamicObject.getDynamicObject("orgid").getPkValue());
        plugin.getView().getModel().setValue("buyerproperty", invoiceDynamicObject.getString("buyerproperty"));
    }

    public static void bindInvoiceTypeLabel(AbstractFormPlugin plugin, String invoiceType) {

        // The two electrical types are checked with separate ifs. Paper normal, paper special,
        // all-E normal and all-E special share one if-else chain. An unmatched type leaves
        // labelName null, and the label is set to null.
        String labelName = null;
        if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            labelName = "增值税电子专用发票";
        }
        if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            labelName = "增值税电子普通发票";
        }
        if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            labelName = "增值税普通发票";
        } else if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            labelName = "增值税专用发票";
        } else if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            labelName = "数电票（普通发票）";
        } else if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            labelName = "数电票（增值税专用发票）";
        }

        Label label = (Label)plugin.getView().getControl("labeinvoicetype");
        label.setText(labelName);
    }

    /**
     * 切换再显示旅客类型
     *
     * @param plugin 插件
     */
    public static void changeTravelerTypeLabel(AbstractFormPlugin plugin) {
        // For all-E normal the label becomes "数电票（普通发票）--旅客运输服务". All-E special uses its own
        // prefix with the same suffix.
        String labelName = null;
        String invoiceType = (String)plugin.getView().getModel().getValue("invoicetype");
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            labelName = "数电票（普通发票）";
        } else if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            labelName = "数电票（增值税专用发票）";
        }
        Label label = (Label)plugin.getView().getControl("labeinvoicetype");
        label.setText(labelName + "--" + "旅客运输服务");
    }

    /**
     * 切换再显示代收车船税类型
     *
     * @param plugin 插件
     */
    public static void changeVesselVehicheTypeLabel(AbstractFormPlugin plugin) {
        // Same as changeTravelerTypeLabel but with the suffix "代收车船税". For example, all-E special
        // gives "数电票（增值税专用发票）--代收车船税".
        String labelName = null;
        String invoiceType = (String)plugin.getView().getModel().getValue("invoicetype");
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            labelName = "数电票（普通发票）";
        } else if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            labelName = "数电票（增值税专用发票）";
        }
        Label label = (Label)plugin.getView().getControl("labeinvoicetype");
        label.setText(labelName + "--" + "代收车船税");
    }

    /**
     * Shows the cached tempTaxDiff minus the "taxdiff" value in args, formatted to two decimals.
     * For example, cached "0.05" and taxdiff "0.02" give "0.03". Nothing happens when no
     * tempTaxDiff is cached, and a non-numeric value would throw NumberFormatException.
     */
    public static void fixTaxDiff(AbstractFormPlugin plugin, String args) {
        String diff = plugin.getPageCache().get("tempTaxDiff");
        if (StringUtils.isNotBlank(diff)) {
            JSONObject taxdiff = JSONObject.parseObject(args);
            DecimalFormat df = new DecimalFormat("0.00");
            String taxdiffStr = df.format(new BigDecimal(diff).subtract(new BigDecimal(taxdiff.getString("taxdiff"))));
            plugin.getView().getModel().setValue("taxdiff",
                String.format(ResManager.loadKDString("业务单据税额尾差：%s","CreateInvoiceControl_14",
                "imc-sim-service", new Object[0]), taxdiffStr));
        }
    }

    /**
     * 模糊查询商品
     */
    public static void queryLikeGoodsByName(AbstractFormPlugin plugin, String args) {
        // args carries the search text in "value" and an "index" that is echoed back in each
        // result map.
        JSONObject json = JSONObject.parseObject(args);

        // String.valueOf turns a null checkboxtobacco into "null", which counts as non-tobacco.
        String value = String.valueOf(plugin.getView().getModel().getValue("checkboxtobacco"));
        boolean isTobacco = "11".equals(value);

        // The filter starts from the org's goods filter and adds a contains match on name. Tax
        // codes beginning with 1030402 are required when checkboxtobacco is "11" and excluded
        // otherwise.
        QFilter markFilter = ImcBaseDataHelper.getGoodsInfoFilter(getOrgIdByView(plugin));
        markFilter.and("name", "like", "%" + json.getString("value") + "%");
        markFilter.and("taxcode.number", isTobacco ? "like" : "not like", "1030402%");

        DynamicObject[] goodsInfoList = BusinessDataServiceHelper.load("bdm_goods_info",
            GoodsInfoConstant.SELECT_PROPERTIES, markFilter.toArray());

        List<Map<String, String>> goodsList = new ArrayList<>(goodsInfoList.length);
        for (DynamicObject goodsInfoObj : goodsInfoList) {
            DynamicObject dynamicObject = goodsInfoObj.getDynamicObject("taxcode");
            Map<String, String> tmpMap = new HashMap<>();
            tmpMap.put("index", json.getString("index"));
            tmpMap.put("ggxh", goodsInfoObj.getString("specifications"));
            String taxRate = goodsInfoObj.getString("taxrate");
            tmpMap.put("sl", taxRate);
            tmpMap.put("slText", taxRate);
            // 商品编码取合并编码
            tmpMap.put("spbm", dynamicObject.getString("mergecode"));
            // spmc is wrapped in asterisks, the same "*spmc*" form that queryGoods strips from
            // xmmc.
            tmpMap.put("spmc", "*" + dynamicObject.get("simplename") + "*");
            BigDecimal price = goodsInfoObj.getBigDecimal("price");
            // A null or zero price becomes an empty string; other prices lose trailing zeros, for
            // example 12.500 becomes "12.5".
            String xmdjStr = MathUtils.isNullOrZero(price) ? "" : price.stripTrailingZeros().toPlainString();
            BigDecimal prices = goodsInfoObj.getBigDecimal("prices");
            String xmdjsStr = MathUtils.isNullOrZero(prices) ? "" : prices.stripTrailingZeros().toPlainString();
            String hsbz = goodsInfoObj.getString("isinclusive");
            // When isinclusive is "1", price fills xmdjhs and prices fills xmdj; otherwise the two
            // are swapped.
            if ("1".equals(hsbz)) {// 含税
                tmpMap.put("xmdj", xmdjsStr);
                tmpMap.put("xmdjhs", xmdjStr);
            } else {
                tmpMap.put("xmdj", xmdjStr);
                tmpMap.put("xmdjhs", xmdjsStr);
            }
            tmpMap.put("xmdw", goodsInfoObj.getString("unit"));
            // xmmc is "*simplename*name", for example "*abc*pen", which queryGoods can later strip
            // back to "pen".
            tmpMap.put("xmmc", "*" + dynamicObject.get("simplename") + "*" + goodsInfoObj.getString("name"));
            goodsList.add(tmpMap);
        }

        // Results go back under eventkey "queryName", and an empty list is still sent.
        Map<String, Object> showDataMap = new HashMap<>(2);
        showDataMap.put("eventkey", "queryName");
        showDataMap.put("goods", goodsList);
        ViewUtil.bindDataToHtml(plugin, showDataMap, "customcontrolap");
    }

    /**
     * redremark and the total labels are cleared first. The deduction taxed type locks issuetype
     * to positive only, sets taxedtype, and sends "setzsfs" with kplx as the deduction value. Any
     * other value goes through selectOtherTaxedType, which also resets deduction and remark.
     */
    public static void changeZsff(String newValue, AbstractFormPlugin plugin, IFormView view) {
        // 清空红字备注
        view.getModel().setValue("redremark", null);
        // 下边信息显示清空
        view.getModel().setValue("labelhjse", "");
        view.getModel().setValue("labelhjje", "");
        view.getModel().setValue("labeljshj", "");
        view.getModel().setValue("labeljshjcn", "");
        // 选中差额征税弹出界面
        if (TaxedTypeEnum.deduction.getValue().equals(newValue)) {
            // 设置下拉框的值
            Map<String, String> issueTypeSelectMap = new HashMap<>();
            // The single option "0" matches the one left by confirmDeduction.
            issueTypeSelectMap.put("正数发票", "0");
            ViewUtil.setDropDownViewData(plugin, "issuetype", issueTypeSelectMap);
            // 设置下拉框的值
            view.getModel().setValue("taxedtype", TaxedTypeEnum.deduction.getValue());
            // 处理js逻辑
            IDataModel model = plugin.getView().getModel();
            HashMap<String, Object> showDataMap = new HashMap<String, Object>(4);
            showDataMap.put("eventkey", "setzsfs");
            showDataMap.put("kplx", String.valueOf(IssueTypeEnum.deduction.getValue()));
            showDataMap.put("zsfs", newValue);
            showDataMap.put("specialtype", (String)model.getValue("specialtype"));
            showDataMap.put("invoicetype", (String)model.getValue("invoicetype"));
            ViewUtil.bindDataToHtml(plugin, showDataMap, "customcontrolap");
        } else {
            selectOtherTaxedType(plugin, view, newValue);
        }

    }

    /**
     * 原单填充-可编辑配置
     *
     * @param plugin 插件类
     */
    private static void editAble(Boolean enable, AbstractFormPlugin plugin, DynamicObject obj) {
        // Only seller address and bank follow enable. issuetype and billno are always locked.
        plugin.getView().setEnable(enable, new String[] {"saleraddr"});
        plugin.getView().setEnable(enable, new String[] {"salerbank"});
        plugin.getView().setEnable(Boolean.FALSE, new String[] {"issuetype", "billno"});

        // 原单填充，已冲红的原单据允许重新选择发票类型
        if (BigDecimalUtil.lessZero(obj.getBigDecimal("totalamount"))) {
            // For an original with a negative totalamount, invoicetype choices become the red
            // invoice types. taxedtype is limited to "0" and "2" and then disabled.
            ViewUtil.setDropDownViewData(plugin, "invoicetype", InvoiceUtils.getRedInvoiceType());
            // 征税方式暂不可改
            Map<String, String> taxedTypeSelectMap = new HashMap<>();
            taxedTypeSelectMap.put("普通征税", "0");
            taxedTypeSelectMap.put("差额征税", "2");
            ViewUtil.setDropDownViewData(plugin, "taxedtype", taxedTypeSelectMap);
            plugin.getView().setEnable(Boolean.FALSE, new String[] {"taxedtype"});
        }
    }

    private static void visibleControl(AbstractFormPlugin plugin) {
        // Save, red and flush buttons and flexbuyername are hidden; custombuyername is not touched
        // here.
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"btnsave", "btnred", "btnflush"});
        plugin.getView().setVisible(Boolean.FALSE, new String[] {"flexbuyername"});
    }

}
