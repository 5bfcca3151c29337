/*
 * Consumes investment formula trace log messages and turns them into stored log records. It reads
 * model, scenario, year, period, org, user, time and template keys from the message, and can first
 * delete the stored logs that match those keys. It then deserializes the content into a list of
 * maps and builds one log record per map. The log type decides the target entity and the layout of
 * the dims string. All records are saved in one call, and any exception is logged rather than
 * passed back to MQConsumerFacade.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * @Description 股权公式追溯日志
 */
public class InvFormulaTraceLogConsumer implements IConsumer {
    private static final Log LOG = LogFactory.getLog(InvFormulaTraceLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // A missing or unknown logType returns before any value is read or any record is deleted
        // or written.
        InvFormulaLogTypeEnum logType = InvFormulaLogTypeEnum.getEnumByNumber(message.getSendMessageValue("logType", ""));
        if (logType == null){
            return;
        }
        Long modelId = LongUtil.toLong(message.getSendMessageValue("modelId", 0L));
        Long sceneId = LongUtil.toLong(message.getSendMessageValue("sceneId", 0L));
        Long yearId = LongUtil.toLong(message.getSendMessageValue("yearId", 0L));
        Long periodId = LongUtil.toLong(message.getSendMessageValue("periodId", 0L));
        // The org id from the message is looked up in the model's member tree, so the org id and
        // org number written below come from that node, not from the raw message.
        IDNumberTreeNode orgunit = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(message.getSendMessageValue("orgunit", 0L)));
        Long userId = LongUtil.toLong(message.getSendMessageValue("userId", 0L));
		// createTime is taken as epoch milliseconds; when the message lacks it, the time of
		// consumption is stored instead.
		Date opdate = new Date(message.getSendMessageValue("createTime", Long.valueOf(System.currentTimeMillis())).longValue());
        String content = (String) message.getSendMessageValue("content", null);
        Long tempId = LongUtil.toLong(message.getSendMessageValue("tempId", 0L));
        // Only a Boolean TRUE turns deletion on; a missing key or any other value leaves it off.
        boolean isDelete = Boolean.TRUE.equals(message.getSendMessageValue("isDelete", Boolean.FALSE));
        try {
            // Deleting before building the new rows makes this a replace: logs with the same
            // model, scenario, year, period, org, log type and template are removed, then
            // rewritten from content. If content yields an empty list, the delete still runs and
            // nothing is saved, so the logs are just cleared.
            if (isDelete) {
                QFBuilder qf = new QFBuilder("model", "=", modelId);
                qf.add("scenario", "=", sceneId);
                qf.add("fy", "=", yearId);
                qf.add("period", "=", periodId);
                qf.add("org", "=", orgunit.getId());
                qf.add("logtype", "=", logType.getLogType());
                qf.add("template", "=", tempId);
                DeleteServiceHelper.delete(logType.getLogEntity(), qf.toArray());
            }

            // content carries a serialized list of maps, one map per detail log line.
            List<Map<String, Object>> detailLogMsgList =
                    ((List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(content));
            // A null or empty list skips row building and the save.
            if (!CollectionUtil.isEmpty(detailLogMsgList)) {
                List<DynamicObject> logResultList = new ArrayList<>(detailLogMsgList.size());
                switch (logType) {
                    case InvSheetFormulaLog: {
                        // Sheet logs need the template's extdimid; if no template row matches
                        // tempId, no rows are built and an empty array is saved.
                        DynamicObject template = QueryServiceHelper.queryOne(logType.getTemplateEntity(), "extdimid", new QFilter[]{new QFilter("id", "=", tempId)});
                        if (template !=null){
                            for (Map<String, Object> detailMsgInfo : detailLogMsgList) {
                                String catalog = (String) detailMsgInfo.get("categorized");
                                String relationtype = (String) detailMsgInfo.get("relationtype");
                                // When categorized equals the relation code, the catalog becomes
                                // the relation name and a known relation type code becomes its
                                // description; an unknown code is kept as is. Any other value,
                                // null included, becomes the change_type name.
                                if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(catalog)) {
                                    catalog = InvRelationTypeConstant.CatalogEnum.relation.getName();
                                    InvRelaTypeEnum relaTypeEnum = InvRelaTypeEnum.findEnumByType(relationtype);
                                    relationtype = relaTypeEnum == null ? relationtype : relaTypeEnum.getDesc();
                                } else {
                                    catalog = InvRelationTypeConstant.CatalogEnum.change_type.getName();
                                }
                                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logType.getLogEntity());
                                log.set("model", modelId);
                                log.set("extdimid", template.getLong("extdimid"));
                                log.set("collecttime", opdate);
                                log.set("collector", userId);
                                log.set("fy", yearId);
                                log.set("period", periodId);
                                log.set("scenario", sceneId);
                                // computeIfAbsent also writes the default back into the map; a
                                // line without logMsgType is stored as the ERROR index.
                                log.set("type", detailMsgInfo.computeIfAbsent("logMsgType", key-> DataCollectLogEnum.ERROR.index));
                                log.set("org", orgunit.getId());
                                log.set("template", tempId);
                                log.set("logtype", logType.getLogType());
                                log.set("dims", new StringJoiner("|")
                                        .add(detailMsgInfo.computeIfAbsent("account", key-> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString())
                                        .add(catalog)
                                        .add(relationtype)
                                        .add(String.format("%s(%s -> %s)", orgunit.getNumber(), detailMsgInfo.computeIfAbsent("shareholder", key-> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString(),detailMsgInfo.computeIfAbsent("investeecompany", key-> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString()))
                                        .toString());
                                // pos, formula and error are copied unchanged and are null when
                                // the map lacks them; the formula is stored in the datafrom field.
                                log.set("pos", detailMsgInfo.get("pos"));
                                log.set("datafrom", detailMsgInfo.get("formula"));
                                log.set("error", detailMsgInfo.get("error"));
                                logResultList.add(log);
                            }
                        }
                        break;
                    }
                    // Template logs use the same catalog mapping but need no template lookup and
                    // set no extdimid. Their dims omit account and org, so the same example gives
                    // "C|R|S -> I".
                    case InvTemplateFormulaLog:
                        for (Map<String, Object> detailMsgInfo : detailLogMsgList) {
                            String catalog = (String) detailMsgInfo.get("categorized");
                            String relationtype = (String) detailMsgInfo.get("relationtype");
                            if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(catalog)) {
                                catalog = InvRelationTypeConstant.CatalogEnum.relation.getName();
                                InvRelaTypeEnum relaTypeEnum = InvRelaTypeEnum.findEnumByType(relationtype);
                                relationtype = relaTypeEnum == null ? relationtype : relaTypeEnum.getDesc();
                            } else {
                                catalog = InvRelationTypeConstant.CatalogEnum.change_type.getName();
                            }
                            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logType.getLogEntity());
                            log.set("model", modelId);
                            log.set("collecttime", opdate);
                            log.set("collector", userId);
                            log.set("fy", yearId);
                            log.set("period", periodId);
                            log.set("scenario", sceneId);
                            log.set("type", detailMsgInfo.computeIfAbsent("logMsgType", key-> DataCollectLogEnum.ERROR.index));
                            log.set("org", orgunit.getId());
                            log.set("template", tempId);
                            log.set("logtype", logType.getLogType());
                            log.set("dims",new StringJoiner("|")
                                    .add(catalog)
                                    .add(relationtype)
                                    .add(String.format("%s -> %s", detailMsgInfo.computeIfAbsent("shareholder", key-> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString(),detailMsgInfo.computeIfAbsent("investeecompany", key-> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString()))
                                    .toString());
                            log.set("pos", detailMsgInfo.get("pos"));
                            log.set("datafrom", detailMsgInfo.get("formula"));
                            log.set("error", detailMsgInfo.get("error"));
                            logResultList.add(log);
                        }
                        break;
                }
                // The rows from either branch are saved together in one batch call.
                SaveServiceHelper.save(logResultList.toArray(new DynamicObject[0]));
            }
        }catch (Exception e){
            // The failure is only logged, so the caller sees a normal return; rows already deleted
            // above are not restored here.
            LOG.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
        }

    }
}
