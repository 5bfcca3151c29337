package kd.fi.bcm.business.integration.di.service;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 数据采集-集成方案导出服务
 */
public interface IDIExportService {

	/**
	 * 导出模板
	 */
	XSSFWorkbook exportTemplate(Long diSchemeId);

	/**
	 * 通过数据建模导出模板
	 * @param modelId 模型id
	 * @param dataSource 数据源
	 */
	default XSSFWorkbook exportTemplate(Long modelId, String dataSource) {
		// Every default here returns null, so callers must check for null when an implementation
		// overrides only some exports.
		return null;
	}

	/**
	 * 通用数据导出
	 */
	default XSSFWorkbook exportData(Long diSchemeId) {
		return null;
	}

	/**
	 * 常规方案导出
	 * @param dataIds 导出数据id
	 */
    default XSSFWorkbook exportData(Long diSchemeId, Object[] dataIds) {
		return null;
	}

	/**
	 * 规则化抽取导出
	 *
	 * @param modelNumber 模型编码
	 * @param dimMapIds 维度映射id
	 */
	default XSSFWorkbook exportData(Long diSchemeId, String modelNumber, List<Long> dimMapIds) {
		return null;
	}
}
