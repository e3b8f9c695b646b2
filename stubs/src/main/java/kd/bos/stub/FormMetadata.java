// Stand-in for the platform: a form's metadata, read from forms/<formId>.json on the class path.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemOrg;

public final class FormMetadata {
    private static final Map<String, FormMetadata> CACHE = new ConcurrentHashMap<>();

    private final JSONObject json;
    private final MainEntityType entityType;

    private FormMetadata(JSONObject json) {
        this.json = json;
        String entity = json.getString("entity") == null ? json.getString("formId") : json.getString("entity");
        String caption = json.getString("caption");
        entityType = json.containsKey("numberProperty")
            ? new BasedataEntityType(entity, caption, json.getString("numberProperty"))
            : new MainEntityType(entity, caption);
        fill(entityType, json);
    }

    public static boolean exists(String formId) {
        return CACHE.containsKey(formId) || FormMetadata.class.getResource("/forms/" + formId + ".json") != null;
    }

    public static FormMetadata get(String formId) {
        return CACHE.computeIfAbsent(formId, id -> {
            try (InputStream in = FormMetadata.class.getResourceAsStream("/forms/" + id + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for form " + id);
                }
                return new FormMetadata(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public String getFormId() {
        return json.getString("formId");
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public JSONArray getArray(String key) {
        JSONArray a = json.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    public JSONObject getOperation(String key) {
        for (Object o : getArray("operations")) {
            if (key.equals(((JSONObject) o).getString("key"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        type.setAlias(json.getString("alias"));
        DynamicProperty id = new DynamicProperty();
        id.init("id", "ID", null, 0, false);
        type.addProperty(id);
        for (Object o : json.getJSONArray("fields") == null ? new JSONArray() : json.getJSONArray("fields")) {
            type.addProperty(createField((JSONObject) o));
        }
        for (Object o : json.getJSONArray("entries") == null ? new JSONArray() : json.getJSONArray("entries")) {
            JSONObject e = (JSONObject) o;
            EntryType entry;
            if ("link".equals(e.getString("type"))) {
                entry = new LinkEntryType(e.getString("key"), e.getString("name"));
            } else if (type instanceof EntryType) {
                entry = new SubEntryType(e.getString("key"), e.getString("name"));
            } else {
                entry = new EntryType(e.getString("key"), e.getString("name"));
            }
            entry.setParent(type);
            fill(entry, e);
            type.addProperty(new DynamicCollectionProperty(entry));
        }
    }

    private static FieldProp createField(JSONObject f) {
        String type = f.getString("type") == null ? "text" : f.getString("type");
        FieldProp p;
        switch (type) {
            case "text":
            case "largetext":
                p = "text".equals(type) ? new TextProp() : new LargeTextProp();
                ((TextProp) p).setMaxLenth(f.getIntValue("maxLength") == 0 ? 100 : f.getIntValue("maxLength"));
                break;
            case "date":
            case "datetime":
                p = new DateTimeProp();
                break;
            case "time":
                p = new TimeProp();
                break;
            case "picture":
                p = new PictureProp();
                break;
            case "attachment":
                p = new AttachmentProp();
                break;
            case "basedata":
            case "parent":
            case "org":
                p = "org".equals(type) ? new OrgProp() : "parent".equals(type) ? new ParentBasedataProp() : new BasedataProp();
                ((BasedataProp) p).setBaseEntityId(f.getString("baseEntity"));
                if (p instanceof ParentBasedataProp && f.containsKey("dlm")) {
                    ((ParentBasedataProp) p).setLongNumberDLM(f.getString("dlm"));
                }
                if (p instanceof OrgProp) {
                    for (Object r : f.getJSONArray("orgRelation") == null ? new JSONArray() : f.getJSONArray("orgRelation")) {
                        ((OrgProp) p).getOrgRelation().add(new OrgRelationItem(new OrgRelationItemOrg((String) r)));
                    }
                }
                break;
            default:
                p = new FieldProp();
        }
        p.init(f.getString("key"), f.getString("name"), f.getString("alias"), f.getIntValue("privacyType"),
            f.getBooleanValue("encrypt"));
        p.setType(type);
        p.setMustInput(f.getBooleanValue("mustInput"));
        p.setMustInputCondition(f.getString("mustInputCondition"));
        return p;
    }
}
