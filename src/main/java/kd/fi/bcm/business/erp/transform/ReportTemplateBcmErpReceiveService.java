/*
 * Rebuilds received report templates for the target model. beforeReceive loads the id, number,
 * delete, ignore-update and need-update mappings for tarModelId that the other methods read. For
 * each wanted snapshot record, genNewDynamicObject builds a template object and sets its id,
 * number, model, audit fields and catalog for the target. replaceCommonDim then rewrites the
 * dimension, member and property value ids in the entry tables. replaceSpreadManagerId does the
 * same inside the spreadsheet layout. Members listed for deletion are zeroed in entries and remove
 * whole base points from the layout.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.business.erp.transform.model.RptTemplateDataModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 报表模板，接收业务处理类
 * 
 *
 */
public class ReportTemplateBcmErpReceiveService extends AbstractBcmErpReceiveService {

	public ReportTemplateBcmErpReceiveService(Long batchId, String strategyNumber, String entityNumber, String tenant, Long srcModelId, Long tarModelId) {
		super(batchId, strategyNumber, entityNumber, tenant, srcModelId, tarModelId);
	}

	@Override
	protected void beforeReceive() {
		// The entity-number mappings are loaded first and the strategy-number ones merged into
		// them with putAll, so for a key present in both, the strategy-number map wins.
		bizIdMapping = bcmErpReceiveMappingService.getBizIdMapping(tarModelId);
		deleteBizIdMap = bcmErpReceiveMappingService.getDeleteBizIdMapByEntityNumber(tarModelId);
		bizNumberMapping = bcmErpReceiveMappingService.getBizNumberMapping(tarModelId);
		// members and property values are looked up by their strategy number (bcm_member, bcm_custom_property)
		bizIdMapping.putAll(bcmErpReceiveMappingService.getBizIdMappingByStrategyNumber(tarModelId));
		deleteBizIdMap.putAll(bcmErpReceiveMappingService.getDeleteBizIdMapByStrategyNumber(tarModelId));

		// Ignore-update and need-update groups are keyed by entity number only; no strategy-number
		// variant is merged into them.
		ignoreUpdateBizIdMap = bcmErpReceiveMappingService.getIgnoreUpdateBizIdGroupByEntityNumber(tarModelId);
		needUpdateBizIdMap = bcmErpReceiveMappingService.getNeedUpdateBizIdGroupByEntityNumber(tarModelId);
	}

	@Override
	public Map<Long, DynamicObject> readSnapshotData() {
		List<McToDoListBean> mcSnapshotDataList = queryMcSnapshot();
		Map<Long, DynamicObject> newDataMap = new HashMap<>(16);
		// A null snapshot list yields an empty map, so nothing is created and updateData is left
		// as it was.
		if (mcSnapshotDataList == null) {
			return newDataMap;
		}
		for (McToDoListBean mcSnapshotData : mcSnapshotDataList) {
			// 取本模型的 业务id
			if (needBizIds.contains(mcSnapshotData.getBizId())) {
				RptTemplateDataModel tmpModel = RptTemplateDataModel.genRptTemplateDataModelBySnapshotDy(mcSnapshotData);

				// Updates go to updateData and new templates to the map keyed by source business
				// id; both are built the same way by genNewDynamicObject.
				if (needUpdateBizIds.contains(mcSnapshotData.getBizId())) {
					updateData.add(genNewDynamicObject(tmpModel));
				} else {
					newDataMap.put(mcSnapshotData.getBizId(), genNewDynamicObject(tmpModel));
				}
			}
		}
		return newDataMap;
	}

	/**
	 * Both the id and the number maps for entityNumber must exist, or a KDBizException is thrown.
	 * Within them, the id and number become whatever the maps return for the source values. After
	 * the header fields, replaceCommonDim remaps the entry tables and both spreadsheet payloads
	 * are reparsed.
	 */
	public DynamicObject genNewDynamicObject(RptTemplateDataModel model) {
		DynamicObject newDy = model.genDynamicObject_New();
		Map<Long, Long> idMap = bizIdMapping.get(entityNumber);
		Map<String, String> numberMap = bizNumberMapping.get(entityNumber);
		Long srcId = model.getId();
		if (idMap != null) {
			newDy.set("id", idMap.get(srcId));
			String srcNumber = newDy.getString("number");
			if (numberMap != null) {
				newDy.set("number", numberMap.get(srcNumber));
				newDy.set("model", getDynamicObject("bcm_model", tarModelId));
				// Creator and modifier become the current user, while create and modify times keep
				// the snapshot's values and fall back to now only when those are null.
				newDy.set("creator", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
				newDy.set("createtime", newDy.getDate("createtime") != null ? newDy.getDate("createtime") : TimeServiceHelper.now());
				newDy.set("modifier", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
				newDy.set("modifytime", newDy.getDate("modifytime") != null ? newDy.getDate("modifytime") : TimeServiceHelper.now());
				// Every received template is placed in the target model's root catalog, whatever
				// its catalog was in the source.
				newDy.set("templatecatalog", getTmpCatalogId());
				replaceCommonDim(newDy);
				// Because data is written back before any id replacement, it keeps the layout with
				// source-model ids.
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(newDy.getString("data"));
				// 先备份，再作更改
				newDy.set("data", JsonSerializerUtil.toJson(sm));
				replaceSpreadManagerId(sm);
				// rptdata is the payload stored with target-model member ids and without base
				// points tied to deleted members.
				SpreadManager rptsm = JsonSerializerUtil.toSpreadManager(newDy.getString("rptdata"));
				replaceSpreadManagerId(rptsm);
				newDy.set("rptdata", JsonSerializerUtil.toJson(rptsm));
			} else {
				throw new KDBizException(String.format(ResManager.loadKDString("报表模板成员number=[%s]找不到映射关系。", "ReportTemplateBcmErpReceiveService_2", "fi-bcm-business", new Object[0]), srcNumber));
			}
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("报表模板成员id=[%s]找不到映射关系。", "ReportTemplateBcmErpReceiveService_1", "fi-bcm-business", new Object[0]), srcId));
		}

		return newDy;
	}

	private DynamicObject getTmpCatalogId() {

		// Cached per thread under a key that includes tarModelId, so each target model in the
		// same thread gets its own catalog. The catalog is the model's root one:
		// number root with parent 0.
		return (DynamicObject) ThreadCache.get("tmpCatalog_" + tarModelId, () -> {
                QFilter modelFilter = new QFilter("model", "=", tarModelId);
                modelFilter.and("number", "=", "root");
                modelFilter.and("parent", "=", 0L);
                return BusinessDataServiceHelper.loadSingle("bcm_templatecatalog", "id", modelFilter.toArray());
               });

	}

	/**
	 * Walks every position's base points. For each inner line, it remaps the added-of member and
	 * each dynamic scope member through the member id map. For example, with member 101 mapped to
	 * 2001, an added-of member 101 becomes 2001; if 101 is in the delete set instead, the whole
	 * base point is dropped. Ids absent from both maps stay unchanged.
	 */
	private void replaceSpreadManagerId(SpreadManager sm) {
		String membKey = DisSnapshotHandlerEnum.MEMBER.getNumber();

		// 替换id
		for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
			// 待删除的basepointinfo
			List<BasePointInfo> delBP = new ArrayList<>(16);
			// Either deletion branch leaves the base point at once: break ends its line loop and
			// continue basePointLoop skips its remaining lines. So a base point enters delBP at
			// most once, its later lines are not remapped, and removal happens only after the
			// loop.
			basePointLoop:
			for (BasePointInfo basePoint : posInfo.getBasePoints()) {
				// 移动一层
				List<BasePointInnerLineInfo> lineInfos = basePoint.getBasePointInnerLineInfo();
				for (BasePointInnerLineInfo lineInfo : lineInfos) {
					IDimMember addOfMember = lineInfo.getMemberAddOf();
					if (addOfMember != null) {
						// Deletion is checked before mapping, so an id present in both the delete
						// set and the id map is dropped, not remapped.
						if (deleteBizIdMap.get(membKey) != null && deleteBizIdMap.get(membKey).contains(addOfMember.getId())) {
							delBP.add(basePoint);
							break;
						} else if (bizIdMapping.get(membKey) != null && bizIdMapping.get(membKey).containsKey(addOfMember.getId())) {
							addOfMember.setId(bizIdMapping.get(membKey).get(addOfMember.getId()));
						}
					}
					List<DynaMembScopeInfo> membScopes = lineInfo.getDynaMembScopes();
					// 移动二层
					for (DynaMembScopeInfo membScope : membScopes) {
						if (deleteBizIdMap.get(membKey) != null && deleteBizIdMap.get(membKey).contains(membScope.getMember().getId())) {
							delBP.add(basePoint);
							continue basePointLoop;
						} else if (bizIdMapping.get(membKey) != null && bizIdMapping.get(membKey).containsKey(membScope.getMember().getId())) {
							membScope.getMember().setId(bizIdMapping.get(membKey).get(membScope.getMember().getId()));
						}
					}

				}

			}
			// 删除业务点
			posInfo.getBasePoints().removeAll(delBP);

		}

	}

	/**
	 * Remaps ids in the template's entry tables: view point, page member, page property, filter,
	 * and each area's row and column details. In each entry, a member or property value found in
	 * the delete set is zeroed and its dimension left as is. Otherwise the dimension is replaced
	 * by the target bcm_dimension object and the id by its mapped value, with unmapped ids kept.
	 * For example, a row detail with member 101 mapped to 2001 and dimension 5 mapped to 50 ends
	 * with member 2001 and dimension 50.
	 */
	private void replaceCommonDim(DynamicObject tmpDy) {
		String dimKey = DisSnapshotHandlerEnum.DIMENSION.getNumber();
		String membKey = DisSnapshotHandlerEnum.MEMBER.getNumber();
		String propValueKey = DisSnapshotHandlerEnum.CUSTOM_ATTRIBUTES.getNumber();

		// 实体替代
		// 非自定义属性的成员
		for (DynamicObject viewEntry : tmpDy.getDynamicObjectCollection("viewpointmembentry")) {
			if (deleteBizIdMap.get(membKey) != null && deleteBizIdMap.get(membKey).contains(viewEntry.getLong("viewmembid"))) {
				// 移除
				viewEntry.set("viewmembid", 0L);

			} else {
				if (bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(viewEntry.getLong("viewdimension_id"))) {
					viewEntry.set("viewdimension", getDynamicObject("bcm_dimension", bizIdMapping.get(dimKey).get(viewEntry.get("viewdimension_id"))));
				}
				if (bizIdMapping.get(membKey) != null && bizIdMapping.get(membKey).containsKey(viewEntry.getLong("viewmembid"))) {
					viewEntry.set("viewmembid", bizIdMapping.get(membKey).get(viewEntry.getLong("viewmembid")));
				}

			}
		}

		// 分页维度
		for (DynamicObject pageDimEntry : tmpDy.getDynamicObjectCollection("pagemembentry")) {
			if (deleteBizIdMap.get(membKey) != null && deleteBizIdMap.get(membKey).contains(pageDimEntry.getLong("pagemembid"))) {
				// 移除
				pageDimEntry.set("pagemembid", 0L);

			} else {
				if (bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(pageDimEntry.getLong("pagedimension_id"))) {
					pageDimEntry.set("pagedimension", getDynamicObject("bcm_dimension", bizIdMapping.get(dimKey).get(pageDimEntry.get("pagedimension_id"))));
				}
				if (bizIdMapping.get(membKey) != null && bizIdMapping.get(membKey).containsKey(pageDimEntry.getLong("pagemembid"))) {
					pageDimEntry.set("pagemembid", bizIdMapping.get(membKey).get(pageDimEntry.getLong("pagemembid")));
				}

			}
		}

		// 分页属性值
		for (DynamicObject pagePropEntry : tmpDy.getDynamicObjectCollection("pagepropentry")) {
			// When not deleted, a page property entry always has property reset to 0, and only its
			// property value membprop is remapped.
			if (deleteBizIdMap.get(propValueKey) != null && deleteBizIdMap.get(propValueKey).contains(pagePropEntry.getLong("membprop_id"))) {
				pagePropEntry.set("membprop", 0L);
			} else {
				if (bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(pagePropEntry.getLong("pagepropdim_id"))) {
					pagePropEntry.set("pagepropdim", getDynamicObject("bcm_dimension", bizIdMapping.get(dimKey).get(pagePropEntry.getLong("pagepropdim_id"))));
				}
				pagePropEntry.set("property", 0L);
				if (bizIdMapping.get(propValueKey) != null && bizIdMapping.get(propValueKey).containsKey(pagePropEntry.getLong("membprop_id"))) {
					pagePropEntry.set("membprop", bizIdMapping.get(propValueKey).get(pagePropEntry.getLong("membprop_id")));
				}
			}
		}
		// 筛选维度
		for (DynamicObject pagePropEntry : tmpDy.getDynamicObjectCollection("filtermembentry")) {
			// A deleted member is checked before a deleted property value, so only one of the two
			// is zeroed; in either case neither the dimension nor the other id is remapped.
			if (deleteBizIdMap.get(membKey) != null && deleteBizIdMap.get(membKey).contains(pagePropEntry.getLong("filtermembid"))) {
				pagePropEntry.set("filtermembid", 0L);
			} else if (deleteBizIdMap.get(propValueKey) != null && deleteBizIdMap.get(propValueKey).contains(pagePropEntry.getLong("filtermemproperty_id"))) {
				pagePropEntry.set("filtermemproperty", 0L);
			} else {
				if (bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(pagePropEntry.getLong("filterdimension_id"))) {
					pagePropEntry.set("filterdimension", getDynamicObject("bcm_dimension", bizIdMapping.get(dimKey).get(pagePropEntry.getLong("filterdimension_id"))));
				}
				if (bizIdMapping.get(membKey) != null && bizIdMapping.get(membKey).containsKey(pagePropEntry.getLong("filtermembid"))) {
					pagePropEntry.set("filtermembid", bizIdMapping.get(membKey).get(pagePropEntry.getLong("filtermembid")));
				}
				if (bizIdMapping.get(propValueKey) != null && bizIdMapping.get(propValueKey).containsKey(pagePropEntry.getLong("filtermemproperty_id"))) {
					pagePropEntry.set("filtermemproperty", bizIdMapping.get(propValueKey).get(pagePropEntry.getLong("filtermemproperty_id")));
				}
			}
		}
		// 报表区域

		for (DynamicObject areaEntry : tmpDy.getDynamicObjectCollection("areapositionentry")) {
			// 1、行维度成员
			for (DynamicObject rowMembDetail : areaEntry.getDynamicObjectCollection("rowmembdetail")) {
				if (deleteBizIdMap.get(membKey) != null && deleteBizIdMap.get(membKey).contains(rowMembDetail.getLong("rowmembid"))) {
					rowMembDetail.set("rowmembid", 0L);
					continue;
				} else {
					if (bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(rowMembDetail.getLong("rowdimension_id"))) {
						rowMembDetail.set("rowdimension", getDynamicObject("bcm_dimension", bizIdMapping.get(dimKey).get(rowMembDetail.getLong("rowdimension_id"))));
					}
					if (bizIdMapping.get(membKey) != null && bizIdMapping.get(membKey).containsKey(rowMembDetail.getLong("rowmembid"))) {
						rowMembDetail.set("rowmembid", bizIdMapping.get(membKey).get(rowMembDetail.getLong("rowmembid")));
					}
				}
			}

			// 2、列维度成员
			for (DynamicObject colMembDetail : areaEntry.getDynamicObjectCollection("colmembdetail")) {
				if (deleteBizIdMap.get(membKey) != null && deleteBizIdMap.get(membKey).contains(colMembDetail.getLong("colmembid"))) {
					colMembDetail.set("colmembid", 0L);
					continue;
				} else {
					if (bizIdMapping.get(dimKey) != null && bizIdMapping.get(dimKey).containsKey(colMembDetail.getLong("coldimension_id"))) {
						colMembDetail.set("coldimension", getDynamicObject("bcm_dimension", bizIdMapping.get(dimKey).get(colMembDetail.getLong("coldimension_id"))));
					}
					if (bizIdMapping.get(membKey) != null && bizIdMapping.get(membKey).containsKey(colMembDetail.getLong("colmembid"))) {
						colMembDetail.set("colmembid", bizIdMapping.get(membKey).get(colMembDetail.getLong("colmembid")));
					}
				}
			}

		}

	}

}
