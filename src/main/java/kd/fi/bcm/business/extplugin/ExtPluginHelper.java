/*
 * Static entry points for three report extension hooks. Each one builds a plugin proxy for a named
 * extension point, calls one plugin method through callAfter, and returns the first result. Any
 * failure, including an empty result list, is logged and replaced by an empty map, so callers
 * never get an exception from these hooks.
 */
package kd.fi.bcm.business.extplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.sdk.epm.cm.extplugin.report.IReportLeftTreeExtPlugin;
import kd.sdk.epm.cm.extplugin.report.ReportLeftTreeExtPluginDefImpl;
import kd.sdk.epm.cm.extplugin.report.export.IRptExportFileNameRuleExtPlugin;
import kd.sdk.epm.cm.extplugin.report.export.RptExportFileNameRuleExtPluginDefImpl;
import kd.sdk.epm.cm.model.report.ReportLeftTreeParam;

public class ExtPluginHelper {

	protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtPluginHelper.class);

	/**
	 * 报表结构树的展示类型扩展接口
	 */
	public static Map<Long,String> extRPTLeftTreeShowType(ReportLeftTreeParam param){
		try {
			List<Map<Long, String>> list = PluginProxy.create(new ReportLeftTreeExtPluginDefImpl(),IReportLeftTreeExtPlugin.class,"EPM_CM_REPORTTREE_SHOWTYPE",null)
					.callAfter(service -> service.extAfterTreeNodeSetName(param));
			// Only the first element of the result list is used; an empty list throws here and
			// falls into the catch below.
			return list.get(0);
		}catch(Throwable e){
			logger.error(e);
			return new HashMap<>(0);
		}
	}

	/**
	 * 报表导出文件名规则扩展点
	 */
	public static Map<String,List<Map<String,Object>>> extRPTExportFileNameRule(){
		try {
			// Shares its extension point name with extExportNameRule, so both read from the same
			// plugin implementations.
			List<Map<String,List<Map<String,Object>>>> list = PluginProxy.create(new RptExportFileNameRuleExtPluginDefImpl(),IRptExportFileNameRuleExtPlugin.class,"EPM_CM_RPTEXPORT_FILERULE",null)
					.callAfter(service -> service.getExportFileNameRule());
			return list.get(0);
		}catch(Throwable e){
			logger.error(e);
			return new HashMap<>(16);
		}
	}

	/**
	 *  某种类型字段规则
	 */
	public static Map<String,String> extExportNameRule(Map<String,Object> param){
		try {
			List<Map<String,String>> list = PluginProxy.create(new RptExportFileNameRuleExtPluginDefImpl(),IRptExportFileNameRuleExtPlugin.class,"EPM_CM_RPTEXPORT_FILERULE",null)
					.callAfter(service -> service.getExportNameRule(param));
			return list.get(0);
		}catch(Throwable e){
			logger.error(e);
			return new HashMap<>(16);
		}
	}

}
