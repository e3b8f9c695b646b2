package kd.bos.entity.trace.listener;

/**
 * A listener that can tell whether a parameter (JSON text) is one it can use.
 */
public interface IListenerParamCheck {

    boolean checkListenerParamValid(String param);
}
