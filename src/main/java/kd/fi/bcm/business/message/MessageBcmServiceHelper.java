/*
 * Wraps the platform messaging services so a caller can send a Yzj message, an email, a text
 * message, a message-center message or a popup notice with one static call. Each method fills a
 * new info object from its arguments and hands it to the matching service helper, and no state is
 * kept between calls. Both Yzj senders add the current request's user as a receiver.
 * sendCslYzjMessage builds its text from three looked-up member names and then passes it to
 * sendYzjMessage. The two message-center methods set the current user as sender and set a
 * click-through url only when a non-blank one is given.
 */
package kd.fi.bcm.business.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.api.YzjMessageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;

import org.apache.commons.lang3.StringUtils;

/**
 *@description : 消息通知助手
 */
public class MessageBcmServiceHelper {
    /**
     * 发送云之家消息给当前用户
     * @param content 内容
     */
    public static void sendYzjMessage(String content){
        YzjMessageInfo yzjMessageInfo = new YzjMessageInfo();
        // 设置用户消息内容
        yzjMessageInfo.setContent(content);
        List<Long> userList = new ArrayList<>();
        // The receiver list holds only the current request's user id, converted with Long.valueOf;
        // setToAllUser(false) below limits delivery to this list.
        userList.add(Long.valueOf(RequestContext.getOrCreate().getUserId()));
        // 设置接收人
        yzjMessageInfo.setReceiverList(userList);
        yzjMessageInfo.setToAllUser(false);
        //public_app_key
        yzjMessageInfo.setPubAccKey("YOUR_PUB_ACC_KEY");
        //public_id
        yzjMessageInfo.setPubAcctCode("YOUR_PUB_ACCT_CODE");
        MessageServiceHelper.sendYzjMessage(yzjMessageInfo);
    }
    /**
     * 发送智能合并完成的云之家消息
     * @param orgNode 组织节点
     * @param ctx 执行上下文
     */
    public static void sendCslYzjMessage(OrgNode orgNode,ExecuteContext ctx){
        // Each load reads only the name field of one member record by id, and the appends below
        // call getString on all three results, so every record must be found.
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle(orgNode.getId(), "bcm_entitymembertree", "name");
        DynamicObject fyDy = BusinessDataServiceHelper.loadSingle(ctx.getFy().id, "bcm_fymembertree", "name");
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(ctx.getPeriod().id, "bcm_periodmembertree", "name");
        // Names are appended with no separator: org name A, year name B and period name C give
        // "ABC" followed by the completion text.
        StringBuilder content = new StringBuilder();
        content.append(orgDy.getString("name"));
        content.append(fyDy.getString("name"));
        content.append(periodDy.getString("name"));
        // The completion text is looked up by the resource key and app name given, and the Chinese
        // literal is passed as its default text.
        content.append(ResManager.loadKDString("智能合并执行完成。", "YzjServiceHelper_0", "fi-bcm-business", new Object[0]));
        sendYzjMessage(content.toString());
    }


    /**
     * 发送云之家消息，当前用户会被追加到接收人中
     * @param userList 接收人
     * @param msg 消息
     */
    public static void sendYZJMessage(List<Long> userList,String msg){
        YzjMessageInfo yzjMessageInfo = new YzjMessageInfo();
        // 设置用户消息内容
        yzjMessageInfo.setContent(msg);
        // The current user is added to the caller's own list, so that list is changed in place and
        // must accept add; a fixed-size or immutable list would throw here. If the user is already
        // in the list, the id appears twice.
        userList.add(Long.valueOf(RequestContext.getOrCreate().getUserId()));
        // 设置接收人
        yzjMessageInfo.setReceiverList(userList);
        yzjMessageInfo.setToAllUser(false);
        //public_app_key
        yzjMessageInfo.setPubAccKey("YOUR_PUB_ACC_KEY");
        //public_id
        yzjMessageInfo.setPubAcctCode("YOUR_PUB_ACCT_CODE");
        MessageServiceHelper.sendYzjMessage(yzjMessageInfo);
    }
    /**
     * 通过email发送消息
     * @param emailList 接收人
     * @param title 标题
     * @param msg 消息内容
     */
    public static void sendEmailMessage(List<String> emailList,String title,String msg) {
        EmailInfo emailInfo = new EmailInfo();
        // 设置邮件内容
        emailInfo.setContent(msg);
        emailInfo.setReceiver(emailList);
        emailInfo.setTitle(title);
        // 发送邮件通知
        MessageServiceHelper.sendEmail(emailInfo);
    }
    /**
     * 通过短信发送消息
     * @param phoneList 接收人
     * @param msg 消息内容
     */
    public static void sendShortMessage(List<String> phoneList,String msg) {
        ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
        shortMessageInfo.setMessage(msg);
        shortMessageInfo.setPhone(phoneList);
        MessageServiceHelper.sendShortMessage(shortMessageInfo);
    }
    /**
     * 发送系统消息
     */
    public static void sendSystemMessage(String title
            , String content
            , List<Long> receiveIds
            , String contentUrl){
        MessageInfo msgInfo = new MessageInfo();
        // Type "message" makes this a plain message-center entry, while sendNoticeMessage uses
        // "notice" with a sysnotice notify type and popup params.
        msgInfo.setType("message");
        // Sender id and name come from RequestContext.get() rather than getOrCreate(), so they are
        // read from the context already bound to the current thread.
        msgInfo.setSenderId(RequestContext.get().getCurrUserId());
        msgInfo.setSenderName(RequestContext.get().getUserName());
        msgInfo.setTitle(title);
        msgInfo.setContent(content);
        // 设置单据的点击跳转url
        if(StringUtils.isNotBlank(contentUrl)){
            msgInfo.setContentUrl(contentUrl);
        }
        // 设置消息接收人ID
        msgInfo.setUserIds(receiveIds);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

    /**
     * 发送消息中心消息
     */
    public static void sendNoticeMessage(String title
            , String content
            , List<Long> receiveIds
            , String contentUrl){
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setType("notice");
        // 设置消息类型为 sysnotice，即系统通知
        msgInfo.setNotifyType("sysnotice");
        msgInfo.setSenderId(RequestContext.get().getCurrUserId());
        msgInfo.setSenderName(RequestContext.get().getUserName());
        msgInfo.setTitle(title);
        msgInfo.setContent(content);
        // 设置单据的点击跳转url
        if(StringUtils.isNotBlank(contentUrl)){
            msgInfo.setContentUrl(contentUrl);
        }
        // 设置消息接收人ID
        msgInfo.setUserIds(receiveIds);
        // 弹窗参数，对应入参为 params
        Map<String, Object> param  = new HashMap<>(1);
        // The popup settings sit one level down: params maps the key systemNotice to this inner
        // map, which holds showType and timeOut.
        Map<String, Object> innerparam  = new HashMap<>(2);
        // 弹框显示方式
        innerparam.put ( "showType", 2 );
        // 弹窗超时时间（30分钟）
        innerparam.put ( "timeOut", 30 * 60 * 1000L );
        // systemNotice 表示系统消息
        param.put("systemNotice", innerparam);
        msgInfo.setParams(param);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

}
