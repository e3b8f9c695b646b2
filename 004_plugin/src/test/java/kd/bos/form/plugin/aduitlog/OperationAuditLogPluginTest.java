/*
 * Tests the audit log timeline form, which lists log records for the bill named by the bizobj and
 * modifybillid parameters. log saves a record in the given store with a fixed user and date and
 * returns its primary key; view is the shortcut for a record in the bos_aduit_log_view store.
 * items and texts read back the timeline options and their text lines. The tests cover
 * newest-first ordering and opening the detail form, reading from the new store, summarising entry
 * rows per entry, and the wording for added values.
 */
package kd.bos.form.plugin.aduitlog;

import static kd.bos.form.plugin.aduitlog.AduitRulesSettingEditTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineOption;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.OrmStore;

class OperationAuditLogPluginTest {
    private static final String FORM = "bos_aduit_log_timeline";

    @BeforeEach
    void setUp() {
        OrmStore.clear();
    }

    private static Object log(String entity, String bizKey, String bizobj, String billId, String time, String content) {
        // The new store names its time field opdate instead of optime; the object key field is
        // chosen by the caller, bizobjnumber there and bizobj otherwise.
        boolean es = "bos_aduit_log_new".equals(entity);
        return save(entity, bizKey, bizobj, "modifybillid", billId, "username", "张三", es ? "opdate" : "optime",
            Timestamp.valueOf("2024-05-01 " + time), "modifycontent_tag", content == null ? null : content.replace('\'', '"'))
            .getPkValue();
    }

    private static Object view(String bizobj, String billId, String content) {
        return log("bos_aduit_log_view", "bizobj", bizobj, billId, "10:00:00", content);
    }

    private static List<TimelineOption> items(FormView view) {
        return ((Timeline) view.getControl("timelineap")).getClientTimelineOptions();
    }

    private static List<String> texts(TimelineOption o) {
        return o.getContent().getTexts().stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    private static FormView open(String... aduitLog) {
        // The aduitLog parameter is passed only when given; "esAduitLog" makes the form read the
        // new store.
        return FormHost.open(FORM, aduitLog.length == 0 ? Map.of("bizobj", "bill", "modifybillid", "7")
            : Map.of("bizobj", "bill", "modifybillid", "7", "aduitLog", aduitLog[0]));
    }

    @Test
    void showsTheBillsLogNewestFirstAndOpensDetail() {
        // Records for "7+" and "7-" still belong to bill 7 and are shown as the bill being added
        // and deleted, while "77" below is excluded.
        log("bos_aduit_log_view", "bizobj", "bill", "7+", "09:00:00", null);
        Object change = log("bos_aduit_log_view", "bizobj", "bill", "7", "10:00:00", "{'no':{'c':'编号','o':'A','n':'B'}}");
        log("bos_aduit_log_view", "bizobj", "bill", "7-", "11:00:00", null);
        view("bill", "77", "{}");
        // A record for another object with the same bill id is excluded too.
        view("other", "7", "{}");
        FormView view = open();
        List<TimelineOption> items = items(view);
        assertEquals(3, items.size());
        // Newest first; the title is the time and the user separated by two spaces.
        assertEquals("2024-05-01 11:00:00  张三", items.get(0).getContent().getTitle().toString());
        assertEquals(List.of("删除了单据"), texts(items.get(0)));
        // A field change reads as caption, old value and new value, after an empty first line.
        assertEquals(List.of("", " 编号 从A 更新为 B"), texts(items.get(1)));
        assertEquals(List.of("新增了单据"), texts(items.get(2)));
        assertEquals("查看详情", items.get(1).getOptionKeys().get(0).getName().toString());

        view.clickTimelineOption("timelineap", items.get(1).getOptionKeys().get(0).getKey());
        FormView detail = view.getLastShownForm();
        assertEquals("bos_aduit_log_detail", detail.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, detail.getFormShowParameter().getOpenStyle().getShowType());
        // The detail form gets only the log's primary key, as a string.
        assertEquals(Map.of("pkId", String.valueOf(change)), detail.getFormShowParameter().getCustomParams());
    }

    @Test
    void elasticLogIsReadFromTheNewStoreAndPassedOnToDetail() {
        view("bill", "7", "{}");
        // Only new-store records for this object are listed; the view-store record above is not
        // read when aduitLog is esAduitLog.
        log("bos_aduit_log_new", "bizobjnumber", "bill", "7+", "08:30:00", null);
        log("bos_aduit_log_new", "bizobjnumber", "other", "7+", "08:30:00", null);
        FormView view = open("esAduitLog");
        List<TimelineOption> items = items(view);
        assertEquals(1, items.size());
        assertEquals("2024-05-01 08:30:00  张三", items.get(0).getContent().getTitle().toString());
        view.clickTimelineOption("timelineap", items.get(0).getOptionKeys().get(0).getKey());
        // The store choice is passed on to the detail form.
        assertEquals("esAduitLog", view.getLastShownForm().getFormShowParameter().getCustomParam("aduitLog"));
    }

    @Test
    void entryRowsAreExpandedThenSummarisedPerEntry() {
        // Rows marked "+" or "-" are counted per entry name before the dot: 物料 has rows 2 and 4
        // added and row 3 deleted, 付款 has one deleted; unmarked rows list their field changes.
        view("bill", "7", "{'entry':[{'f':'+','c':'物料.2'},{'f':'-','c':'物料.3'},{'f':'+','c':'物料.4'},"
            + "{'c':'物料.1','qty':{'c':'数量','o':'','n':2}},{'f':'-','c':'付款'},{'c':'计划.1','d':{'c':'日期','o':1,'n':2}}]}");
        // Changed rows come first, with an empty old value shown as <空>; the per-entry summaries
        // follow in first-appearance order, each ending with a space.
        assertEquals(List.of("", "物料.1 数量 从<空> 更新为 2", "计划.1 日期 从1 更新为 2",
            "物料 添加了 2 行数据 删除了 1 行数据 ", "付款 删除了 1 行数据 "), texts(items(open()).get(0)));
    }

    @Test
    void addedValuesReadAsNewValueWithBlanksShownEmpty() {
        // With f "+", the o value is shown as the new value.
        view("bill", "7", "{'f':'+','name':{'c':'名称','o':'X'}}");
        // A blank caption and a blank value both show as <空>.
        view("bill", "7", "{'f':'+','name':{'c':'','o':' '}}");
        List<String> all = items(open()).stream().flatMap(o -> texts(o).stream()).collect(Collectors.toList());
        assertTrue(all.contains("名称 新增值为 X"), all.toString());
        assertTrue(all.contains("<空> 新增值为 <空>"), all.toString());
    }
}
