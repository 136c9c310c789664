/*
 * Static helpers for a paper invoice-printing form. They fill the pending-invoice entry grid and a
 * totals label, ask a print component over HTTP for its printers and fill the printer combo, build
 * and send one print request per invoice and save the resulting print flag, build progress
 * payloads for the page, and open a result dialog. The chosen printer is remembered under a key
 * from getPrinterNameCacheKey. handleGetPrinterMachineResponse reads that key, and getPrintName
 * keeps the cached name only while the component still lists it. makeComponentReqJSON builds the
 * body that sendPrintInvoiceRequest posts.
 */
package kd.imc.sim.formplugin.issuing.paperprint.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.PaperPrintHelper;

import org.apache.commons.lang3.StringUtils;

public class PrintInvoiceControl {

    private static final Log LOGGER = LogFactory.getLog(PrintInvoiceControl.class);
    /**
     * 打印机缓存
     */
    private static final String PRINT_INVOICE_MACHINE_KEY = "print_invoice_machine_key_";
    /**
     * Together with the invoice prefix above, these prefixes start the cache keys;
     * getPrinterNameCacheKey appends the terminal number and the user id, so each print type,
     * terminal and user remembers its own printer.
     */
    private static final String PRINT_VEHICLE_INVOICE_MACHINE_KEY = "print_vehicle_invoice_machine_key_";
    private static final String PRINT_QD_MACHINE_KEY = "print_qd_machine_key_";

    /**
     * 获取发票打印的详单表单标识
     *
     * @param printType
     * @return
     */
    public static String getFormId(String printType){
        // Any print type other than the vehicle type, null included, keeps this form, because
        // equals is called on the enum's type string rather than on printType.
        String tableFormId = "sim_vatinvoice";
        // 机动车发票打印使用单独的表单
        if (PrintTypeEnum.VEHICLE_PRINT.getType().equals(printType)) {
            tableFormId = "sim_vatinvoice_vehicles";
        }

        return tableFormId;
    }
    /**
     * Appends one entry row per invoice and sums tax and total amount as it goes; an empty array
     * creates no rows and the label reports 0 invoices with 0.00 for both sums.
     */
    public static  void initListViewAndShowSummation(AbstractFormPlugin plugin, String printType,DynamicObject[] vatInvoiceList){
        IDataModel modelDetail = plugin.getView().getControl("entryentity").getModel();
        // 计算发票总共的税额和价税合计
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // 逐张填充待打印发票分录
        for (DynamicObject vatInvoice : vatInvoiceList) {
            // Each field below is written at the row index returned here.
            int index = plugin.getView().getModel().createNewEntryRow("entryentity");
            modelDetail.setValue("invoicecode", vatInvoice.get("invoicecode"), index);
            modelDetail.setValue("invoiceno", vatInvoice.get("invoiceno"), index);
            modelDetail.setValue("invoiceamount", vatInvoice.get("invoiceamount"), index);
            modelDetail.setValue("totaltax", vatInvoice.get("totaltax"), index);
            modelDetail.setValue("totalamount", vatInvoice.get("totalamount"), index);
            modelDetail.setValue("invoicetype", vatInvoice.get("invoicetype"), index);
            // Vehicle invoices always show inventory mark "0" whatever the source holds; every
            // other type copies the invoice's own mark.
            if (PrintTypeEnum.VEHICLE_PRINT.getType().equals(printType)) {
                modelDetail.setValue("inventorymark", "0", index);
            } else {
                modelDetail.setValue("inventorymark", vatInvoice.get("inventorymark"), index);
            }
            totalTax = totalTax.add(vatInvoice.getBigDecimal("totaltax"));
            totalAmount = totalAmount.add(vatInvoice.getBigDecimal("totalamount"));
        }
        // 显示发票张数、税额、价税等
        Label titleLabel = plugin.getView().getControl("allaccount");
        // ROUND_UP rounds away from zero at two decimals, so a summed tax of 12.341 is shown as
        // 12.35, never truncated to 12.34.
        titleLabel.setText(String.format(ResManager.loadKDString("总计： 开票份数%1$s份，合计税额%2$s元，价税合计%3$s元",
                "PrintInvoiceControl_0", "imc-sim-service", new Object[0]),vatInvoiceList.length, totalTax.setScale(2, BigDecimal.ROUND_UP), totalAmount.setScale(2, BigDecimal.ROUND_UP)));
    }


    /**
     * 组装获取可用打印机列表的请求报文，并发送请求
     *
     * @param devNo 接口编码
     * @param orgId 税号所属组织id
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject sendGetPrintMachineRequest(String devNo, long orgId) {
        // Request type "901" with the default terminal of the organisation's sale info; the URL
        // comes from the component address registered for devNo.
        JSONObject reqData = JSONObject.parseObject("{}");
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        reqData.put("czlx", "901");
        reqData.put("hxbzdh", saleInfo.getDefaultTerminal());
        String requestData = reqData.toJSONString();
        String remoteUrl = ComponentServiceHelper.getComponentRequestUrl(devNo);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("invoiceprint_url_" + remoteUrl);
        }
        return ComponentServiceHelper.doPost(remoteUrl, requestData);
    }

    /**
     * 处理获取可用打印机列表的返回结果，并填充打印机名称列表
     * @param plugin
     * @param printMachineResponseJson
     * @param printNameKey
     */
    public static void handleGetPrinterMachineResponse(AbstractFormPlugin plugin, JSONObject printMachineResponseJson,String printNameKey) {
        // The print button is enabled first, before the response body is read.
        plugin.getView().setEnable(Boolean.TRUE, "print");
        JSONObject machineObj = printMachineResponseJson.getJSONObject("sjd");
        JSONArray printerJsonArray = machineObj.getJSONArray("printers");

        //获取打印机名称 1.查询缓存中是否有已存用户打印机 2.否则使用组件返回的默认打印机
        String defaultMachine = getPrintName(machineObj.getString("default_printer"), CacheHelper.get(printNameKey), printerJsonArray);
        LOGGER.info(String.format("获取缓存的默认打印机PRINT_MACHINE_KEY：%s, CacheValue:%s", printNameKey,CacheHelper.get(printNameKey)));
        // The value is set before the combo items are filled in below.
        plugin.getView().getModel().setValue("printmer", defaultMachine);
        if (printerJsonArray.size() > 0) {
            ComboEdit comboEdit = plugin.getView().getControl("printmer");
            List<ComboItem> arrList = new ArrayList<>(printerJsonArray.size());
            for (Object obj : printerJsonArray) {
                // Each array element is re-parsed from its string form, so the name is read the
                // same way whether the element is held as a JSONObject or as JSON text.
                JSONObject macObj = JSONObject.parseObject(obj.toString());
                String macName = macObj.getString("name");
                ComboItem item = new ComboItem();
                item.setImageKey(macName);
                item.setValue(macName);
                item.setCaption(new LocaleString(macName));
                arrList.add(item);
                // Called with the growing list on every pass; after the last element the combo
                // holds every printer name in the order the component returned them.
                comboEdit.setComboItems(arrList);
            }
        }
    }

    /**
     * 发送打印发票或者清单请求，组件有返回时回写打印状态，并返回打印错误信息
     * @param requestData
     * @param requestUrl
     * @param obj
     * @return java.lang.String
     */
    public static String sendPrintInvoiceRequest(String requestData, String requestUrl, DynamicObject obj) {
        // An empty result means the print succeeded; any other value is a message ready to show.
        String errorMsg = "";
        try {
            JSONObject printInvoice = ComponentServiceHelper.doPost(requestUrl, requestData);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("打印发票(清单)调用组件http返回数据："+printInvoice);
            }
            // 判断发票(清单)返回状态
            if ("5011".equalsIgnoreCase(printInvoice.getString("errcode").trim())) {
                obj.set("printflag", "1");
            } else {
                obj.set("printflag", "2");
                errorMsg = String.format(ResManager.loadKDString("打印失败原因：%s", "PrintInvoiceControl_1",
                    "imc-sim-service", new Object[0]),printInvoice.toJSONString());
            }
            // The invoice is saved on both branches, so failed attempts are persisted as well as
            // successes.
            SaveServiceHelper.update(new DynamicObject[] {obj});
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("打印发票(清单)更新发票打印状态：发票号码" + obj.getString("invoiceno")+ "：状态1已打印-2打印失败：" + obj.getString("printflag"));
            }
        } catch (MsgException msgException) {
            // A MsgException thrown by the request skips the flag update and the save; its text
            // becomes the returned message. Other exceptions are not caught here.
            errorMsg = String.format(ResManager.loadKDString("打印失败原因：%s", "PrintInvoiceControl_1", "imc-sim-service", new Object[0]), msgException.getErrorMsg());
        }

        return errorMsg;
    }

    /**
     * 请求打印发票及清单组件
     *
     * @param invoiceDynamicObject
     * @param typeFlag
     * @param printerName
     * @return
     */
    public static JSONObject makeComponentReqJSON(DynamicObject invoiceDynamicObject, String typeFlag,
                                                  String printerName) {
        JSONObject reqData = JSONObject.parseObject("{}");
        // Request type "4". typeFlag must not be null. Vehicle prints send no terminal field,
        // while other types send the invoice's terminalno, or "" when it is null or empty.
        reqData.put("czlx", "4");
        if (!typeFlag.equals(PrintTypeEnum.VEHICLE_PRINT.getType())) {
            reqData.put("hxbzdh", StringUtils.isEmpty(invoiceDynamicObject.getString("terminalno")) ? "" : invoiceDynamicObject.getString("terminalno"));
        }
        JSONObject sjd = JSONObject.parseObject("{}");
        // The invoice type is mapped to the component's invoice-kind code through
        // InvoiceType.getTypeCodeHx.
        sjd.put("kpzl", InvoiceType.getTypeCodeHx(invoiceDynamicObject.getString("invoicetype")));
        sjd.put("fpdm", invoiceDynamicObject.getString("invoicecode"));
        sjd.put("fphm", invoiceDynamicObject.getString("invoiceno"));
        sjd.put("ylbz", "0");
        // "1" only for list (QD) printing; invoice and vehicle printing both send "0".
        sjd.put("print_type", typeFlag.equals(PrintTypeEnum.QD_PRINT.getType()) ? "1" : "0");
        sjd.put("printer_name", printerName);
        reqData.put("sjd", sjd);
        return reqData;
    }

    /**
     * 获取分页自定义参数，每打印完成一张就要发送给后台，让其推到前台
     *
     * @param printSeq
     * @param invoiceCode
     * @param invoiceNo
     * @param timeFlag
     * @param printType
     * @return
     */
    public static Map<String, Object> getSendCustomViewData(String printSeq, String invoiceCode, String invoiceNo, String timeFlag, String printType) {
        // Holds the seven entries below; eventKey "updatePrint" tags the payload as a
        // print-progress update.
        Map<String, Object> showMap = new HashMap<>(8);
        showMap.put("eventKey", "updatePrint");
        // printSeq "0" yields the preparing message; any other value is placed into the running
        // text, so "3" reads as printing invoice number 3.
        showMap.put("printseq", "0".equals(printSeq) ? ResManager.loadKDString("开始准备打印", "PrintInvoiceControl_2",
            "imc-sim-service", new Object[0]) : String.format(ResManager.loadKDString("正在打印第%s张发票...",
            "PrintInvoiceControl_3", "imc-sim-service", new Object[0]), printSeq));
        showMap.put("invoicecode", invoiceCode);
        showMap.put("invoiceno", invoiceNo);
        showMap.put("timeflag", timeFlag);
        showMap.put("printtype", printType);
        // Stamps the current time in milliseconds when the payload is built.
        showMap.put("time", System.currentTimeMillis());
        return showMap;
    }

    /**
     * 根据发票打印成功与否判断跳转展现页面
     * @param plugin
     * @param printErrCache
     * @param success
     */
    public static void jumpShowPrintSuccessOrErrorPage(AbstractFormPlugin plugin,String printErrCache,boolean success){
        //跳转到完成页面
        Map<String, Object> customParams = PaperPrintHelper.getCustomParams(plugin);
        // The custom parameters must contain "type", otherwise toString throws.
        String typeFlag = customParams.get("type").toString();
        customParams.put("state",success);
        //打印成功
        String caption;
        if (success) {
            caption = typeFlag.equals(PrintTypeEnum.QD_PRINT.getType())
                ? ResManager.loadKDString("清单打印成功", "PrintInvoiceControl_4", "imc-sim-service", new Object[0])
                : ResManager.loadKDString("发票打印成功", "PrintInvoiceControl_5", "imc-sim-service", new Object[0]);
        } else {
            //打印失败
            caption = typeFlag.equals(PrintTypeEnum.QD_PRINT.getType())
                ? ResManager.loadKDString("清单打印失败", "PrintInvoiceControl_6", "imc-sim-service", new Object[0])
                : ResManager.loadKDString("发票打印失败", "PrintInvoiceControl_7", "imc-sim-service", new Object[0]);
            // On failure, the page-cache entry named by printErrCache must hold a JSON object with
            // printseq, invoicecode and invoiceno; these identify the invoice at which printing
            // failed.
            String printErr = plugin.getPageCache().get(printErrCache);
            JSONObject errMsg = JSONObject.parseObject(printErr);
            customParams.put("defeatNum", errMsg.getString("printseq"));
            customParams.put("invoicecode", errMsg.getString("invoicecode"));
            customParams.put("invoiceno", errMsg.getString("invoiceno"));
            // The error text comes from the fixed cache key "printErrorMsg", not from the entry
            // read above.
            customParams.put("printErrorMsg", plugin.getPageCache().get("printErrorMsg"));
        }
        customParams.put("state",success);

        // Opens the sim_print_success form as a dialog, with the caption chosen by print type and
        // outcome.
        ViewUtil.openDialog(plugin, caption, customParams, "sim_print_success", "sim_print_success");
    }

    /**
     * 获取打印机获取类型key，根据打印类型和用户获取他缓存/配置中默认的打印机key
     * @param printType
     * @param jqbh
     * @return java.lang.String
     */
    public static String getPrinterNameCacheKey(String printType, String jqbh){
        // 获取缓存的默认打印机名称
        String printName;
        // Keys take the form prefix + jqbh + '_' + userId; for example, list printing on terminal
        // "0" by user 100 gives "print_qd_machine_key_0_100".
        if (PrintTypeEnum.QD_PRINT.getType().equals(printType)) {
            printName = PRINT_QD_MACHINE_KEY + jqbh + '_' + RequestContext.get().getUserId();
        } else {
            if (PrintTypeEnum.INVOICE_PRINT.getType().equals(printType)) {
                printName = PRINT_INVOICE_MACHINE_KEY + jqbh + '_' + RequestContext.get().getUserId();
                // 机动车发票打印
            } else if (PrintTypeEnum.VEHICLE_PRINT.getType().equals(printType)) {
                printName = PRINT_VEHICLE_INVOICE_MACHINE_KEY + jqbh + '_' + RequestContext.get().getUserId();
            } else {
                // An unknown or null print type fails here instead of producing a key shared
                // across types.
                throw new KDBizException(String.format(ResManager.loadKDString("不识别的打印类型%s", "PrintInvoiceControl_8",
                    "imc-sim-service", new Object[0]), printType));
            }
        }
        return printName;
    }
    /**
     * 获取默认打印机名称
     * 1 判断缓存的打印机是否在可用打印机列表中
     * 2 如果没有则使用组件返回的默认打印机
     *
     * @param defaultPrinter 组件返回默认打印机名称
     * @param cachePrintName 已缓存打印机名称
     * @param otherPrintMachine 其他可用打印机列表
     * @return java.lang.String 打印机名称
     */
    public static String getPrintName(String defaultPrinter, String cachePrintName,
                                      JSONArray otherPrintMachine) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("获取的组件默认打印机 default_printer："+defaultPrinter);
        }
        // A blank cached name or an empty printer list falls straight back to defaultPrinter.
        // Otherwise the cached name wins only on an exact, case-sensitive match with some
        // printer's name: cache "P2" with printers [P1, P2] and default P1 returns P2, while cache
        // "P3" returns P1.
        if (StringUtils.isNotBlank(cachePrintName) && otherPrintMachine.size() > 0) {
            boolean flag = false;
            for (Object obj : otherPrintMachine) {
                JSONObject jObj = JSONObject.parseObject(obj.toString());
                if (cachePrintName.equals(jObj.getString("name"))) {
                    flag = true;
                    break;
                }
            }

            if (flag) {
                defaultPrinter = cachePrintName;
            }
            return defaultPrinter;
        } else {
            return defaultPrinter;
        }
    }
}
