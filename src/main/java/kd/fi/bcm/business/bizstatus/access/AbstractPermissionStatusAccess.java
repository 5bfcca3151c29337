/*
 * Works out the permission a user holds on one cell by merging the permissions of the cell's
 * members. doPrePareData must run first: users with root permission on the model get unControl set
 * and the rest of setup is skipped, leaving the managers, cache and pack null. Otherwise it loads
 * the priority-order flag, takes the permission managers and a result cache from the thread cache,
 * so every accessor in the thread shares them, and sets a default READWRITE pack.
 * cycleComparedPermType then folds each member's permission into the caller's pack through
 * comparedPerm, caching each per-member result by key.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 
 * 校验是否有权限
 * 
 */
public abstract class AbstractPermissionStatusAccess extends AbstractBizStatusAccess {

	protected MembPermCacheManager permMng;
	protected MemPermClassCacheManager permClass;
	/**
	 * Template pack holding the default READWRITE; it is copied per comparison so the default is
	 * never changed.
	 */
	protected PermTypePack pack;
	/**
	 * When true, setup stopped early and the other fields are null, so cycleComparedPermType needs
	 * it to be false.
	 */
	protected boolean unControl;
	/**
	 * Per-thread results keyed "dimension|member", or "entity|scenario|year|period" for the
	 * versioned organization check.
	 */
	protected Map<String, PermEnum> cache;
	//是否权限优先级倒序
	protected boolean isPermissionPrioritySort = false;

	public AbstractPermissionStatusAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	protected void doPrePareData() {
		if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()))) {
			unControl = true;
			return;
		}

		isPermissionPrioritySort = ConfigServiceHelper.getBoolParam(getModelId(), "isPermissionPrioritySort");
		permMng = ThreadCache.get("getPermMng", () -> {
			return new MembPermCacheManager(getModelId());
		});
		permClass = ThreadCache.get("getPermClass", () -> {
			return new MemPermClassCacheManager(getModelId());
		});
		cache = ThreadCache.get("getCache", () -> {
			return new HashMap<String, PermEnum>(16);
		});
		pack = new PermTypePack();
		pack.setPermType(PermEnum.READWRITE);//给默认权限
	}

	/**
	 * 比较某个栏目单元的各个维度的操作维度
	 * 
	 * @param dimAndmem
	 * @param remainPack
	 */
	protected void cycleComparedPermType(Map<String, String> dimAndmem, PermTypePack remainPack) {

		// NOPERM is treated as final, so the existing result is returned without lookups.
		if (PermEnum.NOPERM == remainPack.getPermType()) {//无权限不需要比较
			return;
		}
		//判断其实就是 && 取交集 (Entity_调整 or  Entity)
		boolean entityPermVersionFlag = _ctx.getQueryCommandInfo().getNewOrgPermVersionParam()
				&& "bcm_cslreportprocess".equals(_ctx.getQueryCommandInfo().getQuerySourcePage())
				&& dimAndmem.containsKey("Entity");
		//如果开启了组织权限，确定单元格内组织权限
		if (entityPermVersionFlag) {
			// The organization result is looked up once per entity, scenario, year and period,
			// then merged into the cell result.
			PermTypePack orgMemTempPack = pack.copyPack();
			orgMemTempPack.setPermType(cache.computeIfAbsent(
					String.join("|", dimAndmem.get("Entity"), dimAndmem.get("Scenario"),
							dimAndmem.get("Year"), dimAndmem.get("Period")),
					k -> {
						PermissionService permService = PermissionServiceImpl.getInstance(getModelId());
						PermPackageList permByVersion = permService.getOrgPermByVersion(
								dimAndmem.get("Scenario"), dimAndmem.get("Year"),
								dimAndmem.get("Period"));
						IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(
								_ctx.getQueryCommandInfo().getModelNumber(), dimAndmem.get("Entity"));
						return permByVersion.getPermEnum(orgNode.getId());
					}));
			remainPack.setPermType(comparedPerm(orgMemTempPack.getPermType(), remainPack.getPermType()));
		}
		// Folds each dimension's result into remainPack, stopping early once it reaches NOPERM.
		for (Map.Entry<String, String> m : dimAndmem.entrySet()) {//比较各维度成员权限
			//这里是在比较前面记录下来的该单元格的权限，只有当前面的类型与当前的类型不一样，后面才会再去判断，否则的话后面在获取一些特殊权限也没有啥价值
			if (PermEnum.NOPERM == remainPack.getPermType()) {
				break;
			}
			// With the versioned organization check on, the dimension matching
			// PresetConstant.ENTITY_DIM is left out here because it was covered above.
			if (entityPermVersionFlag && PresetConstant.ENTITY_DIM.equals(m.getKey())) {
				continue;//以上已经做了校验
			}

			// The cached value already includes the merge with the default READWRITE, since the
			// copy starts from the template pack.
			PermTypePack memTempPack = pack.copyPack();			
			memTempPack.setPermType(cache.computeIfAbsent(m.getKey() + "|" + m.getValue(), k -> {
				String mValue = m.getValue();
				if (PresetConstant.ENTITY_DIM.equals(m.getKey())) {
					// Only the part after the first underscore is used when one exists: "A_B"
					// gives "B", and "A_B_C" also gives "B".
					String[] split = mValue.split("_");
					if (split.length > 1) {
						mValue = split[1];
					}
				}
				PermEnum memPerm = this.getMemPermControlTypeAllowNull(m.getKey(), mValue);
				PermEnum classPerm = permClass.getMemPermClassType(m.getKey(), mValue);
				PermEnum tempPerm;
				// With no member or class permission the default permission type is used; with one
				// of them, that one; with both, their merge.
				if (memPerm == null && classPerm == null) {
					tempPerm = comparedPerm(memTempPack.getPermType(), this.getMemDefaultPermType(m.getKey(), mValue));
				} else if (classPerm == null) {
					tempPerm = comparedPerm(memTempPack.getPermType(), memPerm);
				} else if (memPerm == null) {
					tempPerm = comparedPerm(memTempPack.getPermType(), classPerm);
				} else {
					tempPerm = comparedPerm(memTempPack.getPermType(), comparedPerm(memPerm, classPerm));
				}
				return tempPerm;
			}));
			remainPack.setPermType(comparedPerm(memTempPack.getPermType(), remainPack.getPermType()));
			
		}
	}
	

	/**
	 * Keeps the type with the larger getValue, or the smaller one when isPermissionPrioritySort is
	 * set; a tie returns targPermType. With values 3 and 1 it returns the 3 type by default and
	 * the 1 type when reversed.
	 */
	protected PermEnum comparedPerm(PermEnum srcPermType, PermEnum targPermType) {
		if (isPermissionPrioritySort) {
			return (srcPermType.getValue() - targPermType.getValue()) < 0 ? srcPermType : targPermType;
		}
		return (srcPermType.getValue() - targPermType.getValue()) > 0 ? srcPermType : targPermType;
	}
	
	protected PermEnum getMemPermControlTypeAllowNull(String dimNum, String mNum) {
		return permMng.getMemPermControlTypeAllowNull(dimNum, mNum);
	}
	
	protected PermEnum getMemDefaultPermType(String dimNum, String mNum) {
		return permMng.getMemDefaultPermType(dimNum, mNum);
	}

	/**
	 * Mutable holder so a permission result can be updated inside the methods it is passed to.
	 */
	protected static class PermTypePack {
		protected PermEnum permType;

		public void setPermType(PermEnum permType) {
			this.permType = permType;
		}

		public PermEnum getPermType() {
			return permType;
		}

		/**
		 * Copies only the permission type, so changing the copy leaves the original alone.
		 */
		public PermTypePack copyPack() {
			PermTypePack copy = new PermTypePack();
			copy.permType = this.permType;
			return copy;
		}

	}

}
