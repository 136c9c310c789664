/*
 * Turns spreadsheet rows for invoice import into stored codes and checks them, writing any error
 * back onto the spreadsheet. formatExcelData rewrites each row map in place, replacing display
 * labels with codes. invoiceBaseCheck then tests those row maps against the codes that
 * formatExcelData produces ("1" for a red invoice, "2" for difference taxation, "1" for a discount
 * row), so it expects to run after the conversion. checkDetailAndCount checks an assembled invoice
 * object's header totals against its items. Every failed check goes through dealErrResult, which
 * records the message in the shared errMap against the cell of the named field and returns FALSE.
 */
package kd.imc.sim.formplugin.issuing.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.formplugin.invoicebatch.InvoiceBatchFileImportUtil;
import org.apache.commons.lang3.math.NumberUtils;

import org.apache.poi.ss.usermodel.Row;

/**
 * Holds only static members and no mutable state, so callers pass in the error map, field map and
 * lookup cache on every call.
 */
public class InvoiceImportDialogUtil {
    private static final Log LOGGER = LogFactory.getLog(InvoiceImportDialogUtil.class);
    /**
     * Matches a leading short name in asterisks, made of ASCII letters, digits or common CJK
     * ideographs; for "*电子*手机" group 0 is "*电子*" and the remainder is "手机".
     */
    public static final Pattern REGEX_GOODS_NAME = Pattern.compile("^\\*[A-Za-z0-9\\u4E00-\\u9FA5]+\\*");
    /**
     * Lists the policy descriptions that TAX_PREMARKCheck accepts, matched by exact string through
     * contains; the spaces after commas sit outside the quotes, so they do not become part of any
     * entry.
     */
    private static final JSONArray POLICY_CONTENTS = JSONArray.parseArray("[\"出口免税和其它免税优惠政策\",\"不征增值税\",\"即征即退50%\", \"即征即退30%\", \"按5%简易征收减按1.5%计征\", \"稀土产品\", \"超税负12%即征即退\", \"不征税\", \"即征即退70%\", \"简易征收\", \"按3%简易征收\", \"即征即退100%\", \"50%先征后退\", \"免税\", \"先征后退\", \"按5%简易征收\", \"超税负8%即征即退\", \"100%先征后退\", \"超税负3%即征即退\"]");
    /**
     * 处理发票导入
     * 1. 状态转换
     * 2. 优惠政策转换
     */
    public static void formatExcelData(LinkedList<Map<String, Object>> list) {

        // Each map must hold non-null values for issuetype, invoicestatus, invoicetype, taxedtype,
        // rowtype and invoicecopy, because equals is called on each of them; an empty list is left
        // unchanged.
        if (list.size() > 0) {
            for (Map<String, Object> excelMap : list) {

                /**
                 * 开票类型
                 */
                if (excelMap.get("issuetype").equals("红票")) {
                    //开票类型 0蓝票1红票
                    excelMap.put("issuetype", "1");
                } else {
                    // Any issuetype other than the red-invoice label, including a misspelled one,
                    // becomes blue "0".
                    excelMap.put("issuetype", "0");
                }
                /**
                 * 发票状态
                 */
                if (excelMap.get("invoicestatus").equals("正常")) {
                    // Only the two exact labels map to "0" and "3"; every other status, blank
                    // included, becomes "6".
                    excelMap.put("invoicestatus", "0");
                } else if (excelMap.get("invoicestatus").equals("红冲")) {
                    excelMap.put("invoicestatus", "3");
                } else {
                    excelMap.put("invoicestatus", "6");
                }
                /**
                 * 发票类型
                 */
                if (excelMap.get("invoicetype").equals("电子普通发票")) {
                    // Unrecognised type labels fall through to "004", the paper special invoice,
                    // and so later face the special-invoice required-field checks.
                    excelMap.put("invoicetype", "026");
                } else if (excelMap.get("invoicetype").equals("电子专用发票")) {
                    excelMap.put("invoicetype", "028");
                } else if (excelMap.get("invoicetype").equals("纸质普通发票")) {
                    excelMap.put("invoicetype", "007");
                } else {
                    //纸质专用发票
                    excelMap.put("invoicetype", "004");
                }
                /**
                 * 征税方式
                 */
                if (excelMap.get("taxedtype").equals("普通征税")) {
                    // Any label other than ordinary taxation becomes "2", which makes
                    // invoiceBaseCheck require a deduction.
                    excelMap.put("taxedtype", "0");
                } else  {
                    //差额征税
                    excelMap.put("taxedtype", "2");
                }
                /**
                 * 行性质
                 */
                if (excelMap.get("rowtype").equals("折扣行")) {
                    //折扣行
                    excelMap.put("rowtype", "1");
                } else  {
                    //商品行
                    excelMap.put("rowtype", "0");
                }
                /**
                 * 优惠政策
                 */
                if (StringUtils.isNotBlank(excelMap.get("taxpremark"))){
                    // A blank taxpremark is left as it is, and TAX_PREMARKCheck then handles null
                    // or "" as not enjoying a policy.
                    if (excelMap.get("taxpremark").equals("享受")) {
                        //享受
                        excelMap.put("taxpremark", "1");
                    } else  {
                        //不享受
                        excelMap.put("taxpremark", "0");
                    }
                }

                /**
                 * 税率
                 */
                String taxRate = (String) excelMap.get("taxrate");
                // The normalised rate is later parsed as a BigDecimal in the tax-difference check
                // and compared as a plain string such as "0.03" in TAX_PREMARKCheck.
                excelMap.put("taxrate", TaxRateUtil.okTaxRate(taxRate));
                /**
                 * 发票样式
                 */
                if (excelMap.get("invoicecopy").equals("无")){
                    // Only the label "无" is converted; any other invoicecopy value keeps its
                    // spreadsheet text.
                    excelMap.put("invoicecopy","-1");
                }

            }
        }
    }

    /**
     * 发票数据基础校验规则
     */
    public static Boolean invoiceBaseCheck(LinkedList<Map<String, Object>> mapList, Map<String, FileField> fieldMap, ArrayList<String> codeNoList, Map<String, Map<String, String>> TAX_NUMBER_MAP, String saleTaxNo, Map<String, String> errMap ) {
        // result only ever changes from TRUE to FALSE, and every check still runs after a failure,
        // so all errors on all rows are written in one pass rather than stopping at the first.
        Boolean result = Boolean.TRUE;
        //发票的顺序号
        Integer seq = 0;
        // Each map carries its POI Row under "row", and dealErrResult uses it to place each
        // message on the right spreadsheet line.
        for (Map<String, Object> dyMap : mapList) {
            Row row = (Row) dyMap.get("row");
            // The duplicate key is code followed by number, for example "1100" and "0001" give
            // "11000001". String concatenation tolerates a null code, but toString on a null
            // invoiceno would throw.
            String codeNo = dyMap.get("invoicecode")+dyMap.get("invoiceno").toString();
            // The post-increment stores the value before adding one, so the first map gets seq 0
            // and the second gets 1.
            dyMap.put("seq", seq++);
            /**
             * 发票去重
             */
            if (codeNoList.contains(codeNo)) {
                // Both cells are marked, and the return values are dropped, so result is set to
                // FALSE explicitly below.
                dealErrResult(fieldMap, errMap, "invoicecode", row, ResManager.loadKDString("该发票已存在，请勿重复导入", "InvoiceImportDialogUtil_0", "imc-sim-service"));
                dealErrResult(fieldMap, errMap, "invoiceno", row, ResManager.loadKDString("该发票已存在，请勿重复导入", "InvoiceImportDialogUtil_0", "imc-sim-service"));
                result = Boolean.FALSE;
            }
            /**
             * 数据校验
             */
            //当前销方税号和当前登录组织不相等
            if (!saleTaxNo.equals(dyMap.get("salertaxno"))) {
                // saleTaxNo is the receiver of equals, so it must not be null; a missing
                // salertaxno in the row just fails the comparison.
                result = dealErrResult(fieldMap, errMap, "salertaxno", row, ResManager.loadKDString("销方税号与当前组织不一致", "InvoiceImportDialogUtil_1", "imc-sim-service"));
            }
            //发票代码校验
            if (!RegexUtil.isInvoiceCode(dyMap.get("invoicecode").toString())){
                result = dealErrResult(fieldMap, errMap, "invoicecode", row, ResManager.loadKDString("发票代码不正确", "InvoiceImportDialogUtil_2", "imc-sim-service"));
            }
            //发票号码校验
            if (!RegexUtil.isInvoiceNo(dyMap.get("invoiceno").toString())){
                result = dealErrResult(fieldMap, errMap, "invoiceno", row, ResManager.loadKDString("发票号码不正确", "InvoiceImportDialogUtil_3", "imc-sim-service"));
            }
            //销方纳税人识别号校验
            if (!RegexUtil.isNsrsbh(dyMap.get("salertaxno").toString())){
                result = dealErrResult(fieldMap, errMap, "salertaxno", row, ResManager.loadKDString("销方纳税人识别号不正确", "InvoiceImportDialogUtil_4", "imc-sim-service"));
            }
            /**
             * 专票必填项检查
             */
            if (dyMap.get("invoicetype").equals("027") || dyMap.get("invoicetype").equals("028") || dyMap.get("invoicetype").equals("004")) {
                //买方地址
                if (StringUtils.isBlank(dyMap.get("buyeraddr"))) {
                    // These required-address and bank checks apply only to the codes "027", "028"
                    // and "004".
                    result = dealErrResult(fieldMap, errMap, "buyeraddr", row, ResManager.loadKDString("专票时购方地址电话必填", "InvoiceImportDialogUtil_5", "imc-sim-service"));
                }
                //买方银行
                if (StringUtils.isBlank(dyMap.get("buyerbank"))) {
                    result = dealErrResult(fieldMap, errMap, "buyerbank", row, ResManager.loadKDString("专票时购方银行账号必填", "InvoiceImportDialogUtil_6", "imc-sim-service"));
                }
            }
            /**
             * 邮箱格式校验
             */
            if (StringUtils.isNotBlank(dyMap.get("buyeremail"))) {
                String[] split = dyMap.get("buyeremail").toString().split(",");
                if (split.length <= 3) {
                    for (String email : split) {
                        // The loop breaks at the first bad address, so a row gets at most one
                        // format error for this field.
                        if (!RegexUtil.isEmail(email)) {
                            result = dealErrResult(fieldMap, errMap, "buyeremail", row, ResManager.loadKDString("邮箱格式不正确",  "InvoiceImportDialogUtil_8", "imc-sim-service"));
                            break;
                        }
                    }
                } else {
                    result = dealErrResult(fieldMap, errMap, "buyeremail", row, ResManager.loadKDString("邮箱个数不能超过3个",  "InvoiceImportDialogUtil_7", "imc-sim-service"));
                }
            }
            /**
             * 当征收方式为差额征税时，扣除额必填且必须大于等于0
             */
            if (StringUtils.isNotBlank(dyMap.get("taxedtype")) && dyMap.get("taxedtype").equals("2")) {
                // A non-numeric deduction makes the BigDecimal constructor throw, and the catch
                // writes that exception's message onto the deduction cell.
                try {
                    if (StringUtils.isBlank(dyMap.get("deduction"))) {
                        result = dealErrResult(fieldMap, errMap, "deduction", row, ResManager.loadKDString("差额征税时扣除额必填",  "InvoiceImportDialogUtil_9", "imc-sim-service"));
                    } else {
                        // Zero is accepted; only a value below zero is rejected.
                        if (new BigDecimal(dyMap.get("deduction").toString()).compareTo(BigDecimal.ZERO) < 0) {
                            result = dealErrResult(fieldMap, errMap, "deduction", row, ResManager.loadKDString("差额征税时扣除额必须大于零",  "InvoiceImportDialogUtil_10", "imc-sim-service"));
                        }
                    }
                }catch (Exception e) {
                    result = dealErrResult(fieldMap, errMap, "deduction", row, e.getMessage());
                }

            }

            /**
             * 当开票类型为蓝票时的特殊校验
             */
            if (dyMap.get("issuetype").equals("0")) {

                // fieldKey names the field being parsed at the moment an exception may be thrown,
                // so the catch reports the conversion error on that cell.
                String fieldKey = "";
                //try catch 用来产生导入的可知异常的，方便定位
                try {
                    // Quantity is optional here; it is only parsed when something was entered.
                    if (StringUtils.isNotBlank(dyMap.get("num"))) {
                        //数量需要大于0
                        fieldKey = "num";
                        // For a blue invoice only product rows (rowtype "0") need a positive
                        // quantity; discount rows skip this check.
                        if ((new BigDecimal(dyMap.get("num").toString())).compareTo(BigDecimal.ZERO) <= 0 && dyMap.get("rowtype").equals("0")) {
                            result = dealErrResult(fieldMap, errMap, "num", row, ResManager.loadKDString("发票为蓝票类型时普通商品行的数量应大于0",  "InvoiceImportDialogUtil_11", "imc-sim-service"));
                        }
                    }
                    // Amount is parsed without a blank check, so an empty or missing amount throws
                    // and is reported on the amount cell as a conversion error.
                    fieldKey = "amount";
                    //金额需要大于0
                    if ((new BigDecimal(dyMap.get("amount").toString())).compareTo(BigDecimal.ZERO) <= 0 && dyMap.get("rowtype").equals("0")) {
                        result = dealErrResult(fieldMap, errMap, "amount", row, ResManager.loadKDString("发票为蓝票类型时普通商品行的金额应大于0",  "InvoiceImportDialogUtil_12", "imc-sim-service"));
                    }
                } catch (Exception e) {
                    result = dealErrResult(fieldMap, errMap, fieldKey, row, String.format(ResManager.loadKDString("类型转换错误，请填入数字类型%s",  "InvoiceImportDialogUtil_13", "imc-sim-service"), e.getMessage()));
                }


            } else {
                String fieldKey = "";
                //try catch 用来产生导入的可知异常的，方便定位
                try {
                    // The red branch mirrors the blue one with the signs reversed, and zero fails
                    // in both: for red, a quantity of "-2" passes but "0" fails.
                    if (StringUtils.isNotBlank(dyMap.get("num"))) {
                        //数量需要小于0
                        fieldKey = "num";
                        if ((new BigDecimal(dyMap.get("num").toString())).compareTo(BigDecimal.ZERO) >= 0 && dyMap.get("rowtype").equals("0")) {
                            result = dealErrResult(fieldMap, errMap, "num", row, ResManager.loadKDString("发票为红票类型时普通商品行的数量应小于0",  "InvoiceImportDialogUtil_14", "imc-sim-service"));
                        }
                    }

                    fieldKey = "amount";
                    //金额需要小于零
                    if ((new BigDecimal(dyMap.get("amount").toString())).compareTo(BigDecimal.ZERO) >= 0 && dyMap.get("rowtype").equals("0")) {
                        result = dealErrResult(fieldMap, errMap, "amount", row, ResManager.loadKDString("发票为红票类型时普通商品行的金额应小于0",  "InvoiceImportDialogUtil_15", "imc-sim-service"));
                    }
                } catch (Exception e) {
                    result = dealErrResult(fieldMap, errMap, fieldKey, row, String.format(ResManager.loadKDString("类型转换错误，请填入数字类型%1$s",  "InvoiceImportDialogUtil_16", "imc-sim-service"),  e.getMessage()));
                }
                // A red invoice may not carry status "3".
                if (dyMap.get("invoicestatus").equals("3")) {
                    result = dealErrResult(fieldMap, errMap, "invoicestatus", row, ResManager.loadKDString("红票没有红冲状态",  "InvoiceImportDialogUtil_17", "imc-sim-service"));
                }
                // The original number and code are format-checked only when present; whether they
                // are required is decided further down.
                if (StringUtils.isNotBlank(dyMap.get("originalinvoiceno")) &&!RegexUtil.isInvoiceNo(dyMap.get("originalinvoiceno").toString())){
                    result = dealErrResult(fieldMap, errMap, "originalinvoiceno", row, ResManager.loadKDString("原发票号码不正确",  "InvoiceImportDialogUtil_18", "imc-sim-service"));
                }
                if (StringUtils.isNotBlank(dyMap.get("originalinvoicecode")) && !RegexUtil.isInvoiceCode(dyMap.get("originalinvoicecode").toString())){
                    result = dealErrResult(fieldMap, errMap, "originalinvoicecode", row, ResManager.loadKDString("原发票代码不正确",  "InvoiceImportDialogUtil_19", "imc-sim-service"));
                }
            }
            //商品简称信息校验
            if(!RegexUtil.isNumber(dyMap.get("goodscode").toString())) {
                // goodscode must pass RegexUtil.isNumber before any lookup is tried; toString here
                // requires the value to be non-null.
                result = dealErrResult(fieldMap, errMap, "goodscode", row, ResManager.loadKDString("税收分类编码不正确",  "InvoiceImportDialogUtil_20", "imc-sim-service"));
            } else {
                String goodsName = (String) dyMap.get("goodsname");
                // A null name is treated as empty, which the regex can never match, so the row
                // gets the format error.
                goodsName = goodsName == null ? "" : goodsName;
                // The pattern is anchored with ^, so find only succeeds when the asterisk prefix
                // begins the name.
                Matcher matcher = REGEX_GOODS_NAME.matcher(goodsName);
                //根据商品简称校验税收分类编码
                if (!matcher.find() || StringUtils.isBlank(goodsName.substring(matcher.group(0).length()))){
                    // A name fails when it has no prefix, as in "电子手机", or when nothing non-blank
                    // follows the prefix, as in "*电子*".
                    result = dealErrResult(fieldMap, errMap, "goodsname", row, ResManager.loadKDString("商品名称的包含商品简称和商品名称，格式为【*商品简码*商品名称】",  "InvoiceImportDialogUtil_25", "imc-sim-service"));
                } else {
                    // Returns the cached entry for the code if there is one, or otherwise a fresh
                    // lookup result.
                    Map<String, String> goodsInfo = InvoiceImportDialogUtil.checkBillNumber(dyMap, TAX_NUMBER_MAP);
                    // Every entry, whether cached or looked up, must contain "success", because
                    // equals is called on it.
                    if (goodsInfo.get("success").equals("-1")) {
                        result = dealErrResult(fieldMap, errMap, "goodscode", row, ResManager.loadKDString("税收分类编码不存在或为汇总项",  "InvoiceImportDialogUtil_21", "imc-sim-service"));
                    } else {
                        // The lookup stores the merge code under the key "goodscode", so this
                        // compares the entered code with that merge code; a mismatch is recorded
                        // and checking goes on.
                        if (!goodsInfo.get("goodscode").equals(dyMap.get("goodscode"))) {
                            result = dealErrResult(fieldMap, errMap, "goodscode", row, ResManager.loadKDString("项目名称和税收合并编码不匹配",  "InvoiceImportDialogUtil_22", "imc-sim-service"));
                        }
                        //根据商品税收分类编码查找商品简码
                        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsInfo.get("goodscode"));
                        if (taxClassCode != null) {
                            String simplerGoodsName = matcher.group(0);
                            // The expected prefix is the short name wrapped in asterisks: a short
                            // name of "电子" requires the prefix "*电子*".
                            if (simplerGoodsName.equals('*' + taxClassCode.getString("simplename") + '*')) {
                                // Only a matching prefix is stored, under simplegoodsname.
                                dyMap.put("simplegoodsname", simplerGoodsName);
                            } else {
                                result = dealErrResult(fieldMap, errMap, "goodsname", row, ResManager.loadKDString("商品名称中的简码与税收分类编码对应的简码不一致",  "InvoiceImportDialogUtil_23", "imc-sim-service"));
                            }
                        } else {
                            result = dealErrResult(fieldMap, errMap, "goodscode", row, ResManager.loadKDString("未找到税收分类编码对应的商品简码",  "InvoiceImportDialogUtil_24", "imc-sim-service"));
                        }
                    }
                }
            }


            /**
             * 当发票为正常红票时红票字段的必填
             */
            if (dyMap.get("invoicestatus").equals("0") && dyMap.get("issuetype").equals("1")) {
                // Only a normal ("0") red ("1") invoice must give the original code and number.
                if (StringUtils.isBlank(dyMap.get("originalinvoicecode"))) {
                    result = dealErrResult(fieldMap, errMap, "originalinvoicecode", row, ResManager.loadKDString("正常的红票原始发票代码必填",  "InvoiceImportDialogUtil_26", "imc-sim-service"));
                }
                if (StringUtils.isBlank(dyMap.get("originalinvoiceno"))) {
                    result = dealErrResult(fieldMap, errMap, "originalinvoiceno", row, ResManager.loadKDString("正常的红票原始发票号码必填",  "InvoiceImportDialogUtil_27", "imc-sim-service"));
                }
            } else {
                //否则清空
                dyMap.put("originalinvoicecode", "");
                // For every other status and issue type, both original fields are blanked.
                dyMap.put("originalinvoiceno", "");
            }



            /**
             * 当行性质为折扣行时数量和单价清空
             */
            if (dyMap.get("rowtype").equals("1")) {
                // A discount row must have a negative amount; zero is rejected as well.
                if ((new BigDecimal(dyMap.get("amount").toString())).compareTo(BigDecimal.ZERO) >= 0) {
                    result = dealErrResult(fieldMap, errMap, "amount", row, ResManager.loadKDString("明细行折扣行的金额不能大于等于零",  "InvoiceImportDialogUtil_28", "imc-sim-service"));
                }
                // Blanking these fields means the next check sees both quantity and price empty,
                // so a discount row falls into the amount-required branch.
                dyMap.put("num", "");
                dyMap.put("unitprice", "");
                dyMap.put("taxunitprice", "");
                dyMap.put("specification", "");
                dyMap.put("unit", "");
            }

            /**
             * 数量和单价同时为空或不为空
             */
            if ((StringUtils.isBlank(dyMap.get("num")) && StringUtils.isNotBlank(dyMap.get("unitprice"))) || (StringUtils.isNotBlank(dyMap.get("num")) && StringUtils.isBlank(dyMap.get("unitprice")))) {
                // Both cells are marked and the return values are dropped, so result is set to
                // FALSE explicitly.
                dealErrResult(fieldMap, errMap, "num", row, ResManager.loadKDString("明细的数量和单价需同时为空或同时不为空",  "InvoiceImportDialogUtil_29", "imc-sim-service"));
                dealErrResult(fieldMap, errMap, "unitprice", row, ResManager.loadKDString("明细的数量和单价需同时为空或同时不为空",  "InvoiceImportDialogUtil_29", "imc-sim-service"));
                result = Boolean.FALSE;
            } else if (StringUtils.isBlank(dyMap.get("num")) && StringUtils.isBlank(dyMap.get("unitprice")) && StringUtils.isBlank(dyMap.get("amount"))) {
                //金额必填，不然金额为空
                result = dealErrResult(fieldMap, errMap, "amount", row, ResManager.loadKDString("明细的数量和单价为空时金额必填",  "InvoiceImportDialogUtil_30", "imc-sim-service"));
            } else if (StringUtils.isNotBlank(dyMap.get("num")) && StringUtils.isNotBlank(dyMap.get("unitprice")) && NumberUtils.isParsable(String.valueOf(dyMap.get("amount")))) {
                // Rounding mode 4 is ROUND_HALF_UP. For example, 3 × 3.335 = 10.005 rounds to
                // 10.01, so an amount of 10.01 passes and 10.00 fails.
                BigDecimal tempAmount = (new BigDecimal(dyMap.get("num").toString())).multiply(new BigDecimal(dyMap.get("unitprice").toString())).setScale(2, 4);
                //空值已经被拦截了，直接扔异常
                if (tempAmount.compareTo(new BigDecimal(dyMap.get("amount").toString()).setScale(2, 4)) != 0) {
                    // This branch is reached only when amount is parsable, so the parse on the
                    // line above cannot fail.
                    result = dealErrResult(fieldMap, errMap, "amount", row, ResManager.loadKDString("明细的数量和单价乘积与金额不一致",  "InvoiceImportDialogUtil_31", "imc-sim-service"));
                }
            }

            /**
             * 单行不含税金额和税率乘积与税额差异不能大于0.06
             */
            BigDecimal amount = NumberUtils.isParsable(String.valueOf(dyMap.get("amount"))) ? new BigDecimal(dyMap.get("amount").toString()) : null;
            // For a product row under difference taxation with a deduction, the tax base is the
            // amount minus the deduction. The deduction is taken as its absolute value rounded to
            // two places, then negated for red invoices so it moves the base toward zero.
            if (amount != null && dyMap.get("taxedtype").equals("2") && dyMap.get("rowtype").equals("0") && StringUtils.isNotBlank(dyMap.get("deduction"))) {
                BigDecimal deduction = new BigDecimal(dyMap.get("deduction").toString()).setScale(2, 4).abs();
                //红票时扣除额默认为负
                if (dyMap.get("issuetype").equals("1")) {
                    deduction = deduction.negate();
                }
                // Blue example: amount 100 and deduction 20 give a base of 80. Red example: amount
                // -100 and deduction 20, negated to -20, give a base of -80.
                amount = new BigDecimal(dyMap.get("amount").toString()).subtract(deduction);
            }
            // With a base of 80 and a rate of 0.06 the expected tax is 4.80, so any entered tax
            // from 4.74 to 4.86 passes, exactly 0.06 off included. An unparsable amount skips this
            // check, but taxrate and tax must parse here.
            if(amount != null && (amount.multiply(new BigDecimal(dyMap.get("taxrate").toString())).subtract(new BigDecimal(dyMap.get("tax").toString())).abs()).compareTo(new BigDecimal("0.06")) > 0){
                result = dealErrResult(fieldMap, errMap, "tax", row, ResManager.loadKDString("明细行单行税额误差不能大于0.06",  "InvoiceImportDialogUtil_32", "imc-sim-service"));
            }

            /**
             * 优惠政策校验
             */
            Boolean isAccess = TAX_PREMARKCheck(dyMap, row, errMap, fieldMap);
            // TAX_PREMARKCheck writes its own messages, so only the overall flag is carried over
            // here.
            if (!isAccess){
                //TAX_PREMARK相关异常已在TAX_PREMARKCheck方法中记录
                result = Boolean.FALSE;
            }

        }
        return result;
    }

    /**
     * 异常结果写入excel
     */
    private static Boolean dealErrResult(Map<String, FileField> fieldMap, Map<String, String> errMap, String key, Row row, String msg) {
        // Looks up the FileField for key and hands the row, field, error map and message to
        // InvoiceBatchFileImportUtil.setBaseErrorMessage. Because it always returns FALSE, callers
        // can write result = dealErrResult(...).
        InvoiceBatchFileImportUtil.setBaseErrorMessage(row, fieldMap.get(key), errMap, msg);
        return Boolean.FALSE;
    }

    /**
     * 根据编码校验编码的有效性
     */
    private static Map<String, String> checkBillNumber(Map<String, Object> map, Map<String, Map<String, String>> TAX_NUMBER_MAP) {
        // A blank code returns a new map holding success "-1"; any other code returns either the
        // cached entry or the result of findParamsByGoodsCode.
        Map<String, String> goodsInfo = Maps.newHashMapWithExpectedSize(8);
        String goodscode = (String) map.get("goodscode");
        if (StringUtils.isNotBlank(goodscode)) {
            // 从缓存中取
            goodsInfo = TAX_NUMBER_MAP.get(goodscode);
            // This method does not store a looked-up result back into TAX_NUMBER_MAP, so any cache
            // filling is the caller's job.
            if (goodsInfo == null) {
                // 查找商品税收分类编码
                goodsInfo = InvoiceImportDialogUtil.findParamsByGoodsCode(goodscode);
            }
        } else {
            goodsInfo.put("success", "-1");
        }
        return goodsInfo;
    }

    /**
     * 根据税收分类编码查询合并编码和税率
     */
    private static Map<String, String> findParamsByGoodsCode(Object goodscode) {
        // On a hit it returns success "1", with the record's mergecode under "goodscode" and its
        // taxrate under "taxrate"; a blank code or no record returns only success "-1".
        Map<String, String> result = new HashMap<>(8);
        if (StringUtils.isNotBlank(goodscode)) {
            //查询并判断
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodscode.toString());
            if (taxClassCode != null) {
                result.put("goodscode", taxClassCode.getString("mergecode"));
                result.put("taxrate", taxClassCode.getString("taxrate"));
                result.put("success", "1");
            } else {
                result.put("success", "-1");
            }
        } else {
            result.put("success", "-1");
        }
        return result;
    }



    /*
     * 发票表头与明细校验：
     * 折扣行校验、金额之合计、税额之合计、差额征税明细行校验
     */
    public static Boolean checkDetailAndCount(DynamicObject dynamicObject, Map<String, FileField> fieldMap, Row row, Map<String,String> errMap) {
        //总结果
        Boolean result = Boolean.TRUE;
        //单据的基础信息
        BigDecimal totalAmount = dynamicObject.getBigDecimal("totalamount").setScale(2, 4);
        // Header totals are rounded half up to two places while the item sums are not, and
        // compareTo ignores scale, so an item sum of 100.005 does not equal a header of 100.01.
        BigDecimal invoiceAmount = dynamicObject.getBigDecimal("invoiceamount").setScale(2, 4);
        BigDecimal totalTax = dynamicObject.getBigDecimal("totaltax").setScale(2, 4);
        DynamicObjectCollection dyCollection = dynamicObject.getDynamicObjectCollection("items");
        //汇总金额
        BigDecimal tAmount = BigDecimal.ZERO;
        // Three running sums: price including tax against totalamount, amount against
        // invoiceamount, and tax against totaltax.
        BigDecimal iAmount = BigDecimal.ZERO;
        BigDecimal tTax = BigDecimal.ZERO;
        //对折扣行的流程控制
        Integer disFlag = 0;
        //负数发票标识
        Boolean isFuShu = invoiceAmount.compareTo(BigDecimal.ZERO) < 0;
        //折扣行和普通商品行校验所需的存储变量
        String taxRate = "";
        // taxRate and amount hold the most recent product row, so each discount row is checked
        // against the product row before it; before any product row they are "" and zero.
        BigDecimal amount = BigDecimal.ZERO;
        // disFlag holds the seq of the previous item, or 0 before the first item.
        for (DynamicObject object : dyCollection) {
            String isDis = object.getString("rowtype");

            if (isDis.equals("1")) {
                /**
                 * 折扣行须跟随被折扣行，负数发票不能存在折扣行
                 */
                if (object.getInt("seq") - disFlag < 1) {
                    // This fails when an item's seq is not above the previous item's seq, or not
                    // above 0 for the first item.
                    result = dealErrResult(fieldMap, errMap, "rowtype", row, ResManager.loadKDString("折扣行必须跟随在被折扣行之后，且不能为明细行第一行",  "InvoiceImportDialogUtil_33", "imc-sim-service"));
                } else if (isFuShu) {
                    // A negative invoiceamount in the header marks the whole invoice as negative,
                    // and then any discount row is rejected.
                    result = dealErrResult(fieldMap, errMap, "rowtype", row, ResManager.loadKDString("负数发票不能有折扣行",  "InvoiceImportDialogUtil_34", "imc-sim-service"));
                }
                /**
                 * 折扣行税率必须和被折扣行税率一致
                 */
                if (!taxRate.equals(object.getString("taxrate"))) {
                    // The rates are compared as strings, so a discount row that comes before any
                    // product row fails unless its own rate is an empty string.
                    result = dealErrResult(fieldMap, errMap, "taxrate", row, ResManager.loadKDString("折扣行的税率需与被折扣行(普通商品行)保持一致",  "InvoiceImportDialogUtil_35", "imc-sim-service"));
                }
                /**
                 * 被折扣行金额必须大于折扣行
                 */
                if (amount.compareTo(object.getBigDecimal("amount").abs()) < 0) {
                    // A discount may equal the product amount but not exceed it: a product amount
                    // of 100 with a discount of -100 passes, while -100.01 fails.
                    result = dealErrResult(fieldMap, errMap, "amount", row, ResManager.loadKDString("折扣行的金额需小于商品行的金额",  "InvoiceImportDialogUtil_36", "imc-sim-service"));
                }

            } else {
                taxRate = object.getString("taxrate");
                amount = object.getBigDecimal("amount");
            }
            // disFlag is updated for every row type, so the order check always compares with the
            // row just before.
            disFlag = object.getInt("seq");


            // Every item, discount rows included, is added to the sums, so the header totals must
            // already include the negative discount amounts.
            tAmount = tAmount.add(object.getBigDecimal("taxamount"));
            iAmount = iAmount.add(object.getBigDecimal("amount"));
            tTax = tTax.add(object.getBigDecimal("tax"));
        }
        /**
         * 金额之合计、税额之合计
         */
        if (totalAmount.compareTo(tAmount) != 0) {
            result = dealErrResult(fieldMap, errMap, "totalamount", row, ResManager.loadKDString("明细价税合计之和与汇总价税合计不一致",  "InvoiceImportDialogUtil_37", "imc-sim-service"));
        }
        if (invoiceAmount.compareTo(iAmount) != 0) {
            result = dealErrResult(fieldMap, errMap, "invoiceamount", row, ResManager.loadKDString("明细金额之和与汇总金额不一致",  "InvoiceImportDialogUtil_38", "imc-sim-service"));
        }
        if (totalTax.compareTo(tTax) != 0) {
            result = dealErrResult(fieldMap, errMap, "totaltax", row, ResManager.loadKDString("明细税额之和与汇总税额不一致",  "InvoiceImportDialogUtil_39", "imc-sim-service"));
        }

        // The difference-taxation checks use the header's taxedtype and deduction and only apply
        // when taxedtype is "2".
        if (dynamicObject.getString("taxedtype").equals("2")) {
            //若为差额征税类型
            BigDecimal deduction = dynamicObject.getBigDecimal("deduction");
            //若存在扣除额，金额减去扣除额
            if (deduction.compareTo(BigDecimal.ZERO) > 0) {
                // Only a positive deduction is subtracted from the rounded header amount used in
                // the discount comparison below.
                invoiceAmount = invoiceAmount.subtract(deduction);
            }
            DynamicObjectCollection details = dynamicObject.getDynamicObjectCollection("items");
            //明细行最多只能有两行
            if (details.size() > 2) {
                // A single item passes the structure check; more than two items is an error, and
                // exactly two must be one product row followed by one discount row.
                result = dealErrResult(fieldMap, errMap, "taxedtype", row, ResManager.loadKDString("差额征税时最多只能一行商品行和一行折扣行",  "InvoiceImportDialogUtil_40", "imc-sim-service"));
            } else if (details.size() == 2) {
                //明细行只有两行时,第一行必须为普通商品行，第二行必须为折扣行
                if (!details.get(0).getString("rowtype").equals("0")) {
                    result = dealErrResult(fieldMap, errMap, "taxedtype", row, ResManager.loadKDString("差额征税时第一行需为普通商品行",  "InvoiceImportDialogUtil_41", "imc-sim-service"));
                }
                if (!details.get(1).getString("rowtype").equals("1")) {
                    result = dealErrResult(fieldMap, errMap, "taxedtype", row, ResManager.loadKDString("差额征税时第二行需为折扣行",  "InvoiceImportDialogUtil_42", "imc-sim-service"));
                } else {
                    // 扣除后的金额不能小于折扣行的金额
                    if (invoiceAmount.subtract(details.get(1).getBigDecimal("amount")).compareTo(details.get(1).getBigDecimal("amount").abs()) < 0) {
                        // This compares the adjusted amount minus the discount amount with the
                        // absolute discount amount. With an adjusted amount of 80 and a discount
                        // of -30, 80 - (-30) = 110, which is at least 30, so it passes.
                        result = dealErrResult(fieldMap, errMap, "amount", row, ResManager.loadKDString("折扣行的金额与普通商品行的扣扣额之和需小于普通商品行的金额",  "InvoiceImportDialogUtil_43", "imc-sim-service"));
                    }
                }
            }
        }
        return result;

    }

    /**
     * 优惠政策校验
     */
    private static Boolean TAX_PREMARKCheck(Map<String, Object> map, Row row, Map<String, String> errMap,
                                          Map<String, FileField> fieldMap) {
        // Several rules can fire on the same row, each writing its own message, and the method
        // returns FALSE if any of them does.
        Boolean result = Boolean.TRUE;

        // A taxpremark of "1" means the policy is enjoyed, which requires a description from
        // POLICY_CONTENTS whose rate agrees with the policy.
        if (StringUtils.isNotBlank(map.get("taxpremark")) && map.get("taxpremark").equals("1")) {
            // 优惠政策说明
            if (StringUtils.isBlank(map.get("zzstsgl"))) {
                result = InvoiceImportDialogUtil.dealErrResult(fieldMap, errMap, "zzstsgl",
                        row, ResManager.loadKDString("优惠政策为'享受'时必填", "InvoiceImportDialogUtil_44", "imc-sim-service"));
            } else {
                // The rate must be present here because toString is called on it, and all the rate
                // rules below are exact string comparisons, so "0.050" would not count as "0.05".
                String privilegeType = map.get("zzstsgl").toString();
                String taxRate = map.get("taxrate").toString();
                if (!POLICY_CONTENTS.contains(map.get("zzstsgl"))) {
                    result = InvoiceImportDialogUtil.dealErrResult(fieldMap, errMap, "zzstsgl",
                            row, ResManager.loadKDString("优惠政策内容匹配不正确", "InvoiceImportDialogUtil_45", "imc-sim-service"));
                }
                if    (("免税".equals(privilegeType)|| "不征税".equals(privilegeType)) &&!"0".equals(taxRate)) {
                    result = InvoiceImportDialogUtil.dealErrResult(fieldMap, errMap, "zzstsgl",
                            row, ResManager.loadKDString("免税或不征税税率不合法", "InvoiceImportDialogUtil_46", "imc-sim-service"));
                }
                // Simple levy accepts only the rates "0.05", "0.04" or "0.03".
                if    ("简易征收".equals(privilegeType) && !"0.05".equals(taxRate) && !"0.04".equals(taxRate) && !"0.03".equals(taxRate)) {
                    result = InvoiceImportDialogUtil.dealErrResult(fieldMap, errMap, "zzstsgl",
                            row, ResManager.loadKDString("简易征收税率不合法", "InvoiceImportDialogUtil_47", "imc-sim-service"));
                }
                if    ("按5%简易征收减按1.5%计征".equals(privilegeType) && !"0.015".equals(taxRate)) {
                    result = InvoiceImportDialogUtil.dealErrResult(fieldMap, errMap, "zzstsgl",
                            row, ResManager.loadKDString("按5%简易征收减按1.5%征,税率不合法", "InvoiceImportDialogUtil_48", "imc-sim-service"));
                }
                if ("按5%简易征收".equals(privilegeType) && !"0.05".equals(taxRate)) {
                    result = InvoiceImportDialogUtil.dealErrResult(fieldMap, errMap, "zzstsgl",
                            row, ResManager.loadKDString("按5%简易征收,税率不合法", "InvoiceImportDialogUtil_49", "imc-sim-service"));
                }
                if ("按3%简易征收".equals(privilegeType) && !"0.03".equals(taxRate)) {
                    result = InvoiceImportDialogUtil.dealErrResult(fieldMap, errMap, "zzstsgl",
                            row, ResManager.loadKDString("按3%简易征收,税率不合法", "InvoiceImportDialogUtil_50", "imc-sim-service"));
                }
                // At a zero rate the policy sets zerotaxmark to "1" or "2"; "出口退税" sets "0", and
                // any other policy leaves the field unset.
                if ("0".equals(taxRate)){
                    if ("免税".equals(privilegeType)) {
                        map.put("zerotaxmark", "1");
                    } else if ("不征税".equals(privilegeType)) {
                        map.put("zerotaxmark", "2");
                    } else if ("出口退税".equals(privilegeType)) {
                        map.put("zerotaxmark", "0");
                    }
                }
            }
        } else if (map.get("taxpremark") == null || map.get("taxpremark").equals("") || map.get("taxpremark").equals("0")) {
            // 不享受
            if (StringUtils.isNotBlank(map.get("zzstsgl"))) {
                // Any taxpremark other than "1", null, "" or "0" matches neither branch and passes
                // with no error. A policy that is not enjoyed must have a blank description; if it
                // does and the rate is exactly "0", zerotaxmark is set to "3".
                result = InvoiceImportDialogUtil.dealErrResult(fieldMap, errMap, "zzstsgl",
                        row, ResManager.loadKDString("优惠政策为'不享受'时需为空", "InvoiceImportDialogUtil_51", "imc-sim-service"));
            } else if ("0".equals(map.get("taxrate"))){
                //zerotaxmark 零税率标识
                map.put("zerotaxmark",  "3");
            }
        }
        return result;
    }
}
