// Stand-in for the Kingdee Cosmic platform (kd.bos): an operation of a form (save, submit ...) by its key, in memory, members this app calls only.
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
