// Stand-in for the platform: a picture property.
package kd.bos.mservice.svc.picture;

public interface IPictureProp {
}
