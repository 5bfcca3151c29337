/*
 * Names the cache kinds only; the constants carry no data of their own.
 */
package kd.fi.bcm.common.enums;

/**
 * The kinds of global cache: common entries, dimension members, read template models, and
 * short-lived entries.
 */
public enum CacheTypeEnum {

    CommonCache,
    DimMemberCache,
    TemplateModelReadCache,
    TemporaryCache
}
