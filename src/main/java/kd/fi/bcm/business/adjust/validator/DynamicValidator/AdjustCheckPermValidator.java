/*
 * Rejects adjustments the current user may not change, in stages: permission classes bound to the
 * adjustment, then classes bound to its template catalog, then the merge node, then each dimension
 * member used in the rows. A class or merge-node failure ends the checks for that adjustment.
 * permSign decides what fails: with it, anything short of write permission; without it, only no
 * permission. beforeValidate must run first, since it sets the permission service and, for
 * non-admins, both permission-class maps that validateSingle reads.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 
 * @ClassName: AdjustCheckPermValidator
 * @Description: 校验无权限或者只读权限
 *
 */
public class AdjustCheckPermValidator extends AbstractValidator {
	
	/**
	 * Set per run in beforeValidate for the context's model. validateSingle throws
	 * NullPointerException if that step is skipped.
	 */
	private PermissionService permissionService;
	
	/**
	 * 分录绑定权限类
	 */
	private ArrayListMultimap<String, Long> permCalssMap = null;
	/**
	 * 分类绑定权限类
	 */
	private ArrayListMultimap<String, Long> calPermCalssMap = null;
	
	/**
	 * 是否校验只读权限 默认检查只读权限
	 */
	private boolean permSign = true;
	/**
	 * 组织维度是否只校验无权限
	 */
	private boolean isSkipOrg = false;
	
	/**
	 * The default constructor keeps permSign true, so read-only also fails.
	 */
	public AdjustCheckPermValidator(){
	}
	
	public AdjustCheckPermValidator(boolean permSign) {
		this.permSign = permSign;
	}
	
	/**
	 * Returns this for chaining, e.g. new AdjustCheckPermValidator().setSkipOrg().
	 */
	public AdjustCheckPermValidator setSkipOrg() {
		this.isSkipOrg = Boolean.TRUE;
		return this;
	}
	
	@Override
	protected void beforeValidate() {
		// For an admin both perm-class maps stay null; validateSingle tests isAdmin first, so
		// checkAdjustPermClass never reads them then.
		permissionService = PermissionServiceImpl.getInstance(getCtx().getModelId());
		// Both maps are read for the current request user and the context's model. The first holds
		// adjustment ids bound through bcm_rptadjust, the second template catalog ids bound
		// through bcm_templatecatalog.
		if (!permissionService.isAdmin()) {
			//分录绑定类
			permCalssMap = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getCtx().getModelId()), RequestContext.get().getUserId());
		}
		if (!permissionService.isAdmin()) {
			//模板绑定类
			calPermCalssMap = PermClassEntityHelper
					.getPermissionMap("bcm_templatecatalog", String.valueOf(getCtx().getModelId()), RequestContext.get().getUserId());
		}
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// An admin skips every check. Dimension member checks run only when the perm-class checks
		// pass, so an adjustment gets at most one perm-class error.
		if(!permissionService.isAdmin() && checkAdjustPermClass(adjust) && checkAdjustDimMemPerm(adjust, adjustDataList)) {
			return;
		}
	}
	
	private boolean checkAdjustPermClass(DynamicObject adjust) {
		
		// Key "1" holds ids bound to a no-permission class, key "2" read-only ones. A Guava
		// multimap returns an empty list for a missing key.
		List<Long> noPermIds = permCalssMap.get("1");
		// A hit in the no-permission list fails whatever permSign is. The read-only list is
		// consulted only when permSign is true.
		if (!CollectionUtils.isEmpty(noPermIds)) {
			if (noPermIds.contains(adjust.getLong("id"))) {
				//行校验 分录绑定类无权限
				addErrorMessage(adjust,  ResManager.loadKDString("绑定权限类无权", "AdjustCheckPermValidator_1", "fi-bcm-business", new Object[0]));
				return false;
			}
		}
		if (permSign) {
			List<Long> readOnlyIds = permCalssMap.get("2");
			if (!CollectionUtils.isEmpty(readOnlyIds)) {
				if (readOnlyIds.contains(adjust.getLong("id"))) {
					//行校验 分录绑定类只读
					addErrorMessage(adjust,  ResManager.loadKDString("绑定权限类只读", "AdjustCheckPermValidator_2", "fi-bcm-business", new Object[0]));
					return false;
				}
			}
		}
		
		// 0 means no template catalog is set, and the catalog checks are skipped.
		long templatecatalog = DynUtils.getBaseId(adjust, "templatecatalog");
		if(templatecatalog != 0L) {
			// The catalog uses the same order: no permission first, then read-only only under
			// permSign.
			List<Long> noPermCalIds = calPermCalssMap.get("1");
			if (!CollectionUtils.isEmpty(noPermCalIds)) {
				if (noPermCalIds.contains(templatecatalog)) {
					//行校验 模板绑定类无权
					addErrorMessage(adjust,  ResManager.loadKDString("分类绑定权限类无权", "AdjustCheckPermValidator_3", "fi-bcm-business", new Object[0]));
					return false;
				}
			}
			if (permSign) {
				List<Long> readOnlyCalIds = calPermCalssMap.get("2");
				if (!CollectionUtils.isEmpty(readOnlyCalIds)) {
					if (readOnlyCalIds.contains(templatecatalog)) {
						//行校验 模板绑定类只读
						addErrorMessage(adjust,  ResManager.loadKDString("分类绑定权限类只读", "AdjustCheckPermValidator_4", "fi-bcm-business", new Object[0]));
						return false;
					}
				}
			}
			
		}
		
		// Reached when neither the adjustment nor its catalog is bound to a failing class.
		return true;
	}
	
	/**
	 * 校验调整维度成员权限
	 * @param adjust
	 * @param adjustDataList
	 */
	private boolean checkAdjustDimMemPerm(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		
		// A relation process means the head entity is a merge node, checked once here. The Entity
		// dimension is then left out of the member checks below.
		boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
		
		// 校验合并操作节点权限
		if (hasMerge) {
			// The merge node is the head's entity member, looked up by id in the model's entity
			// tree.
			IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getCtx().getModelNum(), DynUtils.getBaseId(adjust, "entity"));
			// A merge node that cannot be found passes; a found node fails without write permission,
			// or only without any permission when read-only checking is off.
			if (!(mergeTree == IDNumberTreeNode.NotFoundTreeNode || (permSign ? permissionService.hasWritePerm(mergeTree.getDimId(), mergeTree.getId()) : !permissionService.hasNoPerm(mergeTree.getDimId(), mergeTree.getId())))) {
				// The message names the merge node's number and, through getPermMsg, the
				// permission that was missing.
				addErrorMessage(adjust,  String.format(ResManager.loadKDString("合并节点%1$s%2$s，不能进行操作。", "AdjustCheckPermValidator_5", "fi-bcm-business", new Object[0]), mergeTree.getNumber(),getPermMsg()));
				return false;
			}
		}
		
		// Dimension number to the member ids that fail the check.
		Map<String, Set<Long>> dim2memIdSet = new HashMap<>();
		
		// Every dimension of the scheme context is checked, except Entity in merge mode. Rows of
		// every currency add ids here, though only default-currency rows are reported later.
		for (Dimension dim : getCtx().getSctx().getDimensions()) {
			
			//合并模式下，组织维度已在合并节点上校验
			if(hasMerge && "Entity".equals(dim.getNumber())) {
				continue;
			}
			
			// Distinct member ids across all rows, so the permission service is asked once per
			// dimension rather than once per row.
			Set<Long> memIdSet = adjustDataList.parallelStream().map(adjustData -> DynUtils.getBaseId(adjustData, dim.getFieldmapped())).collect(Collectors.toSet());
			// With setSkipOrg the entity dimension fails only on no permission, even when permSign
			// is true.
			if(isSkipOrg && "Entity".equals(dim.getNumber())) {
				// matchNoPermMembers returns the failing ids directly, so the entity dimension
				// fails only when the user has no permission at all.
				dim2memIdSet.put(dim.getNumber(), permissionService.matchNoPermMembers(dim.getId(), dim.getEntity(), memIdSet));
				continue;
			}
			if(permSign) {
				// Failing members are all members minus the writable ones, so read-only members
				// fail as well as no-permission ones.
				memIdSet.removeAll(permissionService.matchWritePermMembers(dim.getId(), dim.getEntity(), memIdSet));
				dim2memIdSet.put(dim.getNumber(), memIdSet);
			}else {
				// Without permSign only no-permission members fail, and read-only ones pass.
				dim2memIdSet.put(dim.getNumber(), permissionService.matchNoPermMembers(dim.getId(), dim.getEntity(), memIdSet));
			}
		}
		
		
		Set<String> noPermSet = new HashSet<>(16);
		// Only default-currency rows get row errors. The stream is sequential because noPermSet is
		// shared across rows and cleared after each one.
		adjustDataList.stream().filter(p -> p.getBoolean("isdefaultcurrency")).forEach(adjustData -> {
			
			for (Dimension dim : getCtx().getSctx().getDimensions()) {
				// In merge mode the row field mapped as Entity, in any letter case, is skipped,
				// since the head's merge node already stood for it.
				if(hasMerge && "Entity".equalsIgnoreCase(dim.getFieldmapped())) {
					continue;
				}
				long dimMemId = DynUtils.getBaseId(adjustData, dim.getFieldmapped());
				// Member id 0 is an empty member and is never reported; getOrDefault covers
				// dimensions left out of the map, such as the entity in merge mode.
				if(dimMemId != 0L && dim2memIdSet.getOrDefault(dim.getNumber(), Collections.emptySet()).contains(dimMemId)) {
					// The member is looked up by dimension number in the model's tree only to
					// print its number.
					IDNumberTreeNode memNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), dim.getNumber(), dimMemId);
					// E.g. a dimension named Account with member number 1001 gives
					// "Account[1001]"; the set drops repeats within a row.
					noPermSet.add(dim.getName().concat("[").concat(memNode.getNumber()).concat("]"));
				}
			}
			if(!noPermSet.isEmpty()) {
				// One message per failing row, e.g. "[Product[P01], Account[1001]]" followed by
				// the permission text from getPermMsg.
				addRowErrorMsg(adjustData, String.format(ResManager.loadKDString("以下维度%1$s%2$s，不能进行操作。", "AdjustCheckPermValidator_6", "fi-bcm-business", new Object[0]), noPermSet, getPermMsg()));
				// The set is cleared only after a message; a row without hits leaves it empty
				// anyway, so every row starts empty.
				noPermSet.clear();
			}
		});
		// Row failures are recorded through addRowErrorMsg; only the merge-node check returns
		// false.
		return true;
	}
	

	private String getPermMsg() {
		// With permSign the text reads no permission or read-only, otherwise only no permission,
		// matching what the checks reject.
		return this.permSign ? ResManager.loadKDString("无权或者只读", "AdjustCheckPermValidator_7", "fi-bcm-business", new Object[0]) : ResManager.loadKDString("无权", "AdjustCheckPermValidator_8", "fi-bcm-business", new Object[0]);
	}	
}
