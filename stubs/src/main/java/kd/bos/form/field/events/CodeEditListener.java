// Stand-in for the platform: a listener of a code editor's hints.
package kd.bos.form.field.events;

import java.util.Map;

public interface CodeEditListener {
    void getHints(Map<String, Object> word);

    void customHints(Map<String, Object> word);
}
