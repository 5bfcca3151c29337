package kd.fi.bcm.business.trd;

import java.util.List;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.sdk.annotation.SdkPublic;

/**
 * <h3>Olap扩展服务</h3>
 * */
@SdkPublic
public class OlapExtendService {

    /**
     * 批量创建维度成员
     * @param cubeName 模型名
     * @param dimension 维度名
     * @param tupleList 新增数据
     */
    public static void batchCreateDimensionMembers(String cubeName, String dimension, List<Tuple<String, Integer, String>>tupleList) {
        // Passes the arguments through unchanged to OlapServiceHelper; nothing is checked here.
        OlapServiceHelper.batchCreateDimensionMembers( cubeName,  dimension,  tupleList);
    }
}
