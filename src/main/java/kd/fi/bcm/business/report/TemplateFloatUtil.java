/*
 * Builds the member QFilter returned by getFloatQFilter for one dimension of a model. With an
 * empty scope it combines the model and dimension, a write-permission filter and a base filter.
 * With scopes, each scope contributes an alternative; the alternatives are OR-ed, then the model,
 * permission and base conditions are ANDed on. The permission filter is left out only for the
 * entity dimension on the bcm_cslreportprocess view when the model's isNewPermVersion flag is set.
 */
package kd.fi.bcm.business.report;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

public class TemplateFloatUtil {
    /**
     * 模版过滤基础数据unqiue
     *
     * @param modelid
     * @return
     */
	public static QFilter getFloatQFilter(long modelid, long dimensionId, List<DynaMembScopeInfo> scope,
			String dimNumber, String viewSign) {
		// 基础数据过滤
		QFilter defaut = new QFilter("model", "=", modelid);
		// For the entity dimension the base filter is replaced, not extended, dropping its model
		// condition; the model is still enforced by modelQF or by the wrapper built further down.
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber))
			defaut = new QFilter("isexchangerate", "=", '0');
		// For year and period the base filter excludes the relative system members listed; the
		// result of and is discarded, so the code relies on and adding the condition to defaut in
		// place.
		if (DimTypesEnum.YEAR.getNumber().equals(dimNumber))
			defaut.and(new QFilter("number", "not in",
					Lists.newArrayList("CurrentYear", "LastYear")));
		if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber))
			defaut.and(new QFilter("number", "not in",
					Lists.newArrayList("CurrentPeriod", "LastPeriod")));
		QFilter modelQF = new QFilter("model", "=", modelid);
		modelQF.and(new QFilter("dimension", "=", dimensionId));
        // An empty scope means no member range was set, so every member of the dimension in the
        // model is a candidate.
        if (scope.size() == 0) {
        	QFilter permissonFilter;
        	// The write-permission filter is skipped only when all three hold: the dimension is
        	// the entity, viewSign is bcm_cslreportprocess and the model's isNewPermVersion
        	// parameter is true; the same test recurs for the scoped case.
        	if(!DimTypesEnum.ENTITY.getNumber().equals(dimNumber) || !"bcm_cslreportprocess".equals(viewSign)
        			|| !ConfigServiceHelper.getBoolParam(modelid, "isNewPermVersion")) {
        		permissonFilter=PermissionServiceImpl.getInstance(modelid)
    					.getWritePermFilter(dimensionId, DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
    
    		}else {
    			permissonFilter=null;
    		}
            return (permissonFilter == null ? modelQF : modelQF.and(permissonFilter)).and(defaut);// 不设置成员范围直接默认拉项目成员
        } else {
			QFilter qf = null;
            Set<Long> singleids = new HashSet<>();
            for (DynaMembScopeInfo scinfo : scope) {
            	// Non-custom scopes with range VALUE_10 are not expanded through MembRangeItem;
            	// their ids are gathered and added as one id-in clause after the loop.
            	if(RangeEnum.VALUE_10.getValue() == scinfo.getRangeId() && !scinfo.isCustom()) {
            		singleids.add(scinfo.getMember().getId());
            		continue;
            	}
                // The system empty member matches members whose ten property ids are all zero; it
                // is OR-ed onto qf like the other scopes.
                if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {//系统启动空成员
                    QFilter qb = new QFilter("model", "=", modelid);
                    qb.and("dimension", "=", dimensionId)
                            .and("dpropertyid1", "=", 0)
                            .and("dpropertyid2", "=", 0)
                            .and("dpropertyid3", "=", 0)
                            .and("dpropertyid4", "=", 0)
                            .and("dpropertyid5", "=", 0)
                            .and("dpropertyid6", "=", 0)
                            .and("dpropertyid7", "=", 0)
                            .and("dpropertyid8", "=", 0)
                            .and("dpropertyid9", "=", 0)
                            .and("dpropertyid10", "=", 0);
                    if (qf == null) {
                        qf = qb;
                    } else {
                        qf.or(qb);
                    }
                    continue;
                }
                long id = scinfo.getMember().getId();// 属性的成员存在自定义层级中
                // Other scopes are looked up in the member cache under the dimension's uqCode to
                // get the long number that MembRangeItem needs to build its range filter.
                IDNumberTreeNode membNode = MemberReader.findMemberById(modelid,
                        scinfo.getMember().getDimension().getUqCode(), id);
                String longnumber = membNode.getLongNumber();
                MembRangeItem item = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), id, longnumber,
                        scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), modelid);
                if (qf == null) {
                    qf = item.buildFilterByScope();
                } else {
                	qf.or(item.buildFilterByScope());
                }
             }
            // Example: one range scope plus single members 5 and 7 gives model = modelid AND
            // (range filter OR id in (5, 7)), followed by the permission and base conditions.
            if (singleids.size() != 0) {
            	 QFilter isd = new QFilter("id", "in", singleids);
            	 if(qf==null) {
            		 qf=isd;
            	 }else
            	 qf.or(isd);
            }
			if (qf != null) {
                QFilter model = new QFilter("model", "=", modelid);
                // Wrapping in the model condition keeps every OR-ed alternative inside the model.
                qf = model.and(qf);
                if(!DimTypesEnum.ENTITY.getNumber().equals(dimNumber) || !"bcm_cslreportprocess".equals(viewSign)
                		|| !ConfigServiceHelper.getBoolParam(modelid, "isNewPermVersion")) {
                    QFilter permissonFilter = PermissionServiceImpl.getInstance(modelid)
                            .getWritePermFilter(dimensionId, DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
                    qf.and(permissonFilter);
                }
                // Entity members are again limited to those whose isexchangerate is '0', the same
                // condition defaut holds for that dimension.
                if(DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                	qf.and(new QFilter("isexchangerate", "=", '0'));
                }
            }
            if (qf == null)
            	return defaut;
            else
            	qf.and(defaut);
            return qf;
        }
    }
}
