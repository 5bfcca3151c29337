/*
 * Contract for an upgrade step: only doExcuteUpgrade must be implemented. The hooks after saving
 * data and for EPM app config default to doing nothing, and the two deprecated getters default to
 * null.
 */
package kd.fi.bcm.business.upgrade;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.db.tx.TXHandle;

public interface IUpgradeService {

    @Deprecated
    default Consumer<TXHandle>  getRelaUpateDataComumer(){
        return null;
    }
    /**
     * 升级处理
     * @return
     */
    boolean doExcuteUpgrade();

    /**
     * 保存数据后触发
     */
    default void afterSaveData(){}

    /**
     * 升级EPM应用配置项
     */
    default void upgradeEPMAppConfig(){}

    @Deprecated
    default List<OlapComandDataInfo> getOlapUpateComand(){
        return null;
    }

}
