/*
 * Tests that saving "demo_bill" refuses any bill whose number contains '0', both from an open form
 * view and from a batch executeOperate call. Each test starts from an empty OrmStore. stored()
 * counts the saved demo_bill rows, and bill() builds an unsaved bill with only billno set. The
 * batch case checks that one bad bill keeps the whole batch from being stored, while bills with a
 * null or empty number pass.
 */
package kd.bos.bizoperation.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.OrmStore;

class BeginOperationTransactionTwoSampleTest {
    /**
     * The view shows this text with the prefix "error: ", while executeOperate returns it
     * unchanged.
     */
    private static final String MSG = "单据编号中含有‘0’时抛异常";

    @BeforeEach
    void clear() {
        OrmStore.clear();
    }

    private static int stored() {
        return OrmStore.query("demo_bill", null, null).size();
    }

    private static DynamicObject bill(String billno) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("demo_bill"));
        bill.set("billno", billno);
        return bill;
    }

    @Test
    void viewSaveRefusesBillNumberWithZero() {
        FormView view = FormHost.open("demo_bill", null);
        view.setValue("billno", "B-10");
        // The failed save leaves a notification and stores nothing; the same view then saves once
        // billno no longer has a '0'.
        assertFalse(view.runOperation("save"));
        assertEquals("error: " + MSG, view.getNotifications().get(0));
        assertEquals(0, stored());
        view.setValue("billno", "B-11");
        assertTrue(view.runOperation("save"));
        assertEquals(1, stored());
    }

    @Test
    void oneBadBillFailsTheBatchAndMissingNumberPasses() {
        // "B-0" is the third of four bills, yet none of the four is stored, not even B-1 or B-2.
        assertEquals(MSG, FormHost.executeOperate("demo_bill", "save", bill("B-1"), bill(null), bill("B-0"), bill("B-2")));
        assertEquals(0, stored());
        // A null number and an empty number both pass the check, so all three bills are stored and
        // the call returns null.
        assertNull(FormHost.executeOperate("demo_bill", "save", bill("B-1"), bill(null), bill("")));
        assertEquals(3, stored());
    }
}
