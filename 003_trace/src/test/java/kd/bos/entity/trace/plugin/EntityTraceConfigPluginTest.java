/*
 * Drives the entity trace configuration form through stub form hosting and an in-memory store,
 * which each test clears first. open passes the realtime flag as a form parameter; rows reads the
 * scheme entry grid; click selects a row, clicks the parameter button and returns the show
 * parameter of the last child form, or null when none was shown. The tests cover saving a
 * parameter returned from a scheme's setting form, merging stored rows into the scheme list by id,
 * and a scheme that needs no setting form.
 */
package kd.bos.entity.trace.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.*;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.*;

class EntityTraceConfigPluginTest {
    @BeforeEach
    void clear() {
        OrmStore.clear();
    }

    private static FormView open(String realtime) {
        Map<String, Object> params = new HashMap<>();
        params.put("realtime", realtime);
        return FormHost.open("bos_entitytraceconfig", params);
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("schemeentry");
    }

    private static FormShowParameter click(FormView view, int row) {
        view.selectRows("schemeentry", row);
        view.click("schemeparam");
        // getShownForms is checked first so that getLastShownForm is not asked for a form when
        // none was opened.
        return view.getShownForms().isEmpty() ? null : view.getLastShownForm().getFormShowParameter();
    }

    @Test
    void paramFromTheSettingFormIsSavedAndShownOnReopening() {
        FormView view = open("true");
        // Row 4's setting form opens modally and receives a null schemeparam because the row has
        // none yet.
        assertEquals("bos_entryrowchangeparam Modal {schemeparam=null}", click(view, 4).toString());
        // Closing the child with "{}" writes that text into row 4's schemeparam, which the
        // reopened form shows below.
        view.getLastShownForm().closeWith("{}");
        view.setValue("schemeenable", true, 4);
        assertTrue(view.runOperation("save"));
        FormView again = open("true");
        assertEquals(true, again.getModel().getValue("realtime"));
        assertTrue(rows(again).get(4).getBoolean("schemeenable"));
        assertEquals("{}", click(again, 4).getCustomParam("schemeparam"));
        // Opening with realtime "false" shows row 4's parameter as null, unlike the realtime
        // "true" form.
        assertNull(rows(open("false")).get(4).getString("schemeparam"));
    }

    @Test
    void storedRowsKeepFlagAndParamByIdWhileNamesComeFromTheScheme() {
        DynamicObject config = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entitytraceconfig"));
        config.set("realtime", false);
        DynamicObjectCollection stored = config.getDynamicObjectCollection("schemeentry");
        // A stored row whose schemeid names no scheme; the grid still ends up with exactly seven
        // rows.
        stored.addNew().set("schemeid", "Gone");
        DynamicObject row = stored.addNew();
        row.set("schemeid", "KDErrorListener");
        // The stored name "old" is replaced by the scheme's own name on display, while the stored
        // flag and parameter are kept.
        row.set("schemename", "old");
        row.set("schemeenable", false);
        row.set("schemeparam", "p");
        OrmStore.save(config);
        // A null or blank realtime parameter falls back to the stored config, whose realtime is
        // false.
        for (String blank : new String[] {null, " "}) {
            FormView view = open(blank);
            assertEquals(false, view.getModel().getValue("realtime"));
            DynamicObjectCollection rows = rows(view);
            assertEquals(7, rows.size());
            assertEquals(List.of("KDErrorListener", "异常监听", false, "p"), List.of(rows.get(3).getString("schemeid"),
                rows.get(3).getString("schemename"), rows.get(3).getBoolean("schemeenable"), rows.get(3).getString("schemeparam")));
            // Rows with no stored data take their defaults: row 0 enabled, row 1 not.
            assertTrue(rows.get(0).getBoolean("schemeenable") && !rows.get(1).getBoolean("schemeenable"));
        }
    }

    @Test
    void schemeWithoutSettingFormTipsAndClosingWithNothingKeepsTheParam() {
        FormView view = open("true");
        // Row 3's scheme has no setting form, so no child form opens and a tip is shown instead.
        assertNull(click(view, 3));
        assertEquals(List.of("tip: 本方案不需要配置参数。"), view.getNotifications());
        view.setValue("schemeparam", "{\"timeout\":5}", 6);
        assertEquals("bos_callpluginauditparam", click(view, 6).getFormId());
        // Closing with null leaves the parameter already typed into row 6 unchanged.
        view.getLastShownForm().closeWith(null);
        assertEquals("{\"timeout\":5}", view.getModel().getValue("schemeparam", 6));
    }
}
