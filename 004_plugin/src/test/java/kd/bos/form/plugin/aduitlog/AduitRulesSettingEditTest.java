/*
 * Exercises the audit rule setting form through stub form hosting, using an in-memory store that
 * setUp clears and seeds with three form metadata records: a bill, a base form and a dynamic form.
 * modifyfields holds a comma-wrapped list of caption(key) entries. The tests check how choosing a
 * business object fills the field combo and trims a stale selection, how a system property limits
 * text fields, how opening preselects or reloads without marking the record changed, and how save
 * caps the field count. save is also imported by the timeline test.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.OrmStore;

class AduitRulesSettingEditTest {
    private static final String FORM = "bos_aduitrulessetting";
    /**
     * Primary key of the seeded bill metadata, the object most tests choose.
     */
    private Object bill;

    @BeforeEach
    void setUp() {
        OrmStore.clear();
        bill = save("bos_formmeta", "number", "sample_auditbill", "modeltype", "BillFormModel").getPkValue();
        save("bos_formmeta", "number", "bos_user", "modeltype", "BaseFormModel");
        save("bos_formmeta", "number", "bos_portal", "modeltype", "DynamicFormModel");
    }

    /**
     * values alternate property name and value; the saved object is returned so callers can read
     * its primary key.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        OrmStore.save(obj);
        return obj;
    }

    private static List<String> items(FormView view) {
        return ((ComboEdit) view.getControl("modifyfields")).getComboItems().stream()
            .map(i -> i.getCaption() + "=" + i.getValue()).collect(Collectors.toList());
    }

    private static String fields(int n) {
        // Builds n identical entries in the comma-wrapped format, e.g. n = 2 gives ",F(f),F(f),".
        return ",F(f)".repeat(n) + ",";
    }

    @Test
    void choosesObjectPicksFieldsAndSaves() {
        FormView view = FormHost.open(FORM, null);
        view.setValue("bizobj", bill);
        // One header field and one entry field, each written as caption(key) between commas.
        view.setValue("modifyfields", ",单据编号(billno),物料明细.数量(entry.qty),");
        assertTrue(view.runOperation("save"));
        DynamicObject stored = OrmStore.query(FORM, null, null).get(0);
        // The saved record refers to the metadata record, so its number is read through that
        // reference.
        assertEquals("sample_auditbill", stored.getString("bizobj.number"));
        assertEquals(",单据编号(billno),物料明细.数量(entry.qty),", stored.getString("modifyfields"));
    }

    @Test
    void f7OffersOnlyBillAndBaseForms() {
        FormView view = FormHost.open(FORM, null);
        List<Object> offered = ((BasedataEdit) view.getControl("bizobj")).openF7().stream()
            .map(o -> o.get("number")).collect(Collectors.toList());
        // The dynamic form bos_portal is seeded but not offered.
        assertEquals(List.of("sample_auditbill", "bos_user"), offered);
    }

    @Test
    void comboLeavesOutUnmonitorableFieldsAndTrimsSelection() {
        FormView view = FormHost.open(FORM, null);
        // Set before the object, so choosing the object has to filter this existing selection.
        view.setValue("modifyfields", ",单据编号(billno),备注(remark),隐藏字段(hidden),旧字段(gone),单据体.单价(entry2.price),");
        view.setValue("bizobj", bill);
        // Each item's label is the caption and its value is caption(key); remark, hidden and gone
        // are not among the items.
        assertEquals(List.of("单据编号=单据编号(billno)", "单据日期=单据日期(billdate)",
            "物料明细.物料=物料明细.物料(entry.material)", "物料明细.数量=物料明细.数量(entry.qty)",
            "单据体.单价=单据体.单价(entry2.price)"), items(view));
        // Entries not offered are dropped from the value, keeping their order and the comma
        // wrapping.
        assertEquals(",单据编号(billno),单据体.单价(entry2.price),", view.getModel().getValue("modifyfields"));
        assertEquals(Boolean.TRUE, view.getVisible("modifyfields"));
    }

    @Test
    void selectionWithNothingStillOfferedOrClearedObjectIsCleared() {
        FormView view = FormHost.open(FORM, null);
        view.setValue("modifyfields", ",备注(remark),长描述(longdesc),");
        view.setValue("bizobj", bill);
        // When no selected entry is still offered, the value becomes null rather than an empty
        // list.
        assertNull(view.getModel().getValue("modifyfields"));
        view.setValue("modifyfields", ",单据编号(billno),");
        // Clearing the business object clears the field selection as well.
        view.setValue("bizobj", null);
        assertNull(view.getModel().getValue("modifyfields"));
    }

    private static void with(String key, String value, Runnable run) {
        // setProperty returns the previous value; the finally block restores it, or leaves the key
        // cleared when there was none.
        String old = System.setProperty(key, value);
        try {
            run.run();
        } finally {
            System.clearProperty(key);
            if (old != null) {
                System.setProperty(key, old);
            }
        }
    }

    @Test
    void textFieldLimitComesFromSettings() {
        // A limit of 30 still offers billno but not entry.material; lowering it to 29 removes
        // billno too.
        with("aduitlog.monitoring.field.maxlength", "30", () -> {
            // The nodeId parameter preselects the business object when the form opens.
            List<String> items = items(FormHost.open(FORM, Map.of("nodeId", bill)));
            assertTrue(items.contains("单据编号=单据编号(billno)"));
            assertFalse(items.contains("物料明细.物料=物料明细.物料(entry.material)"));
        });
        with("aduitlog.monitoring.field.maxlength", "29", () ->
            assertFalse(items(FormHost.open(FORM, Map.of("nodeId", bill))).contains("单据编号=单据编号(billno)")));
    }

    @Test
    void openingPreselectsOrReloadsWithoutMarkingChanged() {
        FormView view = FormHost.open(FORM, Map.of("nodeId", bill));
        assertEquals("sample_auditbill", ((DynamicObject) view.getModel().getValue("bizobj")).getString("number"));
        // All five fields of the bill are offered after preselection.
        assertEquals(5, items(view).size());
        // Preselecting on open must not mark the new record as changed.
        assertFalse(view.getModel().getDataEntity().getDataEntityState().isBizChanged());

        // Stored with a missing field and with qty lacking its entry prefix; only entry.qty
        // survives reloading.
        Object pk = save(FORM, "bizobj", bill, "modifyfields", ",旧字段(gone),数量(qty),物料明细.数量(entry.qty),").getPkValue();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        parameter.setPkId(pk);
        FormView loaded = FormHost.open(parameter, null);
        assertEquals(",物料明细.数量(entry.qty),", loaded.getModel().getValue("modifyfields"));
        assertFalse(loaded.getModel().getDataEntity().getDataEntityState().isBizChanged());
    }

    @Test
    void moreThanTwentyFieldsAreRefusedUnlessElasticIsOn() {
        FormView view = FormHost.open(FORM, null);
        // Twenty-one entries exceed the limit of 20, so save fails with a tip and nothing is
        // stored.
        view.setValue("modifyfields", fields(21));
        assertFalse(view.runOperation("save"));
        assertEquals(List.of("tip: 监控字段个数不能超过20个。"), view.getNotifications());
        assertTrue(OrmStore.query(FORM, null, null).isEmpty());
        // Exactly twenty entries are accepted.
        view.setValue("modifyfields", fields(20));
        assertTrue(view.runOperation("save"));

        view.setValue("modifyfields", fields(21));
        // With elastic.enable set to true the twenty-field limit is not applied.
        with("elastic.enable", "true", () -> assertTrue(view.runOperation("save")));
        assertEquals(fields(21), OrmStore.query(FORM, null, null).get(0).getString("modifyfields"));
    }
}
