package kd.imc.sim.common.service.issueinvoice.impl;

/**
 * 税控设备开票（金税盘、税控盘、税控服务器共用开票服务报文）
 */
public class TGIssueInvoiceImpl extends AbstractTGIssueInvoiceImpl {
}
