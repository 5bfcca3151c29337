/*
 * Small helpers that run a callback inside a platform transaction or under a distributed lock,
 * read the current operation method, or run code while dropping its exceptions. The transaction
 * helpers roll back on any throwable, rethrow it, and close the handle.
 */
package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.sdk.annotation.SdkDeprecated;

public class PlatUtil {
	
	public static String getOpMethod() {
		return OperationContext.get().getOpMethod();
	}
	
	@SdkDeprecated
	public static void executeWithTXNew(Consumer<TXHandle> consumer) {
		// Opens a separate transaction even if one is active; any throwable marks it for rollback
		// before it is rethrown.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				consumer.accept(txHandle);
			} catch (Throwable t) {
				txHandle.markRollback();
				throw t;
			}
		}
	}
	
	public static void executeWithTX(Consumer<TXHandle> consumer) {
		// Joins the current transaction or starts one; a failure marks the handle for rollback,
		// which affects the shared transaction.
		try (TXHandle txHandle = TX.required()) {
			try {
				consumer.accept(txHandle);
			} catch (Throwable t) {
				txHandle.markRollback();
				throw t;
			}
		}
	}
	
	/**
	 * The callback always receives null, and anything it throws, errors included, is dropped
	 * silently.
	 */
	public static void executeIgoredExc(Consumer<Throwable> consumer) {
		try {
			consumer.accept(null);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * @param key
	 * @param desc
	 * @param reentrant true: 一个线程加锁成功后再次加锁也可以成功
	 */
	public static void tryDLock(String key, String desc, boolean reentrant, int lockTime, Consumer<DLock> consumer) {
		// If the lock is not gained within lockTime, the consumer does not run and no exception is
		// raised. Once gained, the lock is released in finally, and the DLock is closed
		// afterwards.
		try (DLock dc = (reentrant ? DLock.createReentrant(key, desc) : DLock.create(key, desc))) {
			if (dc.tryLock(lockTime)) {
				try {
					consumer.accept(dc);
				} finally {
					dc.unlock();
				}
			}
		}
	}
	
	
}
