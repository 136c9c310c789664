/*
 * Builds invoice lookup filters in which the invoice number is always required and the invoice
 * code is added only when it is not blank.
 */
package kd.imc.sim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    /**
     * 按发票代码、号码查询发票（sim_vatinvoice）的条件；
     * 代码为空时（数电票没有发票代码）只按号码查询
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and(new QFilter("invoicecode", "=", invoiceCode));
        }
        return filter;
    }
}
