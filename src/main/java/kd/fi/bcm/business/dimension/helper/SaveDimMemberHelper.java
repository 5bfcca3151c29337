/*
 * Builds audit rows of the bcm_dimensionmodifylog type for dimension-member actions: create, edit,
 * move, cut, paste, delete, import and synchronisation. It stores those rows in batches and, for
 * most entry points, also writes operation-log entries. Each public save method picks an operate
 * type and calls generateDimMemberModifyLog or one of the delete, paste or import builders. It
 * passes the rows to batchInsertDimMemberModifyLog and then to writeOperationLog or a single
 * import summary entry. For edits, the stored member is reloaded, or taken from a caller-supplied
 * lookup, and diffed property by property, limited to the properties getUpdateAuth enables for the
 * member's entity type. Every save method catches and logs its own exceptions, so logging failures
 * never reach the caller.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Label 成员编辑属性时记录日志的Helper
 */
@SdkDeprecated
public class SaveDimMemberHelper {

	/**
	 * Shared logger for caught failures. Each save method prefixes its message with a short tag
	 * such as "edit:" or "delete:", and the tag shows which entry point failed.
	 */
	private static final Log log = LogFactory.getLog("SaveDimMemberHelper");

	/**
	 * Localised success suffix appended to every operation-log description built here. It is only
	 * reached after the modify rows were saved, because an exception in
	 * batchInsertDimMemberModifyLog jumps straight to the catch block and skips the operation-log
	 * step.
	 */
	static String getLogResult() {
		return ResManager.loadKDString("成功","SaveDimMemberHelper_2","fi-bcm-business", new Object[0]);
	}
	

	/**
	 * Derives the operate type from the entity itself. A positive id means an existing member, so
	 * the type is EDIT, or SHARE_EDIT when storagetype is 3; an id of zero or below means NEW.
	 * Example: id 0 gives NEW, and id 42 with storagetype 3 gives SHARE_EDIT. The edit path diffs
	 * against the copy loaded from the database, so calling this after the save would find no
	 * differences.
	 */
	public static void saveLog(DynamicObject dataEntity) {
		try {
			long id = dataEntity.getLong("id");
			DimMemberOperateTypeEnum type;
			if (id > 0) {
				int storageType = dataEntity.getInt("storagetype");
				// 编辑共享成员视为共享成员编辑
				if (storageType == 3) {
					type = DimMemberOperateTypeEnum.SHARE_EDIT;
				} else {
					type = DimMemberOperateTypeEnum.EDIT;
				}
			} else {
				type = DimMemberOperateTypeEnum.NEW;
			}
			// If generation fails, generateDimMemberModifyLog logs the error and returns an empty
			// list. The insert and operation-log calls below then do nothing, because both skip an
			// empty list.
			List<DynamicObject> logs = generateDimMemberModifyLog(dataEntity, type, null, null);
			batchInsertDimMemberModifyLog(logs);
			writeOperationLog(logs);
		} catch (Exception e) {
			log.error("edit:" + e.getMessage());
		}
	}

	/**
	 * Same generate, insert and operation-log pipeline as the overload above, but the caller fixes
	 * the operate type, such as CUT, UP or DOWN. No storage type is inspected.
	 */
	public static void saveLog(DynamicObject dataEntity, DimMemberOperateTypeEnum type) {
		try {
			List<DynamicObject> logs = generateDimMemberModifyLog(dataEntity, type, null, null);
			batchInsertDimMemberModifyLog(logs);
			writeOperationLog(logs);
		} catch (Exception e) {
			log.error("import_new:" + e.getMessage());
		}
	}

	/**
	 * Collects the rows for every entity into one list, so the chunked insert runs once for the
	 * whole array rather than once per member. An empty array returns before any database work.
	 */
	public static void batchSaveLog(DynamicObject[] dataEntities, DimMemberOperateTypeEnum type) {
		if (ArrayUtils.isEmpty(dataEntities)) {
			return;
		}
		try {
			List<DynamicObject> allLogs = new ArrayList<>(dataEntities.length);
			Arrays.stream(dataEntities).forEach(x -> allLogs.addAll(generateDimMemberModifyLog(x, type, null, null)));
			batchInsertDimMemberModifyLog(allLogs);
			writeOperationLog(allLogs);
		} catch (Exception e) {
			log.error("import_new:" + e.getMessage());
		}
	}

	/**
	 * Import-new batch. Unlike the per-row paths, it writes one summary operation-log entry for
	 * the whole import instead of one entry per generated row.
	 */
	public static void batchSaveLog(DynamicObject[] dataEntities) {
		if (ArrayUtils.isEmpty(dataEntities)) {
			return;
		}
		try {
			List<DynamicObject> allLogs = new ArrayList<>(dataEntities.length);
			// Chooses the type per entity. A storagetype string equal to the share index gives
			// IMPORT_SHARE_NEW, and anything else gives IMPORT_NEW. The comparison calls equals on
			// the entity's value, so the entity must carry a storagetype.
			Arrays.stream(dataEntities).forEach(x -> allLogs.addAll(generateDimMemberModifyLog(x,
					x.getString("storagetype").equals(StorageTypeEnum.SHARE.index)
							? DimMemberOperateTypeEnum.IMPORT_SHARE_NEW
							: DimMemberOperateTypeEnum.IMPORT_NEW,
					null, null)));
			batchInsertDimMemberModifyLog(allLogs);
			String des = String.format(
					ResManager.loadKDString("导入%s","DimMemberOperateTypeEnum_99","fi-bcm-common", new Object[0]),
					getLogResult());
			// The summary entry takes its model from the first generated row. If no entity
			// produced a row, get(0) throws, the catch below logs it, and no summary entry is
			// written.
			OperationLogUtil.writeOperationLog(
					ResManager.loadKDString("导入","DimMemberOperateTypeEnum_88","fi-bcm-common", new Object[0]), des,
					allLogs.get(0).getLong("model_id"), "bcm_dimensionmanager");
		} catch (Exception e) {
			log.error("import_new:" + e.getMessage());
		}
	}

	/**
	 * Single-entity import update. With IMPORT_EDIT, generateDimMemberModifyLog runs its edit diff
	 * and uses the import-specific reads for the offset flag and the ten custom property slots.
	 */
	public static void saveImportUpdateLog(DynamicObject dataEntity, DimMemberOperateTypeEnum type) {
		try {
			List<DynamicObject> logs = generateDimMemberModifyLog(dataEntity, type, null, null);
			batchInsertDimMemberModifyLog(logs);
			writeOperationLog(logs);
		} catch (Exception e) {
			log.error("import_update:" + e.getMessage());
		}
	}

	/**
	 * Batch import update. getOriginDyByIdFunc lets the caller hand over the stored copies it
	 * already holds, so the edit diff and any parent lookups use that function instead of loading
	 * each member from the database. Like the import-new batch, it writes a single summary
	 * operation-log entry.
	 */
	public static void saveBatchImportUpdateLog(List<DynamicObject> dataEntities, DimMemberOperateTypeEnum type,
			Function<Long, DynamicObject> getOriginDyByIdFunc) {
		if (CollectionUtils.isEmpty(dataEntities)) {
			return;
		}
		try {
			// The capacity of twice the input size is only a sizing hint. An edit can yield any
			// number of rows per member, including none.
			List<DynamicObject> allLogs = new ArrayList<>(dataEntities.size() * 2);
			dataEntities
					.forEach(x -> allLogs.addAll(generateDimMemberModifyLog(x, type, null, getOriginDyByIdFunc)));
			batchInsertDimMemberModifyLog(allLogs);
			String des = String.format(
					ResManager.loadKDString("导入%s","DimMemberOperateTypeEnum_99","fi-bcm-common", new Object[0]),
					getLogResult());
			OperationLogUtil.writeOperationLog(
					ResManager.loadKDString("导入","DimMemberOperateTypeEnum_88","fi-bcm-common", new Object[0]), des,
					allLogs.get(0).getLong("model_id"), "bcm_dimensionmanager");
		} catch (Exception e) {
			log.error("import_update:" + e.getMessage());
		}
	}

	/**
	 * Generates rows for every entity with the same type and keeps only non-empty results. It then
	 * inserts them and writes one operation-log entry per row. A null list throws inside the try
	 * and is only logged.
	 */
	public static void saveLog(List<DynamicObject> dataList, DimMemberOperateTypeEnum type) {
		try {
			List<DynamicObject> logs = new ArrayList<>(10);
			for (DynamicObject data : dataList) {
				List<DynamicObject> modifyLogs = generateDimMemberModifyLog(data, type, null, null);
				if (modifyLogs.size() > 0) {
					logs.addAll(modifyLogs);
				}
			}
			batchInsertDimMemberModifyLog(logs);
			writeOperationLog(logs);
		} catch (Exception e) {
			log.error("new_share:" + e.getMessage());
		}
	}

	/**
	 * Must run before the members are deleted, because generateDimMemberDeleteLog loads them by id
	 * to read their number, name and storage type. Ids that no longer match a record produce no
	 * row. This path writes no operation-log entry.
	 */
	public static void saveDeleteLog(String entityId, Set<String> deleteIdSet, long userId) {
		try {
			List<DynamicObject> logs = generateDimMemberDeleteLog(entityId, deleteIdSet, userId);
			batchInsertDimMemberModifyLog(logs);
		} catch (Exception e) {
			log.error("delete:" + e.getMessage());
		}
	}

	/**
	 * Loads the member fresh by id and entity name, so the row reflects whatever is stored when
	 * this runs. The explicit userId overrides the creator or request-user fallback in
	 * generateDimMemberModifyLog. Types such as UP or DOWN produce a row without any diff.
	 */
	public static void saveSingleMemberOperateLog(String entityId, long memberId, Long userId,
			DimMemberOperateTypeEnum type) {
		try {
			DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(memberId, entityId);
			List<DynamicObject> logs = generateDimMemberModifyLog(dataEntity, type, userId, null);
			batchInsertDimMemberModifyLog(logs);
			writeOperationLog(logs);
		} catch (Exception e) {
			log.error(type.getValue() + ":" + e.getMessage());
		}
	}

	/**
	 * Records a move as one PASTE row. The before text names the cut member's current parent and
	 * the after text names the paste target, both built with the "%1$s 直接下级" pattern. Example:
	 * cutting A from parent P and pasting it under Q logs before "P 直接下级" and after "Q 直接下级". The
	 * cut member must still reference its old parent when this is called.
	 */
	public static void savePasteMemberOperateLog(DynamicObject cutMember, DynamicObject pasteMember) {
		try {
			String before = String.format(ResManager.loadKDString("%1$s 直接下级","SaveDimMemberHelper_13","fi-bcm-business", new Object[0]), cutMember.getString("parent.number"));
			String after = String.format(ResManager.loadKDString("%1$s 直接下级","SaveDimMemberHelper_13","fi-bcm-business", new Object[0]), pasteMember.getString("number"));
			DynamicObject modifyLog = newMemberModifyLog(cutMember.getLong("model.id"),
					cutMember.getLong("dimension.id"), cutMember.getLong("id"),
					cutMember.getString("number"), cutMember.getString("name"),
					DimMemberOperateTypeEnum.PASTE.getValue(), DimMemberOperateTypeEnum.PASTE.getName(), before, after,
					RequestContext.get().getCurrUserId(), 1,
					RequestContext.get().getLoginIP());
			batchInsertDimMemberModifyLog(Lists.newArrayList(modifyLog));
		} catch (Exception e) {
			log.error("paste:" + e.getMessage());
		}
	}

	/**
	 * Logs a system import with no member id, which newMemberModifyLog stores as 0, and no before
	 * or after text. The member is identified only by number and name. No operation-log entry is
	 * written.
	 */
	public static void saveSystemImportLog(Long modelId, Long dimId, String memberNumber, String memberName,
			Long userId) {
		try {
			List<DynamicObject> logs = new ArrayList<>(10);
			int clientType = 1;
			String clientAddress = RequestContext.get().getLoginIP();
			DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, null, memberNumber, memberName,
					DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
					null, null, userId, clientType, clientAddress);
			logs.add(modifyLog);
			batchInsertDimMemberModifyLog(logs);
		} catch (Exception e) {
			log.error("system_import:" + e.getMessage());
		}
	}
	
	/**
	 * Writes one operation-log entry per modify row under the bcm_dimensionmanager form. The
	 * description is the member number, the after value, the operate name and the success suffix.
	 * Example: a name edit on member A001 to Cash gives "A001 Cash,<operate name><success>". A row
	 * with no after value shows "null" in that text, because String.format prints a null argument
	 * as "null".
	 */
	public static void writeOperationLog(List<DynamicObject> logs) {
		if (!CollectionUtils.isEmpty(logs)) {
			// The loop variable named log hides the static logger inside this loop; here it is one
			// modify row.
			for (DynamicObject log : logs) {
				Long modelId = log.getLong("model_id");
				String memberNumber = log.getString("membernumber");
				String opName = log.getString("operatename");
				String newData = log.getString("modifyafter");
				String opDescriotion = String.format("%s %s,%s%s", memberNumber,newData, opName, getLogResult());
				OperationLogUtil.writeOperationLog(opName, opDescriotion, modelId, "bcm_dimensionmanager");
			}
		}
	}

	
	/**
	 * Saves rows through BusinessDataWriter in chunks of at most 999, using the entity type of the
	 * first row for every chunk. All rows must therefore share one type, as rows from
	 * newMemberModifyLog do. Example: 2,500 rows are saved as 999, 999 and 502, while 500 rows go
	 * in one call. An empty list does nothing.
	 */
	@SdkDeprecated
	public static void batchInsertDimMemberModifyLog(List<DynamicObject> logs) {
		if (logs.size() > 0) {
			DynamicObjectType objectType = logs.get(0).getDynamicObjectType();
			int batchSize = 999;
			if (logs.size() < batchSize) {
				BusinessDataWriter.save(objectType, logs.toArray(new DynamicObject[0]));
			} else {
				List<DynamicObject> batch = new ArrayList<>(batchSize);
				Iterator<DynamicObject> logIter = logs.iterator();
				while (logIter.hasNext()) {
					DynamicObject log = logIter.next();
					batch.add(log);
					if (batch.size() >= batchSize) {
						BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
						batch.clear();
					}
				}
				// Flushes the remainder left after the last full chunk. When the size is an exact
				// multiple of 999, the batch is already empty here and nothing extra is saved.
				if (!batch.isEmpty()) {
					BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
					batch.clear();
				}
			}
		}
	}

	/**
	 * Reads a reference id whether the property holds a raw Long id or a loaded DynamicObject, and
	 * returns 0 when it holds null. Example: a model holding 1001L returns 1001, and a model
	 * holding an object whose id is 1001 also returns 1001.
	 */
	private static long getBaseDataIdCompatible(DynamicObject dyn, String prop) {
		return Objects.isNull(dyn.get(prop)) ? 0L
				: ((dyn.get(prop) instanceof Long) ? dyn.getLong(prop) : dyn.getDynamicObject(prop).getLong("id"));
	}

	/**
	 * Turns one member entity into zero or more unsaved modify rows for the given type. CUT logs
	 * the old parent, and UP and DOWN log a bare row. The three edit types diff every property
	 * enabled by getUpdateAuth against the stored copy. The new, import-new and share-new rows are
	 * built after the type chain. Any exception is logged with its stack trace and replaced by an
	 * empty list, so one failing property discards every row for this member.
	 */
	public static List<DynamicObject> generateDimMemberModifyLog(DynamicObject newData, DimMemberOperateTypeEnum type,
			Long userId, Function<Long, DynamicObject> getOriginDyByIdFunc) {
		try {
			List<DynamicObject> logs = new ArrayList<>(10);

			// Model and dimension may arrive as raw ids or as loaded references, depending on how
			// the entity was built, hence the compatible reader.
			long modelId = getBaseDataIdCompatible(newData, "model");
			long dimId = getBaseDataIdCompatible(newData, "dimension");
			long memberId = newData.getLong("id");
			String memberNumber = newData.getString("number");
			// A null userId falls back to creator only when creator holds a raw Long. A loaded
			// creator object is not read, and the current request user is taken instead.
			if (userId == null) {
				if (newData.get("creator") instanceof Long) {
					userId = newData.getLong("creator");
				} else {
					userId = Long.valueOf(RequestContext.get().getUserId());
				}
			}

			// Every row generated in this method uses client type 1 and the login IP of the
			// current request.
			int clientType = 1;
			String clientAddress = RequestContext.get().getLoginIP();

			if (type == DimMemberOperateTypeEnum.NEW || type == DimMemberOperateTypeEnum.NEW_SHARE
					|| type == DimMemberOperateTypeEnum.IMPORT_NEW
					|| type == DimMemberOperateTypeEnum.IMPORT_SHARE_NEW) {
				// 新增类操作的日志在下方生成
			} else if (type == DimMemberOperateTypeEnum.CUT) {
				// At this point the cut member still points at its old parent, so the before text
				// names the parent it is leaving. The after text is left null.
				long parentMemberId = newData.getLong("parent.id");
				DynamicObject parent = Objects.nonNull(getOriginDyByIdFunc)
						? getOriginDyByIdFunc.apply(parentMemberId)
						: BusinessDataServiceHelper.loadSingle(parentMemberId, newData.getDynamicObjectType());
				String before = String.format(ResManager.loadKDString("%1$s 直接下级","SaveDimMemberHelper_13","fi-bcm-business", new Object[0]), parent.getString("number"));
				DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
						newData.getString("name"), type.getValue(), type.getName(), before, null, userId, clientType,
						clientAddress);
				logs.add(modifyLog);
			} else if (type == DimMemberOperateTypeEnum.UP || type == DimMemberOperateTypeEnum.DOWN) {
				DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
						newData.getString("name"), type.getValue(), type.getName(), null, null, userId, clientType,
						clientAddress);
				logs.add(modifyLog);
			} else if (type == DimMemberOperateTypeEnum.EDIT || type == DimMemberOperateTypeEnum.IMPORT_EDIT
					|| type == DimMemberOperateTypeEnum.SHARE_EDIT) {
				// 编辑
				DynamicObject oldData = Objects.nonNull(getOriginDyByIdFunc)
						? getOriginDyByIdFunc.apply(memberId)
						: BusinessDataServiceHelper.loadSingle(memberId, newData.getDynamicObjectType());

				// 获取可更改的内容
				List updateAuth = getUpdateAuth(newData.getDynamicObjectType().getName());
				// 编辑名称
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_NAME.getValue())) {
					// Compares only the single value returned by getLocaleValue on each side. A
					// null new name logs nothing, so clearing the name is not recorded. An equal
					// name also logs nothing.
					String name = newData.getLocaleString("name").getLocaleValue();
					String oldName = oldData.getLocaleString("name").getLocaleValue();
					if (null == name || name.equals(oldName)) {

					} else {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								newData.getString("name"),
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_NAME.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_NAME.getName()),
								oldName, name, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// The new name labels every property row that follows in this branch, so after a
				// rename, all rows from the same save carry the new name.
				String memberName = newData.getString("name");
				// 编辑别名
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ALIAS.getValue())) {
					// Unlike the name, clearing the alias is logged. A null new value with a
					// non-null old value gives a row whose after field is null.
					String simpleName = newData.getLocaleString("simplename").getLocaleValue();
					String oldSimpleName = oldData.getLocaleString("simplename").getLocaleValue();
					if (simpleName == null) {
						if (oldSimpleName != null) {
							DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
									memberName,
									DimMemberOperateTypeEnum.getOperateTypeValue(type,
											DimMemberOperateTypeEnum.EDIT_ALIAS.getValue()),
									DimMemberOperateTypeEnum.getOperateTypeName(type,
											DimMemberOperateTypeEnum.EDIT_ALIAS.getName()),
									oldSimpleName, null, userId, clientType, clientAddress);
							logs.add(modifyLog);
						}
					} else if (!simpleName.equals(oldSimpleName)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_ALIAS.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_ALIAS.getName()),
								oldSimpleName, simpleName, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑存储类型
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_STORAGE.getValue())) {
					// The int codes are converted to strings and looked up in StorageTypeEnum, so
					// the row shows storage names rather than raw codes.
					int storageType = newData.getInt("storagetype");
					int oldStorageType = oldData.getInt("storagetype");
					if (storageType != oldStorageType) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_STORAGE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_STORAGE.getName()),
								StorageTypeEnum.stringToStorageType(String.valueOf(oldStorageType)).getName(),
								StorageTypeEnum.stringToStorageType(String.valueOf(storageType)).getName(), userId,
								clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑聚合方式
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_AGG.getValue())) {
					// Aggregation signs are compared as ints and logged through AggOprtEnum names
					// looked up by the sign string.
					int aggOprt = newData.getInt("aggoprt");
					int oldAggOprt = oldData.getInt("aggoprt");
					if (aggOprt != oldAggOprt) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_AGG.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_AGG.getName()),
								AggOprtEnum.getAggOprtEnumBySign(String.valueOf(oldAggOprt)).getName(),
								AggOprtEnum.getAggOprtEnumBySign(String.valueOf(aggOprt)).getName(), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑账户类型
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ACCOUNT_TYPE.getValue())) {
					// Codes missing from AccountTypeEnum are logged as empty strings because of
					// the null checks on both lookups. The storage and aggregation rows above read
					// getName directly instead.
					int accountType = newData.getInt("accounttype");
					int oldAccountType = oldData.getInt("accounttype");
					if (accountType != oldAccountType) {
						AccountTypeEnum accountTypeEnum = AccountTypeEnum.getEnum(String.valueOf(accountType));
						AccountTypeEnum oldAccountTypeEnum = AccountTypeEnum.getEnum(String.valueOf(oldAccountType));
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_ACCOUNT_TYPE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_ACCOUNT_TYPE.getName()),
								oldAccountTypeEnum == null ? "" : oldAccountTypeEnum.getName(),
								accountTypeEnum == null ? "" : accountTypeEnum.getName(), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑账户借贷
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_BORROWING.getValue())) {
					// Direction codes are compared as ints and shown through DrCRDirectEnum names,
					// with no null check on the lookup.
					int drCrDirect = newData.getInt("drcrdirect");
					int oldDrCrDirect = oldData.getInt("drcrdirect");
					if (drCrDirect != oldDrCrDirect) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_BORROWING.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_BORROWING.getName()),
								DrCRDirectEnum.getDrCRDirectEnum(String.valueOf(oldDrCrDirect)).getName(),
								DrCRDirectEnum.getDrCRDirectEnum(String.valueOf(drCrDirect)).getName(), userId,
								clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑账户数据类型
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue())) {
					// Data type codes are compared as ints and shown through DataTypeEnum, looked
					// up by the index string.
					int dataType = newData.getInt("datatype");
					int oldDataType = oldData.getInt("datatype");
					if (dataType != oldDataType) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getName()),
								DataTypeEnum.getDataTypeEnumByIndex(String.valueOf(oldDataType)).getName(),
								DataTypeEnum.getDataTypeEnumByIndex(String.valueOf(dataType)).getName(), userId,
								clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑账户换汇方式
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_EXCHANGE.getValue())) {
					// Codes that ExchangeEnum does not know are logged as empty strings on either
					// side.
					int exchange = newData.getInt("exchange");
					int oldExchange = oldData.getInt("exchange");
					if (exchange != oldExchange) {
						ExchangeEnum oldExchangeEnum = ExchangeEnum
								.getExchangeEnumByIndex(String.valueOf(oldExchange));
						ExchangeEnum newExchangeEnum = ExchangeEnum.getExchangeEnumByIndex(String.valueOf(exchange));
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_EXCHANGE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_EXCHANGE.getName()),
								oldExchangeEnum == null ? "" : oldExchangeEnum.getName(),
								newExchangeEnum == null ? "" : newExchangeEnum.getName(), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑账户录入汇率
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ENTRAYRATE.getValue())) {
					// The entry rate is compared as a string and displayed through the same
					// ExchangeEnum lookup as the exchange method above. A code outside that enum
					// therefore shows as an empty string even though the raw values differ.
					String entryrate = newData.getString("entryrate");
					String oldEntryrate = oldData.getString("entryrate");
					if (!entryrate.equals(oldEntryrate)) {
						ExchangeEnum oldExchangeEnum = ExchangeEnum
								.getExchangeEnumByIndex(String.valueOf(oldEntryrate));
						ExchangeEnum newExchangeEnum = ExchangeEnum.getExchangeEnumByIndex(String.valueOf(entryrate));
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_ENTRAYRATE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_ENTRAYRATE.getName()),
								oldExchangeEnum == null ? "" : oldExchangeEnum.getName(),
								newExchangeEnum == null ? "" : newExchangeEnum.getName(), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				// 是否计入合并
				// 编辑账户是否计入合并
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getValue())) {
					// Boolean flags are logged only when they flip and are rendered as localised
					// yes or no text through getIfNameByValue.
					boolean isParticipMerge = newData.getBoolean("isparticipmerge");
					boolean oldIsParticipMerge = oldData.getBoolean("isparticipmerge");
					if (isParticipMerge != oldIsParticipMerge) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getName()),
								getIfNameByValue(oldIsParticipMerge), getIfNameByValue(isParticipMerge), userId,
								clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑单据是否计入合并
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue())) {
					// Reads ismerge instead of isparticipmerge. getUpdateAuth enables this check
					// for the user-defined, change-type, rule and data-sort entities, while
					// account entities use the isparticipmerge check above.
					boolean isParticipMerge = newData.getBoolean("ismerge");
					boolean oldIsParticipMerge = oldData.getBoolean("ismerge");
					if (isParticipMerge != oldIsParticipMerge) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getName()),
								getIfNameByValue(oldIsParticipMerge), getIfNameByValue(isParticipMerge), userId,
								clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑是否抵销
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_OFFSET.getValue())) {
					// An ordinary edit reads isaccountoffset from the member itself, while
					// IMPORT_EDIT reads it from the accountpart reference. The stored side always
					// comes from accountpart, and a missing accountpart counts as false on either
					// side.
					boolean isAccountOffset = newData.getBoolean("isaccountoffset");
					if (type == DimMemberOperateTypeEnum.IMPORT_EDIT) {
						isAccountOffset = newData.getDynamicObject("accountpart") != null
								&& newData.getDynamicObject("accountpart").getBoolean("isaccountoffset");
					}
					boolean oldIsAccountOffset = oldData.getDynamicObject("accountpart") != null
							&& oldData.getDynamicObject("accountpart").getBoolean("isaccountoffset");
					if (isAccountOffset != oldIsAccountOffset) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_IF_OFFSET.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_IF_OFFSET.getName()),
								getIfNameByValue(oldIsAccountOffset), getIfNameByValue(isAccountOffset), userId,
								clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 是否结转损益
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_LOSS_CARRY.getValue())) {
					// A loss-carry flag that flips is logged as a yes or no pair. getUpdateAuth
					// enables it only for bcm_accountmembertree.
					boolean isLossCarry = newData.getBoolean("islosscarry");
					boolean oldIsLossCarry = oldData.getBoolean("islosscarry");
					if (isLossCarry != oldIsLossCarry) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_IF_LOSS_CARRY.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_IF_LOSS_CARRY.getName()),
								getIfNameByValue(oldIsLossCarry), getIfNameByValue(isLossCarry), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				// 生效日期
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_BEGIN_DATE.getValue())) {
					// Month and day are compared together and logged as one row through the
					// "%1$s月%2$s日" pattern. Example: changing effday from 1 to 15 in month 3 gives
					// before "3月1日" and after "3月15日".
					int effmonth = newData.getInt("effmonth");
					int oldIsEffmonth = oldData.getInt("effmonth");
					int effday = newData.getInt("effday");
					int oldIsEffday = oldData.getInt("effday");
					if (effmonth != oldIsEffmonth || effday != oldIsEffday) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_BEGIN_DATE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_BEGIN_DATE.getName()),
								String.format(ResManager.loadKDString("%1$s月%2$s日","SaveDimMemberHelper_3","fi-bcm-business", new Object[0]), oldIsEffmonth, oldIsEffday),
								String.format(ResManager.loadKDString("%1$s月%2$s日","SaveDimMemberHelper_3","fi-bcm-business", new Object[0]), effmonth, effday), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				// 失效日期
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_END_DATE.getValue())) {
					// The locals reuse the eff names but hold expmonth and expday. As with the
					// start date, a change to either part produces a single row.
					int effmonth = newData.getInt("expmonth");
					int oldIsEffmonth = oldData.getInt("expmonth");
					int effday = newData.getInt("expday");
					int oldIsEffday = oldData.getInt("expday");
					if (effmonth != oldIsEffmonth || effday != oldIsEffday) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_END_DATE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_END_DATE.getName()),
								String.format(ResManager.loadKDString("%1$s月%2$s日","SaveDimMemberHelper_3","fi-bcm-business", new Object[0]), oldIsEffmonth, oldIsEffday),
								String.format(ResManager.loadKDString("%1$s月%2$s日","SaveDimMemberHelper_3","fi-bcm-business", new Object[0]), effmonth, effday), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}

				// 编辑是否数据收集
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DATA_COLLECT.getValue())) {
					// getUpdateAuth enables the isdatacollect flag only for
					// bcm_audittrialmembertree. It is rendered as yes or no.
					boolean isParticipMerge = newData.getBoolean("isdatacollect");
					boolean oldIsParticipMerge = oldData.getBoolean("isdatacollect");
					if (isParticipMerge != oldIsParticipMerge) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_DATA_COLLECT.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_DATA_COLLECT.getName()),
								getIfNameByValue(oldIsParticipMerge), getIfNameByValue(isParticipMerge), userId,
								clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 编辑是否计算
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_CALCULATE.getValue())) {
					// getUpdateAuth enables the iscaltype flag only for bcm_accountmembertree. A
					// flip is logged as yes or no.
					boolean isCalType = newData.getBoolean("iscaltype");
					boolean oldIsCalType = oldData.getBoolean("iscaltype");
					if (isCalType != oldIsCalType) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_IF_CALCULATE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_IF_CALCULATE.getName()),
								getIfNameByValue(oldIsCalType), getIfNameByValue(isCalType), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}

				// 组织机构代码
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getValue())) {
					// Organisation codes are logged as the raw old and new strings, with no enum
					// lookup or trimming.
					String orgcodeNew = newData.getString("orgcode");
					String orgcodeold = oldData.getString("orgcode");
					if (!orgcodeNew.equals(orgcodeold)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getName()),
								orgcodeold, orgcodeNew, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}

				// 是否独立核算主体
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_INDEPENDENT_CORPORATION.getValue())) {
					// The independent-organisation flag is compared and logged as yes or no. Only
					// the entity member tree enables it.
					boolean isCalType = newData.getBoolean("isindependentorg");
					boolean oldIsCalType = oldData.getBoolean("isindependentorg");
					if (isCalType != oldIsCalType) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_INDEPENDENT_CORPORATION.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_INDEPENDENT_CORPORATION.getName()),
								getIfNameByValue(oldIsCalType), getIfNameByValue(isCalType), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}

				// 持股组织
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_HOLDING_ORGANIZATION.getValue())) {
					// Null holding-organisation names become empty strings on both sides. Setting
					// or clearing the reference is logged, and two nulls compare equal.
					String orgNameNew = newData.getString("ctrlorg.name") == null ? ""
							: newData.getString("ctrlorg.name");
					String orgNameOld = oldData.getString("ctrlorg.name") == null ? ""
							: oldData.getString("ctrlorg.name");
					if (!orgNameNew.equals(orgNameOld)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_HOLDING_ORGANIZATION.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_HOLDING_ORGANIZATION.getName()),
								orgNameOld, orgNameNew, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}

				// 内部往来单位
				if (updateAuth.contains(
						DimMemberOperateTypeEnum.EDIT_INTERNAL_CONTACT_ORGANIZATION.getValue())) {
					// The internal-organisation flag is diffed as a plain boolean and rendered as
					// yes or no.
					boolean isinnerorg = newData.getBoolean("isinnerorg");
					boolean oldIsinnerorg = oldData.getBoolean("isinnerorg");
					if (isinnerorg != oldIsinnerorg) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_INTERNAL_CONTACT_ORGANIZATION.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_INTERNAL_CONTACT_ORGANIZATION.getName()),
								getIfNameByValue(oldIsinnerorg), getIfNameByValue(isinnerorg), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}

				// 外部往来单位
				if (updateAuth
						.contains(DimMemberOperateTypeEnum.EDIT_EXTERNAL_CONTACT_ORGANIZATION.getValue())) {
					// Runs only when the new entity carries an entitypart. The stored flag is
					// queried directly from bcm_entitymemberpart by the stored entitypart id
					// rather than read from oldData.
					if (newData.getDynamicObject("entitypart") != null) {
						boolean isouterorg = newData.getDynamicObject("entitypart").getBoolean("isouterorg");
						DynamicObject outerorg = BusinessDataServiceHelper.loadSingle("bcm_entitymemberpart", "id,isouterorg", new QFilter("id", "=", oldData.getLong("entitypart.id")).toArray());
						boolean oldIsouterorg = outerorg.getBoolean("isouterorg");
						if (isouterorg == oldIsouterorg) {

						} else {
							DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
									memberName,
									DimMemberOperateTypeEnum.getOperateTypeValue(type,
											DimMemberOperateTypeEnum.EDIT_EXTERNAL_CONTACT_ORGANIZATION.getValue()),
									DimMemberOperateTypeEnum.getOperateTypeName(type,
											DimMemberOperateTypeEnum.EDIT_EXTERNAL_CONTACT_ORGANIZATION.getName()),
									getIfNameByValue(oldIsouterorg), getIfNameByValue(isouterorg), userId, clientType,
									clientAddress);
							logs.add(modifyLog);
						}
					}
				}

				// 编辑描述
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getValue())) {
					// Same null handling as the alias. Clearing a description is logged with a
					// null after field, and an unchanged value is skipped.
					String description = newData.getLocaleString("description").getLocaleValue();
					String oldDescription = oldData.getLocaleString("description").getLocaleValue();
					if (description == null) {
						if (oldDescription != null) {
							DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
									memberName,
									DimMemberOperateTypeEnum.getOperateTypeValue(type,
											DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getValue()),
									DimMemberOperateTypeEnum.getOperateTypeName(type,
											DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getName()),
									oldDescription, null, userId, clientType, clientAddress);
							logs.add(modifyLog);
						}
					} else if (!description.equals(oldDescription)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getName()),
								oldDescription, description, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DIM_GROUP_SETTING.getValue())) {
					// Rows are paired by position, not by dimension: new row i is compared with
					// old row i, and a missing side counts as an empty string. Example: old has
					// two rows and new has three, so row three logs "" against its new value. The
					// label uses the new row's dimension name whenever a new row exists.
					DynamicObjectCollection dimGroup = newData.getDynamicObjectCollection("dm_entry");
					DynamicObjectCollection oldDimGroup = oldData.getDynamicObjectCollection("dm_entry");
					// 按明细行逐条比较，出现差异则记录维度组合设置
					int dimGroupSize = dimGroup.size();
					int oldDimGroupSize = oldDimGroup.size();
					int size = Math.max(dimGroupSize, oldDimGroupSize);
					for (int i = 0; i < size; i++) {
						String valStr = "";
						String oldValStr = "";
						String dimName = "";
						if (i < oldDimGroupSize) {
							DynamicObject oldCustomDimDy = oldDimGroup.get(i);
							oldValStr = oldCustomDimDy.getString("dm_val");
							dimName = oldCustomDimDy.getString("dm_dim.name");
							// Both sides are converted to readable text before comparing. Two JSON
							// strings that differ only in fields other than name and scope
							// therefore compare equal.
							oldValStr = getRealDmVal(oldValStr);
						}
						if (i < dimGroupSize) {
							DynamicObject customDimDy = dimGroup.get(i);
							valStr = customDimDy.getString("dm_val");
							dimName = customDimDy.getString("dm_dim.name");
							valStr = getRealDmVal(valStr);
						}
						if (!valStr.equals(oldValStr)) {
							DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
									memberName,
									DimMemberOperateTypeEnum.getOperateTypeValue(type,
											DimMemberOperateTypeEnum.EDIT_DIM_GROUP_SETTING.getValue()),
									DimMemberOperateTypeEnum.getOperateTypeName(type,
											DimMemberOperateTypeEnum.EDIT_DIM_GROUP_SETTING.getName() + "-" + dimName),
									oldValStr, valStr, userId, clientType, clientAddress);
							logs.add(modifyLog);
						}
					}
				}

				// 判断自定义属性是否编辑
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CUSTOM_PROPERTY.getValue())) {
					// Ten fixed slots, dpropertyid1 to dpropertyid10, are read in order and their
					// names joined with commas. One row is written only when the joined before and
					// after texts differ, so moving values between slots counts as a change.
					StringBuilder beforeContent = new StringBuilder();
					StringBuilder afterContent = new StringBuilder();
					for (int i = 1; i <= 10; i++) {
						// On IMPORT_EDIT the slot holds a raw id, so the name is queried from
						// bcm_definedpropertyvalue. An id with no matching record adds nothing to
						// the after text.
						if(type == DimMemberOperateTypeEnum.IMPORT_EDIT) {
							long id = newData.getLong("dpropertyid" + i);
							QFilter qcf = new QFilter("id", "=",id);

							DynamicObject data =QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "name", new QFilter[] { qcf });
							
							if(null != data) {
								afterContent.append(data.getString("name"));
								afterContent.append(",");
							}
						}else {
						DynamicObject customProperty = newData.getDynamicObject("dpropertyid" + i);
						if (null != customProperty) {
							afterContent.append(customProperty.getString("name"));
							afterContent.append(",");
						}
						}
						DynamicObject oldCustomProperty = oldData.getDynamicObject("dpropertyid" + i);
						if (null != oldCustomProperty) {
							beforeContent.append(oldCustomProperty.getString("name"));
							beforeContent.append(",");
						}

					}
					StringBuilder before = new StringBuilder();
					StringBuilder after = new StringBuilder();
					// Drops the trailing comma. An empty builder stays empty, so a member with no
					// properties compares as "".
					if (beforeContent.length() > 0) {
						before = new StringBuilder(beforeContent.substring(0, beforeContent.length() - 1));
					}
					if (afterContent.length() > 0) {
						after = new StringBuilder(afterContent.substring(0, afterContent.length() - 1));
					}

					if (!before.toString().equals(after.toString())) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_CUSTOM_PROPERTY.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_CUSTOM_PROPERTY.getName()),
								before.toString(), after.toString(), userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				
				// 编辑业务变更
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE.getValue())) {
					// First compares the effective and expiry dates of the last bizchangerds
					// record. It then compares that record's changetype, except on account
					// members. Of the entity types that enable this check, only
					// bcm_entitymembertree gets the change-type row.
					addBizChangeLog(newData, type, userId, logs, modelId, dimId, memberId, memberNumber, clientType,
							clientAddress, oldData, memberName, DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE,
							"bizchangerds", "bizeffdate", "bizexpdate");
					
					if(!newData.getDynamicObjectType().getName().equals("bcm_accountmembertree")) {
						addBizChangeLog(newData, type, userId, logs, modelId, dimId, memberId, memberNumber, clientType,
								clientAddress, oldData, memberName, DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE,
								"bizchangerds", "changetype");
					}
					
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue())) {

					addBizChangeLog(newData, type, userId, logs, modelId, dimId, memberId, memberNumber, clientType,
							clientAddress, oldData, memberName, DimMemberOperateTypeEnum.EDIT_NAME_CHANGE,
							"namechangerds", "nameeffdate", "nameexpdate");

					// After the date comparison, each namechangerds record is matched by position
					// with the stored name records. Matched records log name and simple-name
					// differences as separate rows. Extra new records log both as additions from
					// an empty before value.
					DynamicObjectCollection bizChangeRecords = newData.getDynamicObjectCollection("namechangerds");
					// The join fixes the name language to zh_CN, so names stored in other locales
					// are never compared. The member id is appended as a long.
					String sql = "SELECT l.Fname,n.fsimplename FROM t_bcm_entitynamerecord n LEFT JOIN t_bcm_entitynamerecord_l l on n.fentityid=l.fentityid  and l.FLocaleID = 'zh_CN' " + " WHERE fid = ("
							+ oldData.getLong("id") + ")";
					DataSet dataSet = DB.queryDataSet("t_bcm_structofaccount_dm", BCMConstant.DBROUTE, sql);
					List<String> nameList = new ArrayList<String>();
					List<String> implenameList = new ArrayList<String>();
					for (Row ds : dataSet) {
						String name = ds.getString("Fname");
						nameList.add(name);
						String implename = ds.getString("fsimplename");
						implenameList.add(implename);
					}
					// The rows are copied into two parallel lists before the DataSet is closed,
					// and the comparison below works only on those lists.
					dataSet.close();
					if (bizChangeRecords.size() > 0) {
						for (int i = 0; i < bizChangeRecords.size(); i++) {
							if(i < nameList.size()) {
								String name = bizChangeRecords.get(i).getString("namerds");
							String oldname = nameList.get(i);
							if (name.equals(oldname)) {

							} else {
								DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
										memberName,
										DimMemberOperateTypeEnum.getOperateTypeValue(type,
												DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue()),
										DimMemberOperateTypeEnum.getOperateTypeName(type,
												String.format(ResManager.loadKDString("%s-名称","SaveDimMemberHelper_4","fi-bcm-business", new Object[0]),
														DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getName())),
										oldname, name, userId, clientType, clientAddress);
								logs.add(modifyLog);
							
							}
							
							// Simple names are trimmed and null-normalised before comparing,
							// whereas names are compared raw.
							String simplenamerds = trimToEmpty(bizChangeRecords.get(i).getString("simplenamerds"));
							String oldsimplenamerds = trimToEmpty(implenameList.get(i));
							if (!simplenamerds.equals(oldsimplenamerds)) {
								DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
										memberName,
										DimMemberOperateTypeEnum.getOperateTypeValue(type,
												DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue()),
										DimMemberOperateTypeEnum.getOperateTypeName(type,
												String.format(ResManager.loadKDString("%s-简称","SaveDimMemberHelper_5","fi-bcm-business", new Object[0]),
														DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getName())),
										oldsimplenamerds, simplenamerds, userId, clientType, clientAddress);
								logs.add(modifyLog);
							}
							}else {
								String name = bizChangeRecords.get(i).getString("namerds");
								DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
										memberName,
										DimMemberOperateTypeEnum.getOperateTypeValue(type,
												DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue()),
										DimMemberOperateTypeEnum.getOperateTypeName(type,
												String.format(ResManager.loadKDString("%s-名称","SaveDimMemberHelper_4","fi-bcm-business", new Object[0]),
														DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getName())),
										"", name, userId, clientType, clientAddress);
								String simplenamerds = bizChangeRecords.get(i).getString("simplenamerds");
								DynamicObject modifyLog1 = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
										memberName,
										DimMemberOperateTypeEnum.getOperateTypeValue(type,
												DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue()),
										DimMemberOperateTypeEnum.getOperateTypeName(type,
												String.format(ResManager.loadKDString("%s-简称","SaveDimMemberHelper_5","fi-bcm-business", new Object[0]),
														DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getName())),
										"", simplenamerds, userId, clientType, clientAddress);
								// For an added record, the simple-name row is skipped only when
								// the value is exactly the empty string; a null simple name still
								// yields a row. When both are kept, the simple-name row precedes
								// the name row.
								if(!"".equals(simplenamerds)){
									logs.add(modifyLog1);
								}
								logs.add(modifyLog);
							}
						}
					}

				}
				// Only the effective and expiry dates of the last currencychangerds record are
				// compared. There is no change-type row for currency changes.
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CURRENCY_CHANGE.getValue())) {
					// 需要验证币种变更的编辑权限
					addBizChangeLog(newData, type, userId, logs, modelId, dimId, memberId, memberNumber, clientType,
							clientAddress, oldData, memberName, DimMemberOperateTypeEnum.EDIT_CURRENCY_CHANGE,
							"currencychangerds", "currencyeffdate", "currencyexpdate");
				}
				
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue())) {
					// The comparison runs only when the new member has a permission class, so
					// clearing the class logs nothing. The stored class is looked up through
					// PermClassEntityHelper by entity name, member id and model, and both sides
					// are compared by number.
					DynamicObject datasource = newData.getDynamicObject("permclass");
					// 验证权限分类的编辑权限
					if(Objects.nonNull(datasource)) {

					DynamicObject oldDatasource = PermClassEntityHelper.getBasePermissionClassEntity(oldData.getDataEntityType().getName(), oldData.getLong("id"), oldData.getLong("model.id"));
						StringBuilder old = new StringBuilder();
						StringBuilder addNew = new StringBuilder();
							if (null != datasource) {
								String permissionName = datasource.getString("number");
								addNew.append(permissionName);
							}
						if (null != oldDatasource) {
							String permissionName = oldDatasource.getString("permclass.number");
							old.append(permissionName);
						}
						if (!old.toString().equals(addNew.toString())) {
							DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
									memberName,
									DimMemberOperateTypeEnum.getOperateTypeValue(type,
											DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue()),
									DimMemberOperateTypeEnum.getOperateTypeName(type,
											DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getName()),
									old.toString(), addNew.toString(), userId, clientType, clientAddress);
							logs.add(modifyLog);
						}
					}
				}

				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CURRENCY_ACCURACY.getValue())) {
					// 验证币种精度的编辑权限
					String datasource = newData.getString("scaletext");
					// The new side is the prepared scaletext. The stored side is rebuilt by
					// getCurrencyInfo from the saved scale entries, or from the default list when
					// there are none, so both must use the same "name:scale,..." form for equal
					// settings to compare equal.
					String oldDatasource = getCurrencyInfo(oldData.getLong("model.id"), oldData.getLong("id"));

					if (!datasource.equals(oldDatasource)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_CURRENCY_ACCURACY.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_CURRENCY_ACCURACY.getName()),
								oldDatasource, datasource, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				// 账户币种精度
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ACCOUNT_SCALE.getValue())) {

					// A null new scale becomes empty. The stored scale comes from
					// CurrencyScaleHandler keyed by member number, and a missing entry is empty
					// too. Example: stored 2 and new "4" logs "2" → "4"; no scale on either side
					// logs nothing.
					String newScale = newData.getString("accountscale");
					if (newScale == null) {
						newScale = "";
					}
					Set<String> numberList = new HashSet<>();
					String number = newData.getString("number");
					numberList.add(number);
					Map<String, Integer> scaleMap = CurrencyScaleHandler.getAccountScale(modelId, numberList);
					// 依然需要根据维度成员的number获取结构维度币种精度的number
					String oldScale = "";
					if (scaleMap.get(number) != null) {
						oldScale = String.valueOf(scaleMap.get(number));
					}
					if (!newScale.equals(oldScale)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_ACCOUNT_SCALE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_ACCOUNT_SCALE.getName()),
								oldScale, newScale, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}

				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ENUM.getValue())) {
					// 验证枚举的编辑权限
					int position = newData.getInt("value");
					String oldDatasource = oldData.getString("enumitem.name") == null ? ""
							: oldData.getString("enumitem.name");
					String datasource = "";
					if (position != 0) {
						QFilter qf = new QFilter("model", "=", oldData.getLong("model.id"));
						qf.and(new QFilter("number", "=", DimTypesEnum.SCENARIO.getNumber()));
						QFilter[] fil = { qf };  
						DynamicObject data = QueryServiceHelper.queryOne("bcm_dimension", "id", fil);

						QFilter filter1 = new QFilter("dimension", "=", data.getLong("id"));
						QFilter[] filters = new QFilter[] { filter1 };
						DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
						position--;
						datasource = dcs.get(position).getString("name");
					}

					if (!datasource.equals(oldDatasource)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_ENUM.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_ENUM.getName()),
								oldDatasource, datasource, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DATA_FROM.getValue())) {

					// Raw datafrom codes are compared and both sides are logged through
					// DataFromEnum names.
					String datasource = newData.getString("datafrom");
					String datasourceOld = oldData.getString("datafrom");
					if (!datasource.equals(datasourceOld)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_DATA_FROM.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_DATA_FROM.getName()),
								DataFromEnum.getEnumByValue(datasourceOld).getName(),
								DataFromEnum.getEnumByValue(datasource).getName(), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}

				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DATA_SOURCE.getValue())) {

					// Raw datasource codes are compared and shown through DataSourceEnum, looked
					// up by index. Only the audit-trial entity enables this.
					String datasource = newData.getString("datasource");
					String oldDatasource = oldData.getString("datasource");
					if (!datasource.equals(oldDatasource)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_DATA_SOURCE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_DATA_SOURCE.getName()),
								DataSourceEnum.getDataSourceEnumByIndex(oldDatasource).getName(),
								DataSourceEnum.getDataSourceEnumByIndex(datasource).getName(), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CHANGE_METHOD.getValue())) {

					// Change-way codes are compared as strings and logged through ChangewayEnum
					// names. Only the change-type entity enables this.
					String datasource = newData.getString("changeway");
					String oldDatasource = oldData.getString("changeway");
					if (!datasource.equals(oldDatasource)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_CHANGE_METHOD.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_CHANGE_METHOD.getName()),
								ChangewayEnum.getChangewayEnumByIndex(oldDatasource).getName(),
								ChangewayEnum.getChangewayEnumByIndex(datasource).getName(), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CHANGE_TYPE.getValue())) {

					// Change-type codes are converted with DChangeTypeEnum.valueof on both sides,
					// so the row shows names instead of codes.
					String datasource = newData.getString("dchangetype");
					String oldDatasource = oldData.getString("dchangetype");
					if (!datasource.equals(oldDatasource)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_CHANGE_TYPE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_CHANGE_TYPE.getName()),
								DChangeTypeEnum.valueof(oldDatasource).getName(),
								DChangeTypeEnum.valueof(datasource).getName(), userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_YEARENDOFF.getValue())) {

					// The year-end flag is logged as yes or no only when it flips. Only
					// bcm_changetypemembertree enables it.
					Boolean datasource = newData.getBoolean("isyearendchargeagaint");
					Boolean oldDatasource = oldData.getBoolean("isyearendchargeagaint");
					if (!datasource.equals(oldDatasource)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_IF_YEARENDOFF.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_IF_YEARENDOFF.getName()),
								getIfNameByValue(oldDatasource), getIfNameByValue(datasource), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_EXCHANGE_RATE.getValue())) {

					// The isexchange flag follows the same yes or no rendering, and it too is
					// enabled only for the change-type entity.
					Boolean datasource = newData.getBoolean("isexchange");
					Boolean oldDatasource = oldData.getBoolean("isexchange");
					if (!datasource.equals(oldDatasource)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_EXCHANGE_RATE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_EXCHANGE_RATE.getName()),
								getIfNameByValue(oldDatasource), getIfNameByValue(datasource), userId, clientType,
								clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_APPLICABLE_CSLSCHEME.getValue())) {

					// Scheme names are joined in list order with trailing commas, so the same
					// schemes in a different order count as a change. Text is cut at the last
					// comma, and an empty side becomes null rather than an empty string.
					DynamicObjectCollection cslschemes = newData.getDynamicObjectCollection("scenecslscheme");
					DynamicObjectCollection oldSslschemes = oldData.getDynamicObjectCollection("scenecslscheme");
					StringBuilder old = new StringBuilder();
					StringBuilder addNew = new StringBuilder();
					if (null != cslschemes && cslschemes.size() > 0) {

						for (DynamicObject ob : cslschemes) {
							Object val = ob.get("fbasedataid.name");
							addNew.append(val);
							addNew.append(",");
						}
					}
					if (null != oldSslschemes && oldSslschemes.size() > 0) {
						for (DynamicObject ob : oldSslschemes) {
							Object val = ob.get("fbasedataid.name");
							old.append(val);
							old.append(",");
						}
					}
					if (!old.toString().equals(addNew.toString())) {
						String beforeContent = null;
						if (old.length() > 1) {
							beforeContent = old.substring(0, old.lastIndexOf(","));
						}
						String afterContent = null;
						if (addNew.length() > 1) {
							afterContent = addNew.substring(0, addNew.lastIndexOf(","));
						}

						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_APPLICABLE_CSLSCHEME.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_APPLICABLE_CSLSCHEME.getName()),
								beforeContent, afterContent, userId, clientType, clientAddress);
						logs.add(modifyLog);

					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_APPLICABLE_PERIOD.getValue())) {

					// Works the same way as the scheme list above, for sceneperiod. Order matters,
					// the trailing comma is cut, and an empty side logs null.
					DynamicObjectCollection datasource = newData.getDynamicObjectCollection("sceneperiod");
					DynamicObjectCollection oldDatasource = oldData.getDynamicObjectCollection("sceneperiod");
					StringBuilder old = new StringBuilder();
					StringBuilder addNew = new StringBuilder();
					if (null != datasource && datasource.size() > 0) {

						for (DynamicObject ob : datasource) {
							Object val = ob.get("fbasedataid.name");
							addNew.append(val);
							addNew.append(",");
						}
					}
					if (null != oldDatasource && oldDatasource.size() > 0) {
						for (DynamicObject ob : oldDatasource) {
							Object val = ob.get("fbasedataid.name");
							old.append(val);
							old.append(",");
						}
					}
					if (!old.toString().equals(addNew.toString())) {
						String beforeContent = null;
						if (old.length() > 1) {
							beforeContent = old.substring(0, old.lastIndexOf(","));
						}
						String afterContent = null;
						if (addNew.length() > 1) {
							afterContent = addNew.substring(0, addNew.lastIndexOf(","));
						}

						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_APPLICABLE_PERIOD.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_APPLICABLE_PERIOD.getName()),
								beforeContent, afterContent, userId, clientType, clientAddress);
						logs.add(modifyLog);

					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue())) {
					// 验证屏蔽维度的编辑权限
					String shielddim = newData.getString("shielddim");
					if (null == shielddim) {
						shielddim = "";
					}
					// The stored rule string comes from ShieldRuleBulider by dimension and member
					// id, not from oldData.
					String oldshielddim = ShieldRuleBulider.getRuleStrByMem(dimId, oldData.get("id"));
					if (null == oldshielddim) {
						oldshielddim = "";
					}
					if (!shielddim.equals(oldshielddim)) {
						// Both rule strings are split on commas, blanks are dropped and the values
						// are sorted, so ordering alone never creates a row. Each value is then
						// replaced by the matching combo caption for the dimension.
						List<ComboItem> items = new ShieldRuleBulider(modelId).getComboItem(dimId);
						List<String> splitNew = Arrays.asList(shielddim.split(","));
						List<String> splitOld = Arrays.asList(oldshielddim.split(","));
						List<String> newList = new ArrayList<>(10);
						List<String> oldList = new ArrayList<>(10);
						for (String value : splitNew) {
							if ("".equals(value)) {
								continue;
							}
							newList.add(value);
						}

						Collections.sort(newList);
						for (String value : splitOld) {
							if ("".equals(value)) {
								continue;
							}
							oldList.add(value);
						}
						Collections.sort(oldList);

						StringBuilder newString = new StringBuilder();
						if (splitNew != null) {
							for (int i = 0; i < newList.size(); i++) {
								for (int j = 0; j < items.size(); j++) {
									String split = newList.get(i);
									if (split.equals(items.get(j).getValue())) {
										newString.append(items.get(j).getCaption()).append(",");
									}
								}
							}
						}
						StringBuilder oldString = new StringBuilder();
						// The old captions are built only when the stored member is not a
						// label-type member. For label members the before text stays empty, so any
						// rule on the new side is logged as added.
						if ((splitOld != null) && oldData
								.getInt("storagetype") != Integer.parseInt(StorageTypeEnum.LABEL.getOIndex())) {
							for (String split : oldList) {
								for (ComboItem item : items) {
									if ("".equals(split)) {
										continue;
									} else if (split.equals(item.getValue())) {
										oldString.append(item.getCaption()).append(",");
									}
								}
							}
						}
						// Captions are compared after sorting, not the raw strings. Two rule
						// strings that differ only in values without captions therefore produce no
						// row. The trailing comma is removed only when the caption text is
						// non-empty.
						if (!oldString.toString().equals(newString.toString())) {
							DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
									memberName,
									DimMemberOperateTypeEnum.getOperateTypeValue(type,
											DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()),
									DimMemberOperateTypeEnum.getOperateTypeName(type,
											DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getName()),
									oldString.length() == 0 ? "" : oldString.substring(0, oldString.length() - 1),
									newString.length() == 0 ? "" : newString.substring(0, newString.length() - 1), userId,
									clientType, clientAddress);
							logs.add(modifyLog);
						}
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ENTITY_ACCOUNTTYPE.getValue())) {
					// The stored account type is read from the entitypart record rather than
					// oldData, and both names are trimmed. IMPORT_EDIT never logs this property,
					// even when the names differ.
					String newVal = newData.getString("accounttype.name");
					// 单独获取组织扩展对象上的账户类型进行对比
					DynamicObject entitypart = BusinessDataServiceHelper.loadSingle("bcm_entitymemberpart", "id,accounttype", new QFilter("id", "=", oldData.getLong("entitypart.id")).toArray());
					String oldVal = entitypart == null ? "" : entitypart.getString("accounttype.name");
					if(type != DimMemberOperateTypeEnum.IMPORT_EDIT && !trimToEmpty(newVal).equals(trimToEmpty(oldVal))){
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_ENTITY_ACCOUNTTYPE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_ENTITY_ACCOUNTTYPE.getName()),
								oldVal, newVal, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_PERIOD_LASTPERIOD.getValue())) {
					// Null-safe, trimmed string comparison. Only the period member tree enables
					// the lastperiod check.
					String newVal = newData.getString("lastperiod");
					String oldVal = oldData.getString("lastperiod");
					if(!trimToEmpty(newVal).equals(trimToEmpty(oldVal))){
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_PERIOD_LASTPERIOD.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_PERIOD_LASTPERIOD.getName()),
								oldVal, newVal, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_PERIOD_USEYEAR.getValue())) {
					// The useyear value gets the same trimmed, null-safe comparison, also only for
					// period members.
					String newVal = newData.getString("useyear");
					String oldVal = oldData.getString("useyear");
					if(!trimToEmpty(newVal).equals(trimToEmpty(oldVal))){
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_PERIOD_USEYEAR.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_PERIOD_USEYEAR.getName()),
								oldVal, newVal, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}

				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CUSTOM_PROVALUE.getValue())) {
					// Each map entry is one changed value keyed by its old value. When key and
					// value are equal ignoring case, the entry is an addition, so the before text
					// is blanked. Because the map is keyed by old value, two properties sharing an
					// old value keep only the pair written last.
					Map<String, String> result = checkIsUpdateCusProValue(modelId, dimId, newData);
					Iterator<Map.Entry<String, String>> iterator = result.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, String> row = iterator.next();
						String oldVal = row.getKey();
						String newVal = row.getValue();
						if(oldVal.equalsIgnoreCase(newVal)){
							oldVal = "";
						}
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_CUSTOM_PROVALUE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_CUSTOM_PROVALUE.getName()),
								oldVal, newVal, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}

				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CREDIT_CODE.getValue())) {
					//统一信用编码
					String creditcodeNew = newData.getString("creditcode");
					// Credit codes are logged as the raw old and new strings.
					String creditcodeOld = oldData.getString("creditcode");
					if (!creditcodeNew.equals(creditcodeOld)) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_CREDIT_CODE.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_CREDIT_CODE.getName()),
								creditcodeOld, creditcodeNew, userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}
				//其他关联维度成员
				if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ASSO_DIM_MEMBER.getValue())) {
					// Each side's entries are combined into MultiF7Results display text. The text
					// is prefixed with the associated dimension name of the first entry only, so
					// two sides differing only in later entries' dimensions compare by their
					// display text.
					DynamicObjectCollection newEntrys = newData.getDynamicObjectCollection("entryentityasso");
					DynamicObjectCollection oldEntrys = oldData.getDynamicObjectCollection("entryentityasso");
					MultiF7Results newMultif7 = new MultiF7Results();
					MultiF7Results oldMultif7 = new MultiF7Results();
					if(newEntrys.size() > 0) {
						ExtDataUtil.combMultiF7ByEntrys(newEntrys, modelId, newMultif7);
					}
					if(oldEntrys.size() > 0) {
						ExtDataUtil.combMultiF7ByEntrys(oldEntrys, modelId, oldMultif7);
					}
					StringBuilder newVal = new StringBuilder(),oldVal = new StringBuilder();
					if(newEntrys.size() > 0) {
						newVal.append(newEntrys.get(0).getDynamicObject("assodim").getString("name")).append("-").append(newMultif7.getShowText());
					}
					if(oldEntrys.size() > 0) {
						oldVal.append(oldEntrys.get(0).getDynamicObject("assodim").getString("name")).append("-").append(oldMultif7.getShowText());
					}
					if(!newVal.toString().equals(oldVal.toString())){
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.EDIT_ASSO_DIM_MEMBER.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.EDIT_ASSO_DIM_MEMBER.getName()),
								oldVal.toString(), newVal.toString(), userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}

				// 所属方案
				if (updateAuth.contains(DimMemberOperateTypeEnum.BELONG_SCHEME.getValue())) {
					// Schemes are compared by id, so renaming the same scheme logs nothing. A null
					// side is shown as an empty name.
					DynamicObject newDy = newData.getDynamicObject("belongscheme");
					DynamicObject oldDy = oldData.getDynamicObject("belongscheme");
					if (newDy == null && oldDy == null) {

					} else if (newDy == null && oldDy != null
							|| newDy != null && (oldDy == null || (newDy.getLong("id") != oldDy.getLong("id")))) {
						DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
								memberName,
								DimMemberOperateTypeEnum.getOperateTypeValue(type,
										DimMemberOperateTypeEnum.BELONG_SCHEME.getValue()),
								DimMemberOperateTypeEnum.getOperateTypeName(type,
										DimMemberOperateTypeEnum.BELONG_SCHEME.getName()),
								oldDy == null ? "" : oldDy.getString("name"),
								newDy == null ? "" : newDy.getString("name"), userId, clientType, clientAddress);
						logs.add(modifyLog);
					}
				}

			}
			// 仅新增和excel导入新增生成新增日志
			if (type == DimMemberOperateTypeEnum.NEW) {
				// addtext equal to baritemaddsub selects NEW_NEXT_LEVEL, and any other value,
				// including null, selects NEW_SAME_LEVEL. The row gets no member id, stored as 0,
				// and takes the value and name of the resolved subtype.
				String actionName = newData.getString("addtext");
				if ("baritemaddsub".equals(actionName)) {
					type = DimMemberOperateTypeEnum.NEW_NEXT_LEVEL;
				} else {
					type = DimMemberOperateTypeEnum.NEW_SAME_LEVEL;
				}
				DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, null, memberNumber,
						newData.getString("name"), type.getValue(), type.getName(), null, null, userId, clientType,
						clientAddress);
				logs.add(modifyLog);
			}

			// Unlike the interactive NEW row, the import-new row keeps the member id.
			if (type == DimMemberOperateTypeEnum.IMPORT_NEW) {
				DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
						newData.getString("name"), type.getValue(), type.getName(), null, null, userId, clientType,
						clientAddress);
				logs.add(modifyLog);
			}

			// The after text names the parent and the member through the "%1$s父级节点下的%2$s共享成员"
			// pattern. Example: share S under parent P gives P and S in that pattern, with an
			// empty before value.
			if (type == DimMemberOperateTypeEnum.NEW_SHARE) {
				// 共享成员
				long parentMemberId = newData.getLong("parent.id");
				DynamicObject parent = Objects.nonNull(getOriginDyByIdFunc)
						? getOriginDyByIdFunc.apply(parentMemberId)
						: BusinessDataServiceHelper.loadSingle(parentMemberId, newData.getDynamicObjectType());

				String afterContent = String.format(ResManager.loadKDString("%1$s父级节点下的%2$s共享成员","SaveDimMemberHelper_1","fi-bcm-business", new Object[0]),
						parent.getString("number"), memberNumber);

				DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
						newData.getString("name"), type.getValue(), type.getName(), null, afterContent, userId,
						clientType, clientAddress);
				logs.add(modifyLog);
			}
			if (type == DimMemberOperateTypeEnum.IMPORT_SHARE_NEW) {
				// The import variant reads the parent id from the parent property itself instead
				// of parent.id. It then builds the same parent-and-member after text as NEW_SHARE.
				long parentMemberId = newData.getLong("parent");
				DynamicObject parent = Objects.nonNull(getOriginDyByIdFunc)
						? getOriginDyByIdFunc.apply(parentMemberId)
						: BusinessDataServiceHelper.loadSingle(parentMemberId, newData.getDynamicObjectType());

				String afterContent = String.format(ResManager.loadKDString("%1$s父级节点下的%2$s共享成员","SaveDimMemberHelper_1","fi-bcm-business", new Object[0]),
						parent.getString("number"), memberNumber);

				DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber,
						newData.getString("name"), type.getValue(), type.getName(), null, afterContent, userId,
						clientType, clientAddress);
				logs.add(modifyLog);
			}

			return logs;
		} catch (Exception e) {
			// Unlike the save methods, which log only the message, this catch also passes the
			// stack trace.
			log.error("generate_log:" + e.getMessage(), e);
		}
		// Returns the shared immutable empty list. Callers only read it or addAll it into their
		// own lists.
		return Collections.EMPTY_LIST;
	}

	// 返回旧值到新值的映射，无旧值时键与值相同
	private static Map<String, String> checkIsUpdateCusProValue(long modelId, long dimId, DynamicObject newData) {

		// The custom property definitions are the entryentity rows of the member's dimension, and
		// each row's entrynumber is also the property name read from newData. Stored values come
		// from bcm_dimcustompro_value for this model, dimension and member.
		Map<String, String> map = new HashMap<>(16);
		QFilter qf = new QFilter("id", "=", dimId);
		DynamicObjectCollection entryDys = QueryServiceHelper.query("bcm_dimension", "entryentity.id, entryentity.entrynumber", qf.toArray());
		if (entryDys.size() > 0) {
			QFilter qfv = new QFilter("model", "=", modelId);
			qfv.and("dimension", "=", dimId);
			qfv.and("member", "=", newData.getLong("id"));
			DynamicObjectCollection cusValues = QueryServiceHelper.query("bcm_dimcustompro_value", "id, custompro, value", qfv.toArray());
			if (cusValues.size() > 0) {
				// Stored values are indexed by custom property id. When two records share a
				// property id, the first one is kept.
				Map<Long, DynamicObject> id2CusValues = cusValues.stream().collect(Collectors.toMap(x -> x.getLong("custompro"), y -> y, (v1, v2) -> v1));
				entryDys.forEach(x -> {
					DynamicObject dynamicObject = id2CusValues.get(x.getLong("entryentity.id"));
					String cusValue = newData.getString(x.getString("entryentity.entrynumber"));
					// 旧值没有， 新的有
					if (dynamicObject == null) {
						if (StringUtils.isNotEmpty(cusValue)) {
							map.put(cusValue, cusValue);
						}
					} else {
						// 新旧不同时，记录。
						String oldValue = dynamicObject.getString("value");
						// The comparison ignores case, so a change in letter case alone is not
						// reported.
						if (!oldValue.equalsIgnoreCase(cusValue)) {
							map.put(oldValue, cusValue);
						}
					}
				});
			} else {
				// With no stored values at all, every non-empty new value is reported as an
				// addition, with key and value equal.
				entryDys.forEach(x -> {
					String entryNumber = x.getString("entryentity.entrynumber");
					if (StringUtils.isNotEmpty(entryNumber)) {
						String cusValue = newData.getString(entryNumber);
						if (StringUtils.isNotEmpty(cusValue)) {
							map.put(cusValue, cusValue);
						}
					}
				});
			}
		}
		return map;
	}

	/**
	 * Loads only the fields the rows need and builds one row per loaded member: DELETE_SHARE when
	 * StorageTypeEnum.isShare accepts the storage type, DELETE otherwise. Ids that match nothing
	 * produce no row. Nothing is saved here; saveDeleteLog does that.
	 */
	public static List<DynamicObject> generateDimMemberDeleteLog(String entityId, Set<String> deleteIdSet, long userId) {
		List<DynamicObject> logs = new ArrayList<>(10);

		// 获取即将删除维度成员的信息
		QFilter qFilter = new QFilter("id", "in", LongUtil.toLongList(deleteIdSet));

		DynamicObject[] deleteArray = BusinessDataServiceHelper.load(entityId,
				"id,name,number,model,dimension,storagetype", new QFilter[] { qFilter });

		int clientType = 1;
		String clientAddress = RequestContext.get().getLoginIP();

		for (DynamicObject dy : deleteArray) {
			long modelId = dy.getLong("model.id");
			long dimId = dy.getLong("dimension.id");
			long memberId = dy.getLong("id");
			String memberNumber = dy.getString("number");
			String memberName = dy.getString("name");
			String storageType = dy.getString("storagetype");
			DimMemberOperateTypeEnum type;
			if (StorageTypeEnum.isShare(storageType)) {
				type = DimMemberOperateTypeEnum.DELETE_SHARE;
			} else {
				type = DimMemberOperateTypeEnum.DELETE;
			}
			DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
					type.getValue(), type.getName(), null, null, userId, clientType, clientAddress);
			logs.add(modifyLog);
		}
		return logs;
	}
	
	/**
	 * Builds one INTRODUCE_SYNCHRO row per loaded member. The before and after texts come from the
	 * member's nameMap value split on "_". Example: "Old_New" gives before Old and after New, and
	 * "A_B_C" keeps only A and B. Every loaded id needs an entry that splits into at least two
	 * parts.
	 */
	public static List<DynamicObject> generateDimIntroduceSynchroLog(String entityId, Set<Long> updateList,Map<Long, String> nameMap, long userId) {
		List<DynamicObject> logs = new ArrayList<>(10);

		// 获取即将编辑维度成员的信息
		QFilter qFilter = new QFilter("id", "in", updateList);

		DynamicObject[] changeArray = BusinessDataServiceHelper.load(entityId,
				"id,name,number,model,dimension", new QFilter[] { qFilter });

		int clientType = 1;
		String clientAddress = RequestContext.get().getLoginIP();

		for (DynamicObject dy : changeArray) {
			long modelId = dy.getLong("model.id");
			long dimId = dy.getLong("dimension.id");
			long memberId = dy.getLong("id");
			String memberNumber = dy.getString("number");
			String memberName = dy.getString("name");
			String[] names =  nameMap.get(memberId).split("_");
			DimMemberOperateTypeEnum type;
			type = DimMemberOperateTypeEnum.INTRODUCE_SYNCHRO;
			DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
					type.getValue(), type.getName(), names[0], names[1], userId, clientType, clientAddress);
			logs.add(modifyLog);
		}
		return logs;
	}

	/**
	 * Compares one field of the last record in the new and stored collections. An empty collection
	 * counts as an empty string. When they differ, it writes a single row whose texts are turned
	 * into display text by OrgServiceHelper.getEnumTextByValue for the model, labelled with the
	 * "%s变更类型" pattern.
	 */
	private static void addBizChangeLog(DynamicObject newData, DimMemberOperateTypeEnum type, Long userId,
			List<DynamicObject> logs, long modelId, long dimId, long memberId, String memberNumber, int clientType,
			String clientAddress, DynamicObject oldData, String memberName, DimMemberOperateTypeEnum typeKey,
			String property, String changetype) {
		DynamicObjectCollection bizChangeRecords = newData.getDynamicObjectCollection(property);
		DynamicObjectCollection oldBizChangeRecords = oldData.getDynamicObjectCollection(property);
		StringBuilder beforechangetype = new StringBuilder(), afterchangetype = new StringBuilder();
		if (bizChangeRecords.size() > 0) {
			int index = bizChangeRecords.size() - 1;
			String value = bizChangeRecords.get(index).getString(changetype);
			afterchangetype = new StringBuilder(value);
		}
		if (oldBizChangeRecords.size() > 0) {
			int index = oldBizChangeRecords.size() - 1;
			String value = oldBizChangeRecords.get(index).getString(changetype);
			beforechangetype = new StringBuilder(value);
		}
		if (!afterchangetype.toString().equals(beforechangetype.toString())) {
			DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
					DimMemberOperateTypeEnum.getOperateTypeValue(type, typeKey.getValue()),
					DimMemberOperateTypeEnum.getOperateTypeName(type,
							String.format(ResManager.loadKDString("%s变更类型","SaveDimMemberHelper_14","fi-bcm-business", new Object[0]), typeKey.getName())),
					OrgServiceHelper.getEnumTextByValue(beforechangetype.toString(), modelId),
					OrgServiceHelper.getEnumTextByValue(afterchangetype.toString(), modelId), userId, clientType,
					clientAddress);
			logs.add(modifyLog);
		}
	}

	/**
	 * 添加操作日志
	 * 
	 * @param newData        新数据
	 * @param type           操作类型
	 * @param userId
	 * @param logs
	 * @param modelId
	 * @param dimId
	 * @param memberId
	 * @param memberNumber
	 * @param clientType
	 * @param clientAddress
	 * @param oldData        旧数据
	 * @param memberName
	 * @param typeKey
	 * @param property
	 * @param ffDate         生效日期属性
	 * @param expDate        失效日期属性
	 */
	private static void addBizChangeLog(DynamicObject newData, DimMemberOperateTypeEnum type, Long userId,
			List<DynamicObject> logs, long modelId, long dimId, long memberId, String memberNumber, int clientType,
			String clientAddress, DynamicObject oldData, String memberName, DimMemberOperateTypeEnum typeKey,
			String property, String ffDate, String expDate) {
		// Only the last record of each collection is used. Its effective date is always formatted,
		// and its expiry date only when set, both as yyyy/MM/dd.
		DynamicObjectCollection bizChangeRecords = newData.getDynamicObjectCollection(property);
		DynamicObjectCollection oldBizChangeRecords = oldData.getDynamicObjectCollection(property);
		String pattern = "yyyy/MM/dd";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		StringBuilder beforeBizeffdate = new StringBuilder(), beforeBizexpdate = new StringBuilder(),
				afterBizeffdate = new StringBuilder(), afterBizexpdate = new StringBuilder();

		if (bizChangeRecords.size() > 0) {
			int index = bizChangeRecords.size() - 1;
			Date afterbizeffdate = bizChangeRecords.get(index).getDate(ffDate);
			afterBizeffdate = new StringBuilder(simpleDateFormat.format(afterbizeffdate));
			Date afterbizexpdate = bizChangeRecords.get(index).getDate(expDate);
			if (afterbizexpdate != null) {
				afterBizexpdate = new StringBuilder(simpleDateFormat.format(afterbizexpdate));
			}
		}
		if (oldBizChangeRecords.size() > 0) {
			int index = oldBizChangeRecords.size() - 1;
			Date beforebizeffdate = oldBizChangeRecords.get(index).getDate(ffDate);
			beforeBizeffdate = new StringBuilder(simpleDateFormat.format(beforebizeffdate));
			Date beforebbizexpdate = oldBizChangeRecords.get(index).getDate(expDate);
			if (beforebbizexpdate != null) {
				beforeBizexpdate = new StringBuilder(simpleDateFormat.format(beforebbizexpdate));
			}
		}
		// When the new last record has no expiry date, the effective dates are compared. Otherwise
		// only the expiry dates are compared, and a simultaneous effective-date change is not
		// logged. Both branches use the "-生效日期" label. Example: an old record without expiry and a
		// new one with an expiry log "" against the new expiry.
		if (StringUtils.isEmpty(afterBizexpdate.toString())) {
			if (!beforeBizeffdate.toString().equals(afterBizeffdate.toString())) {
				DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
						DimMemberOperateTypeEnum.getOperateTypeValue(type, typeKey.getValue()),
						DimMemberOperateTypeEnum.getOperateTypeName(type,
								String.format(ResManager.loadKDString("%s-生效日期","SaveDimMemberHelper_6","fi-bcm-business", new Object[0]),
										typeKey.getName())),
						beforeBizeffdate.toString(), afterBizeffdate.toString(), userId, clientType, clientAddress);
				logs.add(modifyLog);
			}

		} else if (!beforeBizexpdate.toString().equals(afterBizexpdate.toString())) {
			DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
					DimMemberOperateTypeEnum.getOperateTypeValue(type, typeKey.getValue()),
					DimMemberOperateTypeEnum.getOperateTypeName(type,
							String.format(ResManager.loadKDString("%s-生效日期","SaveDimMemberHelper_6","fi-bcm-business", new Object[0]),
									typeKey.getName())),
					beforeBizexpdate.toString(), afterBizexpdate.toString(), userId, clientType, clientAddress);
			logs.add(modifyLog);
		}

	}

	/**
	 * 新增维度编辑日志
	 * 
	 * @param modelId      模版
	 * @param dimId        维度
	 * @param memberId     成员
	 * @param memberNumber 成员编码
	 * @param memberName
	 * @param typeKey      具体属性
	 * @param typeName
	 * @param before
	 * @param after
	 * @param clientType
	 * @param clientAddress
	 */
	@SdkDeprecated
	public static DynamicObject newMemberModifyLog(Long modelId, Long dimId, Long memberId, String memberNumber,
			String memberName, String typeKey, String typeName, String before, String after, long userId,
			int clientType, String clientAddress) {
		// Creates an unsaved bcm_dimensionmodifylog row. Callers collect such rows and pass them
		// to batchInsertDimMemberModifyLog.
		DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("bcm_dimensionmodifylog");
		// Before and after texts are cut to their first 500 characters. A 620-character joined
		// property list keeps characters 0 to 499, and null stays null.
		if (before != null && before.length() > 500) {
			before = before.substring(0, 500);
		}
		if (after != null && after.length() > 500) {
			after = after.substring(0, 500);
		}
		modifyLog.set("model", modelId);
		modifyLog.set("dimension", dimId);
		// The dimension's entity type name is looked up for every row. A dimension id that
		// MemberReader cannot resolve makes findDimTypeById throw a KDBizException, and the row is
		// not built.
		modifyLog.set("dimtype", findDimTypeById(dimId));
		modifyLog.set("memberid", memberId == null ? 0L : memberId);
		modifyLog.set("membernumber", memberNumber);
		modifyLog.set("membername", memberName);
		modifyLog.set("operatenumber", typeKey);
		modifyLog.set("operatename", typeName);
		modifyLog.set("modifybefore", before);
		modifyLog.set("modifyafter", after);
		modifyLog.set("createuserid", userId);
		// The timestamp is taken when the row is built, not when it is saved. Rows generated
		// earlier in a batch therefore carry earlier times.
		modifyLog.set("createtime", TimeServiceHelper.now());
		modifyLog.set("clienttype", clientType);
		modifyLog.set("clientaddress", clientAddress);
		return modifyLog;
	}

	/**
	 * Returns the entity type name of the dimension object MemberReader returns for the id, or
	 * throws a KDBizException when none is found.
	 */
	private static String findDimTypeById(Long dimId) {
		DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);

		if (dimDy != null) {
			return dimDy.getDynamicObjectType().getName();
		}
		throw new KDBizException("the dimension is not found");
	}

	/**
	 * Maps a flag to the localised 是 (true) or 否 (false) text used in every boolean before and
	 * after field.
	 */
	private static String getIfNameByValue(boolean value) {
		String no = ResManager.loadKDString("否","SaveDimMemberHelper_7","fi-bcm-business", new Object[0]);
		String yes = ResManager.loadKDString("是","SaveDimMemberHelper_8","fi-bcm-business", new Object[0]);
		return value ? yes : no;
	}

	/**
	 * 根据所选维护对象区分校验编辑时属性的编辑权限
	 * @param entityName
	 * @return
	 */
	private static List getUpdateAuth(String entityName) {
		// Every entity type gets the five base checks: name, storage, description, custom property
		// and member permission. The switch adds the type-specific checks, and an unknown entity
		// name keeps only the base five. contains() ignores duplicates in the list.
		ArrayList<String> authList = new ArrayList<String>(10);
		authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_NAME.getValue(),
				DimMemberOperateTypeEnum.EDIT_STORAGE.getValue(), DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getValue(),
				DimMemberOperateTypeEnum.EDIT_CUSTOM_PROPERTY.getValue(),
				DimMemberOperateTypeEnum.EDIT_MEMBER_PERMISSION.getValue()));
		// Keys are member-tree entity type names. A property check added to
		// generateDimMemberModifyLog stays inactive until its value is added to the matching case
		// here.
		switch (entityName) {
		case "bcm_accountmembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_ALIAS.getValue(),
					DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_ACCOUNT_TYPE.getValue(),
					DimMemberOperateTypeEnum.EDIT_BORROWING.getValue(),
					DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue(),
					DimMemberOperateTypeEnum.EDIT_EXCHANGE.getValue(),
					DimMemberOperateTypeEnum.EDIT_ENTRAYRATE.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_OFFSET.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_LOSS_CARRY.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_CALCULATE.getValue(),
					DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE.getValue(),
					DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_DIM_GROUP_SETTING.getValue(),
					DimMemberOperateTypeEnum.EDIT_ACCOUNT_SCALE.getValue()
					));
			break;
		case "bcm_audittrialmembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_DATA_SOURCE.getValue(),
					DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
					DimMemberOperateTypeEnum.EDIT_DATA_COLLECT.getValue()));
			break;
		case "bcm_entitymembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
					DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getValue(),
					DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getValue(),
					DimMemberOperateTypeEnum.EDIT_INDEPENDENT_CORPORATION.getValue(),
					DimMemberOperateTypeEnum.EDIT_HOLDING_ORGANIZATION.getValue(),
					DimMemberOperateTypeEnum.EDIT_INTERNAL_CONTACT_ORGANIZATION.getValue(),
					DimMemberOperateTypeEnum.EDIT_EXTERNAL_CONTACT_ORGANIZATION.getValue(),
					DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE.getValue(),
					DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue(),
					DimMemberOperateTypeEnum.EDIT_CURRENCY_CHANGE.getValue(),
					DimMemberOperateTypeEnum.EDIT_ENTITY_ACCOUNTTYPE.getValue(),
					DimMemberOperateTypeEnum.EDIT_CUSTOM_PROVALUE.getValue(),
					DimMemberOperateTypeEnum.BELONG_SCHEME.getValue()
							));
			break;
		case "bcm_userdefinedmembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue()));
			break;
		case "bcm_scenemembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_CHANGE_TYPE.getValue(),
					DimMemberOperateTypeEnum.EDIT_ENUM.getValue(),
					DimMemberOperateTypeEnum.EDIT_CURRENCY_ACCURACY.getValue(),
					DimMemberOperateTypeEnum.EDIT_APPLICABLE_PERIOD.getValue(),
					DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
					DimMemberOperateTypeEnum.EDIT_APPLICABLE_CSLSCHEME.getValue()));
			break;
		case "bcm_fymembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
			break;
		case "bcm_changetypemembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_YEARENDOFF.getValue(),
					DimMemberOperateTypeEnum.EDIT_EXCHANGE_RATE.getValue(),
					DimMemberOperateTypeEnum.EDIT_CHANGE_METHOD.getValue(),
					DimMemberOperateTypeEnum.EDIT_DATA_FROM.getValue()));
			break;
		case "bcm_icmembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
			break;
		case "bcm_processmembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
			break;
		case "bcm_currencymembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
			break;
		case "bcm_periodmembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_ALIAS.getValue(),
					DimMemberOperateTypeEnum.EDIT_BEGIN_DATE.getValue(),
					DimMemberOperateTypeEnum.EDIT_END_DATE.getValue(),
					DimMemberOperateTypeEnum.EDIT_PERIOD_LASTPERIOD.getValue(),
					DimMemberOperateTypeEnum.EDIT_PERIOD_USEYEAR.getValue()	));
			break;
		case "bcm_rulemembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue()	));
			break;
		case "bcm_datasortmembertree":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
					DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
					DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue()	));
			break;
		case "bcm_structofextend":
			authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue(),
						DimMemberOperateTypeEnum.EDIT_ASSO_DIM_MEMBER.getValue(),
						DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getValue()		));
			break;
		default:
			break;
		}
		return authList;
	}

	/**
	 * 根据value返回具体的权限名
	 * 
	 * @param number
	 * @return
	 */
	private static String mappingPermissionFromNumber2Name(String number) {
		switch (number) {
		case "1":
			return ResManager.loadKDString("读写","SaveDimMemberHelper_9","fi-bcm-business", new Object[0]);
		case "2":
			return ResManager.loadKDString("只读","SaveDimMemberHelper_10","fi-bcm-business", new Object[0]);
		case "3":
			return ResManager.loadKDString("无权","SaveDimMemberHelper_11","fi-bcm-business", new Object[0]);
		default:
		}
		return "";	}

	private static void addLog(DynamicObject oldData, DynamicObject newData, DimMemberOperateTypeEnum operateType,List<DynamicObject> logs, String property,int type) {
		newData.getLong("model.id");
		newData.getLong("dimension.id");
		newData.getLong("id");
		newData.getString("number");
	}

	/**
	 * Builds the stored accuracy text for one scene member as comma-joined name:scale pairs in
	 * model currency order. When the member has no saved scale entries, it returns the default
	 * text of getCurrencyInfo(modelId) instead.
	 */
	private static String getCurrencyInfo(Long modelId, Long id){
		DynamicObjectCollection scaleInfoList = getScaleEntryList(modelId, id);
		// 保存过币种精度就代表获取已经在scaleEntry中保存的币种精度信息，否则获取所有币种精度信息
		if(scaleInfoList == null || scaleInfoList.size() == 0){
			return getCurrencyInfo(modelId);
		}
		List<Map<String, Object>> rows = initCurrencyInfo(modelId);
		HashMap<String, String> scaleMap = new HashMap<>(16);
		for (DynamicObject scaleInfo : scaleInfoList) {
			String number = scaleInfo.getString("number");
			String scale = scaleInfo.getString("scale");
			// putIfAbsent keeps the first scale seen for each currency number.
			scaleMap.putIfAbsent(number, scale);
		}
		StringBuilder sb = new StringBuilder();
		// Iterates the model's currencies rather than the saved entries. Currencies without a
		// saved scale, and saved entries for DC, which getCurrencyInfoList excludes, are left out.
		// Example: currencies A and B with a saved scale only for B give "B:<value>".
		for (Map<String, Object> row : rows) {
			Object name = row.get("name");
			Object number = row.get("number");
			Object value = scaleMap.get(number);
			if(value != null) {
				String valueStr = value.toString();
				row.put("scale", valueStr);
				sb.append(name).append(':').append(CurrencyScaleEnum.value(valueStr).getValue()).append(',');
			}
		}
		String result = sb.toString();
		if (!result.isEmpty()) {
			return result.substring(0, result.length() - 1);
		}
		return "";
	}

	/**
	 * Returns one map per model currency, with id, name, number and a default scale of 2.
	 * getCurrencyInfo walks these maps in order to pair names with saved scales.
	 */
	private static List<Map<String, Object>> initCurrencyInfo(Long modelId){
		DynamicObjectCollection currencyInfoList = getCurrencyInfoList(modelId);
		List<Map<String, Object>> list = new ArrayList<>(10);
		if (currencyInfoList != null && currencyInfoList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (DynamicObject currencyInfo : currencyInfoList) {
				Map<String, Object> currrencyMap = new HashMap<>(16);
				Long id = currencyInfo.getLong("id");
				String name = currencyInfo.getString("name");
				String number = currencyInfo.getString("number");
				currrencyMap.put("id", id);
				currrencyMap.put("name", name);
				currrencyMap.put("number", number);
				currrencyMap.put("scale", 2);
				sb.append(name).append(':').append(CurrencyScaleEnum.TWOSCALE.getName()).append(',');
				list.add(currrencyMap);
			}
		}
		return list;
	}

	/**
	 * Default accuracy text listing every model currency with the value of
	 * CurrencyScaleEnum.TWOSCALE. Example: currencies A and B give "A:<v>,B:<v>". A model with no
	 * currencies gives an empty string.
	 */
	public static String getCurrencyInfo(Long modelId) {
		DynamicObjectCollection currencyInfoList = getCurrencyInfoList(modelId);
		List<Map<String, Object>> list = new ArrayList<>(10);
		if (currencyInfoList != null && currencyInfoList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (DynamicObject currencyInfo : currencyInfoList) {
				Map<String, Object> currrencyMap = new HashMap<>(16);
				Long id = currencyInfo.getLong("id");
				String name = currencyInfo.getString("name");
				String number = currencyInfo.getString("number");
				currrencyMap.put("id", id);
				currrencyMap.put("name", name);
				currrencyMap.put("number", number);
				currrencyMap.put("scale", 2);
				sb.append(name).append(':').append(CurrencyScaleEnum.TWOSCALE.getValue()).append(',');
				list.add(currrencyMap);
			}
			String result = sb.toString();
			if (list.size() > 0) {
				return result.substring(0, result.length() - 1);
			}
		}
		return "";
	}

	/**
	 * Currency members of the model in dseq order, excluding the numbers Currency, EC, PC and DC.
	 */
	private static DynamicObjectCollection getCurrencyInfoList(Long modeId) {
		String selectFields = "id,name,number";
		QFilter modelFilter = new QFilter("model", "=", modeId);
		QFilter numberFilter = new QFilter("number", "not in", new String[]{"Currency","EC","PC","DC"});
		return QueryServiceHelper.query("bcm_currencymembertree", selectFields, new QFilter[]{modelFilter,numberFilter}, "dseq");
	}

	/**
	 * Flattens one scene member's scaleentry rows into id, name, number and scale columns ordered
	 * by dseq. Currency, EC and PC are excluded, but DC is not.
	 */
	private static DynamicObjectCollection getScaleEntryList(Long modeId, Long id){
		String selectFields = "scaleentry.currency.id as id,scaleentry.currency.name as name," +
				"scaleentry.currency.number as number,scaleentry.scale as scale";
		QFilter modelFilter = new QFilter("model", "=", modeId);
		QFilter idFilter = new QFilter("id", "=", id);
		QFilter numberFilter = new QFilter("scaleentry.currency.number", "not in", new String[]{"Currency","EC","PC"});
		return QueryServiceHelper.query("bcm_scenemembertree", selectFields, new QFilter[]{modelFilter, idFilter, numberFilter}, "dseq");
	}
	
	/**
	 * 将区间设置的值转换为实际值
	 * @param dmValStr
	 * @return String
	 */
	private static String getRealDmVal(String dmValStr) {
		// Parses a JSON array of maps holding name and scope, and concatenates each name with no
		// separator. Unless the scope is RangeEnum.VALUE_10, "的" and the range name are appended.
		// Null or empty input is returned unchanged.
		if(!StringUtils.isEmpty(dmValStr)) {
			List<?> list = SerializationUtils.fromJsonStringToList(dmValStr, Map.class);
			StringBuilder sb = new StringBuilder();
			for (Object o : list) {
				@SuppressWarnings("unchecked")
				Map<String,String> map = (Map<String,String>) o;
				sb.append(map.get("name"));
				// Scope must be a numeric string, because Integer.parseInt fails on anything else
				// and the whole member then yields no rows.
				int val = Integer.parseInt(map.get("scope"));
				if(RangeEnum.getRangeByVal(val) != RangeEnum.VALUE_10) {
					sb.append(ResManager.loadKDString("的","SaveDimMemberHelper_15","fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(val).getName());
				}
			}
			return sb.toString();
		}
		return dmValStr;
	}
	
	/**
	 * Treats null as an empty string and trims other values, so surrounding whitespace alone never
	 * counts as a change.
	 */
	private static String trimToEmpty(String val) {
		return val == null? "" : val.trim();
	}
	
}
