/*
 * Each set getter fills its field on the first call, from the member cache or the parameter
 * settings, and returns that same set afterwards, so a checker keeps the answers it first read.
 * The write checks look the member up on every call and share isWritable. The model number is
 * resolved once in the constructor and every member lookup goes through it.
 */
package kd.fi.bcm.business.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Which member combinations of a model take input: the audit trails of the consolidation working
 * papers (CWP and below) and of entity input (EntityInput and below), the change types with their
 * own calculation logic, the change types opened for input by the model parameter
 * "specialCTNumbers", and which processes an organisation may write to.
 */
public class EffectCombChecker {

    private static final String CWP = "CWP";
    private static final String ENTITY_INPUT = "EntityInput";
    private static final String SPECIAL_CT_PARAM = "specialCTNumbers";

    private final long modelId;
    private final String modelNum;

    private Set<String> atCWPNums;
    private Set<String> atInputNums;
    private Set<String> ownLogicCTMembers;
    private Set<String> specialCTNumbers;

    public EffectCombChecker(long modelId) {
        this.modelId = modelId;
        // Resolved once; every later member lookup uses this number.
        this.modelNum = MemberReader.findModelNumberById(modelId);
    }

    /** CWP and the audit trails below it. */
    public Set<String> getAtCWPNums() {
        if (atCWPNums == null) {
            // If the model has no CWP member, this is the immutable empty set, so callers cannot
            // add to it.
            atCWPNums = withDescendants(DimTypesEnum.AUDITTRIAL.getNumber(), CWP);
        }
        return atCWPNums;
    }

    /** EntityInput and the audit trails below it. */
    public Set<String> getAtInputNums() {
        if (atInputNums == null) {
            atInputNums = withDescendants(DimTypesEnum.AUDITTRIAL.getNumber(), ENTITY_INPUT);
        }
        return atInputNums;
    }

    /** The change types calculated by their own logic (dynamic calculation members). */
    public Set<String> getOwnLogicCTMembers() {
        if (ownLogicCTMembers == null) {
            ownLogicCTMembers = new HashSet<>(16);
            for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(DimTypesEnum.CHANGETYPE.getNumber(), modelNum)) {
                // Only members stored as DYNAMIC count; the storage type is compared by identity.
                if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    ownLogicCTMembers.add(node.getNumber());
                }
            }
        }
        return ownLogicCTMembers;
    }

    /** The change types the model opens for input besides the usual ones (comma separated parameter). */
    public Set<String> getSpecialCTNumbers() {
        if (specialCTNumbers == null) {
            specialCTNumbers = new HashSet<>(8);
            // A missing parameter leaves the set empty.
            String value = ParamSettingServiceHelper.getString(modelId, SPECIAL_CT_PARAM);
            if (value != null) {
                // Parts are trimmed and blanks dropped: " CT1, ,CT2" gives CT1 and CT2.
                for (String number : value.split(",")) {
                    if (!number.trim().isEmpty()) {
                        specialCTNumbers.add(number.trim());
                    }
                }
            }
        }
        return specialCTNumbers;
    }

    /**
     * Whether data may be entered under the audit trail: an existing leaf that is neither
     * calculated nor a label.
     */
    public boolean checkAtCanWrite(String at) {
        return isWritable(MemberReader.findMemberByNumber(modelNum, DimTypesEnum.AUDITTRIAL.getNumber(), at));
    }

    /**
     * Whether an organisation (leaf or merge organisation) may write to the process: the process
     * takes input, and a leaf organisation, having no children, writes to none of the processes of
     * the relations between a parent and its children.
     */
    public boolean checkBpCanWrite(boolean isLeafOrg, String process) {
        // A leaf organisation is refused relation processes without looking the member up.
        if (isLeafOrg && OrgRelaProcessMembPool.isRelaProcess(process)) {
            return false;
        }
        return isWritable(MemberReader.findMemberByNumber(modelNum, DimTypesEnum.PROCESS.getNumber(), process));
    }

    private static boolean isWritable(IDNumberTreeNode node) {
        // The not-found sentinel is compared by identity; a missing member, a parent member, or a
        // DYNAMIC or LABEL member is never writable.
        return node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()
                && node.getStorageType() != StorageTypeEnum.DYNAMIC && node.getStorageType() != StorageTypeEnum.LABEL;
    }

    private Set<String> withDescendants(String dimNum, String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, number);
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return Collections.emptySet();
        }
        Set<String> numbers = new HashSet<>(16);
        numbers.add(node.getNumber());
        // Adds the numbers of every node getAllChildren returns, alongside the starting member
        // itself.
        node.getAllChildren().forEach(c -> numbers.add(c.getNumber()));
        return numbers;
    }
}
