// Stand-in for the platform: an attachment field.
package kd.bos.entity.property;

import kd.bos.mservice.svc.attach.IAttachmentProp;

public class AttachmentProp extends FieldProp implements IAttachmentProp {
}
