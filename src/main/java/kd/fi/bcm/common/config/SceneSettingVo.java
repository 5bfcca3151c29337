/*
 * A plain mutable holder for one scenario setting row. Every field starts null and is set through
 * the setters.
 */
package kd.fi.bcm.common.config;

import java.util.Date;

/**
 * A row of a scenario setting (CM044, CM053): the scenario, whether the row applies, the setting,
 * the orgs it names, and who set it when.
 */
public class SceneSettingVo {

    private String sceneNumber;
    private String type;
    private String setting;
    /**
     * Typed as Object, so this holder does no parsing or checking of the scope. Readers must check
     * the actual type before casting.
     */
    private Object entityScope;
    private Date modifyTime;
    /**
     * A boxed Long that stays null until it is set. Unboxing it into a long while it is null would
     * throw.
     */
    private Long userId;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    /** The orgs the row names (a JSON array of orgs or numbers). */
    public Object getEntityScope() {
        return entityScope;
    }

    public void setEntityScope(Object entityScope) {
        this.entityScope = entityScope;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
