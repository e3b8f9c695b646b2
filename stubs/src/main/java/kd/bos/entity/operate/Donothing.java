// Stand-in for the platform: an operation that does nothing by itself.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, String type) {
        super(operateKey, type);
    }
}
