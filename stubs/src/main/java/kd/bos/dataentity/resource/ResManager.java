// Stand-in for the platform: resource texts; the text given is the text shown.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String id, String project, Object... args) {
        return text;
    }
}
