/*
 * Serializable holder for one condition of a verification query: a property name, a value of any
 * type, left and right bracket strings, a logic string and a cp string, each set and read only
 * through plain accessors that do no checking or conversion.
 */
package kd.imc.sim.formplugin.match.dto;

import java.io.Serializable;

/**
 * 查验用filter
 *
 * */
public class VerifyQFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;

    private String cp;

    /**
     * Declared as Object, so the caller may store a value of any type, including null, and must
     * cast it back on reading.
     */
    private Object value;

    private String leftBracket;

    private String rightBracket;

    private String logic;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
