/*
 * Tests the rule action that copies an org value into the delegate fields of the header, entry and
 * sub-entry of "demo_rulebill". Setup stores bos_org rows 100, 200 and 300, opens a bill with two
 * entry rows, and adds sub-entry rows under entry rows 1 and 0, with row 0 selected last. org()
 * reads a delegate and returns its primary key. The tests cover org changes, reopening a saved
 * bill, running one action instance twice, and sub-entry scoping by the current entry row.
 */
package kd.bos.entity.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.OrmStore;

class UpdateOrgDelegateActionTest {
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        OrmStore.clear();
        for (long id : new long[] {100L, 200L, 300L}) {
            DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
            org.set("id", id);
            org.set("number", String.valueOf(id));
            OrmStore.save(org);
        }
        view = FormHost.open("demo_rulebill", null);
        model = view.getModel();
        // Two entry rows let the header test check that every entry row gets a delegate.
        model.batchCreateNewEntryRow("entry", 2);
        model.createNewEntryRow("subentry");
        view.selectRows("entry", 0);
        model.createNewEntryRow("subentry");
    }

    /**
     * Header fields are read with row and parentRow both -1, and entry fields with parentRow -1.
     * The result is the referenced org's key, or null when the field is empty.
     */
    private Object org(String key, int row, int parentRow) {
        DynamicObject org = (DynamicObject) model.getValue(key, row, parentRow);
        return org == null ? null : org.getPkValue();
    }

    @Test
    void headerOrgChangeFillsTheHeaderAndEntryDelegates() {
        view.setValue("org", 100L);
        assertEquals(100L, org("hdelegate", -1, -1));
        assertEquals(100L, org("edelegate", 0, -1));
        assertEquals(100L, org("edelegate", 1, -1));
        // A header org change does not reach the sub-entry delegate.
        assertNull(org("sdelegate", 0, 0));
        assertEquals(3, ((RuleContainer<?>) model.getService(RuleContainer.class)).getMaxTaskCount());
    }

    // A bill saved with its delegates empty or set to 200, then reopened.
    private static FormView reopen(Long delegate) {
        FormView bill = FormHost.open("demo_rulebill", null);
        bill.getModel().createNewEntryRow("entry");
        bill.setValue("org", 100L);
        // Setting the org first fills the delegates, and these two calls then overwrite them, so
        // the saved bill keeps either empty delegates or 200.
        bill.setValue("hdelegate", delegate);
        bill.setValue("edelegate", delegate, 0);
        bill.runOperation("save");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("demo_rulebill");
        p.setPkId(bill.getModel().getDataEntity().getPkValue());
        return FormHost.open(p, null);
    }

    @Test
    void openingFillsOnlyEmptyDelegatesAndAnOrgChangeOverridesThem() {
        // With empty delegates saved, opening the bill fills both from org 100.
        model = reopen(null).getModel();
        assertEquals(List.of(100L, 100L), List.of(org("hdelegate", -1, -1), org("edelegate", 0, -1)));
        view = reopen(200L);
        model = view.getModel();
        assertEquals(List.of(200L, 200L), List.of(org("hdelegate", -1, -1), org("edelegate", 0, -1)));
        // Delegates kept as 200 on open are still replaced when the org itself changes.
        view.setValue("org", 300L);
        assertEquals(List.of(300L, 300L), List.of(org("hdelegate", -1, -1), org("edelegate", 0, -1)));
    }

    // The rule engine may run one instance again: after a field change, a load fills empty delegates only.
    @Test
    void anInstanceRunAgainAfterAFieldChangeKeepsExistingDelegates() {
        view.setValue("org", 100L);
        UpdateOrgDelegateAction action = new UpdateOrgDelegateAction();
        action.setParameter(Map.of("orgField", "org"));
        List<RowDataEntity> header = List.of(new RowDataEntity(0, model.getDataEntity()));
        // The FieldChanged run sets the delegates from org. The same instance, run again with
        // Initialized after hdelegate is changed to 200, must fill only empty delegates, so 200
        // stays.
        action.execute(new FormRuleExecuteContext(view, header, RaiseEventType.FieldChanged));
        view.setValue("hdelegate", 200L);
        action.execute(new FormRuleExecuteContext(view, header, RaiseEventType.Initialized));
        assertEquals(200L, org("hdelegate", -1, -1));
    }

    @Test
    void subEntrySourceOnlyFillsRowsUnderTheCurrentEntryRow() {
        // Entry row 0 is current, so a change under entry row 1 leaves that row's delegate empty
        // while the same change under row 0 fills it; selecting row 1 then lets its sub-entry be
        // filled.
        view.setValue("sorg", 100L, 0, 1);
        assertNull(org("sdelegate", 0, 1));
        view.setValue("sorg", 100L, 0, 0);
        assertEquals(100L, org("sdelegate", 0, 0));
        view.selectRows("entry", 1);
        view.setValue("sorg", 300L, 0, 1);
        assertEquals(300L, org("sdelegate", 0, 1));
    }
}
