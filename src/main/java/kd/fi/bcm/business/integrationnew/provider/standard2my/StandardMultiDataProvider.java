/*
 * Loads standard multidimensional data for one integration run. It resolves the selected entity,
 * currency, year and period through the scheme's dimension member mapping, builds a filter on a
 * staging entity and returns a lazily read result whose rows carry a trace of their source values.
 * The staging entity comes from the "middlelib" parameter or defaults to "bcm_dsmddata", and it
 * decides both the selected fields and the shape of the filter. doLoadData must call
 * initMultiCurrency first, because the multiCurrency flag it sets changes the currency filter
 * built later.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class StandardMultiDataProvider extends AbstractDataProvider {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(StandardMultiDataProvider.class);

	/**
	 * Staging entity to query; its value picks between the fixed field list and metadata-derived
	 * fields, and between the two filter layouts in getQfBuilder.
	 */
	private String entity_number;
	private SingleMapModel singleMapModel;
	private DimensionMsgCache dim;
	private String multidata_entity_number = "bcm_dsmddata";
	private static final String ALL = "*";
	/**
	 * Set from the scheme by initMultiCurrency on each load; false until then.
	 */
	private boolean multiCurrency = false;

	public StandardMultiDataProvider(IIntegrateContext ctx) {
		super(ctx);
		if (_ctx.getCustomParam("middlelib") != null) {
			entity_number = (String) _ctx.getCustomParam("middlelib");
		} else {
			entity_number = multidata_entity_number;
		}
		log.info("dataprovider--middlelib:" + entity_number);
		dim = new DimensionMsgCache(_ctx.getModel().p1);
		singleMapModel = new SingleMapModel(_ctx);
	}

	/**
	 * 初始化多币别模式
	 */
	private void initMultiCurrency() {
		Long schemeId = _ctx.getSchema().p1;
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "multicurrency",
				new QFilter("id", "=", schemeId).toArray());
		// Only the exact string "true" turns the mode on; any other value, including null, leaves
		// it off.
		multiCurrency = "true".equals(scheme.getString("multicurrency"));
		//多币别模式且系统参数未开启，集成时报错
		if (multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
			throw new KDBizException(
					ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据。",
							"GLBalanceIntegrateService_1", "fi-bcm-business"));
		}
		//多币别模式数据集成，集成数据按原始币别进行集成
		_ctx.putCustomParam("openMultiCurrency",multiCurrency);
	}

	@Override
	protected IDataSet<IRow> doLoadData() {
		initMultiCurrency();
		// Target members of these four dimensions must be built before getSrc can translate the
		// selected members into source members.
		singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
		singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
		singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
		singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));

		//validate the source member mapping of the selected members
		Pair<Long, String> orgPair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(),
				_ctx.getOrg().p2);
		Pair<Long, String> curPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(),
				_ctx.getCurrency().p2);
		Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(),
				_ctx.getFy().p2);
		Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(),
				_ctx.getPeriod().p2);

		// When a member has no direct mapping, validateAndSetPair falls back to a wildcard mapping
		// or throws, so after these lines every pair is non-null.
		orgPair = validateAndSetPair(DimTypesEnum.ENTITY, orgPair, _ctx.getOrg().p2);
		curPair = validateAndSetPair(DimTypesEnum.CURRENCY, curPair, _ctx.getCurrency().p2);
		fyPair = validateAndSetPair(DimTypesEnum.YEAR, fyPair, _ctx.getFy().p2);
		periodPair = validateAndSetPair(DimTypesEnum.PERIOD, periodPair, _ctx.getPeriod().p2);

		String org = orgPair.p2;
		String currency = curPair.p2;
		String fy = fyPair.p2;
		String period = periodPair.p2;

		// 数据查询
		QFBuilder qf = getQfBuilder(org, fy, period, currency);

		return buildResultSet(qf);
	}

	/**
	 * 校验当前维度成员在维度映射中是否存在全部或全币种，不存在则进行报错提醒
	 * 只针对公司，币种，年，期间四个维度
	 *
	 * @param dim    需要校验的维度
	 * @param pair   映射到的源成员
	 * @param member 所选维度成员
	 * @return 源成员
	 */
	private Pair<Long, String> validateAndSetPair(DimTypesEnum dim, Pair<Long, String> pair, String member) {
		// With no direct mapping, a "*" mapping for the dimension (or, for currency only, an "EC"
		// mapping) lets the selected member pass through unchanged with id 0. For example, entity
		// "A01" with no mapping of its own but an entity "*" mapping becomes (0, "A01"). With
		// neither mapping the integration fails, naming the dimension and member.
		if (pair == null) {
			pair = singleMapModel.getSrc(dim.getNumber(), ALL) != null ? Pair.onePair(0L, member) : null;
			if (pair == null && DimTypesEnum.CURRENCY == dim) {
				pair = singleMapModel.getSrc(dim.getNumber(), "EC") != null ? Pair.onePair(0L, member) : null;
			}
			if (pair == null) {
				// 当前维度类型: 当前维度成员 在维度映射中未找到
				throw new KDBizException(String.format(ResManager.loadKDString(
						"集成选择的“%1$s %2$s”没有维护在维度成员映射中。",
						"StandardMultiDataProvider_5", "fi-bcm-business"), dim.getName(), member));
			}
		}
		return pair;
	}

	/**
	 * @return 查询字段
	 */
	protected String getSelector() {
		// The default entity uses a fixed field list; any other staging entity selects "id"
		// followed by every field its metadata declares, in the metadata's order.
		if (entity_number.equals(multidata_entity_number)) {
			return "id,amount,entity,fy,period,scenario,multigaap," +
					"currency,account,changetype,audittrail,process,datasort,internalcompany,mycompany," +
					"dim1,dim2,dim3,dim4,dim5,dim6,text";
		}
		StringBuilder selector = new StringBuilder();
		EntityMetadataCache.getDataEntityType(entity_number).getAllFields().forEach((k, v) -> {
			selector.append(k).append(",");
		});
		return "id," + selector.substring(0, selector.length() - 1);
	}

	/**
	 * @return 查询实体编码
	 */
	protected String getEntityNumber() {
		return entity_number;
	}

	/**
	 * 组装查询条件
	 */
	protected QFBuilder getQfBuilder(String org, String fy, String period, String currency) {
		QFBuilder qf = new QFBuilder();
		// The "bcm_dslgmddata" entity uses its own column names and also needs the scheme's
		// location, matched as a substring; other entities filter on entity, fy, optional batch
		// names and currency.
		if ("bcm_dslgmddata".equals(entity_number)) {
			qf.add("companycode", "=", org);
			qf.add("year", "=", fy);// 会计年度

			DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getSchema().p1, "bcm_isscheme");
			String location = scheme.getString("location");
			if (StringUtils.isEmpty(location)) {
				throw new KDBizException(ResManager.loadKDString(
						"当前集成方案location为空。", "StandardMultiDataProvider_9", "fi-bcm-business"));
			}
			qf.add("location", "like", "%" + location + "%");
			qf.add("currency", "=", currency);
		} else {
			qf.add("entity", "=", org);
			qf.add("fy", "=", fy);// 会计年度
			if (_ctx.getCustomParam("batchname") != null) {
				qf.add("batchname", "in", _ctx.getCustomParam("batchname"));
			}
			// In multi-currency mode rows in the selected currency and rows in "OC" both pass,
			// e.g. a selected "USD" matches "USD" or "OC".
			if (multiCurrency) {
				//多币别模式下，按币别集成原币数据和原币折算后的本位币数据
				qf.add("currency", "in", new String[]{currency, "OC"});
			} else {
				qf.add("currency", "=", currency);
			}
		}
		qf.add("period", "=", period);// 期间

		Long epdmTask = (Long) _ctx.getCustomParam("epdmtask");
		// 有任务时按任务过滤，否则按ssid过滤
		if (epdmTask != null && epdmTask != 0l) {
			qf.add("ssid", "=", epdmTask);
		} else {
			qf.add("ssid", "=", _ctx.getCustomParam("ssid"));
		}
		log.info("epdmtask:" + epdmTask + " dataprovider:" + qf);

		return qf;
	}

	/**
	 * 查询排序
	 */
	protected String getOrderBy(String entityNumber) {
		// Null means the query is not ordered; the method is a protected hook for a different
		// sort.
		return null;
	}

	/**
	 * 构建结果集
	 */
	protected StreamingMdDataSet buildResultSet(QFBuilder qf) {
		_ctx.putCustomParam("noTemplate",true);
		String orderBy = getOrderBy(getEntityNumber());
		// The DataSet is not read here: StreamingMdDataSet pulls and converts each row only as the
		// caller iterates, and closes the DataSet when rows run out.
		DataSet dataset = QueryServiceHelper.queryDataSet(StandardMultiDataProvider.class.getName(), getEntityNumber(),
				getSelector(), qf.toArray(), orderBy);
		return new StreamingMdDataSet(dataset,row -> convertRow(row, dataset));
	}
	/**
	 * Copies each non-empty field into the row under its field name and builds the trace: V holds
	 * the serialized (amount, text) pair, D the other field values joined by commas in field
	 * order, and mId the id. Empty fields, even id, amount or text, add "null" to D. For example
	 * id=5, amount=100, entity=A01, fy empty and text empty give D "A01,null,null" and V (100,
	 * null).
	 */
	private StdMdRow convertRow(Row row, DataSet dataset) {
		StdMdRow mdRow = new StdMdRow();
		DataTraceFromItem trace = new DataTraceFromItem();
		StringBuilder sb = new StringBuilder(256);
		String amount = null;
		String text = null;
		String mid = null;
		for (Field field : dataset.getRowMeta().getFields()) {
			Object v = row.get(field.getName());
			if (v == null || StringUtils.isEmpty(v.toString())) {
				sb.append("null").append(",");
				continue;
			}
			mdRow.put(field.getName(), v);
			if (!("id".equals(field.getName()) || "amount".equals(field.getName()) || "text".equals(field.getName()))) {
				sb.append(v).append(",");
			}
			if ("amount".equals(field.getName())) {
				amount = v.toString();
			}
			if ("text".equals(field.getName())) {
				text = v.toString();
			}
			if ("id".equals(field.getName())) {
				mid = v.toString();
			}
		}
		trace.setV(ObjectSerialUtil.toByteSerialized(Pair.onePair(amount, text)));
		// D stays unset only when every field is a non-empty id, amount or text, leaving the
		// descriptor empty.
		if (sb.length() > 0) {
			trace.setD(sb.substring(0, sb.length() - 1));
		}
		trace.setmId(mid);
		mdRow.setTraceFromItem(trace);
		return mdRow;
	}

}
