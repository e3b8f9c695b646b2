/*
 * Walks through each demo form of the project in turn, playing the platform's part through the
 * stub form host, and prints what the views show. main calls seven sections in a fixed order, then
 * exits. The sections share the global OrmStore, the "sys" database route and the request context,
 * so later sections can see records saved by earlier ones; privacy and privacyUpgrade empty their
 * own tables first. Small helpers build and save DynamicObjects, open forms by id or primary key,
 * and format a view through print.
 */
package example;

import java.sql.Timestamp;
import java.util.*;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.trace.*;
import kd.bos.db.*;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.*;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.trace.cache.MessageCacheWriter;
import kd.bos.entity.trace.cache.MessagePackage;
import kd.bos.entity.trace.listener.KDErrorListener;
import kd.bos.entity.trace.writer.EntityTraceWriterManager;
import kd.bos.form.FormShowParameter;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.portal.model.PortalFormShowInfo;
import kd.bos.privacy.plugin.PrivacyBlackManageListPlugin;
import kd.bos.privacy.plugin.upgrade.ShowUpgradeGuidePlugin;
import kd.bos.stub.*;

/**
 * The start of the program: it plays the platform's part for each form of the project (opens it
 * through the form host, performs the user's actions on sample input) and prints what the view shows.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        bos();
        rule();
        trace();
        aduitLog();
        queryAnalyzer();
        privacy();
        privacyUpgrade();
        System.exit(0);
    }

    /**
     * Prints the form id, then indented lines for each notification, each child form opened from
     * the view and each client action; an action longer than 160 characters is cut to 160 plus
     * "...", so a 200-character action prints its first 160 and the ellipsis.
     */
    static void print(String title, FormView view) {
        System.out.println("  [" + title + "] " + view.getFormShowParameter().getFormId());
        for (String n : view.getNotifications()) {
            System.out.println("    " + n);
        }
        List<FormView> shown = view.getShownForms();
        for (FormView child : shown) {
            System.out.println("    opened " + child);
        }
        for (String a : view.getClientActions()) {
            System.out.println("    client " + (a.length() > 160 ? a.substring(0, 160) + "..." : a));
        }
    }

    static void bos() {
        System.out.println("== 001_bos: operation plug-ins on save ==");
        // executeOperate saves the bills in one call and returns its result directly; the second
        // call pairs a numbered bill with one whose billno is null.
        System.out.println("  save bills B-11, B-20: " + FormHost.executeOperate("demo_bill", "save", bill("B-11"), bill("B-20")));
        System.out.println("  save bills B-11, (no number): " + FormHost.executeOperate("demo_bill", "save", bill("B-11"), bill(null)));
        // The same save, run through an opened view, so its outcome shows as the view's
        // notifications instead of a return value.
        FormView v = FormHost.open("demo_bill", null);
        v.setValue("billno", "B-30");
        v.runOperation("save");
        Example.print("save bill B-30", v);
        System.out.println("  stored bills: " + OrmStore.query("demo_bill", null, "billno").size());
        // Builds two roots, then a (001) under r1 and c (01) under a; show lists every stored node
        // ordered by longnumber with its fullname and level.
        Object r1 = node(null, "01", "Root"), r2 = node(null, "02", "Other");
        Object a = node(r1, "001", "Asia"), c = node(a, "01", "China");
        show("tree saved");
        edit(a, "number", "002");
        show("01.001 renumbered to 002");
        edit(a, "parent", r2);
        show("01.002 moved under 02");
        // Setting a's parent to its own child c would form a cycle; the printed view shows the
        // save's response, and the next listing shows the stored tree afterwards.
        Example.print("02.002 takes its descendant 02.002.01 as parent", edit(a, "parent", c));
        show("after the refused move");
    }

    private static DynamicObject bill(String billno) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("demo_bill"));
        bill.set("billno", billno);
        return bill;
    }

    /**
     * Uses level 1 for a root and the parent reference otherwise, saves, and returns the new
     * primary key so later nodes and edits can refer to the node.
     */
    private static Object node(Object parent, String number, String name) {
        FormView v = FormHost.open("demo_tree", null);
        v.setValue("number", number);
        v.setValue("name", name);
        v.setValue(parent == null ? "level" : "parent", parent == null ? 1 : parent);
        v.runOperation("save");
        return v.getModel().getDataEntity().getPkValue();
    }

    /**
     * Reopens an existing node by primary key through BillShowParameter, changes one field and
     * saves; the view is returned so its notifications can be printed.
     */
    private static FormView edit(Object pk, String key, Object value) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("demo_tree");
        p.setPkId(pk);
        FormView v = FormHost.open(p, null);
        v.setValue(key, value);
        v.runOperation("save");
        return v;
    }

    private static void show(String title) {
        System.out.println("  [" + title + "]");
        for (DynamicObject n : OrmStore.query("demo_tree", null, "longnumber")) {
            System.out.println("    " + n.get("longnumber") + "  " + n.get("fullname") + "  level " + n.get("level"));
        }
    }

    static void rule() {
        System.out.println("== 002_rule: rules of demo_rulebill");
        // Each entry is "id:name"; the id before the colon becomes both the primary key and the
        // number, so the second entry is org 200 numbered "200".
        for (String org : new String[] {"100:总部", "200:华南公司", "300:华北公司"}) {
            DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
            o.set("id", Long.valueOf(org.split(":")[0]));
            o.set("number", org.split(":")[0]);
            o.set("name", org.split(":")[1]);
            OrmStore.save(o);
        }
        FormView view = FormHost.open("demo_rulebill", null);
        IDataModel model = view.getModel();
        flags("at open", view);
        // Two entry rows are created, one subentry row before row 0 is selected and another after
        // it, so the subentry grid under row 0 can be addressed by index.
        model.batchCreateNewEntryRow("entry", 2);
        model.createNewEntryRow("subentry");
        view.selectRows("entry", 0);
        model.createNewEntryRow("subentry");
        view.setValue("cond", "A");
        flags("cond = A", view);
        view.setValue("qty", 3, 0);
        view.setValue("relax", true);
        flags("qty = 3, relax = true", view);
        Example.print("tips", view);
        view.setValue("org", 100L);
        // As the printed titles state, the last index picks the entry row: the first call writes
        // under entry row 1, which is not current, and the second under row 0.
        view.setValue("sorg", 200L, 0, 1);
        System.out.println("  org = 100, sorg under entry row 1 (not current) = 200: " + orgs(model));
        view.setValue("sorg", 200L, 0, 0);
        System.out.println("  sorg under entry row 0 (current) = 200: " + orgs(model));
        // Runs once with no delegate and once with org 200 as the header and entry delegate; each
        // bill is saved and reopened by its key, and then its org is changed to 300.
        for (Long delegate : new Long[] {null, 200L}) {
            FormView bill = FormHost.open("demo_rulebill", null);
            bill.getModel().createNewEntryRow("entry");
            bill.setValue("org", 100L);
            bill.setValue("hdelegate", delegate);
            bill.setValue("edelegate", delegate, 0);
            bill.runOperation("save");
            BillShowParameter p = new BillShowParameter();
            p.setFormId("demo_rulebill");
            p.setPkId(bill.getModel().getDataEntity().getPkValue());
            FormView reopened = FormHost.open(p, null);
            System.out.println("  org 100, delegates " + delegate + ", saved and reopened: " + orgs(reopened.getModel()));
            reopened.setValue("org", 300L);
            System.out.println("    then org = 300: " + orgs(reopened.getModel()));
        }
    }

    /**
     * Prints isMustInput for three field editors, the enddate property's must-input flag with its
     * condition, and isFireEvtUp for three editors, so each step of rule() shows which flags
     * changed.
     */
    private static void flags(String title, FormView view) {
        StringBuilder sb = new StringBuilder("  " + title + ": must-input");
        for (String key : new String[] {"remark", "daterange", "qty"}) {
            sb.append(' ').append(key).append('=').append(((FieldEdit) view.getControl(key)).isMustInput());
        }
        FieldProp end = (FieldProp) view.getModel().getProperty("enddate");
        sb.append(" enddate prop=").append(end.isMustInput()).append(" (").append(end.getMustInputCondition()).append("); fire up");
        for (String key : new String[] {"cond", "qty", "relax"}) {
            sb.append(' ').append(key).append('=').append(((FieldEdit) view.getControl(key)).isFireEvtUp());
        }
        System.out.println(sb);
    }

    /**
     * Formats the delegates as org numbers: hdelegate on the header, edelegate on entry rows 0 and
     * 1, sdelegate at indices (0,0) and (0,1).
     */
    private static String orgs(IDataModel m) {
        return "hdelegate=" + num(m.getValue("hdelegate")) + " edelegate=" + num(m.getValue("edelegate", 0)) + ","
            + num(m.getValue("edelegate", 1)) + " sdelegate=" + num(m.getValue("sdelegate", 0, 0)) + ","
            + num(m.getValue("sdelegate", 0, 1));
    }

    /**
     * Null means an unset delegate and prints as "-".
     */
    private static Object num(Object org) {
        return org == null ? "-" : ((DynamicObject) org).getString("number");
    }

    static void trace() {
        System.out.println("== 003_trace: bos_entitytraceconfig (realtime)");
        // The realtime flag travels as a custom parameter of the opened form.
        FormView view = FormHost.open("bos_entitytraceconfig", Map.of("realtime", "true"));
        view.selectRows("schemeentry", 4);
        // The parameter button on scheme row 4 opens a child form; closeWith hands back the JSON
        // entity list as that row's parameter, and the row is then enabled.
        view.click("schemeparam");
        view.getLastShownForm().closeWith("{\"entities\":[\"sample_bill\"]}");
        view.setValue("schemeenable", true, 4);
        // Row 3's button is clicked without closing its child, then the whole config is saved.
        view.selectRows("schemeentry", 3);
        view.click("schemeparam");
        view.runOperation("save");
        Example.print("parameter buttons, save", view);
        // Reopening reads back what save stored, printing each scheme row's id, enabled flag and
        // parameter.
        view = FormHost.open("bos_entitytraceconfig", Map.of("realtime", "true"));
        System.out.println("  [reopened] realtime " + view.getModel().getValue("realtime"));
        for (DynamicObject r : view.getModel().getEntryEntity("schemeentry")) {
            System.out.println("    " + r.getString("schemeid") + " " + r.getBoolean("schemeenable") + " "
                + r.getString("schemeparam"));
        }

        System.out.println("== 003_trace: the tracer, KDErrorListener, the write cache");
        // The write cache's package list is shared, so its size is taken first and only packages
        // added later are printed.
        List<MessagePackage> sent = MessageCacheWriter.getPackages();
        int n = sent.size();
        EntityTraceWriterManager writers = new EntityTraceWriterManager(new EntityTraceConfig(true, false));
        KDErrorListener listener = new KDErrorListener();
        listener.setWriterManager(writers);
        EntityTraceHint hint = EntityTraceHint.getHintDisLinkAPM();
        // Both spans share one hint; the listener records the exception on the inner save span,
        // which is closed and handed to the writers before the outer span gets the same exception
        // through both throwException and error.
        EntityTraceSpan root = EntityTracer.create("FormService", "invokeOperation", hint);
        root.addTag("formId", "sample_bill");
        EntityTraceSpan save = EntityTracer.create("FormService", "save", hint);
        save.addTag("billno", "B-001");
        save.addLocaleTag("caption", "Sample bill");
        Exception e = new IllegalStateException("amount must be positive");
        listener.throwException(save, "save failed", e);
        save.close();
        writers.close(save);
        listener.throwException(root, "save failed", e);
        listener.error(root, "save failed", e);
        root.close();
        writers.close(root);
        // Every message of every new package prints its level, name and tc, with the message body
        // indented line by line.
        for (MessagePackage p : sent.subList(n, sent.size())) {
            for (MessagePackage.Message m : p.getMessages()) {
                System.out.println("  package row: level " + m.getLevel() + " " + m.getName() + " tc [" + m.getTc()
                    + "]\n    " + m.getMsg().replace("\n", "\n    "));
            }
        }
    }

    static void aduitLog() {
        System.out.println("== audit rules, audit log");
        // Registers one bill-model form, whose key becomes the rule's bizobj, and one dynamic-form
        // entry; the F7 line prints the number of the first offered item.
        Object bill = save("bos_formmeta", "number", "sample_auditbill", "modeltype", "BillFormModel").getPkValue();
        save("bos_formmeta", "number", "bos_portal", "modeltype", "DynamicFormModel");
        FormView rule = FormHost.open("bos_aduitrulessetting", null);
        System.out.println("  F7 offers " + ((BasedataEdit) rule.getControl("bizobj")).openF7().get(0).get("number"));
        // Field lists are comma-wrapped "caption(key)" items, with a dotted key for an entry
        // field.
        rule.setValue("modifyfields", ",单据编号(billno),备注(remark),物料明细.数量(entry.qty),");
        rule.setValue("bizobj", bill);
        System.out.println("  items: " + ((ComboEdit) rule.getControl("modifyfields")).getComboItems());
        System.out.println("  value: " + rule.getModel().getValue("modifyfields"));
        // ",F(f)" repeated 21 times plus a closing comma gives 21 items, and the save result shows
        // how the rule treats that count.
        rule.setValue("modifyfields", ",F(f)".repeat(21) + ",");
        System.out.println("  save 21: " + rule.runOperation("save"));
        Example.print("rule setting", rule);

        // Change content written with single quotes and swapped to double quotes before saving:
        // billno changed, entry rows added with "+", one removed with "-", and one qty change on
        // an existing row.
        String c = "{'billno':{'c':'单据编号','o':'A','n':''},'entry':[{'f':'+','c':'物料.2'},{'f':'+','c':'物料.3'},"
            + "{'f':'-','c':'物料.4'},{'c':'物料.1','qty':{'c':'数量','o':1,'n':2}}]}";
        for (int i = 0; i < 3; i++) {
            // Three log rows share this content and differ in modifybillid ("1001+", "1001",
            // "1001-") and in the hour digit taken from i; the timeline is then opened for "1001".
            save("bos_aduit_log_view", "bizobj", "sample_auditbill", "modifybillid", "1001+,1001,1001-".split(",")[i], "username",
                "张三", "optime", Timestamp.valueOf("2024-05-01 1" + i + ":30:00"), "modifycontent_tag", c.replace('\'', '"'));
        }
        FormView log = FormHost.open("bos_aduit_log_timeline", Map.of("bizobj", "sample_auditbill", "modifybillid", "1001"));
        // Each timeline item prints its title, the name of its first option key and its text
        // lines; clicking the second item's key then shows what the view opens or sends.
        List<TimelineOption> items = ((Timeline) log.getControl("timelineap")).getClientTimelineOptions();
        for (TimelineOption o : items) {
            System.out.println("  item " + o.getContent().getTitle() + " [" + o.getOptionKeys().get(0).getName() + "]");
            o.getContent().getTexts().forEach(t -> System.out.println("    | " + t.getText()));
        }
        log.clickTimelineOption("timelineap", items.get(1).getOptionKeys().get(0).getKey());
        Example.print("timeline", log);
    }

    /**
     * Takes alternating key and value arguments, so it needs an even count.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        OrmStore.save(obj);
        return obj;
    }

    static void queryAnalyzer() {
        System.out.println("== 004_plugin: SQL query analyzer (bd_ksql_query_analyzer)");
        DBRoute sys = DBRoute.of("sys");
        // Both tables are created when absent, but only t_demo_order is emptied and refilled with
        // two orders, so reruns start from the same orders.
        DB.execute(sys, "create table if not exists t_demo_order (id bigint primary key, fnumber varchar(20), fqty int)");
        DB.execute(sys, "create table if not exists t_demo_item (id bigint primary key, fname varchar(40))");
        DB.execute(sys, "delete from t_demo_order");
        DB.execute(sys, "insert into t_demo_order values (?, ?, ?), (?, ?, ?)", 1L, "SO-001", 5, 2L, "SO-002", 8);
        FormView view = FormHost.open("bd_ksql_query_analyzer", null);
        ComboEdit combo = view.getControl("dbroute");
        combo.getComboItems().forEach(i -> System.out.println("  dbroute item " + i.getValue() + " " + i.getCaption()));
        System.out.println("  dbroute = " + view.getModel().getValue("dbroute"));
        // The script mixes a commented select, an insert, a catalog query and a select-into; the
        // pg_tables check afterwards shows whether the select-into created t_demo_copy.
        view.typeCode("sqlarea", "-- orders\nselect id, fnumber, fqty from t_demo_order order by id;\n"
            + "insert into t_demo_order values (3, 'SO-003', 1);\nselect relname from pg_class;\n"
            + "select * into t_demo_copy from t_demo_order", null);
        view.runOperation("button_ksql_code_child");
        printGrid(view);
        // The result grid is the first child form the run opened, and its last client action holds
        // the rows.
        List<String> grid = view.getShownForms().get(0).getClientActions();
        System.out.println("  grid rows: " + grid.get(grid.size() - 1));
        System.out.println("  t_demo_copy created: " + DB.query(sys, "select 1 from pg_tables where tablename = 't_demo_copy'", rs -> rs.next()));
        view.typeCode("sqlarea", "select fnumber, count(*) from t_demo_order where fqty > 1 group by fnumber;\n"
            + "select fnumber from t_demo_order where fqty between 2 and 6;", null);
        // Translation reports in the information area, while the translated text travels as the
        // custom parameter resultMessgeCodeType of the last opened form.
        view.runOperation("button_translate_sql_code_child");
        System.out.println("  information says 翻译完成: " + view.getModel().getValue("infomationtextarea").toString().contains("翻译完成"));
        System.out.println("  translation:\n" + view.getLastShownForm().getFormShowParameter().getCustomParam("resultMessgeCodeType"));
        view.runOperation("button_format_sql_code_child");
        System.out.println("  formatted:" + ((CodeEdit) view.getControl("sqlarea")).getText());
    }

    private static void printGrid(FormView view) {
        Example.print("analyzer", view);
        System.out.println("  information:\n" + view.getModel().getValue("infomationtextarea"));
    }

    /**
     * Builds one object of the given type from key and value pairs; a dotted key such as
     * "entry.field" adds a new row to the named collection and sets the field on it, so each
     * dotted pair makes its own row.
     */
    static void put(String type, Object... kv) {
        var o = new DynamicObject(EntityMetadataCache.getDataEntityType(type));
        for (int i = 0; i < kv.length; i += 2) {
            var k = ((String) kv[i]).split("\\.");
            (k.length > 1 ? o.getDynamicObjectCollection(k[0]).addNew() : o).set(k[k.length - 1], kv[i + 1]);
        }
        OrmStore.save(o);
    }

    /**
     * One picked field as the picker returns it: identifier id, description id plus a suffix,
     * entity gl_voucher and type String.
     */
    static Map<String, Object> f(String id) {
        return Map.of("ffield_ident", id, "ffield_desc", id + "描述", "fentity_number", "gl_voucher", "ffield_type", "String");
    }

    static void privacy() {
        System.out.println("== 005_plugin: privacy labels and blacklist");
        var sys = DBRoute.of("sys");
        // Empties the label and blacklist tables so reruns start without stored labels or
        // blacklist rows.
        for (String t : "data_tag_fields,blackfield,blackfieldinfo".split(",")) {
            DB.execute(sys, "delete from t_privacy_" + t);
        }
        // Cloud c1, app a1 inside it, and form metadata m1 for gl_voucher in a1 give the field
        // pickers something to offer.
        put("bos_devportal_bizcloud", "id", "c1");
        put("bos_devportal_bizapp", "id", "a1", "bizcloud", "c1", "type", "0");
        put("bos_formmeta", "id", "m1", "number", "gl_voucher", "bizappid", "a1");
        var l = FormHost.open("privacy_data_tags", null);
        // The add-by-data button opens an app selector; choosing a1 and confirming opens a field
        // list, whose closeWith supplies phone and email.
        l.itemClick("toolbarap", "btnaddfieldbydata");
        var s = l.getLastShownForm();
        ((TransferContainer) s.getControl("transfercontainerap")).setSelectedData(List.of("a1"));
        s.click("btnok");
        l.getLastShownForm().closeWith(List.of(f("phone"), f("email")));
        l.runOperation("save");
        var m = l.getModel();
        // Sample privacy scheme: phone encrypted with SM4, email with algorithm NO.
        var scheme = new DynamicObject(EntityMetadataCache.getDataEntityType("t_privacy_scheme_config"));
        scheme.set("fdatalabelid", m.getDataEntity().getPkValue());
        for (int i = 0; i < 2; i++) {
            var r = scheme.getDynamicObjectCollection("t_privacy_scheme_encrypt").addNew();
            r.set("encryptlabelid", m.getValue("ffeildsentry.id", i));
            r.set("fencrypt_algorithm", i == 0 ? "SM4" : "NO");
        }
        OrmStore.save(scheme);
        // With the scheme saved against both label rows, each row is selected and a delete is
        // tried, printing each result.
        for (int row : new int[] {0, 1}) {
            l.selectRows("ffeildsentry", row);
            System.out.println("  delete " + m.getValue("ffield_ident", row) + ": " + l.runOperation("deleteentry"));
        }
        l.runOperation("save");
        Example.print("label", l);
        // A second label picks phone again, so its save result shows how a field already on a
        // label is handled.
        var l2 = FormHost.open("privacy_data_tags", null);
        l2.itemClick("toolbarap", "btnaddfield");
        l2.getLastShownForm().closeWith(List.of(f("phone")));
        System.out.println("  save a second label with phone: " + l2.runOperation("save"));
        Example.print("second label", l2);
        var b = FormHost.open("privacy_blackfield_manage", null);
        b.click("entity_name");
        // The entity picker returns m1; newentry then opens a field picker, answered with one
        // phone row built on the entry's own type.
        b.getLastShownForm().closeWith(new ListSelectedRowCollection() {{ add(new ListSelectedRow("m1", null, "gl_voucher", "凭证")); }});
        b.runOperation("newentry");
        var rows = b.getModel().getEntryEntity("blackfieldinfo");
        var g = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        g.addNew().set("field_iden", "phone");
        b.getLastShownForm().closeWith(g);
        b.runOperation("save");
        Example.print("black", b);
        Object pk = b.getModel().getDataEntity().getPkValue(), e = rows.get(0).getPkValue();
        // The list opens with a cancel message; a delete tried there prints its result and how
        // many rows stay selected.
        var list = FormHost.openList("privacy_blackfield_manage");
        System.out.println("  list: " + list.getCancelMessage());
        list.selectRows(new ListSelectedRow(pk, e, null, null));
        System.out.println("  delete on the refused list: " + list.runOperation("baritem_delete") + ", rows selected "
            + list.getSelectedRows().size());
        // Behind the licence check: the list plug-in's own handlers, on the row selected in its grid.
        var plugin = (PrivacyBlackManageListPlugin) list.getPlugins().get(0);
        ((BillList) list.getControl("billlistap")).setSelectedRows(new ListSelectedRowCollection() {{ add(new ListSelectedRow(pk, e, null, null)); }});
        // Calls the handlers directly: before-operation with a donothing delete, then the confirm
        // callback as if Yes were chosen.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new Donothing("baritem_delete", "donothing")));
        plugin.confirmCallBack(new MessageBoxClosedEvent("doDelete", MessageBoxResult.Yes));
        Example.print(list.getConfirmMessage(), list);
        // Counts the blacklist's detail rows and header row by its key, and loads it from the
        // store, to show what the delete left.
        System.out.println("  rows left: in t_privacy_blackfieldinfo " + DB.query(sys, "select count(*) from t_privacy_blackfieldinfo where fid = ?",
            new Object[] {pk}, rs -> rs.next() ? rs.getLong(1) : 0) + ", in t_privacy_blackfield " + DB.query(sys,
            "select count(*) from t_privacy_blackfield where fid = ?", new Object[] {pk}, rs -> rs.next() ? rs.getLong(1) : 0)
            + "; in the store " + OrmStore.load("privacy_blackfield_manage", pk));
    }

    static void privacyUpgrade() {
        System.out.println("== privacy upgrade guide");
        DBRoute sys = DBRoute.of("sys");
        // Empties the seven upgrade tables so the guide sees only the sample below.
        for (String t : "data_tag_tpl,data_field_tpl,desen_tpl,encrypt_tpl,upgrade_history,upgradeprotocol,upgrade_task".split(",")) {
            DB.execute(sys, "delete from t_privacy_" + t);
        }
        // Sample: hr_person is tagged; its desensitize entry is upgraded, its encrypt entry is not.
        DB.execute(sys, "insert into t_privacy_data_tag_tpl values (?,?)", 9001L, "1");
        DB.execute(sys, "insert into t_privacy_data_field_tpl values (?,?)", 9001L, "hr_person");
        DB.execute(sys, "insert into t_privacy_desen_tpl values (?,?)", 9101L, "hr_person");
        DB.execute(sys, "insert into t_privacy_encrypt_tpl values (?,?)", 9102L, "hr_person");
        DB.execute(sys, "insert into t_privacy_upgrade_history values (?,?,?)", 9101L, "1", "1");
        DynamicObject meta = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_formmeta"));
        meta.set("number", "hr_person");
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("name", "张三");
        OrmStore.save(meta, user);

        // User 2 is asked first, then user 1, whose answer names the form opened next.
        RequestContext.get().setCurrUserId(2);
        showGuide("admin (user 2)");
        RequestContext.get().setCurrUserId(1);
        PortalFormShowInfo info = showGuide("super admin (user 1)");

        // Opening from a portal view gives the form a parent for its success notice; the first
        // click runs with nothing filled, the second with all four fields.
        FormView portal = FormHost.open("portal_home", null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(info.getFormId());
        portal.showForm(p);
        FormView form = portal.getLastShownForm();
        form.click("agree");
        Example.print("agree, nothing filled", form);
        form.setValue("msgchannels", ",email,");
        form.setValue("notifier", user.getPkValue());
        form.setValue("starttime", new Date());
        form.setValue("algorithm", "SM4");
        form.click("agree");
        System.out.println("  form closed: " + form.isClosed());
        Example.print("portal", portal);
        // Asked again after the agreement, so the guide's changed answer is printed.
        showGuide("super admin again");
    }

    /**
     * Asks a fresh plugin and prints either null or the show flag and form id.
     */
    private static PortalFormShowInfo showGuide(String who) {
        PortalFormShowInfo info = new ShowUpgradeGuidePlugin().getExtPsmtFormShowInfo();
        System.out.println("  " + who + ": " + (info == null ? "null" : info.isShowForm() + " " + info.getFormId()));
        return info;
    }
}
