// Stand-in for the platform: an attachment property.
package kd.bos.mservice.svc.attach;

public interface IAttachmentProp {
}
