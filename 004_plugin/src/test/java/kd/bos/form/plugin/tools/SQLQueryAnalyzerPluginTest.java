/*
 * Drives the SQL query analyzer form through the FormHost stub. Each test opens the form, types
 * text and an optional selection into the sqlarea code editor, and runs a button operation. It
 * then checks the result tabs shown, the history entry rows, the client actions and the
 * notifications. Setup resets the ORM stub store and leaves table t_sqa_a in the sys route holding
 * exactly the rows (1, a, p1) and (2, b, p2). Tests that change system properties restore them in
 * finally blocks, so later tests see the defaults again.
 */
package kd.bos.form.plugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.OrmStore;

class SQLQueryAnalyzerPluginTest {
    /**
     * Route of the sample table. Setup uses it, and so do the direct queries that check whether an
     * executed statement changed the database.
     */
    private static final DBRoute SYS = DBRoute.of("sys");

    @BeforeEach
    void rows() {
        // Cleared first so that objects stored by an earlier test cannot show up in this one.
        OrmStore.clear();
        // The table is created only if absent and then emptied, so it survives between tests while
        // every test still starts from the same two rows. The insert binds its six parameters row
        // by row as id, name, password.
        DB.execute(SYS, "create table if not exists t_sqa_a (id bigint primary key, fname varchar(20), fpassword varchar(20))");
        DB.execute(SYS, "delete from t_sqa_a");
        DB.execute(SYS, "insert into t_sqa_a values (?, ?, ?), (?, ?, ?)", 1L, "a", "p1", 2L, "b", "p2");
    }

    /**
     * A non-null selection limits the action to the selected text. In executeReplacesOrAddsTabs
     * only the selected second statement runs, and in togglesCommentsAndFormats only the selected
     * token is wrapped. The same view is returned so that calls can be chained on it.
     */
    private static FormView run(FormView view, String op, String text, String selection) {
        view.typeCode("sqlarea", text, selection);
        // Toolbar operations are keyed "button_" plus the name, so "ksql_code_child" runs as
        // "button_ksql_code_child".
        view.runOperation("button_" + op);
        return view;
    }

    private static FormView open() {
        return FormHost.open("bd_ksql_query_analyzer", null);
    }

    /**
     * Opens a new form on every call, so no tabs or history rows from an earlier call are present.
     */
    private static FormView run(String op, String text) {
        return run(open(), op, text, null);
    }

    /**
     * The assertions compare against the stub's text form of a shown form: form id, quoted
     * caption, open style with its target tab, then the custom parameters.
     */
    private static String tab(FormView view, int i) {
        return view.getShownForms().get(i).toString();
    }

    /**
     * Row -1 reads a header field. String.valueOf turns an unset value into the text "null", which
     * instancesUniqueAndOnlyWithUrl relies on.
     */
    private static String his(FormView view, String key, int row) {
        return String.valueOf(view.getModel().getValue(key, row));
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static String text(FormView view) {
        return ((CodeEdit) view.getControl("sqlarea")).getText();
    }

    @Test
    void openingSendsInstancesAndHints() {
        FormView view = open();
        ComboEdit combo = view.getControl("dbroute");
        // The route combo lists sys and then basedata, in that order, and sys is selected on open.
        assertEquals(List.of("sys", "basedata"), combo.getComboItems().stream().map(ComboItem::getValue).toList());
        assertEquals("sys", view.getModel().getValue("dbroute"));
        // Each route's table names are cached in the page cache under "tablelist_" plus the route
        // key.
        assertTrue(view.getPageCache().getBigObject("tablelist_sys").contains("t_sqa_a"));
        String hints = last(view.getClientActions());
        // The last client action sends editor hints that include the sample table and no name
        // starting with "pg_".
        assertTrue(hints.startsWith("sqlarea.setHints") && hints.contains("{\"name\":\"t_sqa_a\"}") && !hints.contains("\"pg_"));
        int sent = view.getClientActions().size();
        view.setValue("dbroute", "basedata");
        assertTrue(view.getPageCache().getBigObject("tablelist_basedata").contains("t_sqa_a"));
        // Switching the route adds exactly two client actions and fills the cache entry for the
        // new route.
        assertEquals(sent + 2, view.getClientActions().size());
        ((CodeEdit) view.getControl("sqlarea")).getListeners(CodeEditListener.class).get(0).customHints(Map.of("word", List.of(List.of("t_sqa_a"))));
        assertTrue(last(view.getClientActions()).matches("sqlarea.updateHints .*\"child\":\\[\\{\"name\":\"id\"},\\{\"name\":\"fname\"},\\{\"name\":\"fpassword\"}].*"));
    }

    @Test
    void instancesUniqueAndOnlyWithUrl() {
        open();
        String url = System.getProperty("mc.server.url");
        String sys = "{\"routeKey\":\"sys\",\"number\":\"sys\",\"dbtype\":\"1\"}";
        // The same instance appears twice in the property, yet only one combo item is expected, so
        // repeated entries are dropped.
        System.setProperty("account.dbinstances", "[" + sys + "," + sys + "]");
        try {
            FormView view = open();
            assertEquals(1, ((ComboEdit) view.getControl("dbroute")).getComboItems().size());
            // With an empty server URL, no instance is offered, no route is set and nothing at all
            // is sent to the client.
            System.setProperty("mc.server.url", "");
            view = open();
            assertTrue(((ComboEdit) view.getControl("dbroute")).getComboItems().isEmpty());
            assertEquals("null", his(view, "dbroute", -1));
            assertTrue(view.getClientActions().isEmpty());
        } finally {
            System.clearProperty("account.dbinstances");
            System.setProperty("mc.server.url", url);
        }
    }

    @Test
    void executeKsqlRunsSelectsOnly() {
        // Statements are numbered from 1, so the refused insert gets tab "(1)" and the select gets
        // tab "(2)". The select's sql parameter no longer carries its leading comment.
        FormView view = run("ksql_code_child", "-- two\ninsert into t_sqa_a values (3, 'c', 'p3');\n/* rows */ select id, fname from t_sqa_a order by id");
        assertEquals("bd_ksql_result_area \"错误结果(1)\" NewTabPage@resulttab {resultMessge=该语句不支持.}", tab(view, 0));
        assertEquals("bd_ksql_result_grid \"查询结果(2)\" NewTabPage@resulttab {index=2, dbRoute=sys, sql=select id, fname from t_sqa_a order by id}", tab(view, 1));
        // Each grid row carries an fseq, numbered from 1, next to the selected columns.
        assertEquals(last(view.getShownForms().get(1).getClientActions()),
            "resultgrid.setData [[{\"fseq\":1,\"id\":1,\"fname\":\"a\"},{\"fseq\":2,\"id\":2,\"fname\":\"b\"}]]");
        // The grid of the successful statement becomes the active tab.
        assertEquals(view.getShownForms().get(1).getPageId(), ((Tab) view.getControl("resulttab")).getActiveTab());
        // History rows are newest first. Row 0 is the select: type 1, result 1 for success,
        // dialect off. Row 1 is the refused insert, with result 2 and its message as the remark.
        assertEquals(List.of("1", "select id, fname from t_sqa_a order by id", "1", "false"),
            List.of(his(view, "executetype", 0), his(view, "sql_entry", 0), his(view, "executeresult", 0), his(view, "dialectenable_entry", 0)));
        assertEquals(List.of("2", "该语句不支持."), List.of(his(view, "executeresult", 1), his(view, "remark", 1)));
        // For each statement, in execution order, the information area gets the statement, its
        // message and the elapsed seconds.
        assertTrue(his(view, "infomationtextarea", -1).matches(
            "(?s)insert into .*\n该语句不支持.\n\n[0-9.]+s\n\nselect id.*\n执行成功.\n[0-9.]+s\n\n"));
        // The table still has two rows, so the refused insert never reached the database.
        assertEquals(2L, (long) DB.query(SYS, "select count(*) from t_sqa_a", rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    void executeReplacesOrAddsTabs() {
        FormView view = run("dialect_sql_code_child", "select fname from t_sqa_a");
        FormView first = view.getShownForms().get(0);
        assertEquals("/*dialect*/select fname from t_sqa_a", first.getFormShowParameter().getCustomParam("sql"));
        assertEquals(List.of("2", "true"), List.of(his(view, "executetype", 0), his(view, "dialectenable_entry", 0)));
        // The "new" variant adds a tab numbered (2) and leaves the first tab open.
        run(view, "dialect_sql_new_code_child", "select id from t_sqa_a", null);
        assertTrue(tab(view, 1).contains("\"查询结果(2)\"") && !first.isClosed());
        // The plain dialect run closes both earlier tabs, sending two closeWindow actions, and
        // numbers its tabs from (1) again.
        run(view, "dialect_sql_code_child", "select id from t_sqa_a;\nselect fname from t_sqa_a", "select fname from t_sqa_a");
        assertTrue(first.isClosed() && view.getShownForms().get(1).isClosed());
        assertEquals(2, view.getClientActions().stream().filter(a -> a.startsWith("closeWindow {\"pageId\"")).count());
        assertTrue(tab(view, 2).matches(".*\"查询结果\\(1\\)\".*sql=/\\*dialect\\*/select fname from t_sqa_a}"));
        // The information area now starts with this run's statement, so earlier output was
        // cleared.
        assertTrue(his(view, "infomationtextarea", -1).startsWith("select fname"));
        // Text made only of comments yields no statement, so an error notification is shown and
        // the information tab stays active.
        view = run("ksql_code_child", "-- nothing; /* at all */");
        assertEquals(List.of("error: 没有可使用的SQL语句。"), view.getNotifications());
        assertEquals("tabpageap_info", ((Tab) view.getControl("resulttab")).getActiveTab());
    }

    @Test
    void executeChecksAndCleansErrors() {
        // Five statements, each refused for a different reason: a system catalog table, the
        // forbidden function pg_sleep, a parse error, a sensitive column, and a database error
        // raised by the cast.
        FormView view = run("ksql_code_child", "select relname from pg_class;\nselect pg_sleep(1);\nselect from t_sqa_a;\n"
            + "select fpassword from t_sqa_a;\nselect cast('[postgres@127.0.0.1] ''postgres''@''127.0.0.1'' postgres.x' as int)");
        String[] errors = {"查询语句中包含数据库系统自带的表", "禁止使用的函数：pg_sleep", "Encountered unexpected token", "敏感字段：fpassword",
            "ERROR: invalid input syntax for type integer: \"  x\""};
        for (int i = 0; i < errors.length; i++) {
            assertTrue(tab(view, i).startsWith("bd_ksql_result_area") && tab(view, i).contains(errors[i]));
            // History is newest first, so tab i pairs with history row errors.length - 1 - i. With
            // five statements, tab 0 matches row 4.
            assertEquals("2", his(view, "executeresult", errors.length - 1 - i));
        }
        // Setting this property to "false" turns off the sensitive-column check, so the same
        // select then returns a grid.
        System.setProperty("tenant_demo_queryAnalyzer_sensitiveFiltering", "false");
        try {
            assertTrue(tab(run("ksql_code_child", "select fpassword from t_sqa_a"), 0).startsWith("bd_ksql_result_grid"));
        } finally {
            System.clearProperty("tenant_demo_queryAnalyzer_sensitiveFiltering");
        }
        // A single instance of db type "2" under route "my". With that route selected, a select
        // using updatexml is reported as an injection risk.
        System.setProperty("account.dbinstances", "[{\"routeKey\":\"my\",\"number\":\"my\",\"dbtype\":\"2\",\"dbuser\":\"root\",\"dbInstance\":\"demo\"}]");
        try {
            view = open();
            view.setValue("dbroute", "my");
            assertTrue(tab(run(view, "ksql_code_child", "select updatexml(fname, 'a', 'b') from t_sqa_a", null), 0).contains("sql语句中有注入风险"));
        } finally {
            System.clearProperty("account.dbinstances");
        }
    }

    @Test
    void trialRunIsReadOnly() {
        // Dropped first so that the count below reflects only this run.
        DB.execute(SYS, "drop table if exists t_sqa_copy");
        // select ... into would create a table. The run fails with a read-only transaction error
        // and no table appears.
        FormView view = run("ksql_code_child", "select * into t_sqa_copy from t_sqa_a");
        assertTrue(tab(view, 0).startsWith("bd_ksql_result_area") && tab(view, 0).contains("read-only transaction"));
        assertEquals(0L, (long) DB.query(SYS, "select count(*) from pg_tables where tablename = 't_sqa_copy'", rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    void tableTools() {
        // Explain runs as a dialect statement: "explain" followed by the typed query.
        assertTrue(tab(run("explain_sql_code_child", "select id from t_sqa_a"), 0).endsWith("\"执行计划(1)\" NewTabPage@resulttab {index=1, dbRoute=sys, sql=/*dialect*/explain select id from t_sqa_a}"));
        assertTrue(tab(run("table_index_code_child", "t_sqa_a"), 0).matches("bd_ksql_result_grid \"表索引\\(1\\)\".*pg_indexes where tablename= 't_sqa_a'}"));
        FormView view = run("table_definition_code_child", "t_sqa_a");
        assertTrue(tab(view, 0).matches("bd_ksql_result_grid \"表定义\\(1\\)\".*pg_attribute.*relname = 't_sqa_a'.*"));
        // The second client action of the definition grid lists fpassword as a field.
        assertTrue(view.getShownForms().get(0).getClientActions().get(1).contains("\"field\":\"fpassword\""));
        // The generated select is appended after the typed table name. It lists every column in
        // order and ends with a semicolon.
        assertEquals("t_sqa_a\nselect id,fname,fpassword \nfrom t_sqa_a;", text(run("table_select_sql_code_child", "t_sqa_a")));
        // Three names give three tabs, in order: a name containing a space is rejected, a catalog
        // table is refused, and an unknown table is reported as not found.
        view = run("table_select_sql_code_child", "t_sqa a;\npg_class;\nt_sqa_none");
        assertTrue(tab(view, 0).endsWith("{resultMessge=t_sqa a表名不正确.}") && tab(view, 1).contains("数据库系统自带的表")
            && tab(view, 2).contains("表t_sqa_none未查询到。"));
        assertTrue(his(view, "infomationtextarea", -1).startsWith("t_sqa a\nt_sqa a表名不正确."));
    }

    @Test
    void translate() {
        // One statement is translated into each target dialect section, with LIMIT 3 written in
        // each dialect's own form. History records type 5 and result 1.
        FormView view = run("translate_sql_code_child", "select id from t_sqa_a where id > 1 limit 3");
        assertTrue(tab(view, 0).matches("(?s)bd_ksql_result_code_edit \"翻译\\(1\\)\".*TO MYSQL:.*LIMIT 3.*TO ORACLE:.*FETCH NEXT 3 ROWS ONLY;"
            + ".*TO SQLSERVER:.*TOP \\(3\\).*TO POSTGRESSQL:.*"));
        assertEquals(List.of("5", "1"), List.of(his(view, "executetype", 0), his(view, "executeresult", 0)));
        // With two statements, each section joins the translated statements with "\n" and ends
        // with "\r\n". BETWEEN is written without ASYMMETRIC.
        view = run("translate_sql_code_child", "select id from t_sqa_a;\nselect fname from t_sqa_a where id between 1 and 2;");
        assertTrue(tab(view, 0).matches("(?s).*TO MYSQL:\r\nSELECT `id`\nFROM `t_sqa_a`;\nSELECT .* BETWEEN 1 AND 2;\r\n.*"));
        assertTrue(his(view, "infomationtextarea", -1).contains("翻译完成") && !tab(view, 0).contains("ASYMMETRIC"));
        // A parse failure is written into each section as a failure message and recorded in
        // history as result 2 with a remark.
        view = run("translate_sql_code_child", "select from where");
        assertTrue(tab(view, 0).contains("·TO MYSQL:\r\n翻译失败Encountered \"from\""));
        assertTrue(his(view, "remark", 0).contains("翻译失败") && his(view, "executeresult", 0).equals("2"));
    }

    @Test
    void togglesCommentsAndFormats() {
        // Without a selection, each line is toggled. Adding trims the leading spaces and prefixes
        // "-- ", so "  from t" becomes "-- from t". Removing replaces "--" with two spaces, so "--
        // from t" becomes "    from t".
        assertEquals("-- select 1\n-- from t", text(run("isannotated_code_child", "select 1\n  from t")));
        assertEquals("  select 1\n    from t", text(run("isannotated_code_child", "-- select 1\n--   from t")));
        FormView view = run(open(), "isannotated_code_child", "select 1 from t", "1");
        assertEquals("select /*1*/ from t", text(view));
        assertEquals("select 1 from t", text(run(view, "isannotated_code_child", text(view), "/*1*/")));
        // Formatting lays each statement over several lines and ends every statement with ";".
        String formatted = text(run("format_sql_code_child", "create table t (id int);\nupdate t set id = 1 where id = 2"));
        assertTrue(formatted.matches("(?s)\\s*create table t \\(\\s+id int\\s+\\);\\s+update\\s+t\\s+set\\s+id = 1\\s+where\\s+id = 2;\n"));
        assertEquals(List.of("error: 没有可使用的SQL语句。"), run("format_sql_code_child", "-- x").getNotifications());
    }

    @Test
    void fireInspectAndTabClose() {
        // Fire inspection opens one tab per statement. The second tab carries "select 2" and the
        // route as dbroute.
        FormView view = run("fireinspect_child", "select 1;select 2");
        assertEquals("bd_sql_fireinspect_tab \"SQL探测结果\" NewTabPage@resulttab {dbroute=sys, sql=select 2}", tab(view, 1));
        FormView first = view.getShownForms().get(0);
        // Closing one result tab closes only its form and sends a single closeWindow whose list
        // holds that page id.
        view.closeTabs("resulttab", first.getPageId());
        assertTrue(first.isClosed() && !view.getShownForms().get(1).isClosed());
        assertEquals("closeWindow [{\"pageId\":\"" + first.getPageId() + "\"}]", last(view.getClientActions()));
    }
}
