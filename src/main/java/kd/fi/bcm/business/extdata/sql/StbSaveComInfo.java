/*
 * Adds no fields or methods and passes the three names to EDSaveComInfo unchanged.
 */
package kd.fi.bcm.business.extdata.sql;

/**
 * 报表保存拓展数据的信息：更新已有行时也改写其固定维度与过程
 */
public class StbSaveComInfo extends EDSaveComInfo {

    public StbSaveComInfo(String modelNumer, String extGroup, String datamodel) {
        super(modelNumer, extGroup, datamodel);
    }
}
