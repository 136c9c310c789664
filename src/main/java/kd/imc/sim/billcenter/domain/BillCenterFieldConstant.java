/*
 * Gathers the string keys that name bill header fields, item entry rows, payment rows and invoice
 * rows, plus the status codes kept in some of those fields. Nothing here runs. Joining a nested
 * class's key onto ENTRY, PAYENTRY or INVOICEENTRY, each ending in a dot, gives a dotted row path.
 * Push status codes run from "-2" to "2" as strings, so they must be compared with equals or
 * parsed first; sorting the raw strings puts "-1" before "-2". The gift, callback and fill-in
 * codes are separate string sets, while the employee level codes are ints.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 消费类字段和单据模板字段对应
 */
public class BillCenterFieldConstant {
    /**
     * Form id of the item entry. ENTRY is built from it, so a change here moves every path built
     * on ENTRY, but not the three keys further down that spell out the same text as literals.
     */
    public final static String ENTRY_FORMID = "sim_isomerism_item_data";


    /*基本信息*/
    public static final String FIELD_BEGIN_DATE = "begin_date";
    public static final String FIELD_END_DATE = "end_date";
    public static final String FIELD_BILLNO = "billno";
    public static final String FIELD_BILLSTATUS = "billstatus";
    public static final String FIELD_CREATOR = "creator";
    public static final String FIELD_MODIFIER = "modifier";
    public static final String FIELD_AUDITOR = "auditor";
    public static final String FIELD_AUDITDATE = "auditdate";
    public static final String FIELD_MODIFYTIME = "modifytime";
    public static final String FIELD_CREATETIME = "createtime";
    public static final String FIELD_ORG = "org";
    public static final String FIELD_PUSHSTATUS = "pushstatus";
    public static final String FIELD_SYSTEM_CODE = "system_code";
    public static final String FIELD_SYSTEM_NAME = "system_name";
    public static final String FIELD_ORG_CODE = "org_code";
    public static final String FIELD_ORG_NAME = "org_name";
    public static final String FIELD_CUSTOM_NAME = "custom_name";
    public static final String FIELD_BILL_CREATE_TIME = "bill_create_time";
    public static final String FIELD_BILL_DATE = "bill_date";
    public static final String FIELD_USER_PHONE = "user_phone";
    public static final String FIELD_WX_OPEN_ID = "wx_open_id";
    public static final String FIELD_USER_EMAIL = "user_email";
    public static final String FIELD_IS_SPLIT = "is_split";
    public static final String FIELD_TOTAL_AMOUNT = "total_amount";
    public static final String FIELD_INVOICABLE_AMOUNT = "invoicable_amount";
    /**
     * Written as "pushamount" with no underscore, unlike most neighbouring keys, so copy each
     * value exactly rather than derive it from the constant's name.
     */
    public static final String FIELD_PUSH_AMOUNT = "pushamount";
    public static final String FIELD_INVOICE_AMOUNT = "invoice_amount";
    public static final String FIELD_REMAIN_AMOUNT = "remain_amount";
    public static final String FIELD_INVOICE_STATUS = "invoice_status";
    public static final String FIELD_TABLE_NO = "table_no";
    public static final String FIELD_ROOM_NO = "room_no";
    public static final String FIELD_BILL_JSON_DATA = "bill_json_data";
    public static final String FIELD_BILL_JSON_DATA_TAG = "bill_json_data_tag";

    /*开票信息*/
    public static final String FIELD_BUYERNAME = "buyername";
    public static final String	FIELD_BUYERTAXNO = "buyertaxno";
    public static final String FIELD_BUYERADDR = "buyeraddr";
    public static final String FIELD_BUYERTELNO = "buyertelno";
    public static final String FIELD_BUYERBANK = "buyerbank";
    public static final String FIELD_BUYERBANKACC = "buyerbankacc";
    public static final String FIELD_HSBZ = "hsbz";
    public static final String FIELD_BUYERPROPERTY = "buyerproperty";
    public static final String FIELD_REMARK = "remark";
    public static final String FIELD_INVOICETYPE = "invoicetype";
    public static final String FIELD_VOUCHER_NO = "voucher_no";
    public static final String FIELD_EXTRACTED_CODE = "extracted_code";
    public static final String FIELD_OPEN_EMP_NO = "open_emp_no";
    public static final String FIELD_OPEN_EMP_NAME = "open_emp_name";

    //赠送小票
    public static final String FIELD_GIFT_RECEIPT_BILLNO = "giftbillno";
    public static final String FIELD_GIFT_RECEIPT_STATUS = "giftstatus";

    //待下账状态
    public final static String FIELD_FILL_IN_STATUS = "fill_in_status";


    /**
     * String codes "1", "2" and "3" for the gift receipt status; being strings, they match only
     * through equals, and "1" never equals the int 1.
     */
    public static final class GiftStatus{
        public static final String GIFT_NOT_INVOICED = "1";
        public static final String GIFT_FINISH_INVOICED = "2";
        public static final String GIFT_STATUS_DISABLED = "3";
    }

    /**
     * Keys of columns in an item entry row, relative to the row; joining ENTRY and
     * FIELD_PRODUCT_NAME gives "sim_isomerism_item_data.product_name".
     */
    public static class Entry {
        public static final String FIELD_SEQ = "seq";
        public static final String FIELD_MODIFIERFIELD = "modifierfield";
        public static final String FIELD_MODIFYDATEFIELD = "modifydatefield";
        public static final String FIELD_SPLITKEY = "splitkey";

        public static final String FIELD_PRODUCT_ID = "product_id";
        public static final String FIELD_PRODUCT_NAME = "product_name";
        public static final String FIELD_PRODUCT_CODE = "product_code";
        public static final String FIELD_ITEMTYPE = "itemtype";
        public static final String FIELD_PRODUCT_UNIT = "product_unit";
        public static final String FIELD_SPECIFICATION = "specification";
        public static final String FIELD_LINE_PROPERTY = "line_property";
        /**
         * The constant name says NUM but the stored key is "product_quantity", so a key guessed
         * from the name would not match.
         */
        public static final String FIELD_PRODUCT_NUM = "product_quantity";

        public static final String FIELD_PRODUCT_PRICE = "product_price";
        public static final String FIELD_PRODUCT_AMOUNT = "product_amount";
        public static final String FIELD_AVG_AMOUNT = "avg_amount";

        public static final String FIELD_DISCOUNT_AMOUNT = "discount_amount";
        public static final String FIELD_DISCOUNT_RATE = "discount_rate";
        public static final String FIELD_TAX_CODE = "tax_code";
        public static final String FIELD_TAX_RATE = "tax_rate";
        public static final String FIELD_TAX_AMOUNT = "tax_amount";
        /**
         * Its on value is FIELD_INVOICABLE_SWITCH_YES, the string "1", declared on the outer class
         * rather than here.
         */
        public static final String FIELD_INVOICABLE_SWITCH = "invoicable_switch";
        public static final String FIELD_CONSUME_TIME = "consume_time";
        public static final String FIELD_SUB_ORDER_NO = "sub_order_no";
        public static final String FIELD_TC_GROUP = "tc_group";
        public static final String FIELD_FOLIO_NO = "folio_no";
        public static final String FIELD_TAX_NO = "tax_no";
        public static final String FIELD_APPLY_NO = "apply_no";
        public static final String FIELD_UNPUSHAMOUNT = "unpushamount";
        public static final String FIELD_UNPUSHTAX = "unpushtax";
        public static final String FIELD_UNPUSHNUM = "unpushnum";
        public static final String FIELD_ROWPUSHSTATUS = "rowpushstatus";
        public final static String FIELD_ORGID = "orgid";

        public static final String FIELD_INVOICEDAMOUNT = "invoicedamount";
        public static final String FIELD_INVOICEDTAX = "invoicedtax";
        public static final String FIELD_OPENINVOICETYPE = "openinvoicetype";

    }

    /**
     * Keys of payment rows; joining PAYENTRY and FIELD_PAY_AMOUNT gives
     * "sim_isomerism_pay_data.pay_amount".
     */
    public static class PayEntry {

        public static final String FIELD_PAY_NAME = "pay_name";
        public static final String FIELD_PAY_CODE = "pay_code";
        public static final String FIELD_PAY_AMOUNT = "pay_amount";
        public static final String FIELD_PAY_DESC = "pay_desc";
        public static final String FIELD_IS_INVOICED = "is_invoiced";
        public static final String FIELD_ENTRY_NO = "entry_no";
        public static final String FIELD_FOLIO_PAY_NO = "folio_pay_no";
    }


    /**
     * Keys of invoice rows; joining INVOICEENTRY and INVOICE_INTEM_INVOICENO gives
     * "invoice.invoiceno".
     */
    public static class InvoiceEntry {

        public static final String INVOICE_INTEM_INVOICECODE = "invoicecode";
        public static final String INVOICE_INTEM_INVOICENO = "invoiceno";
        public static final String INVOICE_INTEM_ISSUETIME = "issuetime";
        public static final String INVOICE_INTEM_INVOICEAMOUNT = "invoiceamount";
        public static final String INVOICE_INTEM_TOTALTAX = "totaltax";
        public static final String INVOICE_INTEM_TOTALAMOUNT = "totalamount";
    }

    /**
     * 从表标识
     */
    public static final String ENTRY = ENTRY_FORMID + ".";
    /**
     * These three keys repeat ENTRY_FORMID's text as literals with an _lk_ suffix instead of being
     * built from it, so a change to ENTRY_FORMID leaves them as they are.
     */
    public static final String FIELD_SIM_ISOMERISM_ITEM_DATA_LK_STABLEID = "sim_isomerism_item_data_lk_stableid";
    public static final String FIELD_SIM_ISOMERISM_ITEM_DATA_LK_SBILLID = "sim_isomerism_item_data_lk_sbillid";
    public static final String FIELD_SIM_ISOMERISM_ITEM_DATA_LK_SID = "sim_isomerism_item_data_lk_sid";


    /**
     * Unlike ENTRY, this prefix is a literal with no form id constant behind it; the trailing dot
     * lets a PayEntry key be appended directly.
     */
    public static final String PAYENTRY = "sim_isomerism_pay_data" + ".";
    public static final String INVOICEENTRY = "invoice" + ".";

    /**
     * 不可推送 ,赠送单据
     */
    public static final String BILL_CAN_NOT_PUSH_STATUS = "-2";

    /**
     * 未推送
     */
    public static final String BILL_UN_PUSH_STATUS = "-1";

    /**
     * 部分推送
     */
    public static final String BILL_PART_PUSH_STATUS = "0";

    /**
     * 已推送
     */
    public static final String BILL_PUSHED_STATUS = "1";

    /**
     * 流程结束
     */
    public static final String BILL_FINISH_STATUS = "2";

    /**
     * 可开票开关 1
     */
    public static final String FIELD_INVOICABLE_SWITCH_YES = "1";

    /**
     * Employee level codes are ints from 0 to 3, unlike the string codes elsewhere in this class,
     * so they compare with == and need conversion before being put in a string field.
     */
    public static class EMP_LEVEAL_TYPE {
        public static final int EMP_LEVEAL = 0;
        public static final int EMP_OFFLINE = 1;
        public static final int EMP_RETIRE = 2;
        public static final int EMP_ONLINE = 3;
    }

    /**
     * Callback result codes use the strings "-1" to "2", the same texts as four of the push status
     * codes, so a bare value does not show which set it came from.
     */
    public static final String BILL_CALL_BACK_NOT_NEED = "-1";
    public static final String BILL_CALL_BACK_NO = "0";
    public static final String BILL_CALL_BACK_SUCCESS = "1";
    public static final String BILL_CALL_BACK_FAIL = "2";

    //待下账
    public static final String FILL_IN_NO = "0";
    /**
     * Fill-in codes "0" and "1" sit under the same heading as FIELD_FILL_IN_STATUS; like the other
     * codes here they are strings, not ints.
     */
    public static final String FILL_IN_OK = "1";
}
