/*
 * Tests the portal upgrade guide and its two upgrade forms against the "sys" database route and
 * the in-memory ORM and log stubs. setUp empties seven privacy tables and the ORM store, then
 * seeds one tagged entity with one desensitize entry and one user. Guide tests add rows by raw SQL
 * and ask ShowUpgradeGuidePlugin which form, if any, the portal should show. Form tests open a
 * form under a portal view, fill the four FIELDS, and click agree. They then check the parent's
 * notifications, the task and protocol tables, and the log entries written since setUp.
 */
package kd.bos.privacy.plugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.portal.model.PortalFormShowInfo;
import kd.bos.stub.AppLogStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.OrmStore;

class PrivacyUpgradeTest {
    private static final DBRoute SYS = DBRoute.of("sys");
    /**
     * Field keys the upgrade forms require; fill pairs them by index with its own value array, so
     * the two orders must stay aligned.
     */
    private static final String[] FIELDS = {"notifier", "msgchannels", "starttime", "algorithm"};
    /**
     * Fixed start time, so assertSucceeded can match fstarttime against a Timestamp with the same
     * milliseconds.
     */
    private final Date start = new Date(1700000000000L);
    private Object userPk;
    /**
     * AppLogStore.LOGS is shared and never cleared here, so logs() counts only entries past this
     * index.
     */
    private int logMark;

    @BeforeEach
    void setUp() {
        OrmStore.clear();
        logMark = AppLogStore.LOGS.size();
        for (String t : new String[] {"t_privacy_data_tag_tpl", "t_privacy_data_field_tpl", "t_privacy_desen_tpl",
            "t_privacy_encrypt_tpl", "t_privacy_upgrade_history", "t_privacy_upgradeprotocol", "t_privacy_upgrade_task"}) {
            DB.execute(SYS, "delete from " + t);
        }
        // User 1 is the user who gets the agreement or auto-upgrade form; tests that switch users
        // rely on tearDown to restore user 1.
        RequestContext.get().setCurrUserId(1);
        // hr_person is a type-1 tagged entity with a desensitize entry not yet upgraded.
        sql("insert into t_privacy_data_tag_tpl values (?,?)", 1L, "1");
        sql("insert into t_privacy_data_field_tpl values (?,?)", 1L, "hr_person");
        sql("insert into t_privacy_desen_tpl values (?,?)", 11L, "hr_person");
        // The guide also needs form metadata numbered hr_person in the ORM store; one test clears
        // the store to remove it.
        DynamicObject meta = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_formmeta"));
        meta.set("number", "hr_person");
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("number", "u001");
        OrmStore.save(meta, user);
        // This key is the notifier that fill writes and that assertSucceeded looks up in
        // fnotifier.
        userPk = user.getPkValue();
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setCurrUserId(1);
        // Clearing the property keeps a disabled guide from leaking into the next test.
        System.clearProperty("privacy.upgrade.enable");
    }

    @Test
    void guideNamesTheFormByRoleAndAgreement() {
        // Without a signed protocol, user 1 gets the agreement form; once a protocol with status
        // "1" exists, the same user gets the auto-upgrade form.
        assertShows("privacy_upgradeagreement");
        sql("insert into t_privacy_upgradeprotocol(fid,fstatus) values (?,?)", 1L, "1");
        assertShows("privacy_autoupgrade");
        RequestContext.get().setCurrUserId(2);
        assertShows("privacy_upgradetips");
        RequestContext.get().setCurrUserId(3);
        assertHidden();
    }

    @Test
    void guideIsNullWhenDisabledOrNoTaggedEntityExists() {
        // Three separate routes to null: the property set to "false", no tag row of type "1", and
        // no metadata for the tagged entity.
        System.setProperty("privacy.upgrade.enable", "false");
        assertNull(guide());
        System.clearProperty("privacy.upgrade.enable");
        sql("update t_privacy_data_tag_tpl set ftype = ?", "2");
        assertNull(guide());
        sql("update t_privacy_data_tag_tpl set ftype = ?", "1");
        OrmStore.clear();
        assertNull(guide());
    }

    @Test
    void guideHiddenWhenEveryEntryUpgradedOrTaskWaits() {
        // Neither row has "1" in both status columns, so desensitize entry 11 still counts as
        // pending.
        sql("insert into t_privacy_upgrade_history values (?,?,?)", 11L, "0", "1");
        sql("insert into t_privacy_upgrade_history values (?,?,?)", 11L, "1", "2");
        assertShows("privacy_upgradeagreement");
        sql("insert into t_privacy_upgrade_history values (?,?,?)", 11L, "1", "1");
        assertHidden();
        // Entry 13 belongs to another entity and is never needed; for encrypt entry 12 a ("1","1")
        // row alone keeps the guide shown, while adding a ("1","2") row hides it.
        sql("insert into t_privacy_encrypt_tpl values (?,?)", 12L, "hr_person");
        sql("insert into t_privacy_encrypt_tpl values (?,?)", 13L, "other_entity");
        sql("insert into t_privacy_upgrade_history values (?,?,?)", 12L, "1", "1");
        assertShows("privacy_upgradeagreement");
        sql("insert into t_privacy_upgrade_history values (?,?,?)", 12L, "1", "2");
        assertHidden();
        // With entry 12 pending again, a task in status "1" leaves the guide shown, and a task in
        // status "0" hides it.
        sql("delete from t_privacy_upgrade_history where ftplentryrowid = ?", 12L);
        sql("insert into t_privacy_upgrade_task(fid,fstatus) values (?,?)", 1L, "1");
        assertShows("privacy_upgradeagreement");
        sql("insert into t_privacy_upgrade_task(fid,fstatus) values (?,?)", 2L, "0");
        assertHidden();
    }

    @Test
    void agreementStoresProtocolOnceAndSchedulesTheTask() {
        FormView form = open("privacy_upgradeagreement");
        assertTrue(((Html) form.getControl("html")).getConent().contains("数据安全法"));
        fill(form, null);
        form.click("agree");
        assertSucceeded(form, 1);
        assertEquals(1, count("select count(*) from t_privacy_upgradeprotocol where fstatus = '1' and fuserid = 1"));
        // The fdata column holds the signature as JSON; the stored protocol text must keep the law
        // text but lose its "<p>" markup.
        JSONObject data = JSON.parseObject(DB.query(SYS, "select fdata from t_privacy_upgradeprotocol",
            rs -> rs.next() ? rs.getString(1) : null));
        assertEquals("1001", data.getString("accountId"));
        assertEquals("tenant_demo", data.getString("tenantId"));
        assertEquals("1.0", data.getString("ver"));
        assertEquals(1L, data.getLongValue("userId"));
        assertEquals("1", data.getString("status"));
        // Only the year prefix is checked, taken from the current date.
        assertTrue(data.getString("signatureDate").startsWith(String.format("%tY-", new Date())));
        assertFalse(data.getString("comments").isEmpty());
        assertTrue(data.getString("protocol").contains("数据安全法") && !data.getString("protocol").contains("<p>"));
        assertEquals(1, logs());
        assertHidden();

        // A second agree schedules a second task but adds no protocol row and writes no log entry.
        FormView again = open("privacy_upgradeagreement");
        fill(again, null);
        again.click("agree");
        assertSucceeded(again, 2);
        assertEquals(1, count("select count(*) from t_privacy_upgradeprotocol"));
        assertEquals(1, logs());
    }

    @Test
    void autoUpgradeSchedulesTheTaskWithoutAgreement() {
        FormView form = open("privacy_autoupgrade");
        fill(form, null);
        form.click("agree");
        assertSucceeded(form, 1);
        assertEquals(0, count("select count(*) from t_privacy_upgradeprotocol"));
    }

    @Test
    void agreeWithAnyFieldEmptyShowsTipAndDoesNothing() {
        // Each form is tried once per missing field, eight runs, each on a fresh form.
        for (String formId : new String[] {"privacy_upgradeagreement", "privacy_autoupgrade"}) {
            for (String missing : FIELDS) {
                FormView form = open(formId);
                fill(form, missing);
                form.click("agree");
                // A blocked click leaves a "tip: " notice on the form itself, keeps the form open
                // and sends nothing to the portal.
                assertTrue(form.getNotifications().get(0).startsWith("tip: "), formId + " " + missing);
                assertFalse(form.isClosed());
                assertTrue(((FormView) form.getParentView()).getNotifications().isEmpty());
            }
        }
        assertEquals(0, count("select count(*) from t_privacy_upgradeprotocol"));
        assertEquals(0, count("select count(*) from t_privacy_upgrade_task"));
        assertEquals(0, logs());
    }

    /**
     * Checks that the form closed, that its parent has exactly one "success: " notice, and that
     * exactly tasks rows in status "0" carry the values fill wrote.
     */
    private void assertSucceeded(FormView form, int tasks) {
        assertTrue(form.isClosed());
        List<String> shown = ((FormView) form.getParentView()).getNotifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).startsWith("success: "));
        assertEquals(tasks, count("select count(*) from t_privacy_upgrade_task where fstatus = '0' and fnotifier = ?"
            + " and fmsgchannels = ',email,' and falgorithm = 'SM4' and fstarttime = ?", userPk, new Timestamp(start.getTime())));
    }

    /**
     * Forms are opened from a portal home view, so the success notice lands on a parent that can
     * be inspected.
     */
    private FormView open(String formId) {
        FormView portal = FormHost.open("portal_home", null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        portal.showForm(p);
        return portal.getLastShownForm();
    }

    /**
     * Sets every field except missing; a null missing sets all four.
     */
    private void fill(FormView form, String missing) {
        Object[] values = {userPk, ",email,", start, "SM4"};
        for (int i = 0; i < FIELDS.length; i++) {
            if (!FIELDS[i].equals(missing)) {
                form.setValue(FIELDS[i], values[i]);
            }
        }
    }

    /**
     * A new plugin per call, so each answer reflects the current tables, user and system property.
     */
    private PortalFormShowInfo guide() {
        return new ShowUpgradeGuidePlugin().getExtPsmtFormShowInfo();
    }

    private void assertShows(String formId) {
        PortalFormShowInfo info = guide();
        assertTrue(info.isShowForm());
        assertEquals(formId, info.getFormId());
    }

    private void assertHidden() {
        assertFalse(guide().isShowForm());
    }

    private long logs() {
        return AppLogStore.LOGS.subList(logMark, AppLogStore.LOGS.size()).stream()
            .filter(l -> "privacy_upgradeagreement".equals(l.getBizObjID()) && "签署协议".equals(l.getOpName())).count();
    }

    private static void sql(String sql, Object... params) {
        DB.execute(SYS, sql, params);
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private static int count(String sql, Object... params) {
        return DB.query(SYS, sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }
}
