package kd.imc.sim.billcenter.domain;

/**
 * 石基环企订单的商品
 */
public class GalaSysProductVO {

}
