package kd.imc.sim.billcenter.domain;

import kd.imc.bdm.common.openapi.InvoiceDetailVo;

/**
 * 单张蓝票明细
 */
public class CenterElectronicsInvoiceDetailVO extends InvoiceDetailVo {



}
