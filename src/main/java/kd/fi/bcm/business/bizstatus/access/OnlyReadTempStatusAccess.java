/*
 * Decides once, during preparation, whether the current user holds only read permission on the
 * query's template. Every combination is then marked the same way, with no per-member check.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * A template the current user has only read permission on (through its permission class) takes
 * no input; administrators of the model are not limited.
 */
public class OnlyReadTempStatusAccess extends AbstractBizStatusAccess {

    private boolean readOnly;

    public OnlyReadTempStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        long templateId = _ctx.getQueryCommandInfo().getTemplateId();
        long modelId = getModelId();
        // Without a template, or when the user is a model manager, readOnly stays false and no
        // permission lookup is made.
        if (templateId == 0L || MemberPermHelper.isModelManager(modelId)) {
            return;
        }
        // Reads the READ entry of the user's permission map for template entities in this model;
        // the template is read-only when its id is in that set.
        readOnly = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId),
                RequestContext.get().getUserId()).get(DataTypeEnum.READ.getIndex()).contains(templateId);
        if (readOnly) {
            // stopPreData is called only when the template turned out to be read-only.
            stopPreData();
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // The result depends only on the prepared flag, never on the combination.
        return readOnly;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode();
    }
}
