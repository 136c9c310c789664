/*
 * Validates one imported row of a motor-vehicle sales invoice, held as a JSON object, and logs
 * every problem against the row's start index through the import logger. It also rewrites display
 * values in that same JSON into stored forms: invoice type, version, preference flag, tax rate,
 * dates and issue type. issuedCheck covers the invoice and original-invoice identity fields plus a
 * duplicate lookup. commonCheck covers buyer, vehicle, device, tax code, amount and tax-preference
 * fields. Both fold each check into one boolean, so all errors of a row are logged, and on failure
 * they mark both the row DTO and the batch DTO. getCurrentOrgTaxNo and getJspSet look up the
 * current organisation's tax number and its type "2" equipment numbers.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.VehicleInvoiceValidUtil;

/**
 * 机动车销售统一发票导入工具类
 */
public class VehicleImportHelper {
    /**
     * Used only by getCurrentOrgTaxNo to log the organisation lookup.
     */
    private static Log LOGGER = LogFactory.getLog(VehicleImportHelper.class);

    /**
     * Checks invoice code and number, issue date and, for red invoices, the original invoice
     * fields, then rejects a code/number pair already stored. Returns the row's resulting
     * validity; it can only keep or clear the flag, never set it back to true.
     */
    public static boolean issuedCheck(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto) {
        // Starting from the row's current flag means a row already failed elsewhere stays failed,
        // and it also skips the format checks and date conversion below.
        boolean isValidSuccess = checkDto.isSuccess();
        JSONObject json = billData.getData();
        // Every log entry for this row uses the bill's start index.
        int index = billData.getStartIndex();

        String invoiceCode = json.getString("invoicecode");
        String invoiceNo = json.getString("invoiceno");
        String issueTime = json.getString("issuetime");
        String originalInvoiceCode = json.getString("originalinvoicecode");
        String originalInvoiceNo = json.getString("originalinvoiceno");
        String originalIssueTime = json.getString("originalissuetime");
        String issueType = json.getString("issuetype");

        //发票代码
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(invoiceCode, 12, "发票代码"), isValidSuccess);
        //发票号码
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(invoiceNo, 8, "发票号码"), isValidSuccess);

        //开票类型为红字时，原发票信息必填
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            // For red invoices the original code, number and date are required, with limits 12, 8
            // and 10 handed to the helper.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalInvoiceCode, 12, "原发票代码"), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalInvoiceNo, 8, "原发票号码"), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalIssueTime, 10, "原开票日期"), isValidSuccess);
            // Format checks only run when nothing has failed so far, so a malformed original date
            // is never converted when an earlier field is already in error.
            if (isValidSuccess) {
                if (!RegexUtil.isInvoiceCode(originalInvoiceCode)) {
                    // Logged through appendErrorMessage with a fixed text, so the flag becomes
                    // false.
                    isValidSuccess = appendErrorMessage(index, logger, "原发票代码格式有误", isValidSuccess);
                }
                if (!RegexUtil.isInvoiceNo(originalInvoiceNo)) {
                    isValidSuccess = appendErrorMessage(index, logger, "原发票号码格式有误", isValidSuccess);
                }
                // On success the original issue date in the JSON is replaced by a Date object.
                isValidSuccess = dealTime(index, logger, originalIssueTime, "originalissuetime", json, "原开票日期", isValidSuccess);
            }
        } else {
            // Non-red rows must not carry original-invoice data, so any imported values are
            // cleared before saving.
            json.put("originalinvoicecode", null);
            json.put("originalinvoiceno", null);
            json.put("originalissuetime", null);
        }
        //开票日期
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(issueTime, 10, String.format("开票日期%s", issueTime)), isValidSuccess);
        // Same gate as above: if any original-invoice check failed, the issue date stays a string
        // and the code and number formats are not checked.
        if (isValidSuccess) {
            if (!RegexUtil.isInvoiceCode(invoiceCode)) {
                isValidSuccess = appendErrorMessage(index, logger, "发票代码格式有误", isValidSuccess);
            }
            if (!RegexUtil.isInvoiceNo(invoiceNo)) {
                isValidSuccess = appendErrorMessage(index, logger, "发票号码格式有误", isValidSuccess);
            }
            // Converts issuetime to a Date in place on success.
            isValidSuccess = dealTime(index, logger, issueTime, "issuetime", json, "开票日期", isValidSuccess);
        }

        // The database lookup only runs for rows that are otherwise valid, so bad rows cost no
        // query.
        if (isValidSuccess) {
            QFilter existFilter = new QFilter("invoicecode", "=", invoiceCode)
                    .and("invoiceno", "=", invoiceNo);
            // A match is any sim_vatinvoice_vehicles record with the same invoice code and invoice
            // number.
            if (QueryServiceHelper.exists("sim_vatinvoice_vehicles", existFilter.toArray())) {
                isValidSuccess = false;
                logger.log(index, String.format("该发票代码%1$s号码%2$s在系统中已经存在", invoiceCode, invoiceNo));
            }
        }

        // Only a failure is written back; a passing row leaves both DTOs untouched.
        if (!isValidSuccess) {
            checkDto.setSuccess(isValidSuccess);
            totalCheckDto.setCheckSuccess(isValidSuccess);
        }
        return isValidSuccess;
    }

    /**
     * Parses timeStr as yyyy-MM-dd and stores the Date in the JSON under key. On any exception it
     * logs "<description>格式有误" and returns false; otherwise it returns the incoming flag
     * unchanged.
     */
    private static boolean dealTime(int index, ImportLogger logger, String timeStr, String key, JSONObject invoice, String description, boolean isValidSuccess) {
        try {
            Date issueDate = DateUtils.stringToDate(timeStr, "yyyy-MM-dd");
            invoice.put(key, issueDate);
        } catch (Exception e) {
            logger.log(index, String.format("%s格式有误", description));
            isValidSuccess = false;
        }
        return isValidSuccess;
    }

    /**
     * 机动车其他信息检验
     */
    public static boolean commonCheck(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto) {

        // As in issuedCheck, the row's prior failure carries through and gates the device check
        // further down.
        boolean isValidSuccess = checkDto.isSuccess();
        JSONObject json = billData.getData();
        int index = billData.getStartIndex();
        //发票种类
        String invoiceType = json.getString("invoicetype");

        String buyerTaxNo = json.getString("buyertaxno");

        //发票种类
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(invoiceType, "发票种类"), isValidSuccess);
        //购买方名称
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("buyername"), 100, "购买方名称"), isValidSuccess);
        //价税合计
        String totalAmountValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalamount"), "价税合计");

        //是否是数电发票
        boolean isEleVehicle = false;

        //按发票种类校验
        if (InvoiceType.ALL_E_VEHICLE_NORMAL.getDescription().equals(invoiceType)) {
            //数电票仅支持开票时导入
            if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
                // The description in the sheet is swapped for the type code the rest of the system
                // expects. Outside the issue flow, an electronic row gets none of these checks and
                // keeps its description as invoicetype.
                json.put("invoicetype", InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
                isEleVehicle = true;
                //数电账号校验
                isValidSuccess = appendErrorMessage(index, logger, checkAccount(json.getString("account"), json.getString("salertaxno")), isValidSuccess);
                //车辆识别代号/车架号码
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicleidcode"), 30, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin")), isValidSuccess);
                //厂牌型号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("brandmodel"), 50, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin")), isValidSuccess);
                //产地
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("producingarea"), 50, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin")), isValidSuccess);
                //合格证号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("certificatenum"), 30, ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin")), isValidSuccess);
                //发动机号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("enginenum"), 50, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin")), isValidSuccess);
                //车辆类型
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicletype"), 20, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin")), isValidSuccess);
                //生产企业名称
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("producingname"), 100, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin")), isValidSuccess);
                //机动车uuid
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("uuid"), 30, ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin")), isValidSuccess);
                //进口证明书号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("importcertificate"), 30, ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin")), isValidSuccess);
                //商检单号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("commodityinspectionnum"), 30, ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin")), isValidSuccess);

                //以下字段非必填，只限制长度
                //总吨位
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("totalton"), 10, ResManager.loadKDString("吨位", "VehicleInvoiceValidator_37", "imc-sim-formplugin")), isValidSuccess);
                //限乘人数
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("limitepeople"), 5, ResManager.loadKDString("限乘人数", "VehicleInvoiceValidator_38", "imc-sim-formplugin")), isValidSuccess);
                //完税凭证号码
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("overtaxcode"), 30, ResManager.loadKDString("完税凭证号码", "VehicleInvoiceValidator_40", "imc-sim-formplugin")), isValidSuccess);
                //购方纳税人识别号
                if (!RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                    // Logs the message and then forces failure directly; the helper's return value
                    // is not needed here.
                    appendErrorMessage(index, logger, "纳税人识别号格式有误", isValidSuccess);
                    isValidSuccess = false;
                }
                //数电纸票仅支持蓝票
                if (StringUtils.isBlank(totalAmountValidMessage) && !BigDecimalUtil.greaterZero(new BigDecimal(json.getString("totalamount")))) {
                    // Total amount is parsed only when its number check returned no message. A
                    // total of zero or below, such as -100.00, is rejected here because this
                    // invoice kind only allows blue invoices.
                    appendErrorMessage(index, logger, ResManager.loadKDString("机动车发票（数电纸票）暂只支持开具蓝字发票", "VehicleInvoiceValidator_44", "imc-sim-formplugin"), isValidSuccess);
                    isValidSuccess = false;
                }
            }
        } else if ("机动车发票".equals(invoiceType)) {
            //发票种类 json中的值 改为格式转换成接口入参的格式
            json.put("invoicetype", InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
            //版本号
            String version = json.getString("version");
            // Old-version rows use a different buyer tax-number label and also require the buyer
            // card number below.
            boolean isOldVersion = "旧版".equals(version);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(version, "版本号"), isValidSuccess);

            //开票时导入购方纳税人识别号非必填，填写时校验格式
            if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
                // When importing for issuing, the buyer tax number is optional but must match the
                // tax-number pattern when it is filled in.
                if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh(buyerTaxNo)) {
                    isValidSuccess = appendErrorMessage(index, logger, "购方纳税人识别号有误", isValidSuccess);
                }
            } else {
                // In other flows it is required, with a limit of 20, and its format is checked
                // only if the row is still valid.
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(buyerTaxNo, 20, isOldVersion ? "购买方纳税人识别号" : "纳税人识别号/统一社会信用代码/身份证号码"), isValidSuccess);
                if (isValidSuccess && !RegexUtil.isNsrsbh(buyerTaxNo)) {
                    isValidSuccess = appendErrorMessage(index, logger, "纳税人识别号格式有误", isValidSuccess);
                }
            }

            if (isOldVersion) {
                //身份证号码/组织机构代码
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("buyercardno"), 22, "版本号为旧版时，身份证号码/组织机构代码"), isValidSuccess);
            }

            if ("旧版".equals(version)) {
                // Version text is mapped to "0" for 旧版 and "1" for 新版; any other text is left as
                // typed, after the blank check above has run.
                json.put("version", "0");
            } else if ("新版".equals(version)) {
                json.put("version", "1");
            }
            //设备编号
            String jqbh = json.getString("jqbh");
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(jqbh, "设备编号"), isValidSuccess);
            // The device is checked only on an otherwise valid row. If the batch carries a device
            // set, the number must be in it. When the set is null or contains the number, the
            // device type from DeviceUtil must still be "2" or "3".
            if (isValidSuccess) {
                Set<String> jspSet = totalCheckDto.getJspEquipmentNoSet();
                if (null != jspSet && !jspSet.contains(jqbh)) {
                    isValidSuccess = false;
                    logger.log(index, "仅支持该组织维护的金税盘开具的机动车销售统一发票。");
                } else {
                    String equipmentType = DeviceUtil.getDevType(json.getString("jqbh"));
                    if (!"2".equals(equipmentType) && !"3".equals(equipmentType)) {
                        isValidSuccess = false;
                        logger.log(index, "仅支持该组织维护的金税盘开具的机动车销售统一发票。");
                    }
                }
            }
            //车辆类型
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("vehicletype"), 40, "车辆类型"), isValidSuccess);
            //厂牌型号
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("brandmodel"), 60, "厂牌型号"), isValidSuccess);
            //产地
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingarea"), 32, "产地"), isValidSuccess);
            //合格证号
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("certificatenum"), 50, "合格证号"), isValidSuccess);
            //发动机号
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("enginenum"), 60, "发动机号"), isValidSuccess);
            //车辆识别代号/车架号
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("vehicleidcode"), 23, "车辆识别代号/车架号码不能为空"), isValidSuccess);
            //开票人
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("drawer"), 10, "开票人"), isValidSuccess);
            //生产企业名称
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingname"), 40, "生产企业名称"), isValidSuccess);
            //生产企业名称
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingname"), 40, "生产企业名称"), isValidSuccess);

            //限乘人数非必填，填写时校验数字
            if (StringUtils.isNotBlank(json.getString("limitepeople"))) {
                // Limit-people and tonnage are optional, and when present must pass the number
                // check.
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("limitepeople"), "限乘人数"), isValidSuccess);
            }

            //吨位非必填，填写时校验数字
            if (StringUtils.isNotBlank(json.getString("totalton"))) {
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalton"), "吨位"), isValidSuccess);
            }
        } else {
            isValidSuccess = false;
            appendErrorMessage(index, logger, "发票种类不合法", isValidSuccess);
        }
        //税收分类编码
        String goodsCode = json.getString("goodscode");
        // The tax classification code is required for every invoice type.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(goodsCode, 19, "税收分类编码"), isValidSuccess);

        // String.valueOf turns a null code into "null", whose length of 4 is not 19, so a missing
        // code also gets this message. Only a 19-character code reaches the lookup.
        if (String.valueOf(goodsCode).length() != 19) {
            isValidSuccess = appendErrorMessage(index, logger, "税收分类编码长度应该为19位", isValidSuccess);
        } else {
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
            if (null == taxClassCode) {
                // A null from the lookup means the code is not a known tax classification code.
                isValidSuccess = appendErrorMessage(index, logger, String.format("税收分类编码有误%s", goodsCode), isValidSuccess);
            }
        }
        //合计金额
        String invoiceAmountValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("invoiceamount"), "合计金额");
        //合计税额
        String totalTaxValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totaltax"), "合计税额");
        // Number messages for the three amounts are logged here for every invoice type. The
        // total-amount message was computed earlier so the electronic branch could reuse it.
        isValidSuccess = appendErrorMessage(index, logger, invoiceAmountValidMessage, isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, totalAmountValidMessage, isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, totalTaxValidMessage, isValidSuccess);
        //是否享受优惠政策
        String taxPremark = json.getString("taxpremark");
        if ("使用".equals(taxPremark)) {
            // Preference text is mapped to "1" for 使用, and "0" for 不使用 or blank. Other text stays
            // raw, and checkZZSTSGL treats it as not enjoying a preference.
            json.put("taxpremark", "1");
        }
        if ("不使用".equals(taxPremark) || StringUtils.isBlank(taxPremark)) {
            json.put("taxpremark", "0");
        }
        //税率
        String taxRate = json.getString("taxrate");
        //判断税率是否合法
        if (ExcelHelper.isNormalTaxRate(taxRate)) {
            //导入时 存库时需要百分数数字的存储格式
            String dbTaxRate = ExcelHelper.getDBTaxRate(taxRate);
            // The stored-format rate replaces the sheet value before checkAmount and checkZZSTSGL
            // read it back from the JSON.
            json.put("taxrate", dbTaxRate);
            //金额校验
            if (StringUtils.isBlank(invoiceAmountValidMessage) && StringUtils.isBlank(totalAmountValidMessage) && StringUtils.isBlank(totalTaxValidMessage)) {
                // Amount arithmetic only runs when all three amounts passed the number check, so
                // the BigDecimal parsing in checkAmount gets numeric text.
                isValidSuccess = checkAmount(json, logger, index, isValidSuccess);
            }
            //税收优惠政策校验
            isValidSuccess = checkZZSTSGL(json, logger, index, isValidSuccess);
        } else {
            // An invalid rate skips both the amount and preference checks.
            isValidSuccess = appendErrorMessage(index, logger, "传入税率有误", isValidSuccess);
        }

        // These limits of 36 and 32 apply to every invoice type, including electronic rows already
        // checked with a 30-character limit above.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("importcertificate"), 36, "进口证明书号"), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("commodityinspectionnum"), 32, "商检单号"), isValidSuccess);
        if (!isValidSuccess) {
            // Only a failure is propagated to the row and batch DTOs.
            checkDto.setSuccess(isValidSuccess);
            totalCheckDto.setCheckSuccess(isValidSuccess);
        }
        return isValidSuccess;
    }

    /**
     * A blank account yields the "required" message. Otherwise the result of AllEleAuthHelper for
     * this tax number and account is returned, and appendErrorMessage treats a blank result as a
     * pass.
     */
    private static String checkAccount(String account, String taxNo) {
        if (StringUtils.isNotBlank(account)) {
            return AllEleAuthHelper.checkIssueAccount(taxNo, account);
        }
        return ResManager.loadKDString("数电账号不能为空", "VehicleImportHelper_7", "imc-sim-service");
    }

    /**
     * Enforces consistency between a zero or non-zero rate, the preference flag ("1" or other) and
     * the preference content, normalising the JSON where allowed. It expects taxrate to be numeric
     * text, as commonCheck guarantees before calling.
     */
    private static boolean checkZZSTSGL(JSONObject json, ImportLogger logger, int index, boolean isValidSuccess) {
        String taxRate = json.getString("taxrate");
        String zzstsgl = json.getString("zzstsgl");
        String taxpremark = json.getString("taxpremark");
        //税率为零时  零税率相关说明判断
        if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
            // At a zero rate with no preference, the content is forced to 普通零税率, overwriting any
            // imported content. With a preference flag, the content must be one of 免税, 不征税 or
            // 出口退税.
            if ("0".equals(taxpremark)) {
                zzstsgl = "普通零税率";
                json.put("zzstsgl", "普通零税率");
            } else if (!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                logger.log(index, "明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种");
                isValidSuccess = false;
            }
        } else {
            // A non-zero rate cannot claim any of the three zero-rate contents as its preference.
            if ("1".equals(taxpremark) && ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl))) {
                logger.log(index, "享受优惠内容不合法");
                isValidSuccess = false;
            }
        }


        //是否享受优惠政策
        if ("1".equals(taxpremark)) {
            //是否享受优惠政策：选“是”时，优惠政策内容不能为空
            if (StringUtils.isBlank(zzstsgl)) {
                // With the flag "1", content is required, including at a zero rate where the
                // branch above already limited its values.
                logger.log(index, "享受优惠政策时优惠政策内容不能为空");
                isValidSuccess = false;
            }
        } else {
            //如果税率不为0，不享受优惠政策时，清空优惠政策内容
            if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0) {
                // A non-zero rate without a preference clears the flag and content in the JSON,
                // but the local zzstsgl keeps the imported text. For example, rate 0.13, flag "0"
                // and content 免税 clears the JSON yet still fails the check below.
                json.put("taxpremark", "0");
                json.put("zzstsgl", "");
            }
            //不享受优惠政策时，优惠政策内容只能为空或普通零税率
            if (StringUtils.isNotBlank(zzstsgl) && !"普通零税率".equals(zzstsgl)) {
                logger.log(index, "不享受优惠政策时，优惠政策内容必须为空");
                isValidSuccess = false;
            }
        }
        return isValidSuccess;
    }

    /**
     * Logs a non-blank message and returns false; a blank or null message returns the incoming
     * flag. It can never turn a failure back into success.
     */
    private static boolean appendErrorMessage(int rowIndex, ImportLogger logger, String errorMessage, boolean isSuccess) {
        if (StringUtils.isNotBlank(errorMessage)) {
            logger.log(rowIndex, errorMessage);
            return false;
        }
        return isSuccess;
    }

    /**
     * 发票金额校验，并按价税合计设置开票类型
     */
    private static boolean checkAmount(JSONObject json, ImportLogger logger, int index, boolean isSuccess) {
        // The casts expect these values to still be text in the JSON, and the caller has already
        // checked that the amounts are numeric.
        String totalTaxStr = (String) json.get("totaltax");
        String totalAmountStr = (String) json.get("totalamount");
        String invoiceAmountStr = (String) json.get("invoiceamount");
        String taxRate = (String) json.get("taxrate");
        BigDecimal invoiceAmount = new BigDecimal(invoiceAmountStr);
        BigDecimal totalTax = new BigDecimal(totalTaxStr);
        BigDecimal totalAmount = new BigDecimal(totalAmountStr);
        //价税合计不大于0
        if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("金额乘以税率所得税额与导入税额误差大于0.06;", "VehicleImportHelper_0", "imc-sim-service"), isSuccess);
        }

        // The tax rate is converted again and written back before it is used as the multiplier.
        String dbTaxRate = ExcelHelper.getDBTaxRate(taxRate);

        //导入时 存库时需要百分数数字的存储格式
        json.put("taxrate", dbTaxRate);
        //合计金额乘以税率所得税额
        BigDecimal calTax = invoiceAmount.multiply(new BigDecimal(dbTaxRate)).setScale(2, RoundingMode.HALF_UP);
        //计算税额与合计税额的误差，不能大于0.06
        BigDecimal taxDiff = calTax.subtract(totalTax).abs();
        if (taxDiff.compareTo(new BigDecimal("0.06")) > 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("金额乘以税率所得税额与导入税额误差大于0.06;", "VehicleImportHelper_0", "imc-sim-service"), isSuccess);
        }
        //合计金额+合计税额=价税合计金额
        BigDecimal addAll = invoiceAmount.add(totalTax);
        //价税合计必须大于0
        if (BigDecimal.ZERO.compareTo(totalAmount) >= 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("价税合计必须大于0", "VehicleImportHelper_1", "imc-sim-service"), isSuccess);
        }
        //合计金额+合计税额不等于价税合计
        if (addAll.compareTo(totalAmount) != 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("合计金额加合计税额不等于价税合计;", "VehicleImportHelper_2", "imc-sim-service"), isSuccess);
        }
        //价税合计、合计金额都不能为0
        if (MathUtils.isNullOrZero(totalAmount)) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("价税合计不能为0;", "VehicleImportHelper_3", "imc-sim-service"), isSuccess);
        }
        if (MathUtils.isNullOrZero(invoiceAmount)) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("合计金额不能为0;", "VehicleImportHelper_4", "imc-sim-service"), isSuccess);
        }
        //价税合计不大于0为红字
        String issueType = totalAmount.compareTo(BigDecimal.ZERO) > 0 ? IssueType.BLUE_INVOICE.getTypeCode()
                : IssueType.RED_INVOICE.getTypeCode();
        // This overwrites any imported issuetype, which issuedCheck reads to decide whether
        // original-invoice fields are required. A row that passes here is always blue, since
        // non-positive totals have already failed above.
        json.put("issuetype", issueType);
        return isSuccess;
    }

    /**
     * Adds into the caller's set when one is given, or into a new set with capacity 4 when it is
     * null, and returns that same set. It loads bdm_tax_equipment rows whose enterprise number
     * equals epTaxNo and whose equipment type is "2", adding each equipmentno. With no matches the
     * set comes back unchanged.
     */
    public static Set<String> getJspSet(String epTaxNo, Set<String> jspEquipmentNos) {
        if (null == jspEquipmentNos) {
            jspEquipmentNos = new HashSet<>(4);
        }
        // 查询金税盘设备编号
        QFilter filter = new QFilter("epinfo.number", "=", epTaxNo).and("equipmenttype", "=", "2");
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno",
                filter.toArray());
        for (DynamicObject equipment : dynamicObject) {
            jspEquipmentNos.add(equipment.getString("equipmentno"));
        }
        return jspEquipmentNos;
    }

    /**
     * Resolves the tax number of the logged-in organisation through its bdm_org record and
     * enterprise info. It throws KDBizException when the organisation has no record or no
     * enterprise info.
     */
    public static String getCurrentOrgTaxNo() {
        // 当前登陆组织
        long orgId = RequestContext.get().getOrgId();
        QFilter[] filters = new QFilter("id", "=", orgId).toArray();
        // Logs the organisation id and the serialised filter for tracing the lookup.
        LOGGER.info("currentorgid:" + orgId + "getCurrentOrgTaxNo" + SerializationUtils.toJsonString(filters));

        // 查询组织的企业信息
        DynamicObject[] array = BusinessDataServiceHelper.load(
                "bdm_org",
                "epinfo",
                new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());

        // With no bdm_org row for the organisation id, the import cannot continue.
        if (array.length == 0) {
            throw new KDBizException(ResManager.loadKDString("当前组织未引入，请联系管理员引入该组织!", "VehicleImportHelper_5", "imc-sim-service"));
        }

        DynamicObject epInfo = array[0].getDynamicObject("epinfo");
        if (null != epInfo) {
            // The enterprise number is returned as text; String.valueOf would give "null" for a
            // missing number.
            return String.valueOf(epInfo.get("number"));
        }
        throw new KDBizException(ResManager.loadKDString("当前组织为添加企业信息，请联系管理员添加企业信息", "VehicleImportHelper_6", "imc-sim-service"));
    }
}
