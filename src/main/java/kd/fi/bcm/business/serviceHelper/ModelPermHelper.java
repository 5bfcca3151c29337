/*
 * Decides whether the current user may use a model by checking its id against the model list that
 * MemberPermHelper limits to that user.
 */
package kd.fi.bcm.business.serviceHelper;

/**
 * 体系权限：当前用户可使用的体系
 */
public class ModelPermHelper {

    private ModelPermHelper() {
    }

    /**
     * Whether the current user may use the model: it is one of the models the user is given.
     */
    public static boolean hasModelPerm(long modelId) {
        return MemberPermHelper.getLimitedModelListByUser().contains(modelId);
    }
}
