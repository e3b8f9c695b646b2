// Stand-in for the platform: the new-entry-row operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    public NewEntry(String operateKey, String type) {
        super(operateKey, type);
    }
}
