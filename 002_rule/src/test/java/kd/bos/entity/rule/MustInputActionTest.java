/*
 * Tests the set-must-input and set-not-must-input rule actions on "demo_rulebill" through an open
 * form view that has one entry row. Changing "cond" or "relax" fires rules that switch the
 * mustInput flag of field edits and set fireEvtUp on the fields their conditions depend on, while
 * view notifications collect the tips. The last test calls both actions directly with a plain
 * BRExecuteContext and checks that the edits stay unchanged.
 */
package kd.bos.entity.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.OrmStore;

class MustInputActionTest {
    private FormView view;

    @BeforeEach
    void open() {
        OrmStore.clear();
        view = FormHost.open("demo_rulebill", null);
        // Entry row 0 must exist so that a later test can set the entry field qty in that row.
        view.getModel().createNewEntryRow("entry");
    }

    private FieldEdit edit(String key) {
        return view.getControl(key);
    }

    @Test
    void setMustInputMakesTheFieldMustInputAndItsDependencyFireUp() {
        view.setValue("cond", "A");
        assertTrue(edit("remark").isMustInput());
        assertTrue(edit("cond").isFireEvtUp());
        assertEquals(List.of(), view.getNotifications());
    }

    @Test
    void editsStartWithTheMetadataFlagAndSetNotMustInputClearsIt() {
        assertTrue(edit("qty").isMustInput() && edit("remark").isMustInput());
        assertFalse(edit("cond").isMustInput());
        view.setValue("relax", true);
        assertFalse(edit("remark").isMustInput());
    }

    @Test
    void rangeFoundByItsStartKeyInNestedContainersAndItsEndPropertyCopiesTheStart() {
        FieldProp end = (FieldProp) view.getModel().getProperty("enddate");
        // The end property's own flag and condition are cleared first, so the values asserted
        // below can only come from the range's start field.
        end.setMustInput(false);
        end.setMustInputCondition(null);
        view.setValue("cond", "A");
        assertTrue(edit("daterange").isMustInput());
        assertTrue(end.isMustInput());
        // The end property receives the start's condition text as well as its flag.
        assertEquals("cond <> ''", end.getMustInputCondition());
    }

    @Test
    void entryDependencyLeavesTheControlAndShowsATip() {
        view.setValue("relax", true);
        // qty is an entry field, so the rule it triggers depends on a field outside the header.
        view.setValue("qty", 3, 0);
        assertFalse(edit("remark").isMustInput());
        // The rule does not change remark's edit, shows exactly this one tip, and still marks qty
        // to fire events up.
        assertEquals(List.of("tip: 字段remark的必录条件表达式仅支持单据头字段，请移除非单据头字段。"), view.getNotifications());
        assertTrue(edit("qty").isFireEvtUp());
    }

    @Test
    void blankPropertyNameStillFiresUpAndANonFormContextDoesNothing() {
        view.setValue("relax", true);
        // A rule without a property name still sets fireEvtUp on its dependency and adds no tip.
        assertTrue(edit("relax").isFireEvtUp());
        assertEquals(List.of(), view.getNotifications());
        for (MustInputAction action : List.of(new SetMustInputAction(), new SetNotMustInputAction())) {
            action.setParameter(Map.of("propertyname", "qty", "dependencyFields", Set.of("remark")));
            // A BRExecuteContext built from the model alone is not a form rule context, so neither
            // action changes qty's mustInput flag or remark's fireEvtUp.
            action.execute(new BRExecuteContext(view.getModel(), List.of(), RaiseEventType.FieldChanged));
        }
        assertTrue(edit("qty").isMustInput());
        assertFalse(edit("remark").isFireEvtUp());
    }
}
