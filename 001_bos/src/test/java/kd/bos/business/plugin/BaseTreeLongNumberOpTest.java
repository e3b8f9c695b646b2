/*
 * Tests how saving "demo_tree" nodes derives longnumber, fullname and level from the chain of
 * parents, checked against the rows in OrmStore. The @BeforeEach step builds the chain Root(01) >
 * Asia(001) > China(01) > Beijing(1) by saving each node through a form view. node() opens a new
 * view, while edit() reopens a saved node by primary key, applies key/value pairs and saves.
 * stored() joins the three derived fields so that each assertion checks them together. The tests
 * cover view saves, batch submit with the parent in the same batch, renumbering, renaming, moves,
 * choosing a descendant as parent, and other operations.
 */
package kd.bos.business.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.OrmStore;

class BaseTreeLongNumberOpTest {
    private Object root;
    private Object asia;
    private Object china;
    private Object beijing;

    @BeforeEach
    void tree() {
        OrmStore.clear();
        root = node(null, "01", "Root");
        asia = node(root, "001", "Asia");
        china = node(asia, "01", "China");
        beijing = node(china, "1", "Beijing");
    }

    private static Object node(Object parent, String number, String name) {
        FormView v = FormHost.open("demo_tree", null);
        v.setValue("number", number);
        v.setValue("name", name);
        // A root node gets level 1 explicitly; a child gets its parent's primary key instead, and
        // its level is derived from the parent (Asia under Root gives 2).
        v.setValue(parent == null ? "level" : "parent", parent == null ? 1 : parent);
        v.runOperation("save");
        return v.getModel().getDataEntity().getPkValue();
    }

    /**
     * keyValues alternates key and value, so {"number", "002"} sets number to 002; an odd count
     * makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static FormView edit(Object pk, Object... keyValues) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("demo_tree");
        p.setPkId(pk);
        FormView v = FormHost.open(p, null);
        for (int i = 0; i < keyValues.length; i += 2) {
            v.setValue((String) keyValues[i], keyValues[i + 1]);
        }
        v.runOperation("save");
        return v;
    }

    private static String stored(Object pk) {
        DynamicObject n = OrmStore.load("demo_tree", pk);
        return n.get("longnumber") + " " + n.get("fullname") + " " + n.get("level");
    }

    private static DynamicObject create(String number, String name, Object parent) {
        DynamicObject n = new DynamicObject(EntityMetadataCache.getDataEntityType("demo_tree"));
        n.set("number", number);
        n.set("name", name);
        n.set("parent", parent);
        return n;
    }

    @Test
    void viewSaveBuildsLongNumbersDownTheTree() {
        assertEquals("01 Root 1", stored(root));
        assertEquals("01.001 Root.Asia 2", stored(asia));
        assertEquals("01.001.01 Root.Asia.China 3", stored(china));
        assertEquals("01.001.01.1 Root.Asia.China.Beijing 4", stored(beijing));
    }

    @Test
    void parentInTheSameBatchIsFound() {
        DynamicObject europe = create("002", "Europe", OrmStore.load("demo_tree", root));
        // Europe gets its id before anything is saved, so ref can point France at it while neither
        // row exists; the operation must find the parent inside the batch.
        europe.set("id", DB.genGlobalLongId());
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType("demo_tree"));
        ref.set("id", europe.getPkValue());
        DynamicObject france = create("33", "France", ref);
        assertNull(FormHost.executeOperate("demo_tree", "submit", europe, france));
        assertEquals("01.002 Root.Europe 2", stored(europe.getPkValue()));
        assertEquals("01.002.33 Root.Europe.France 3", stored(france.getPkValue()));
    }

    @Test
    void renumberAndRenameRebuildAllDescendantsOnly() {
        // Africa's longnumber "01.0011" begins with Asia's "01.001", so its unchanged value after
        // the edits shows that only true descendants are rebuilt, not rows that merely share the
        // prefix.
        Object sibling = node(root, "0011", "Africa");
        edit(asia, "number", "002");
        assertEquals("01.002 Root.Asia 2", stored(asia));
        assertEquals("01.002.01 Root.Asia.China 3", stored(china));
        assertEquals("01.002.01.1 Root.Asia.China.Beijing 4", stored(beijing));
        // A rename changes only the fullname segment, and the change reaches the grandchild
        // Beijing.
        edit(asia, "name", "East");
        assertEquals("01.002.01.1 Root.East.China.Beijing 4", stored(beijing));
        assertEquals("01.0011 Root.Africa 2", stored(sibling));
    }

    @Test
    void moveUnderAnotherParentOrToTheRootRebuildsDescendants() {
        Object other = node(null, "02", "Other");
        edit(asia, "parent", other);
        assertEquals("02.001 Other.Asia 2", stored(asia));
        assertEquals("02.001.01 Other.Asia.China 3", stored(china));
        assertEquals("02.001.01.1 Other.Asia.China.Beijing 4", stored(beijing));
        // Like a root built in node(), a node moved to the top also needs level 1; the subtree
        // then starts at "001" with depths 1 to 3.
        edit(asia, "parent", null, "level", 1);
        assertEquals("001 Asia 1", stored(asia));
        assertEquals("001.01 Asia.China 2", stored(china));
        assertEquals("001.01.1 Asia.China.Beijing 3", stored(beijing));
        // Moving back under Other after being a root brings China and Beijing back to depths 3 and
        // 4.
        edit(asia, "parent", other);
        assertEquals("02.001.01 Other.Asia.China 3", stored(china));
        assertEquals("02.001.01.1 Other.Asia.China.Beijing 4", stored(beijing));
    }

    @Test
    void descendantAsParentFailsBeforeAnythingIsWritten() {
        // Beijing is a descendant of Asia, so the save fails; the stored rows show that neither
        // the new number 009 nor the new parent was written.
        FormView v = edit(asia, "number", "009", "parent", beijing);
        assertEquals("error: 不能选择下级节点作为上级！", v.getNotifications().get(0));
        assertEquals("01.001 Root.Asia 2", stored(asia));
        assertEquals("01.001.01 Root.Asia.China 3", stored(china));
    }

    @Test
    void otherOperationsLeaveDataAloneAndPreparePropertysAddsItsKeys() {
        DynamicObject node = OrmStore.load("demo_tree", asia);
        node.set("number", "009");
        node.set("parent", null);
        // Audit does not rebuild: the in-memory number and parent changes leave longnumber at
        // "01.001", and China's stored row is untouched.
        assertNull(FormHost.executeOperate("demo_tree", "audit", node));
        assertEquals("01.001", node.get("longnumber"));
        assertEquals("01.001.01 Root.Asia.China 3", stored(china));
        PreparePropertysEventArgs e = new PreparePropertysEventArgs();
        new BaseTreeLongNumberOp().onPreparePropertys(e);
        // The operation asks for these four keys, in this order, on top of the fields the
        // operation already loads.
        assertEquals(Arrays.asList("level", "parent_id", "longnumber", "fullname"), e.getFieldKeys());
    }
}
