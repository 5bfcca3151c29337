package kd.fi.bcm.business.integration.di.service;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 数据采集-集成方案导入服务
 */
public interface IDIImportService {

	/**
	 * 导入数据
	 * @param excelUrl -待导入的excel
	 * @param schemeId -方案id
	 * @param deleteBeforeSave -保存前是否删除
	 */
	default void importData(final String excelUrl, long schemeId, boolean deleteBeforeSave){}

	/**
	 * 导入数据
	 * @param excelUrl -待导入的excel
	 * @param schemeId -方案id
	 * @param importModel -导入模式
	 */
	default void importData(final String excelUrl, long schemeId, String importModel){}

	/**
	 * excel导入
	 */
	default void importData(final String excelUrl, long schemeId, String modelNumber, List<Long> dimMapIds, boolean deleteBeforeSave){

	}

	/**
	 * excel导入
	 */
	default void importData(final String excelUrl, long schemeId, String modelNumber, List<Long> dimMapIds, boolean deleteBeforeSave,String fromType){

	}

	/**
	 * 错误信息
	 */
	List<Object> getErrorMsgs();

	/**
	 * 获取当前sheet页的错误信息
	 */
	default List<Object> getErrorMsgs(XSSFSheet sheet){
		// The default importData overloads do nothing, and this default returns null, so
		// implementations that skip sheet-level messages give callers null rather than an empty
		// list.
		return null;
	}

	/**
	 * 成功条数
	 */
	Integer getSuccessCount();
}
