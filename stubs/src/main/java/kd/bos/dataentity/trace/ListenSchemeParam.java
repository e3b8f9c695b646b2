// Stand-in for the platform: the parameter (JSON text) a listen scheme hands its listener.
package kd.bos.dataentity.trace;

public class ListenSchemeParam {
    private final String param;

    public ListenSchemeParam(String param) {
        this.param = param;
    }

    public String getParam() {
        return param;
    }
}
