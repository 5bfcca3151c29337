/*
 * Declares plan creation for a scheme, model and dimension map, and mapped-dimension lookup per
 * scheme and model.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 规则化抽取处理服务
 */
public interface IDIDataHandleService {
    void createPlan(long diSchemeId, long modelId, long dimMapId);
    Pair<Set<String>, Collection<String>> getMappingDim(long diSchemeId, long modelId);
}
