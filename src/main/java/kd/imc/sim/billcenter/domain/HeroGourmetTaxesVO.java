package kd.imc.sim.billcenter.domain;

/**
 * 餐饮系统的税费
 */
public class HeroGourmetTaxesVO {

}
