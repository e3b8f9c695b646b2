// Stand-in for the platform: a form operation.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
