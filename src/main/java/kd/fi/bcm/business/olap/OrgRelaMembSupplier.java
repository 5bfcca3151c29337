/*
 * Maps entity numbers to a parent_number key, choosing the occurrence inside a main organisation's
 * subtree. The constructor reads the main organisation's long number as the subtree prefix and
 * seeds the cache with its own key. access then resolves any other number once and caches it.
 * Period, year and scenario are not tracked and return null.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.sdk.annotation.SdkDeprecated;

public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String>{

	private static final long serialVersionUID = 1L;
	
	private Long _mainOrgId;
	
	private String _mainOrgNum;
	
	private Long _modelId;
	
	private String cube;
	
	/**
	 * Long number of the main organisation; a node counts as inside the subtree when its long
	 * number starts with this.
	 */
	private String superParentLongNum;
	
	/**
	 * Plain HashMap from entity number to resolved key, filled lazily by access and seeded by the
	 * constructor.
	 */
	private Map<String, String> snapshot;
	
	public Long get_mainOrgId() {
		return _mainOrgId;
	}

	public Long get_modelId() {
		return _modelId;
	}

	@SdkDeprecated
    public OrgRelaMembSupplier(Long mainOrgId, String mainOrgNum, Long modelId) {
		this._mainOrgId = mainOrgId;
		this._mainOrgNum = mainOrgNum;
		this._modelId = modelId;
		this.snapshot = new HashMap<>(1);
		initSuperParentLongNumber();
	}
	
	/**
	 * Model number looked up once from the model id and reused afterwards.
	 */
	public String getCube() {
		if(cube == null) {
			cube = MemberReader.findModelNumberById(_modelId);
		}
		return cube;
	}
	
	@Override
	public String access(String orgNum) {
		if(!snapshot.containsKey(orgNum)) {
			snapshot.put(orgNum, getRelaMembInMainOrgTreeStruct(orgNum));
		}
		return snapshot.get(orgNum);
	}
	
	@Override
	public String getCurrentPeriod() {
		return null;
	}

	@Override
	public String getCurrentYear() {
		return null;
	}

	@Override
	public String getCurrentScenario() {
		return null;
	}

	@Override
	public String getModelNumber() {
		return getCube();
	}	

	/**
	 * Example: if E1 sits under G1 inside the subtree and under G2 outside it, only G1's node
	 * matches and the result is G1_E1. With two or more matches org stays null and the plain
	 * number is returned; with none, the base node is used. A node under RateEntity, or an unknown
	 * number, also returns the plain number.
	 */
	private String getRelaMembInMainOrgTreeStruct(String orgNum) {
		IDNumberTreeNode org = null;
		IDNumberTreeNode baseOrg = MemberReader.findMemberByNumber(getCube(), DimEntityNumEnum.ENTITY.getNumber(), orgNum);
		List<IDNumberTreeNode> nodes = new ArrayList<>();
		if(baseOrg != null) {
			if(baseOrg.getLongNumber().startsWith(superParentLongNum) || baseOrg.getLongNumber().equals(superParentLongNum)) {
				nodes.add(baseOrg);
			}
			for (IDNumberTreeNode node : baseOrg.getShareNodes()) {
				if(node.getLongNumber().startsWith(superParentLongNum) || baseOrg.getLongNumber().equals(superParentLongNum)) {
					nodes.add(node);
				}
			}
		}
		if(nodes.size() == 1) {
			org = nodes.get(0);
		}
		else if(nodes.isEmpty()) {
			org = baseOrg;
		}
		String pNum = (org != null && org.getParent() != null) ? org.getParent().getNumber() : null;
		if(org != null && !"RateEntity".equals(pNum)) {
			return String.join("_", pNum, org.getNumber());
		}
		return orgNum;
	}
	
	/**
	 * The main organisation id must exist in the model, since its node is dereferenced directly.
	 * Under RateEntity nothing is seeded and access resolves the number normally; with no parent
	 * the main number maps to itself.
	 */
	private void initSuperParentLongNumber() {
		IDNumberTreeNode org = MemberReader.findMemberById(_modelId, DimEntityNumEnum.ENTITY.getEntityNum(), _mainOrgId);
		String pNum = org.getParent() == null ? null : org.getParent().getNumber();
		superParentLongNum = org.getLongNumber();
		if(!"RateEntity".equals(pNum)) {
			snapshot.put(_mainOrgNum, String.join("_", pNum, _mainOrgNum));
			if(pNum == null) {
				 snapshot.put(_mainOrgNum, _mainOrgNum);
			}
		}
	}
}
