/*
 * Routes field changes on the declaration bill edit form to DeclarationFormControl by field name,
 * passing the old and new values and, for entry fields, the row index. A page-cache flag keyed
 * with the page id switches the whole handler off, so values written back by the control do not
 * cascade into further recalculation.
 */
package kd.imc.sim.formplugin.bill.delclarationbill;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 报关单（sim_declaration_bill）编辑：字段变化时由 DeclarationFormControl 重算开票单价、金额、汇率与运保杂费；
 * 控件回写旧值时以 not_property_change+pageId 屏蔽联动
 */
public class DeclarationBillFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The flag key includes the page id, so suppression on one open page does not affect
        // another page of the same form.
        if (getPageCache().get("not_property_change" + getView().getPageId()) != null) {
            return;
        }
        String key = e.getProperty().getName();
        // Only the first change in the set is handled. A change that spans several rows
        // recalculates only the first one.
        ChangeData change = e.getChangeSet()[0];
        Object value = change.getNewValue();
        Object oldValue = change.getOldValue();
        // The row index is used only by the entry-level price and amount handlers; header fields
        // ignore it.
        int row = change.getRowIndex();
        switch (key) {
            case "issuerule":
                DeclarationFormControl.editIssueRule(this, key, value, oldValue);
                break;
            case "issueway":
                // A change of issue way recalculates every row's issue amount, not a single row.
                DeclarationFormControl.calculateAllIssueAmount(this);
                break;
            case "issueprice":
                DeclarationFormControl.editIssuePrice(this, oldValue, value, row);
                break;
            case "issueamount":
                DeclarationFormControl.editIssueAmount(this, oldValue, value, row);
                break;
            case "issuedolaramount":
                DeclarationFormControl.editIssueAmountByDollar(this, oldValue, value, row);
                break;
            case "dealexchangerate":
                // The casts assume BigDecimal values, and a cleared rate field arrives as null.
                DeclarationFormControl.editDealExchangeRate(this, key, (BigDecimal) value, oldValue);
                break;
            case "dollarexchangerate":
                DeclarationFormControl.editDollarExchangeRate(this, oldValue, value);
                break;
            case "feeexchangerate":
                DeclarationFormControl.editFeeExchangeRate(this, oldValue, value);
                break;
            case "insurexchangerate":
                DeclarationFormControl.editInsurExchangeRate(this, oldValue, value);
                break;
            case "otherexchangerate":
                DeclarationFormControl.editOtherExchangeRate(this, oldValue, value);
                break;
            case "feeamount":
                DeclarationFormControl.editFeeAmount(this, oldValue, value);
                break;
            case "insurlocalamount":
                DeclarationFormControl.editInsurAmount(this, oldValue, value);
                break;
            case "otherlocalamount":
                DeclarationFormControl.editOtherAmount(this, oldValue, value);
                break;
            case "feerate":
                DeclarationFormControl.editFeeRate(this, (BigDecimal) value, oldValue);
                break;
            case "insurrate":
                DeclarationFormControl.editInsurRate(this, (BigDecimal) value, oldValue);
                break;
            case "otherrate":
                DeclarationFormControl.editOtherRate(this, (BigDecimal) value, oldValue);
                break;
            default:
                break;
        }
    }
}
