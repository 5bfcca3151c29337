/*
 * Builds linked adjustment entries from source adjustment documents for one version context and
 * hands the merged result to a subclass to save. buildLinkEntries drops common-adjust documents
 * and pairs link heads with their sources in consolidate. It then groups the sources by whether
 * their process is a related process and runs each group as a pool task. Related-process groups
 * use the configuration of the document's entity and are converted afterwards; the others use a
 * configuration per entry entity. Old link entries are stripped first, and changed ones can be
 * reused through doKeepModifiedMap.
 */
package kd.fi.bcm.business.adjust.newlink.func;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.fi.bcm.business.adjust.convert.NewAdjustConvertService;
import kd.fi.bcm.business.adjust.model.scope.FilterCondition;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.newlink.LinkageFunction;
import kd.fi.bcm.business.adjust.newlink.model.LinkageConfiguration;
import kd.fi.bcm.business.adjust.newlink.model.LinkageConfigurationPool;
import kd.fi.bcm.business.adjust.newlink.model.LinkageDataCollector2;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.service.thread.define.BCMThreadPoolDefEnum;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.NewDynamicModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.fel.common.StringUtils;

public abstract class AbstractLinkageFunction implements LinkageFunction {


	/**
	 * Version context of the run, used for every VersionParam, configuration pool lookup,
	 * conversion context and the metrics tags.
	 */
	private final long modelId;
	private final long periodId;
	private final long yearId;
	private final long scenarioId;

	AbstractLinkageFunction(long modelId, long scenarioId, long yearId, long periodId) {
		this.modelId = modelId;
		this.periodId = periodId;
		this.yearId = yearId;
		this.scenarioId = scenarioId;
	}

	/**
	 * Pairs link heads with source heads in either visiting order. A link looks up an already seen
	 * source by its own linkagelinksource, and a source removes an already seen link keyed by the
	 * source's linkagelinksource. Either way the link's entries get "adjust" set to the source
	 * head id. Every bean is registered as a linkage head, but only non-link beans are returned
	 * for generation.
	 */
	Map<Long, AdjustDataBean<IDynamicObjectModel>> consolidate(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans,LinkageDataCollector2 linkageDataCollector) {
		Map<Long, AdjustDataBean<IDynamicObjectModel>> srcBeans = new HashMap<>(16);
		Map<Long, AdjustDataBean<IDynamicObjectModel>> linkageBeans = new HashMap<>(16);
		adjustBeans.forEach((pkId, adjustBean) -> {
			IDynamicObjectModel head = adjustBean.getHead();
			long linkSourceId = head.getLong("linkagelinksource");
			if (LinkServiceHelper.isLinkHead(head)) {
				AdjustDataBean<IDynamicObjectModel> srcBean = srcBeans.get(linkSourceId);
				if (srcBean != null) {
					adjustBean.getEntries().forEach(entry -> entry.set("adjust", srcBean.getHead().getLong("id")));
				}
				linkageBeans.put(pkId, adjustBean);
			} else {
				// Removing the matched link means a later source with the same linkagelinksource
				// cannot re-point its entries.
				AdjustDataBean<IDynamicObjectModel> linkBean = linkageBeans.remove(linkSourceId);
				if (linkBean != null && linkBean.getEntries() != null) {
					linkBean.getEntries().forEach(entry -> entry.set("adjust", head.getLong("id")));
				}
				srcBeans.put(pkId, adjustBean);
			}
			linkageDataCollector.addLinkageHead(adjustBean);
		});
		return srcBeans;
	}

	/**
	 * Loads the documents by id and generates their entries.
	 */
	@Override
	public LinkageDataCollector2 createLink(Collection<Long> adjustIds, EntrySourceEnum sourceEnum, boolean isKeepModified) {
		return buildLinkEntries(LinkServiceHelper.loadAdjustDataBeans(adjustIds, true, true), sourceEnum, isKeepModified);
	}

	/**
	 * The map goes through LinkServiceHelper.fillSpiltLinkBeans first. Both the map and its beans
	 * are then changed in place: documents are filtered out and old link entries are stripped.
	 */
	@Override
	public LinkageDataCollector2 createLink(Map<Long, AdjustDataBean<IDynamicObjectModel>> srcBeans, EntrySourceEnum sourceEnum, boolean isKeepModified) {
		LinkServiceHelper.fillSpiltLinkBeans(srcBeans);
		return buildLinkEntries(srcBeans, sourceEnum, isKeepModified);
	}

	private LinkageDataCollector2 buildLinkEntries(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans, EntrySourceEnum sourceEnum, boolean isKeepModified) {
		long start = System.currentTimeMillis();
		LinkageDataCollector2 linkageDataCollector = new LinkageDataCollector2(getModelId());
		// Child collectors are appended from pool threads, so a copy-on-write list is used;
		// merging waits until batchExecute4Await returns.
		List<LinkageDataCollector2> collector2List = new CopyOnWriteArrayList<>();
		// Filters the caller's own map, so common-adjust documents become neither linkage heads
		// nor sources.
		adjustBeans.entrySet().removeIf(t -> AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(t.getValue().getHead().getString("linkcreatetype")));
		Map<Long, AdjustDataBean<IDynamicObjectModel>> srcBeans = consolidate(adjustBeans, linkageDataCollector);

		// 根据组织是否占用关联进程分为两类线程去执行
		List<Runnable> tasks = new ArrayList<>(16); // 一组组织并行
		groupEntriesByOrg(srcBeans.values()).forEach((belongOrgNode, adjustDataBeans) -> tasks.add(() -> {
			LinkageDataCollector2 childDataCollector2 = null;
			if (belongOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
				childDataCollector2 = buildSingleProcessLinkEntries(adjustDataBeans, sourceEnum, isKeepModified);
			} else {
				childDataCollector2 = buildRelaProcessLinkEntries(belongOrgNode, adjustDataBeans, sourceEnum, isKeepModified);
			}
			collector2List.add(childDataCollector2);
		}));
		ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).batchExecute4Await(tasks);
		collector2List.forEach(linkageDataCollector::merge);
		// save runs inside the transaction opened by PlatUtil.executeWithTX, after all groups are
		// merged.
		PlatUtil.executeWithTX(txHandle -> save(linkageDataCollector));
		// Reports the elapsed milliseconds of the whole run, tagged with the four version ids.
		BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.LINKAGE_ADJUST, ImmutableMap.of("model", String.valueOf(getModelId()), "sceneId", String.valueOf(getScenarioId()), "year", String.valueOf(getYearId()), "PERIOD", String.valueOf(getPeriodId())), System.currentTimeMillis() - start);
		return linkageDataCollector;
	}

	/**
	 * compareTo ignores scale, so a debit of 0.00 still counts as zero.
	 */
	private boolean isZero(IDynamicObjectModel adjustData) {
		return BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("debit")) == 0 && BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("credit")) == 0;
	}

	/**
	 * Handles one document at a time: strips its old link entries, groups the rest by each entry's
	 * entity number and runs one task per entity. It waits for those tasks before moving on to the
	 * next document. All tasks add to the same collector.
	 */
	private LinkageDataCollector2 buildSingleProcessLinkEntries(List<AdjustDataBean<IDynamicObjectModel>> adjustDataBeans, EntrySourceEnum entrySourceEnum, boolean isKeepModified) {
		List<Runnable> tasks = new ArrayList<>(16);
		LinkageDataCollector2 linkageDataCollector2 = new LinkageDataCollector2(getModelId());
		FilterCondition filterCondition = new FilterCondition();
		filterCondition.setICVersionParam(new VersionParam(getModelId(), getScenarioId(), getYearId(), getPeriodId()));
		for (AdjustDataBean<IDynamicObjectModel> adjust : adjustDataBeans) {
			Table<String, Long, IDynamicObjectModel> doKeepModifiedTable = doKeepModifiedMap(adjust, isKeepModified);
			adjust.getEntries().stream().collect(Collectors.groupingBy(e -> BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getModelId()), "Entity", e.getBaseDataId("entity")).getNumber())).forEach((entityNum, entryList) -> {
				// Entries whose entity resolves to an empty number generate nothing.
				if (StringUtils.isEmpty(entityNum)) {
					return;
				}
				// 按组织分组，每个组织一个任务
				tasks.add(() -> {
					LinkageConfiguration linkageConfiguration = getLinkConfiguration(entityNum);
					int dseq = 0;
					int dseqLength = 0;
					List<Pair<Boolean, NewDynamicModel>> newEntries = new ArrayList<>(16);
					for (IDynamicObjectModel entry : entryList) {
						// Existing link entries and zero-amount entries produce no links on this
						// path.
						if (LinkServiceHelper.isLinkEntry(entry) || isZero(entry)) {
							continue;
						}
						newEntries.clear();
						dseq = 0;
						// Copies the kept row so the remove calls below leave the shared table
						// untouched. The row key is groupnum_dseq: groupnum "G1" and dseq "3" give
						// "G1_3", which matches kept entries whose dseq was "3-01" or "3-02".
						Map<Long, IDynamicObjectModel> doKeepModifiedTableMap = new HashMap<>(doKeepModifiedTable.row(entry.getString("groupnum") + "_" + entry.getString("dseq")));
						// 单个分录的一对多展开
						linkageConfiguration.searchTarLinkageItems(entry, item -> {
							IDynamicObjectModel doKeep = doKeepModifiedTableMap.remove(item.getPkId());
							// A kept entry whose linksource equals the item's pkId is reused
							// instead of building a new one; a null result from newLinkEntry is
							// skipped.
							Pair<Boolean, NewDynamicModel> linkResult = doKeep != null ? LinkServiceHelper.newKeepLinkEntry(doKeep) : LinkServiceHelper.newLinkEntry(filterCondition, getModelId(), item, entry, entrySourceEnum);
							if (linkResult != null) {
								newEntries.add(linkResult);
							}
						});
						// 未匹配到联动项的已修改分录也保留到新数据中
						doKeepModifiedTableMap.forEach((pkId, doKeep) -> newEntries.add(LinkServiceHelper.newKeepLinkEntry(doKeep)));
						// 计算seq
						dseqLength = Math.max(2, Integer.toString(newEntries.size()).length());
						for (Pair<Boolean, NewDynamicModel> newEntry : newEntries) {
							NewDynamicModel newModel = newEntry.p2;
							// Source dseq "5" with 3 results yields "5-01", "5-02" and "5-03";
							// doKeepModifiedMap later splits on "-" to get back "5".
							newModel.set("dseq", new StringBuilder().append(entry.getString("dseq")).append("-").append(String.format("%0" + dseqLength + "d", ++dseq)).toString());
							newEntry.p2.set("adjust", adjust.getHead().getLong("id"));
							linkageDataCollector2.putAdjustId(adjust.getHead().getLong("id"), newEntry.p1);
							linkageDataCollector2.addCreateLinkageData(newEntry.p2);
						}
					}
				});
			});
			// A single task runs inline; otherwise all entity tasks of this document are awaited.
			// The list is then cleared for the next document.
			if (tasks.size() != 1) {
				ThreadPoolService.getInstance(BCMThreadPoolDefEnum.CM_COMMON).batchExecute4Await(tasks);
			} else {
				tasks.get(0).run();
			}
			tasks.clear();
		}
		return linkageDataCollector2;
	}

	/**
	 * Uses the one configuration of the group's entity. When there is none, no entries are built,
	 * but the empty collector still passes through convert.
	 */
	private LinkageDataCollector2 buildRelaProcessLinkEntries(IDNumberTreeNode belongOrgNode, List<AdjustDataBean<IDynamicObjectModel>> adjustDataBeans, EntrySourceEnum entrySourceEnum, boolean isKeepModified) {
		LinkageConfiguration linkageConfiguration = getLinkConfiguration(belongOrgNode.getNumber());
		LinkageDataCollector2 linkageDataCollector2 = new LinkageDataCollector2(getModelId());
		if (linkageConfiguration != null) {
			FilterCondition filterCondition = new FilterCondition();
			filterCondition.setICVersionParam(new VersionParam(getModelId(), getScenarioId(), getYearId(), getPeriodId()));
			List<Runnable> tasks = new ArrayList<>(16);
			for (AdjustDataBean<IDynamicObjectModel> adjust : adjustDataBeans) {
				Table<String, Long, IDynamicObjectModel> doKeepModifiedTable = doKeepModifiedMap(adjust, isKeepModified);
				// Each group returned by LinkServiceHelper.batchList, called with 500, becomes one
				// task.
				LinkServiceHelper.batchList(adjust.getEntries(), true, 500).forEach((groupNum, entryList) -> {
					tasks.add(() -> {
						int dseq = 0;
						int dseqLength = 0;
						List<Pair<Boolean, NewDynamicModel>> newEntries = new ArrayList<>(16);
						for (IDynamicObjectModel entry : entryList) {
							// Unlike the single-process path, zero-amount entries are not skipped
							// here.
							if (LinkServiceHelper.isLinkEntry(entry)) {
								continue;
							}
							newEntries.clear();
							dseq = 0;
							// The row is read directly with get, not copied. A kept entry is
							// reused only when an item matches it, and unmatched kept entries are
							// not carried over.
							Map<Long, IDynamicObjectModel> doKeepModifiedTableMap = doKeepModifiedTable.row(entry.getString("groupnum") + "_" + entry.getString("dseq"));
							linkageConfiguration.searchTarLinkageItems(entry, item -> {
								IDynamicObjectModel doKeep = doKeepModifiedTableMap.get(item.getPkId());
								Pair<Boolean, NewDynamicModel> linkResult = doKeep != null ? LinkServiceHelper.newKeepLinkEntry(doKeep) : LinkServiceHelper.newLinkEntry(filterCondition, getModelId(), item, entry, entrySourceEnum);
								if (linkResult != null) {
									newEntries.add(linkResult);
								}
							});
							dseqLength = Math.max(2, Integer.toString(newEntries.size()).length());
							for (Pair<Boolean, NewDynamicModel> newEntry : newEntries) {
								NewDynamicModel newModel = newEntry.p2;
								newModel.set("dseq", new StringBuilder().append(entry.getString("dseq")).append("-").append(String.format("%0" + dseqLength + "d", ++dseq)).toString());
								newEntry.p2.set("adjust", adjust.getHead().getLong("id"));
								linkageDataCollector2.putAdjustId(adjust.getHead().getLong("id"), newEntry.p1);
								linkageDataCollector2.addCreateLinkageData(newEntry.p2);
							}
						}
					});
				});
				if (tasks.size() == 1) {
					tasks.get(0).run();
				} else {
					ThreadPoolService.getInstance(BCMThreadPoolDefEnum.CM_COMMON).batchExecute4Await(tasks);
				}
				tasks.clear();
			}
		}
		convert(linkageDataCollector2);
		return linkageDataCollector2;
	}

	/**
	 * Groups the created entries by their adjust id and prepares the conversion service with all
	 * heads registered on this collector. It then converts each group whose head is registered;
	 * groups without a registered head stay unconverted.
	 */
	private void convert(LinkageDataCollector2 childDataCollector2) {
		Map<Long, List<IDynamicObjectModel>> newLinkDataMap = childDataCollector2.getCreateLinkageDatas().stream().collect(Collectors.groupingBy(p -> p.getBaseDataId("adjust")));
		NewAdjustConvertService newAdjustConvertService = new NewAdjustConvertService(new AdjustOperationContext(getModelId(), getScenarioId(), getYearId(), getPeriodId()));
		newAdjustConvertService.prepareConvertData(childDataCollector2.getLinkageHeads().values().stream().map(AdjustDataBean::getHead).collect(Collectors.toList()));
		newLinkDataMap.forEach((pkId, adjustDataBean) -> {
			AdjustDataBean<IDynamicObjectModel> head = childDataCollector2.getLinkageHeads().get(pkId);
			if (head != null) {
				newAdjustConvertService.singleConvert(head.getHead(), newLinkDataMap.get(head.getHead().getLong("id")), false);
			}
		});
	}

	/**
	 * Removes every entry whose entrysource is a link source, so generation starts from source
	 * entries only. With isKeepModified, removed entries flagged ischanged are indexed by row and
	 * column. Example: groupnum "G1", dseq "3-02" and linksource 77 go to row "G1_3", column 77. A
	 * later entry with the same row and column replaces the earlier one.
	 */
	private Table<String, Long, IDynamicObjectModel> doKeepModifiedMap(AdjustDataBean<IDynamicObjectModel> adjust, boolean isKeepModified) {
		Table<String, Long, IDynamicObjectModel> doKeepModifiedTable = HashBasedTable.create();
		adjust.getEntries().removeIf(entry -> {
			if (EntrySourceEnum.getLinkListToString().contains(entry.getString("entrysource"))) {
				if (isKeepModified && entry.getBoolean("ischanged")) {
					doKeepModifiedTable.put(entry.getString("groupnum") + "_" + entry.getString("dseq").split("-")[0], entry.getLong("linksource"), entry);
				}
				return true;
			}
			return false;
		});
		return doKeepModifiedTable;
	}

	/**
	 * Builds the configuration pool for the current version ids and returns the configuration for
	 * the given org number.
	 */
	private LinkageConfiguration getLinkConfiguration(String belongOrgNum) {
		return LinkageConfigurationPool.create(getModelId(), getScenarioId(), getYearId(), getPeriodId()).getLinkConfiguration(belongOrgNum);
	}

	/**
	 * Persists the merged collector. It is called once per run, inside a transaction.
	 */
	abstract void save(LinkageDataCollector2 collector);

	/**
	 * Documents in a related process are keyed by the tree node of their head entity. All others
	 * share NotFoundTreeNode, which sends them to the single-process path.
	 */
	private Map<IDNumberTreeNode, List<AdjustDataBean<IDynamicObjectModel>>> groupEntriesByOrg(Collection<AdjustDataBean<IDynamicObjectModel>> adjustList) {
		return adjustList.stream().collect(Collectors.groupingBy(bean -> {
			IDynamicObjectModel head = bean.getHead();
			if (OrgRelaProcessMembPool.isRelaProcess(head.getString("process"))) {
				return BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getModelId()), "Entity", head.getBaseDataId("entity"));
			}
			return IDNumberTreeNode.NotFoundTreeNode;
		}));
	}

	@Override
	public long getModelId() {
		return modelId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public long getYearId() {
		return yearId;
	}

	public long getScenarioId() {
		return scenarioId;
	}

}
