// Stand-in for the platform: a picture field.
package kd.bos.entity.property;

import kd.bos.mservice.svc.picture.IPictureProp;

public class PictureProp extends FieldProp implements IPictureProp {
}
