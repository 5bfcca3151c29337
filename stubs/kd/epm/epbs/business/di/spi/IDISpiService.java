/*
 * Stand-in for the data-integration SPI of the platform's EPM base module (kd.epm.epbs): what an
 * application implements so that the integration platform can read its model and write data.
 */
package kd.epm.epbs.business.di.spi;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.Pair;

public interface IDISpiService {

    Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long busModelId);

    Map<String, Object> findMemberByNumber(Long modelId, Long busModelId, String dimNum, String starTar);

    MemberDataTypeEnum getMemberDataType(Long modelId, Long busModelId, Map<String, String> dim2Members);

    Map<String, Object> getModelInfoById(Long modelId);

    Map<String, Object> getBusModelInfoById(Long busModelId);

    Pair<Boolean, String> checkData(Long modelId, Long busModeId, String extModelNumber, Map<String, Object> dataMap,
                                    CheckListEnum[] checkListAfterMatch);

    Pair<Boolean, List<Object[]>> saveExBcmData(Long modelId, Long exModelId, List<String> dimFieldList,
                                                List<String> extendFieldList, List<String> metricList,
                                                List<Map<String, Object>> datalist, boolean isDeleteOldData);
}
