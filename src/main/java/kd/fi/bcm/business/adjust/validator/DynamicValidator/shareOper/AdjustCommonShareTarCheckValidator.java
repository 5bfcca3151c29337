/*
 * Checks the target organisation of a shared adjustment. Write permission on the target node is
 * required when that node is found. Outside related-entity processes, a MyCompany common entry
 * that holds the related-entity variable needs a non-label MyCompany member with the target's
 * number. For single-currency adjustments, the source and target default currencies must match,
 * and DEJE/DADJ may not target a leaf. Each failed check adds one error and returns, so an
 * adjustment gets at most one message per call.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 目标节点校验。
 */
public class AdjustCommonShareTarCheckValidator extends AbstractValidator {

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {

		String process = adjust.getString("process");
		// The target node is the adjustment's own entity. When it is not found, the permission
		// check is skipped and later steps still use the not-found node.
		IDNumberTreeNode comParentNode = BcmThreadCache.findNodeById(this.getCtx().getModelNum(), "Entity", DynUtils.getBaseId(adjust,"entity"));
		if (comParentNode != IDNumberTreeNode.NotFoundTreeNode) {
			PermissionService instance = PermissionServiceImpl.getInstance(this.getModelId());
			boolean hasWritePerm = instance.hasWritePerm(comParentNode.getDimId(), comParentNode.getId());
			if(!hasWritePerm){
				this.addErrorMessage(adjust, String.format(ResManager.loadKDString("目标合并节点%s没有写入权限，不能进行操作。", "AbstractShareEntryTask_10", "fi-bcm-business", new Object[0]), comParentNode.getNumber()));
				return;
			}
		}

		// 共享维度中的我方组织为关联主体时，检查目标节点在我方组织维度中对应的成员
		if (!OrgRelaProcessMembPool.isRelaProcess(process)) {
			// Only the first common-dimension entry for MyCompany is examined. The break below
			// ends the loop after it, even when its member id is zero.
			for (DynamicObject commember : adjust.getDynamicObjectCollection("commembentry")) {
				if (DimTypesEnum.MYCOMPANY.getNumber().equals(commember.getString("comdimension.number"))) {
					long commembid = commember.getLong("commembid");
					if (commembid != 0) {
						IDNumberTreeNode node = BcmThreadCache.findNodeById(getCtx().getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), commembid);
						// When that entry holds the related-entity system variable, the real
						// MyCompany member is resolved by the target entity's number, so the
						// target must exist in both dimensions under the same number.
						if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
							IDNumberTreeNode mc = BcmThreadCache.findMemberByNum(this.getCtx().getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), comParentNode.getNumber());
							if (mc == IDNumberTreeNode.NotFoundTreeNode) {
								this.addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织解析找不到指定成员%s。", "AbstractShareEntryTask_11", "fi-bcm-business", new Object[0]), comParentNode.getNumber()));
								return;
							}
							if (StorageTypeEnum.LABEL == mc.getStorageType()) {
								this.addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织编码%s不能为标签类。", "AbstractShareEntryTask_5", "fi-bcm-business", new Object[0]), comParentNode.getNumber()));
								return;
							}
						}
					}
					break;
				}
			}
		}

		boolean multiplecurrency = adjust.getBoolean("multiplecurrency");
		if (!multiplecurrency) {
			// Related-entity processes compare the target with itself. Other processes take the
			// entity of the first data row, so this path expects adjustDataList to hold at least
			// one row.
			IDNumberTreeNode srcNode = OrgRelaProcessMembPool.isRelaProcess(process) ? comParentNode : BcmThreadCache.findNodeById(this.getCtx().getModelNum(), "Entity", adjustDataList.get(0).getLong("entity.id"));
			if (IDNumberTreeNode.NotFoundTreeNode == srcNode) {
				this.addErrorMessage(adjust, String.format(ResManager.loadKDString("“%s”查询不到分录所属组织。", "AbstractShareEntryTask_6", "fi-bcm-business", new Object[0]), adjust.getString("number")));
				return;
			} else {
				String srcCurrency = srcNode.getCurrency();
				String tarCurrency = comParentNode.getCurrency();
				if (srcCurrency == null || tarCurrency == null) {
					this.addErrorMessage(adjust, String.format(ResManager.loadKDString("“%s”查询不到组织的默认币。", "AbstractShareEntryTask_7", "fi-bcm-business", new Object[0]), adjust.getString("number")));
					return;
				}
				// For RAdj, each side uses its parent's currency unless the parent is the Entity
				// root; for example, a node directly under Entity keeps its own currency.
				if ("RAdj".equals(process)) {
					if (!srcNode.getParent().getNumber().equals("Entity")) {
						srcCurrency = srcNode.getParent().getCurrency();
					}
					if (!comParentNode.getParent().getNumber().equals("Entity")) {
						tarCurrency = comParentNode.getParent().getCurrency();
					}
				}
				if (!srcCurrency.equals(tarCurrency)) {
					this.addErrorMessage(adjust, String.format(ResManager.loadKDString("“%s”共享组织的币种与被共享组织的币种不一致。", "AbstractShareEntryTask_8", "fi-bcm-business", new Object[0]), adjust.getString("number")));
					return;
				}
				// A leaf target is rejected only for DEJE and DADJ; other processes may share into
				// a leaf.
				if (comParentNode.isLeaf() &&
				        ("DEJE".equals(process) || "DADJ".equals(process))) {
					this.addErrorMessage(adjust, String.format(ResManager.loadKDString("“%s”DADJ和DEJE只能在合并节点之间进行共享。", "AbstractShareEntryTask_9", "fi-bcm-business", new Object[0]), adjust.getString("number")));
					return;
				}
			}
		}
	}
}
