/*
 * Runs two lookups over platform data. The first finds companies whose name contains a keyword and
 * returns each as a name and tax number pair. The second finds tax classification codes whose
 * short name occurs inside a goods name. Blank input returns an empty list without running any
 * query. No state is kept between calls.
 */
package kd.imc.bdm.common.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.model.GoodsInfo;

/**
 * 发票云开放查询：企业抬头（bdm_enterprise_baseinfo）与按商品名称推荐税收分类编码（er_taxclasscode）
 */
public class OpenInvoiceService {

    /** 名称包含关键字的企业 */
    public List<CompanyInfo> queryCompany(String name) {
        List<CompanyInfo> companies = new ArrayList<>();
        if (StringUtils.isBlank(name)) {
            return companies;
        }
        // The keyword is trimmed and wrapped in percent signs, so " acme " becomes "%acme%" and
        // matches anywhere in the name. The entity's number field is carried into the tax number.
        for (DynamicObject enterprise : QueryServiceHelper.query("bdm_enterprise_baseinfo", "name,number",
                new QFilter("name", "like", "%" + name.trim() + "%").toArray())) {
            CompanyInfo company = new CompanyInfo();
            company.setName(enterprise.getString("name"));
            company.setTaxNo(enterprise.getString("number"));
            companies.add(company);
        }
        return companies;
    }

    /** 商品名称包含税收分类简称的税收分类编码，简称越长越靠前 */
    public List<GoodsInfo> queryGoodsInfoByFpy(String goodsName) {
        List<GoodsInfo> goods = new ArrayList<>();
        if (StringUtils.isBlank(goodsName)) {
            return goods;
        }
        List<DynamicObject> matched = new ArrayList<>();
        // Every tax code row is loaded with no filter, and the matching is done in memory. Rows
        // with a blank short name are skipped, so they can never match.
        for (DynamicObject taxCode : QueryServiceHelper.query("er_taxclasscode", "mergecode,simplename", null)) {
            String simpleName = taxCode.getString("simplename");
            if (StringUtils.isNotBlank(simpleName) && goodsName.contains(simpleName)) {
                matched.add(taxCode);
            }
        }
        // Sorting by short-name length, longest first, puts the most specific code first. For the
        // goods name "apple juice", a code named "apple juice" comes before one named "juice".
        // List.sort is stable, so equal lengths keep their query order.
        matched.sort((a, b) -> b.getString("simplename").length() - a.getString("simplename").length());
        for (DynamicObject taxCode : matched) {
            GoodsInfo info = new GoodsInfo();
            info.setGoodsCode(taxCode.getString("mergecode"));
            goods.add(info);
        }
        return goods;
    }
}
