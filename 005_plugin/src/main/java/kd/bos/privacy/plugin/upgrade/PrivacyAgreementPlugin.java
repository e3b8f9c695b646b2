/*
 * Shows a privacy risk notice in the form's Html control. When the agree button is pressed and the
 * inherited valid() check passes, it does four things in order. It saves one agreement record to
 * the sys database, holding a JSON map with account, tenant, user, time, status and a plain-text
 * copy of the notice. It passes the form's notifier, message channels, start time and algorithm to
 * the inherited generateScheduleTask. It then reports success to the parent page and closes.
 */
package kd.bos.privacy.plugin.upgrade;

import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;

/***
 * 隐私方案合意界面
 */
public class PrivacyAgreementPlugin extends AbstractUpgradePlugin {

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Both buttons raise click events, but click only acts on agree; disagree gets only what
        // super.click does.
        addClickListeners("agree", "disagree");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Filling the notice after new data is created means each opening of the form renders it
        // again.
        initHtml();
    }

    /**
     * 初始化html
     */
    private void initHtml() {
        // setConent replaces the whole content of the control keyed "html" with the built markup.
        Html html = this.getControl("html");
        html.setConent(getHtmlContent());
    }

    /**
     * 取得html内容
     */
    private String getHtmlContent(){
        StringBuilder builder = new StringBuilder();
        // The outer div styles every paragraph: 14px text, 31px line height, a two-character
        // first-line indent and a width capped at 1180px.
        builder.append("<div style=\"" +
                "       font-family: MicrosoftYaHei;\n" +
                "        font-size: 14px;\n" +
                "        color: #111111;\n" +
                "        letter-spacing: 0;\n" +
                "        line-height: 31px;\n" +
                "        font-weight: 400;\n" +
                "        text-indent:2em;\n" +
                "        max-width:1180px;\">");
        builder.append("<p>").append("根据《中华人民共和国数据安全法》、《中华人民共和国个人信息保护法》等法规要求，企业需对其收集、处理的个人信息采取加密、去标识化等安全技术措施，以防止个人信息被未经授权的访问或发生个人信息泄露、篡改、丢失等网络安全事件。").append("</p>");
        builder.append("<p>").append("本产品已提供数据加密存储、脱敏展示等隐私管理功能，并在产品使用方（指用户“您”或您所代表的企业/单位）对本风险告知书点击<strong style=\"font-weight:700;\">同意</strong>，同时选择相关配置后对中国法律强制要求加密、去标识化的敏感个人信息（身份证号、个人银行卡号等字段）进行<strong style=\"font-weight:700;\">默认预置加密及脱敏</strong>处理。").append("</p>");
        builder.append("<p>").append("在完成预置加密任务之后，产品使用方（指用户“您”或您所代表的企业/单位）仍需根据业务所在国家/地区的法律法规要求，结合实际企业业务需要，使用隐私管理功能进行进一步的加密及脱敏配置，以满足有关数据合规及业务要求。").append("</p>");
        builder.append("</br>");
        // The red asterisk marks the warning paragraph; the strong, span and anchor opened here
        // are closed by the appends that follow, so their order must stay matched.
        builder.append("<p>").append("<span style=\"color: #FF0000;\">*</span>").append("请注意：当前数据加密功能会对数据库中的个人信息进行加密处理，")
                .append("<strong  style=\"font-weight:700;\">")
                .append("可能会影响到您对系统的部分功能的使用，例如对加密字段的模糊搜索和部分SQL查询功能。如您的系统与第三方交互的系统存在引用已配置加密的个人信息字段，可能会导致相关交互页面出现报错，具体的配置启用效果及报错解决措施，详见社区指引文档：")
                .append("</strong>")
                .append("<span style=\"color: rgb(14, 95, 216); " +
                        "font-weight: 700; \">")
                .append("<a href=\"https://community.example/article/461173747643414016\" target=\"_blank\">")
                .append("https://community.example/article/461173747643414016")
                .append("</a>")
                .append("</span>")
                .append("</p>");
        builder.append("<p>").append("请您确认并知悉，个人信息的合规处理是法律法规赋予您及您所在企业/单位的相关义务，示例软件已尽最大努力提供隐私管理工具促使您的个人信息处理符合有关规定，<strong  style=\"font-weight:700;\">如您拒绝隐私管理配置，由此导致的安全风险与责任，将由您及您所代表的企业 / 单位自行承担。</strong>")
                .append("</p>");
        builder.append("</p>");
        builder.append("</div>");
        return builder.toString();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object ctl = evt.getSource();
        if (ctl instanceof Button && "agree".equals(((Button) ctl).getKey())) {
            // Validation runs before anything is written, so a failed check leaves no agreement
            // record and no task.
            if(!valid()){
                return ;
            }
            // This map becomes the FDATA payload once saveAgreement serializes it to JSON.
            Map<String,Object> data = new HashMap<>(10);
            // The pattern appends the time zone after the seconds, so the stored text shows which
            // zone the time was formatted in.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            RequestContext rc = RequestContext.get();
            data.put("accountId",rc.getAccountId());
            data.put("tenantId",rc.getTenantId());
            data.put("ver","1.0");
            data.put("userId",rc.getCurrUserId());
            data.put("signatureDate",df.format(new Date()));
            data.put("status","1");
            data.put("comments",ResManager.loadKDString("同意隐私方案自动方案升级","PrivacyAgreementPlugin_0","bos-privacy-plugin"));
            // The protocol is the plain-text wording, not the HTML, so the record keeps what was
            // agreed without markup.
            data.put("protocol",getProtocol());
            // If an agreement already exists, this save is skipped but the task below is still
            // scheduled.
            saveAgreement(data);

            String msgChannels = (String) getModel().getValue("msgchannels");
            DynamicObject notifier = (DynamicObject) getModel().getValue("notifier");
            Date start = (Date) getModel().getValue("starttime");
            String algorithm = (String) getModel().getValue("algorithm");
            // The form must supply a notifier, since its primary key is read and cast to Long
            // directly.
            generateScheduleTask((Long) notifier.getPkValue(),msgChannels,start,algorithm);
            // The parent page id is read before close, because this view is gone afterwards.
            showSuccessMsg(this.getView().getFormShowParameter().getParentPageId());
            this.getView().close();
        }
    }

    private void saveAgreement(Map<String,Object> data){
        // When UpgradeUtils reports an existing agreement, no second row is inserted and no log is
        // written.
        if(UpgradeUtils.existAgreement()){
            return;
        }
        String sql = "insert into T_PRIVACY_UPGRADEPROTOCOL(FID,FUSERID,FDATA,FSTATUS,FCREATETIME) VALUES(?,?,?,?,?)";
        // Parameters follow the placeholder order: a new global long id, the current user, the
        // JSON payload as NCLOB, status char '1' and the current time.
        SqlParameter[] params = new SqlParameter[]{
                new SqlParameter(":FID", Types.BIGINT,DB.genGlobalLongId()),
                new SqlParameter(":FUSERID", Types.BIGINT,RequestContext.get().getCurrUserId()),
                new SqlParameter(":FDATA", Types.NCLOB,SerializationUtils.toJsonString(data)),
                new SqlParameter(":FSTATUS", Types.CHAR,'1'),
                new SqlParameter(":FCREATETIME", Types.TIMESTAMP,new Date())
        };
        DB.execute(DBRoute.of("sys"),sql,params);
        // The log is written only after the insert returns, keyed by this form's id; if the insert
        // throws, no log entry is made.
        UpgradeUtils.addOpLog(this.getView().getFormShowParameter().getFormId(),"saveAgreement",ResManager.loadKDString("签署协议","PrivacyAgreementPlugin_1","bos-privacy-plugin"),"");
    }

    /**
     * 取得一段用于签名的基准字符串
     */
    private String getProtocol() {
        // This text is stored under the protocol key and follows the HTML notice's wording,
        // keeping the line breaks and indentation of the literal.
        StringBuilder builder = new StringBuilder();
        builder.append("   根据《中华人民共和国数据安全法》、《中华人民共和国个人信息保护法》等法规要求，企业需对其收集、处理的个人信息采取加密、去标识化等安全\n" +
                "        技术措施，以防止个人信息被未经授权的访问或发生个人信息泄露、篡改、丢失等网络安全事件。\n" +
                "        本产品已提供数据加密存储、脱敏展示等隐私管理功能，并在产品使用方（指用户“您”或您所代表的企业/单位）对本风险告知书点击“同意”，同时\n" +
                "        选择相关配置后对中国法律强制要求加密、去标识化的敏感个人信息（身份证号、个人银行卡号等字段）进行默认预置加密及脱敏处理。\n" +
                "        在完成预置加密任务之后，产品使用方（指用户“您”或您所代表的企业/单位）仍需根据业务所在国家/地区的法律法规要求，结合实际企业业务需\n" +
                "        要，使用隐私管理功能进行进一步的加密及脱敏配置，以满足有关数据合规及业务要求。\n" +
                "        请注意：当前数据加密功能会对数据库中的个人信息进行加密处理，可能会影响到您对系统的部分功能的使用，例如对加密字段的模糊搜索和部分SQL\n" +
                "        查询功能。如您的系统与第三方交互的系统存在引用已配置加密的个人信息字段，可能会导致相关交互页面出现报错，具体的配置启用效果及报错解决措\n" +
                "        施，详见社区指引文档： https://community.example/article/461173747643414016\n" +
                "        请您确认并知悉，个人信息的合规处理是法律法规赋予您及您所在企业/单位的相关义务，示例软件已尽最大努力提供隐私管理工具促使您的个人信息处理符\n" +
                "        合有关规定，如您拒绝隐私管理配置，由此导致的安全风险与责任，将由您及您所代表的企业 / 单位自行承担。");
        return builder.toString();
    }
}
