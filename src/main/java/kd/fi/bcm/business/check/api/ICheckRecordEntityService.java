package kd.fi.bcm.business.check.api;

public interface ICheckRecordEntityService {

    /**
     * 差异记录单—主体显示值
     *
     * @param modelId   模型id
     * @param entityId  主体id
     * @param showStyle 显示样式值
     * @return 显示值，默认为空串
     */
    public default String formatEntityDisplay(long modelId, long entityId, String showStyle) {
        // Implementations that do not override this return an empty display value.
        return "";
    }

}
