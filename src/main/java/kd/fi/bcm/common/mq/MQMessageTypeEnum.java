/*
 * Lists the kinds of message carried on the application's queue; a message stores the constant's
 * name and MQMessage.cast looks it up with valueOf, so renaming or removing a constant makes
 * queued messages of that kind unreadable.
 */
package kd.fi.bcm.common.mq;

/**
 * The kinds of the application's queue messages; each has its consumer
 * (business.mq.consumer.MessageConsumerFactory).
 */
public enum MQMessageTypeEnum {
    Type_Local_Cache_Clear,
    Type_Template_Cache_Clear,
    Type_TemplateDispense_Cache_Clear,
    Type_Audit_Summary_Log,
    Type_Op_event_Log,
    Type_TraceLogMsg,
    Type_AdjustDimOperationLogMsg,
    Type_InvFormulaTraceLog,
    Type_DataCollect,
    Type_DataTrace_DataFrom,
    Type_DataTrace_DataFrom_Ex,
    Type_Integration,
    Type_DIIntegration,
    Type_DIIntegrationBat,
    Type_DIIntegrationBatEpdm,
    Type_EtlTaskCollect
}
