/*
 * Maps each message type to the consumer that handles it. A new instance is returned on every
 * call, so no consumer state is kept between messages. MQConsumerFacade uses this for queued
 * messages, and MQMessagePublisherServiceHelper uses it for local publishing.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumer;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatEpdmConsumer;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationConsumer;
import kd.fi.bcm.business.integrationnew.mq.consumer.IntegrationConsumer;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class MessageConsumerFactory {

    /**
     * Enum constants are compared by identity, and the first match wins. An unmapped type throws a
     * RuntimeException: in MQConsumerFacade this leads to a discard, and in local publishing it
     * reaches the caller of the publish method.
     */
    public static IConsumer getConsumer(MQMessage msg){
        if (MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear == msg.getMessageType()) {
            return new TemplateDispenseCacheConsumer();
        }else if(MQMessageTypeEnum.Type_Template_Cache_Clear == msg.getMessageType()){
            return new TemplateCacheConsumer();
        }else if(MQMessageTypeEnum.Type_Local_Cache_Clear == msg.getMessageType() ){
            return new ClearLocalCacheConsumer();
        }else if(MQMessageTypeEnum.Type_Audit_Summary_Log == msg.getMessageType() ){
            return new AuditSummaryLogConsumer();
        }else if (MQMessageTypeEnum.Type_Op_event_Log == msg.getMessageType()){
            return new OpEventLogConsumer();
        }else if(MQMessageTypeEnum.Type_DataCollect == msg.getMessageType() ){
            return new DataCollectConsumer();
        } else if (MQMessageTypeEnum.Type_DataTrace_DataFrom == msg.getMessageType()){
            return new DataTraceFromConsumer();
        } else if (MQMessageTypeEnum.Type_DataTrace_DataFrom_Ex == msg.getMessageType()){
            return new DataTraceFromExConsumer();
        }else if(MQMessageTypeEnum.Type_Integration == msg.getMessageType()){
            return new IntegrationConsumer();
        }else if (MQMessageTypeEnum.Type_DIIntegration == msg.getMessageType()){
            return new DIIntegrationConsumer();
        }else if (MQMessageTypeEnum.Type_DIIntegrationBat == msg.getMessageType()){
            return new DIIntegrationBatConsumer();
        }else if(MQMessageTypeEnum.Type_TraceLogMsg == msg.getMessageType() ){
            return new TraceLogMsgConsumer();
        }else if(MQMessageTypeEnum.Type_AdjustDimOperationLogMsg == msg.getMessageType()){
            return new AdjustDimOperationLogMsgConsumer();
        } else if (MQMessageTypeEnum.Type_InvFormulaTraceLog == msg.getMessageType()){
            // Investment formula trace logs go to the consumer that replaces and saves per-line
            // formula logs.
            return new InvFormulaTraceLogConsumer();
        } else if (MQMessageTypeEnum.Type_DIIntegrationBatEpdm == msg.getMessageType()){
            return new DIIntegrationBatEpdmConsumer();
        } else if (MQMessageTypeEnum.Type_EtlTaskCollect == msg.getMessageType()){
            return new EtlTaskCollectConsumer();
        }
        else {
            // The message text includes the unmatched type name so the failing type appears in the
            // log.
            throw new RuntimeException(String.format("not fount %s's consumer ",msg.getMessageType()));
        }
    }
}
