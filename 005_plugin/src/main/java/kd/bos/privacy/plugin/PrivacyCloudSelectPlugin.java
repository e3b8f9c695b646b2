/*
 * Shows a dialog where the user picks user-type apps from a transfer tree grouped by cloud, then
 * opens a multi-select field lookup list in the parent view. On data creation a disabled root node
 * is built, with a disabled node per cloud holding that cloud's type "0" apps. Clouds with no such
 * apps are left out. On OK the selected app data is passed as the "list" custom parameter, and the
 * lookup's close callback goes to the parent's DataSecurityLabelPlugin under "addfield".
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.transfer.TransferTreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

public class PrivacyCloudSelectPlugin extends AbstractFormPlugin {
	/**
	 * Key of the transfer control, used both when building the tree and when reading the
	 * selection.
	 */
	private static String TRANSFERCONTAINERAP = "transfercontainerap";

	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Root id "1" is the parent id given to every cloud node.
		TransferTreeNode rootTreeNode = new TransferTreeNode("", "1",
				ResManager.loadKDString("全部", "PrivacyCloudSelectPlugin_0", "bos-privacy-plugin", new Object[0]));
		rootTreeNode.setIsOpened(true);
		rootTreeNode.setDisabled(true);
		TransferContainer transferContainer = this.getControl(TRANSFERCONTAINERAP);

		DynamicObjectCollection cloudCollection = BizCloudServiceHelp.getAllBizClouds();
		DynamicObjectCollection appCollection = BizAppServiceHelp.getAllBizApps();
		for (DynamicObject cloud : cloudCollection) {
			String id = cloud.getString("id");
			TransferTreeNode cloudTreeNode = new TransferTreeNode("1", id, cloud.getString("name"));
			cloudTreeNode.setDisabled(true);
			// Every app is scanned for each cloud, giving clouds × apps comparisons.
			for (DynamicObject app : appCollection) {
				String cloudId = app.getString("bizcloud");
				//非用户应用
				if (!"0".equals(app.getString("type"))) {
					continue;
				}
				// A cloud with an empty id collects no apps and is therefore dropped.
				if (!StringUtils.isEmpty(id) && id.equals(cloudId)) {
					TransferTreeNode apptree = new TransferTreeNode(cloudId, app.getString("id"), app.getString("name"));
					cloudTreeNode.addChild(apptree);
				}
			}
			if(!CollectionUtils.isEmpty(cloudTreeNode.getChildren())) {
				rootTreeNode.addChild(cloudTreeNode);
			}
		}
		transferContainer.setTransferTreeNoteData(rootTreeNode, new ArrayList(0));
	}

	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String buttonKey = control.getKey();

		if ("btnok".equals(buttonKey)) {
			TransferContainer transferContainer = this.getControl(TRANSFERCONTAINERAP);
			List<Object> list = transferContainer.getSelectedData();
			// With nothing selected a tip is shown and the dialog stays open.
			if (CollectionUtils.isEmpty(list)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "PrivacyCloudSelectPlugin_1", "bos-privacy-plugin", new Object[0]));
				return;
			}
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("privacy_label_entityfield");
			parameter.setFormId("privacy_fieldlistf7");
			// The callback target is resolved in the parent view because this dialog closes before
			// the lookup returns.
			FormViewPluginProxy proxy = (FormViewPluginProxy)this.getView().getParentView().getService(FormViewPluginProxy.class);
			parameter.setCloseCallBack(new CloseCallBack(proxy.getPlugin("kd.bos.privacy.plugin.DataSecurityLabelPlugin"), "addfield"));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("960px");
			styleCss.setHeight("580px");
			parameter.getOpenStyle().setInlineStyleCss(styleCss);
			parameter.setF7Style(2);
			parameter.setMultiSelect(true);

			parameter.setShowTitle(false);

			parameter.setLookUp(true);
			parameter.setCustomParam("list", list);
			// This dialog closes first; the lookup then opens from the parent, and the parent's
			// pending form actions are sent.
			this.getView().close();
			getView().getParentView().showForm(parameter);
			getView().sendFormAction(getView().getParentView());
		}
	}

}
