/*
 * Immutable holder for one transaction-log entry. Each field is set once by a constructor and read
 * back through a getter, with no checks or conversions, so nulls pass through exactly as given.
 */
package kd.fi.bcm.common.auditlog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One entry of the transaction log as shown to the user: who (the bos_user object) did what
 * (the operation category and operation), from where (the user's IP), when it started and ended,
 * how long it took in seconds, and how it ended (status). An operation still running or logged
 * without an end has no end time.
 */
public class TransactionLogBill implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The user object handed to the constructor; it is kept as the same reference, not copied.
     */
    private final DynamicObject user;
    private final String userIp;
    private final Integer operationType;
    private final String operation;
    private final Date startTime;
    private final Date endTime;
    private final BigDecimal costTime;
    private final String status;

    /**
     * Stores every argument as given; endTime and costTime may be null and are returned as null by
     * their getters.
     */
    public TransactionLogBill(DynamicObject user, String userIp, Integer operationType, String operation, Date startTime,
            Date endTime, BigDecimal costTime, String status) {
        this.user = user;
        this.userIp = userIp;
        this.operationType = operationType;
        this.operation = operation;
        this.startTime = startTime;
        this.endTime = endTime;
        this.costTime = costTime;
        this.status = status;
    }

    /**
     * For an entry without an end: delegates with a null end time, so getEndTime returns null
     * while the cost and status are still kept.
     */
    public TransactionLogBill(DynamicObject user, String userIp, Integer operationType, String operation, Date startTime,
            BigDecimal costTime, String status) {
        this(user, userIp, operationType, operation, startTime, null, costTime, status);
    }

    public DynamicObject getUser() {
        return user;
    }

    public String getUserIp() {
        return userIp;
    }

    public Integer getOperationType() {
        return operationType;
    }

    public String getOperation() {
        return operation;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /** Seconds taken, or null when the log gave no cost. */
    public BigDecimal getCostTime() {
        return costTime;
    }

    public String getStatus() {
        return status;
    }
}
