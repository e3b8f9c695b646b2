// Stand-in for the platform: the parameters a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String parentFormId;
    private String parentPageId;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getPageId() {
        return pageId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    @Override
    public String toString() {
        return formId + (caption == null ? "" : " \"" + caption + "\"") + " " + openStyle + " " + customParams;
    }

    public static class OpenStyle {
        private ShowType showType;
        private String targetKey;
        private StyleCss inlineStyleCss;

        public ShowType getShowType() {
            return showType;
        }

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }

        public void setTargetKey(String targetKey) {
            this.targetKey = targetKey;
        }

        public void setInlineStyleCss(StyleCss inlineStyleCss) {
            this.inlineStyleCss = inlineStyleCss;
        }

        @Override
        public String toString() {
            return showType + (targetKey == null ? "" : "@" + targetKey)
                + (inlineStyleCss == null ? "" : " " + inlineStyleCss.getWidth() + "x" + inlineStyleCss.getHeight());
        }
    }
}
