/*
 * Caches report-list template models at two levels, plus a per-model map from scenario member id
 * to template ids. queryTemplateModelFromCache keeps a map of templates per model in the common
 * global cache under "queryTemplateList" plus the model id. It fills misses through
 * queryTemplateModel, which first reads serialized models from the app cache under templateid plus
 * "reportlistplugin". Templates absent there are loaded from bcm_templateentity and written back
 * to the app cache. getSenceTemplates tests each template's scenario range to build and extend the
 * "scene2temp" map. cacheSenceTemplates and removeSenceTemplatesCache merge into or remove from
 * that map and store it again with replaceCache.
 */
package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportRedisCache {

  /**
   * 报表缓存设计：将模板所需的数据放到缓存，查询时先查缓存，若缓存未命中，再查数据库。
   * TemplateModel 模板信息 键为templateid
   * Map<Long, Set<Long>> 情景与模板的对应关系 键为modelid，值为Map<Long, Set<Long>>，其中键为情景成员ID
   */
  public static final String TEMPLATECACHEFORREPORTLIST = "queryTemplateList";
  public static final String SENCE2TEMPLATE = "scene2temp";

  /**
   * 获取给定的模板ID中在指定情景模板范围内的模板
   *
   * @param selTempList 选择的模板ID列表
   * @param modelid 体系ID
   * @param sceneid 情景ID
   */
  public static Set<Long> getSenceTemplates(Set<Long> selTempList, long modelid, long sceneid) {
    // The loader only runs when the model has no entry yet. It seeds the entry for the current
    // sceneid from the current selection only.
    Map<Long, Set<Long>> scene2Temps = GlobalCacheServiceHelper.getCommonCache().getOrLoad(SENCE2TEMPLATE + modelid,
        () -> {
          Map<Long, Set<Long>> scene2TempCache = new HashMap<>(16);
          List<TemplateModel> tmpModels1 = queryTemplateModelFromCache(selTempList, modelid, false);
          for (TemplateModel tmpModel1 : tmpModels1) {
            if(TemplateRangeService.isInnerRange("bcm_scenemembertree", tmpModel1, sceneid)) {
              Set<Long> tempSceneSet1 = scene2TempCache.computeIfAbsent(sceneid, s -> new HashSet<>(16));
              tempSceneSet1.add(tmpModel1.getId());
            }
          }
          return scene2TempCache;
        });

    // 获取场景下那些无法获取到模板的模板范围
    Set<Long> needPredicateTmps;
    // Templates already listed for the scenario are not checked again. Any other selected id,
    // including one that failed the range check before, is checked again on every call.
    if (scene2Temps.containsKey(sceneid)) {
      Set<Long> sceneTemps = scene2Temps.get(sceneid);
      needPredicateTmps = selTempList.stream().filter(t -> !sceneTemps.contains(t)).collect(Collectors.toSet());
    } else {
      needPredicateTmps = selTempList;
    }

    // 进行剩余的模板范围验证
    if (!needPredicateTmps.isEmpty()) {
      List<TemplateModel> tmpModels = queryTemplateModelFromCache(needPredicateTmps, modelid, false);
      for (TemplateModel tmpModel : tmpModels) {
        // Passing templates are added to the map object the cache returned. No replaceCache call
        // follows here, unlike in cacheSenceTemplates.
        if (TemplateRangeService.isInnerRange("bcm_scenemembertree", tmpModel, sceneid)) {
          Set<Long> tempSceneSet = scene2Temps.computeIfAbsent(sceneid, s -> new HashSet<>(16));
          tempSceneSet.add(tmpModel.getId());
        }
      }
    }

    // The result is null when the scenario had no entry and no selected template lies in its
    // range.
    return scene2Temps.get(sceneid);
  }

  /**
   * When the model has no entry yet, an empty map is loaded.
   */
  public static Map<Long, Set<Long>> getSenceTemplates(long modelid) {
    return GlobalCacheServiceHelper.getCommonCache().getOrLoad(SENCE2TEMPLATE + modelid,
        () -> new HashMap<>(16));
  }

  /**
   * The merge is a union: ids already cached are kept and new ones added per scenario.
   */
  public static void cacheSenceTemplates(Map<Long, Set<Long>> scene2Temps_part, long modelid) {
    Map<Long, Set<Long>> scene2Temps = getSenceTemplates(modelid);
    for (Map.Entry<Long, Set<Long>> entry : scene2Temps_part.entrySet()) {
      Set<Long> tempSceneSet = scene2Temps.computeIfAbsent(entry.getKey(), s -> new HashSet<>(16));
      tempSceneSet.addAll(entry.getValue());
    }
    GlobalCacheServiceHelper.getCommonCache().replaceCache(SENCE2TEMPLATE + modelid, scene2Temps);
  }

  /**
   * The id is removed from every scenario's set. computeIfAbsent only returns sets that already
   * exist, and keys stay even if their set becomes empty.
   */
  public static void removeSenceTemplatesCache(long modelid, Long tmpId) {
    Map<Long, Set<Long>> scene2Temps = getSenceTemplates(modelid);
    for (Map.Entry<Long, Set<Long>> entry : scene2Temps.entrySet()) {
      Set<Long> tempSceneSet = scene2Temps.computeIfAbsent(entry.getKey(), s -> new HashSet<>(16));
      tempSceneSet.remove(tmpId);
    }
    GlobalCacheServiceHelper.getCommonCache().replaceCache(SENCE2TEMPLATE + modelid, scene2Temps);
  }

  /**
   * 根据传入的id集合，以及体系ID从缓存中加载模板模型对象
   */
  public static List<TemplateModel> queryTemplateModelFromCache(Set<? extends Object> selecttemplateidList,
      long modelId, boolean isOnlyWeaveTmpl) {

    // 先根据体系ID从缓存中命中所有模板
    Map<Long, TemplateModel> queryTemplateMap = GlobalCacheServiceHelper.getCommonCache().getOrLoad(TEMPLATECACHEFORREPORTLIST + modelId, () -> {
      // The first load only seeds the selected ids. Later calls with other ids add to this same
      // map.
      Map<Long, TemplateModel> queryTemplateCache = new ConcurrentHashMap<>(16);
      queryTemplateModel(selecttemplateidList, isOnlyWeaveTmpl, queryTemplateCache);
      return queryTemplateCache;
    });

    //模板不在已缓存中的，需查出来再添加进去
    Set<Object> copy = new HashSet<>(selecttemplateidList);
    // Ids are compared as Long values parsed from toString, so 5L and "5" match. A non-numeric id
    // throws NumberFormatException.
    copy.removeIf(p->queryTemplateMap.containsKey(Long.valueOf(p.toString())));
    if (!copy.isEmpty()) {
      queryTemplateModel(copy, isOnlyWeaveTmpl, queryTemplateMap);
      GlobalCacheServiceHelper.getCommonCache().replaceCache(TEMPLATECACHEFORREPORTLIST + modelId, queryTemplateMap, false);
    }

    // Only models whose id equals an element of the input set are returned. Elements are compared
    // through their Long value.
    Set<Long> idSet = selecttemplateidList.stream().map(i -> Long.valueOf(i.toString())).collect(Collectors.toSet());
    // For example, with a request of {1, 2}, a cached map holding 1, 2 and 3, and template 2
    // having QUERY usage, a weave-only call returns only template 1. Order follows the map's
    // iteration, not the input.
    return queryTemplateMap.values().stream().filter(p->idSet.contains(p.getId())
        && !(isOnlyWeaveTmpl && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(p.getUsage()))).collect(Collectors.toList());
  }


  /**
   * 根据传入的id集合从缓存中加载模板模型对象
   */
  private static void queryTemplateModel(Set<? extends Object> selecttemplateidList,
      boolean isOnlyWeaveTmpl, Map<Long, TemplateModel> queryTemplateCache) {

    // 再根据模板ID从应用缓存中获取模板模型序列化的数据并反序列化
    List<TemplateModel> models = new ArrayList<>();
    // This collects the ids with no serialized model in the app cache, whether the entry is
    // missing or empty.
    List<Object> notexist = new ArrayList<>();
    for (Object templateid : selecttemplateidList) {
      String templateSerial = AppCacheServiceHelper.get(getAppCacheKey(templateid), String.class);
      if (StringUtils.isEmpty(templateSerial)) {
        notexist.add(templateid);
        continue;
      }

      TemplateModel t = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
      // A QUERY-usage template skipped here is not added to notexist either. It stays out of the
      // per-model map, so later weave-only calls treat it as missing again.
      if (isOnlyWeaveTmpl && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(t.getUsage())) {
        continue;
      }
      models.add(t);
    }

    // 从数据库中查出剩余的模板模型
    List<TemplateModel> templates = transferDynaObj2Model(notexist, false, isOnlyWeaveTmpl);
    for (TemplateModel tml : templates) {
      AppCacheServiceHelper.put(getAppCacheKey(tml.getId()), ObjectSerialUtil.toByteSerialized(tml));
    }
    models.addAll(templates);
    // Entries are keyed by model id, and a later entry with the same id replaces an earlier one.
    models.forEach(m-> queryTemplateCache.put(m.getId(), m));
  }

  /**
   * 把 {@link DynamicObject} 转成 {@link TemplateModel}.
   */
  private static List<TemplateModel> transferDynaObj2Model(Collection<?> ids, boolean isExcludeNoFormulaTemplate, boolean isOnlyWeaveTmpl) {
    List<TemplateModel> templates = new ArrayList<>(16);
    // An empty id collection returns an empty list without querying.
    if (!ids.isEmpty()) {
      QFBuilder fb = new QFBuilder();
      // Only rows with isfintemplate = 1 are loaded. Requested ids that do not match are simply
      // absent from the result.
      fb.add("isfintemplate", "=", "1").add("id", "in", ids);
      if (isOnlyWeaveTmpl) {
        fb.add("usage", "=", "1");
      }
      DynamicObject[] dynas = BusinessDataServiceHelper.load("bcm_templateentity",
          TemplateModel.getSimpleModelSeleter(), fb.toArray(), "createtime");
      if (Objects.isNull(dynas) || dynas.length == 0) {
        return templates;
      }
      // The model id of the first row, in createtime order, is used for the whole batch.
      long modelId = dynas[0].getLong("model.id");
      List<Long> notCacheId = ids.stream().map(i -> LongUtil.toLong(i)).collect(Collectors.toList());
      TemplateUtil.transferDynaObj2Model(modelId, dynas, notCacheId, templates, true, false);
    }
    return templates;
  }

  /**
   * Only the app cache entry is removed. The per-model maps in the global cache still hold the
   * model.
   */
  public static void removeTemplateModelFromCache(Object templateid) {
    AppCacheServiceHelper.remove(getAppCacheKey(templateid));
  }

  // 缓存键为 templateid + reportlistplugin
  public static String getAppCacheKey(Object templateid) {
    // For example, template id 123 gives the key "123reportlistplugin".
    return String.valueOf(templateid) + "reportlistplugin";
  }

}
