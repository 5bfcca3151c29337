/*
 * Turns the numeric status codes a query asks for into new accessor instances for one context.
 * getAccessService first builds accessors for the query's codes, in request order, from the static
 * code-to-class table, then appends one for each class returned by
 * QueryStatusCommandInfo.getDefinedAccess. Each class is created through its public constructor
 * taking BizStatusContext, so every call returns fresh accessors whose mark state is not shared
 * with earlier calls. Codes with no enum constant are skipped, a constant without a registered
 * class raises KDBizException, and a failed construction is logged with that accessor left out.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizstatus.access.adjust.AdjustNotDetailedLabelBizAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BizStatusAccessFactory {
	
	/**
	 * Every StatusCodeEnum constant has an entry in the static block, so the unregistered branch
	 * below is reached only if a constant is added without one.
	 */
	private static Map<StatusCodeEnum, Class<? extends IBizStatusAccess>> register = new ConcurrentHashMap<StatusCodeEnum, Class<? extends IBizStatusAccess>>();
	private static WatchLogger logger=BcmLogFactory.getWatchLogInstance(BizStatusAccessFactory.class);
	static {
		register.put(StatusCodeEnum.RootEntity, RootEntityAccess.class);
		register.put(StatusCodeEnum.ValidCrossControl, ValidCrossStatusAccess.class);
		register.put(StatusCodeEnum.NoPermControl, NoPermAccess.class);
		register.put(StatusCodeEnum.MemberSelfControl, NotDetailedLabelBizAccess.class);
		register.put(StatusCodeEnum.ValidCalAccControl, ValidCalAccountAccess.class);
		register.put(StatusCodeEnum.InnerLogicGenerate, InnerLogicGenerateStatusAccess.class);
		register.put(StatusCodeEnum.PCControl, ConversionPCControlBizAccess.class);
		register.put(StatusCodeEnum.BLFYControl, BFLYStatusAccess.class);
		register.put(StatusCodeEnum.InitPeriodControl, InitPeriodStatusAccess.class);
		register.put(StatusCodeEnum.PeriodManageControl, PeriodManageStatusAccess.class);
		register.put(StatusCodeEnum.AdjustPeriodControl, AdjustPeriodAccess.class);
		register.put(StatusCodeEnum.InputMemberControl, InputMemberAccess.class);
		register.put(StatusCodeEnum.DataFlowControl, DataFlowControlStatusAccess.class);
		register.put(StatusCodeEnum.OnlyReadTemplate, OnlyReadTempStatusAccess.class);
		register.put(StatusCodeEnum.LockInTemplateStyle, LockInTempStyleStatusAccess.class);
		register.put(StatusCodeEnum.ReportStatusControl, ReportStatusControlStatusAccess.class);
		register.put(StatusCodeEnum.PermissionControl, PermissionBizAccess.class);
		register.put(StatusCodeEnum.ExtBizControl, ExtBizAccess.class);
		register.put(StatusCodeEnum.ValidEntityControl, ValidEntityAcess.class);
		register.put(StatusCodeEnum.RedirectMemberAccess, RedirectMemberAccess.class);
		register.put(StatusCodeEnum.ICVersionControlAccess, ICVersionControlAccess.class);
		register.put(StatusCodeEnum.DataStageArchiveAccess, DataStageArchiveAccess.class);
		register.put(StatusCodeEnum.DataStageStatusAccess, DataStageStatusAccess.class);
		register.put(StatusCodeEnum.AdjustMemberSelfControl, AdjustNotDetailedLabelBizAccess.class);
	}

	public static List<IBizStatusAccess> getAccessService(BizStatusContext ctx) {

		// A null code list gives no coded accessors, but the defined ones are still appended.
		List<IBizStatusAccess> list = new ArrayList<IBizStatusAccess>(10);

		List<Integer> statusCodes = ctx.getQueryCommandInfo().getBizStatusQueryTypes();

		getBizStatusAccess(ctx, list, statusCodes);

		getBizStatusAccess_Extend(ctx, list);

		return list;
	}

	public static void getBizStatusAccess(BizStatusContext ctx, List<IBizStatusAccess> list,
			List<Integer> statusCodes) {
		if (statusCodes != null) {
			for (int code : statusCodes) {

				// Example: codes [0, 99, 10] yield NoPermAccess, skip 99 because no constant has
				// that code, then PermissionBizAccess.
				StatusCodeEnum statusCode = StatusCodeEnum.of(code);
				if (statusCode == null) {
					continue;
				}
				Class<? extends IBizStatusAccess> clazz = register.get(statusCode);
				if (clazz != null) {
					try {
						// getConstructor finds public constructors only, so a registered class
						// without a public (BizStatusContext) constructor is logged here and
						// dropped.
						Constructor<? extends IBizStatusAccess> cons = clazz
								.getConstructor(new Class<?>[] { BizStatusContext.class });
						IBizStatusAccess access = cons.newInstance(ctx);
						list.add(access);
					} catch (Exception e) {
						// Covers a missing constructor and an exception thrown while constructing;
						// the other accessors are still returned.
						logger.error(e);
					} 
					
				} else {
					throw new KDBizException(String.format("status code %d relation class is not register.", code));
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static void getBizStatusAccess_Extend(BizStatusContext ctx, List<IBizStatusAccess> list) {
		for (Class<?> accesss : QueryStatusCommandInfo.getDefinedAccess()) {
			try {
				// The cast is unchecked; a class not implementing IBizStatusAccess fails when
				// assigned to access, which is caught and logged like any other failure.
				Constructor<? extends IBizStatusAccess> cons = ((Class<? extends IBizStatusAccess>) accesss)
						.getConstructor(new Class<?>[] { BizStatusContext.class });
				IBizStatusAccess access = cons.newInstance(ctx);
				list.add(access);
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Codes do not follow declaration order, for example RedirectMemberAccess is 5 but declared
	 * late, so look a constant up by its code, not its ordinal.
	 */
	public enum StatusCodeEnum {
		// 增加编码；改动以前的编码，那么客户端一样需要改变。

		RootEntity(-100),

		NoPermControl(0),

		OnlyReadTemplate(1),

		LockInTemplateStyle(2), 

		ReportStatusControl(3),

		DataFlowControl(4),

		MemberSelfControl(6),
		
		PeriodManageControl(7),

		// 校验穿透
		ValidCrossControl(8),

		ValidCalAccControl(9),

		PermissionControl(10),

		PCControl(11),

		InnerLogicGenerate(12),
		
		BLFYControl(13),
		
		InitPeriodControl(14),
		
		InputMemberControl(15),
		
		ExtBizControl(16),
		
		ValidEntityControl(17),
		
		AdjustMemberSelfControl(18),
		
		RedirectMemberAccess(5),
		
		AdjustPeriodControl(19),
		
		ICVersionControlAccess(20),

		DataStageArchiveAccess(21),

		DataStageStatusAccess(22);

		private int code;

		private StatusCodeEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Linear scan returning the first constant with a matching code, so codes must stay
		 * unique; an unknown code returns null.
		 */
		public static StatusCodeEnum of(int code) {
			for (StatusCodeEnum s : StatusCodeEnum.values()) {
				if (s.getCode() == code) {
					return s;
				}
			}
			return null;
		}
	}

}
