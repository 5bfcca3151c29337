/*
 * Static helper that rebuilds the OLAP aggregation factors of the EIRpt and EAdj process members
 * for a model: each member gets one factor per direct child, taken from the cached member tree.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 过程维度的实体成员（EIRpt、EAdj）在 OLAP 中的汇总因子
 */
public class DimProcessEntity {

    private static final String[] AGG_MEMBERS = {"EIRpt", "EAdj"};

    private DimProcessEntity() {
    }

    /**
     * Repairs the aggregation factors of EIRpt and EAdj of the model's process dimension from
     * their children and the children's aggregation operation. A member the model does not have,
     * or one without children, is left alone.
     */
    public static void aggEIRptAndEAdj(String modelNum) {
        String dimNum = DimTypesEnum.PROCESS.getNumber();
        for (String number : AGG_MEMBERS) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (node == IDNumberTreeNode.NotFoundTreeNode || node.getChildren().isEmpty()) {
                continue;
            }
            // One factor per direct child; grandchildren are not included.
            List<AggFactorMetadataItem> factors = new ArrayList<>(node.getChildren().size());
            for (IDNumberTreeNode child : node.getChildren()) {
                String aggOprt = child.getAggOprt();
                factors.add(OlapUtils.createAggFactorMetadataItem(child.getNumber(),
                        aggOprt == null || aggOprt.isEmpty() ? 1 : Integer.parseInt(aggOprt)));
            }
            // One repair call per member, carrying the factors of all its children at once.
            OlapServiceHelper.repairAggFactor(modelNum, dimNum, number, factors);
        }
    }
}
