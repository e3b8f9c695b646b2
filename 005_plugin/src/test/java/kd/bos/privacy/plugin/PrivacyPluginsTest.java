/*
 * Drives the privacy plug-ins through the form and list stubs: the data-label form, the blacklist
 * field form and the blacklist list plug-in. The label tests cover adding fields, refusing deletes
 * and refusing duplicate saves. The list tests cover licence refusal, delete confirmation and
 * preset protection. Setup clears the ORM stub, removes data-tag fields of entities whose number
 * starts with t9, and reinserts the NO rule under a fixed id. It also stores app a1, numbered
 * "privacy", in cloud c1 with form m1 gl_voucher, which later tests pick.
 */
package kd.bos.privacy.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.*;
import kd.bos.db.*;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.*;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.transfer.TransferTreeNode;
import kd.bos.license.service.LicenseService;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.*;

class PrivacyPluginsTest {
	private static final DBRoute SYS = DBRoute.of("sys");
	/**
	 * Fixed id of the rule numbered NO. openLabel refers to it, as text, in one scheme's
	 * desensitization row.
	 */
	private static final long NO_RULE = 9009001L;

	@BeforeEach
	void clean() {
		OrmStore.clear();
		DB.execute(SYS, "delete from t_privacy_data_tag_fields where fentity_number like 't9_%'");
		DB.execute(SYS, "delete from t_privacy_desen_rules where fnumber = 'NO'");
		DB.execute(SYS, "insert into t_privacy_desen_rules values (?, 'NO')", NO_RULE);
		OrmStore.save(obj("bos_devportal_bizapp", "id", "a1", "number", "privacy", "name", "总账", "bizcloud", "c1", "type", "0"),
			obj("bos_formmeta", "id", "m1", "number", "gl_voucher", "name", "凭证", "bizappid", "a1"));
	}

	/**
	 * Builds an empty object of the entity's type and fills it from the pairs.
	 */
	static DynamicObject obj(String entity, Object... kv) {
		return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), kv);
	}

	/**
	 * kv alternates field name and value. An odd count makes kv[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static DynamicObject set(DynamicObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/**
	 * Appends a new row to the named entry of owner and fills it.
	 */
	static DynamicObject row(DynamicObject owner, String entry, Object... kv) {
		return set(owner.getDynamicObjectCollection(entry).addNew(), kv);
	}

	/**
	 * One row in the shape the selectors return. The description is the ident plus "描述", which is
	 * how notifications quote a field, e.g. "[phone phone描述]".
	 */
	static Map<String, Object> field(String ident, String entity, String type) {
		return Map.of("ffield_ident", ident, "ffield_desc", ident + "描述", "fentity_number", entity, "ffield_type", type);
	}

	// A label saved through its form: name preset by its template; phone encrypted and email not
	// (algorithm NO) in one scheme, which also desensitizes addr; email with the NO rule and no
	// algorithm in another.
	static FormView openLabel() {
		// Template that presets the name field for entity t9_a.
		DynamicObject tpl = obj("privacy_data_tags_temp");
		row(tpl, "t_privacy_data_field_temp", "ffield_ident", "name", "fentity_number", "t9_a");
		OrmStore.save(tpl);
		FormView v = FormHost.open("privacy_data_tags", null);
		v.setValue("templateid", tpl.getPkValue());
		v.itemClick("toolbarap", "btnaddfield");
		// Rows end up in pick order phone, name, email, addr, so below index 0 is phone, 2 is
		// email and 3 is addr.
		v.getLastShownForm().closeWith(List.of(field("phone", "t9_a", "String"), field("name", "t9_a", "String"),
			field("email", "t9_a", "String"), field("addr", "t9_a", "String")));
		assertTrue(v.runOperation("save"));
		// Scheme rows refer to label entry rows by primary key, so the label must be saved first.
		Object label = v.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection rows = v.getModel().getEntryEntity("ffeildsentry");
		DynamicObject s = obj("t_privacy_scheme_config", "fdatalabelid", label);
		DynamicObject s2 = obj("t_privacy_scheme_config", "fdatalabelid", label);
		row(s, "t_privacy_scheme_encrypt", "encryptlabelid", rows.get(0).getPkValue(), "fencrypt_algorithm", "AES");
		row(s, "t_privacy_scheme_encrypt", "encryptlabelid", rows.get(2).getPkValue(), "fencrypt_algorithm", "NO");
		row(s, "t_privacy_scheme_desen", "denselabelid", rows.get(3).getPkValue(), "fdesen_rule_basedata", "R1");
		row(s2, "t_privacy_scheme_encrypt", "encryptlabelid", rows.get(2).getPkValue());
		row(s2, "t_privacy_scheme_desen", "denselabelid", rows.get(2).getPkValue(), "fdesen_rule_basedata", "" + NO_RULE);
		OrmStore.save(s, s2);
		// Reopened by primary key so that the plug-in works on the saved label and its stored
		// schemes.
		BillShowParameter p = new BillShowParameter();
		p.setFormId("privacy_data_tags");
		p.setPkId(label);
		return FormHost.open(p, null);
	}

	@Test
	void labelAddsFieldsFromSelector() {
		FormView v = openLabel();
		v.itemClick("toolbarap", "btnaddfield");
		FormView sel = v.getLastShownForm();
		// The selector opens as a 960x580 modal, a multi-select list over
		// privacy_label_fieldselect.
		assertEquals("privacy_treelistf7 Modal 960pxx580px {} list of privacy_label_fieldselect multi lookup", sel.toString());
		sel.closeWith(List.of(field("phone", "t9_a", "String"), field("birthday", "t9_a", "Date")));
		// phone on t9_a is already in the label, so it is skipped with a tip and only birthday is
		// added.
		assertEquals(List.of("tip: [phone phone描述]已经被引用，已引用字段将不会被重复引用。"), v.getNotifications());
		assertEquals(5, v.getModel().getEntryRowCount("ffeildsentry"));
		// The new fifth row gets the JDBC code of its type: Date maps to 91, java.sql.Types.DATE.
		assertEquals(91, v.getModel().getValue("ffield_type", 4));
	}

	@Test
	void labelRefusesDeletingSchemeAndTemplateFields() {
		FormView v = openLabel();
		// Only the last delete succeeds, so the indexes stay valid. Only email is deleted:
		// encryption with algorithm NO, a row with no algorithm, and desensitization with rule NO
		// do not count as use, while AES encryption and rule R1 do.
		for (int row : new int[] {0, 3, 1, 2}) {
			v.selectRows("ffeildsentry", row);
			assertEquals(row == 2, v.runOperation("deleteentry"));
		}
		String used = "error: 字段已经在隐私方案启用脱敏或者加密，不允许删除。";
		assertEquals(List.of(used, used, "error: 字段【name描述】为模板预置字段，不可删除。"), v.getNotifications());
		assertEquals(3, v.getModel().getEntryRowCount("ffeildsentry"));
	}

	@Test
	void labelSaveRefusedOnlyForTheSamePairInAnotherLabel() {
		FormView a = openLabel();
		FormView b = FormHost.open("privacy_data_tags", null);
		b.itemClick("toolbarap", "btnaddfield");
		// Label b can use a's ident on another entity (phone on t9_b), so its first save succeeds.
		b.getLastShownForm().closeWith(List.of(field("city", "t9_a", "String"), field("phone", "t9_b", "String")));
		assertTrue(b.runOperation("save"));
		b.itemClick("toolbarap", "btnaddfield");
		b.getLastShownForm().closeWith(List.of(field("phone", "t9_a", "String")));
		// The same ident on the same entity as in label a is refused.
		assertFalse(b.runOperation("save"));
		assertEquals(List.of("error: [phone phone描述]已经被其他标签引用，不能重复引用，请删除重复引用字段。"), b.getNotifications());
		// A label's own fields do not count against it.
		assertTrue(a.runOperation("save"));
	}

	@Test
	void cloudSelectOffersUserAppsAndFillsTheLabel() {
		String app = "bos_devportal_bizapp", cloud = "bos_devportal_bizcloud";
		OrmStore.save(obj(cloud, "id", "c1", "name", "财务云"), obj(cloud, "id", "c2", "name", "人力云"),
			obj(app, "id", "a2", "name", "报表", "bizcloud", "c1", "type", "1"), obj(app, "id", "a3", "bizcloud", "c2", "type", "2"));
		FormView v = openLabel();
		v.itemClick("advcontoolbarap", "btnaddfieldbydata");
		FormView sel = v.getLastShownForm();
		assertEquals("privacy_cloud_select Modal {}", sel.toString());
		TransferContainer tc = sel.getControl("transfercontainerap");
		// Only app a1, of type "0", is offered, under its cloud. Cloud c2 does not appear at all.
		assertEquals("全部[财务云[总账[]]]", tree(tc.getRoot()));
		sel.click("btnok");
		// Pressing OK with nothing selected keeps the selector open and shows a tip.
		assertEquals(List.of("tip: 请先选择应用。"), sel.getNotifications());
		tc.setSelectedData(List.of("a1"));
		sel.click("btnok");
		assertTrue(sel.isClosed());
		FormView list = v.getLastShownForm();
		// Confirming opens the field list with the selected app ids as its "list" parameter.
		assertEquals("privacy_fieldlistf7 Modal 960pxx580px {list=[a1]} list of privacy_label_entityfield multi lookup", list.toString());
		list.closeWith(List.of(field("city", "t9_a", "Long")));
		// A Long field gets code -5, java.sql.Types.BIGINT.
		assertEquals(-5, v.getModel().getValue("ffield_type", 4));
	}

	/**
	 * Renders a node as its text followed by its children's renderings in brackets, e.g.
	 * "全部[财务云[总账[]]]".
	 */
	static String tree(TransferTreeNode n) {
		List<String> children = new ArrayList<>();
		n.getChildren().forEach(c -> children.add(tree(c)));
		return n.getText() + children;
	}

	@Test
	void blackFieldFormChoosesEntityThenFields() {
		FormView v = FormHost.open("privacy_blackfield_manage", null);
		// New blacklists default to ISV isv_demo.
		assertEquals("isv_demo", v.getModel().getValue("isv"));
		assertFalse(v.runOperation("newentry"));
		assertFalse(v.runOperation("save"));
		v.click("entity_name");
		FormView sel = v.getLastShownForm();
		assertEquals("bos_devp_formtreelistf7 \"实体选择\" null {onlyvisible=false, onlydeployed=false} list of bos_formmeta lookup filters 1",
			sel.toString());
		QFilter types = ((ListShowParameter) sel.getFormShowParameter()).getListFilterParameter().getQFilters().get(0);
		// The entity selector's single filter accepts a form of model type ReportFormModel and
		// rejects one with no model type.
		assertTrue(types.test(obj("bos_formmeta", "modeltype", "ReportFormModel")) && !types.test(obj("bos_formmeta")));
		ListSelectedRowCollection picked = new ListSelectedRowCollection();
		picked.add(new ListSelectedRow("m1", null, "gl_voucher", "凭证"));
		sel.closeWith(picked);
		// Picking m1 fills the app from that form's app, here a1.
		assertEquals("总账", v.getModel().getDataEntity().get("app_basedata.name"));
		v.runOperation("newentry");
		DynamicObjectCollection fields = new DynamicObjectCollection(v.getModel().getEntryEntity("blackfieldinfo").getDynamicObjectType(), null);
		set(fields.addNew(), "field_iden", "amount");
		set(fields.addNew(), "field_iden", "qty");
		v.getLastShownForm().closeWith(fields);
		v.click("field_iden");
		// The field selector is told which idents the entry already holds.
		assertTrue(v.getLastShownForm().getFormShowParameter().getCustomParam("selectedFields").toString().contains("\"qty\""));
		// Closing a selector with null leaves the entry unchanged, which is why two rows remain.
		v.getLastShownForm().closeWith(null);
		v.runOperation("newentry");
		v.getLastShownForm().closeWith(null);
		assertEquals(2, v.getModel().getEntryRowCount("blackfieldinfo"));
		// The header strategy reaches the saved rows, as row 1 shows.
		v.setValue("control_strategy", "2");
		assertTrue(v.runOperation("save"));
		DynamicObject saved = OrmStore.load("privacy_blackfield_manage", v.getModel().getDataEntity().getPkValue());
		assertEquals("2", saved.getDynamicObjectCollection("blackfieldinfo").get(1).get("field_strategy"));
		assertEquals(List.of("tip: 请先选择实体。", "error: 请至少增加一个字段。"), v.getNotifications());
		v.setValue("entity_name", "凭证2");
		// Changing the entity clears the field rows.
		assertEquals(0, v.getModel().getEntryRowCount("blackfieldinfo"));
	}

	// A blacklist saved through its form, with its list rows.
	static List<ListSelectedRow> saveBlack(String... fields) {
		FormView v = FormHost.open("privacy_blackfield_manage", null);
		v.click("entity_name");
		ListSelectedRowCollection picked = new ListSelectedRowCollection();
		picked.add(new ListSelectedRow("m1", null, "gl_voucher", "凭证"));
		v.getLastShownForm().closeWith(picked);
		v.runOperation("newentry");
		DynamicObjectCollection rows = new DynamicObjectCollection(v.getModel().getEntryEntity("blackfieldinfo").getDynamicObjectType(), null);
		for (String f : fields) {
			set(rows.addNew(), "field_iden", f);
		}
		v.getLastShownForm().closeWith(rows);
		assertTrue(v.runOperation("save"));
		return listRows(v.getModel().getDataEntity());
	}

	// A saved blacklist reopened: its field selector opens, and picks on the first row keep the rows after it.
	@Test
	void reopenedBlackFieldFormFillsTheClickedRowThenAppends() {
		BillShowParameter p = new BillShowParameter();
		p.setFormId("privacy_blackfield_manage");
		p.setPkId(saveBlack("amount", "qty").get(0).getPrimaryKeyValue());
		FormView v = FormHost.open(p, null);
		v.selectRows("blackfieldinfo", 0);
		v.click("field_iden");
		DynamicObjectCollection picks = new DynamicObjectCollection(v.getModel().getEntryEntity("blackfieldinfo").getDynamicObjectType(), null);
		set(picks.addNew(), "field_iden", "price");
		set(picks.addNew(), "field_iden", "tax");
		// Starting from amount, qty, the picks on row 0 give price, qty, tax.
		v.getLastShownForm().closeWith(picks);
		List<Object> idents = new ArrayList<>();
		v.getModel().getEntryEntity("blackfieldinfo").forEach(r -> idents.add(r.get("field_iden")));
		assertEquals(List.of("price", "qty", "tax"), idents);
	}

	// A blacklist that the platform presets for an ISV.
	static List<ListSelectedRow> preset(String isv, int fields) {
		// Stored directly, without the form, as a system preset for the given ISV, with fields f0
		// up to f(n-1).
		DynamicObject head = obj("privacy_blackfield_manage", "system_preset", true, "isv", isv, "entity_basedata", "m1");
		for (int i = 0; i < fields; i++) {
			row(head, "blackfieldinfo", "field_iden", "f" + i);
		}
		OrmStore.save(head);
		return listRows(head);
	}

	static List<ListSelectedRow> listRows(DynamicObject head) {
		List<ListSelectedRow> rows = new ArrayList<>();
		for (DynamicObject e : head.getDynamicObjectCollection("blackfieldinfo")) {
			// Each key pairs the head's primary key with an entry's primary key. left() reads only
			// the head key of the first row.
			rows.add(new ListSelectedRow(head.getPkValue(), e.getPkValue(), null, null));
		}
		return rows;
	}

	static long left(List<ListSelectedRow> rows) {
		// Counts the entry rows still stored for the head, giving 0 when there are none.
		return DB.query(SYS, "select count(*) from t_privacy_blackfieldinfo where fid = ?", new Object[] {rows.get(0).getPrimaryKeyValue()},
			rs -> rs.next() ? rs.getLong(1) : 0);
	}

	@Test
	void blackListRefusedByLicenceShowsHeaderValuesBehind() {
		ListView list = FormHost.openList("privacy_blackfield_manage");
		// Opening the list is cancelled with the message of the privacy licence check.
		assertEquals(LicenseService.checkPerformGroup("privacy").getMsg(), list.getCancelMessage());
		PrivacyBlackManageListPlugin plugin = (PrivacyBlackManageListPlugin) list.getPlugins().get(0);
		BillShowParameter add = new BillShowParameter();
		// The plug-in is called directly here, since the list itself was refused.
		plugin.beforeShowBill(new BeforeShowBillFormEvent(add));
		assertEquals("添加黑名单字段", add.getCaption());
		DynamicObject head = OrmStore.load("privacy_blackfield_manage", saveBlack("f0").get(0).getPrimaryKeyValue());
		PackageDataEvent name = new PackageDataEvent(new ColumnDesc("entity_basedata_entry.name"), head, null);
		// The entity column is formatted as the chosen form's name.
		plugin.packageData(name);
		assertEquals("凭证", name.getFormatValue());
	}

	// The refused list takes no user action; behind the licence check its plug-in's own handlers
	// delete the selected rows from the tables and the store, except preset rows of another ISV.
	@Test
	void blackListDeleteKeepsPresetRowsOfAnotherIsv() {
		// own holds two preset fields of the default ISV, plain holds one field saved through the
		// form, and foreign holds one preset field of another ISV.
		List<ListSelectedRow> own = preset("isv_demo", 2), plain = saveBlack("f0"), foreign = preset("isv_other", 1);
		ListView list = FormHost.openList("privacy_blackfield_manage");
		list.selectRows(plain.get(0));
		// A delete run from the list is refused, clears the selection and asks nothing.
		assertFalse(list.runOperation("baritem_delete"));
		assertTrue(list.getSelectedRows().isEmpty() && list.getConfirmMessage() == null);
		PrivacyBlackManageListPlugin plugin = (PrivacyBlackManageListPlugin) list.getPlugins().get(0);
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new Donothing("baritem_delete", "donothing"));
		// Called directly with no selection, the handler cancels and asks nothing.
		plugin.beforeDoOperation(args);
		assertTrue(args.isCancel() && list.getConfirmMessage() == null);
		ListSelectedRowCollection selected = new ListSelectedRowCollection();
		selected.addAll(List.of(own.get(0), plain.get(0), foreign.get(0)));
		((BillList) list.getControl("billlistap")).setSelectedRows(selected);
		plugin.beforeDoOperation(args);
		// With three rows selected, the question states their count.
		assertEquals(String.format("删除选中的3条记录后将无法恢复，%n确定要删除该记录吗？"), list.getConfirmMessage());
		list.answerConfirm(MessageBoxResult.Yes);
		// A Cancel answer deletes nothing, so own still has 2 rows and plain 1.
		plugin.confirmCallBack(new MessageBoxClosedEvent("doDelete", MessageBoxResult.Cancel));
		assertEquals(List.of(2L, 1L), List.of(left(own), left(plain)));
		// On Yes, the own-ISV preset row and the plain row are deleted while the foreign preset
		// row stays. Only plain's head leaves the store.
		plugin.confirmCallBack(new MessageBoxClosedEvent("doDelete", MessageBoxResult.Yes));
		assertEquals(List.of(1L, 0L, 1L), List.of(left(own), left(plain), left(foreign)));
		assertNull(OrmStore.load("privacy_blackfield_manage", plain.get(0).getPrimaryKeyValue()));
		assertEquals(1, OrmStore.load("privacy_blackfield_manage", own.get(0).getPrimaryKeyValue()).getDynamicObjectCollection("blackfieldinfo").size());
		// One error for the protected row and one success message are shown. The list is refreshed
		// once, and an operation log entry is written for app a1.
		assertEquals(List.of("error: 系统预置字段不可删除。", "success: 删除成功。"), list.getNotifications());
		assertEquals(1, list.getRefreshCount());
		assertEquals("AppLog[user=1, app=a1, obj=privacy_blackfield_manage, op=删除: 删除成功]", AppLogStore.LOGS.get(AppLogStore.LOGS.size() - 1).toString());
	}
}
