// Stand-in for the platform: the actions a view sends to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);
}
