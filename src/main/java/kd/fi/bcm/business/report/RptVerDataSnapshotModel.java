package kd.fi.bcm.business.report;

import java.io.Serializable;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 版本快照数据转存实体
 */
@SdkDeprecated
public class RptVerDataSnapshotModel implements Serializable {

  /**
   * 版本快照数据传存常量key
   */
  public static final String SNAPSHOTMODEL = "snapshotModel";
  /**
   * Kept fixed so previously serialized snapshots still deserialize; changing it breaks them.
   */
  private static final long serialVersionUID = 8713068915338073969L;
  FilterView filterView;
  // 转存ext扩展公式数据集合
  Map<PositionInfo, EDResultSet> extSetMap;
  // 转存olap解析公式数据集合
  Map<String, MDResultSet> olapSetMap;
  Map<String, Map<String, Object>> cellSets;


  /**
   * Getter method for property <tt>extSetMap</tt>.
   * 
   * @return property value of extSetMap
   */
  public Map<PositionInfo, EDResultSet> getExtSetMap() {
    return extSetMap;
  }

  /**
   * Setter method for property <tt>extSetMap</tt>.
   * 
   * @param extSetMap value to be assigned to property extSetMap
   */
  public void setExtSetMap(Map<PositionInfo, EDResultSet> extSetMap) {
    this.extSetMap = extSetMap;
  }

  /**
   * Getter method for property <tt>olapSetMap</tt>.
   * 
   * @return property value of olapSetMap
   */
  public Map<String, MDResultSet> getOlapSetMap() {
    return olapSetMap;
  }

  /**
   * Setter method for property <tt>olapSetMap</tt>.
   * 
   * @param olapSetMap value to be assigned to property olapSetMap
   */
  public void setOlapSetMap(Map<String, MDResultSet> olapSetMap) {
    this.olapSetMap = olapSetMap;
  }

  /**
   * Getter method for property <tt>cellSets</tt>.
   * 
   * @return property value of cellSets
   */
  public Map<String, Map<String, Object>> getCellSets() {
    return cellSets;
  }

  /**
   * Setter method for property <tt>cellSets</tt>.
   * 
   * @param cellSets value to be assigned to property cellSets
   */
  public void setCellSets(Map<String, Map<String, Object>> cellSets) {
    this.cellSets = cellSets;
  }
  
  /**
   * Getter method for property <tt>filterView</tt>.
   * 
   * @return property value of filterView
   */
  public FilterView getFilterView() {
    return filterView;
  }

  /**
   * Setter method for property <tt>filterView</tt>.
   * 
   * @param filterView value to be assigned to property filterView
   */
  public void setFilterView(FilterView filterView) {
    this.filterView = filterView;
  }



  /**
   * 根据单元格位置信息获取EDResultSet数据集
   * 
   * @param pos
   * @return
   */
  public EDResultSet getEDResultSet(PositionInfo pos) {
    // Entries match on original area range, not on PositionInfo equality, and the first match
    // wins. extSetMap must be set before calling.
    for (Map.Entry<PositionInfo, EDResultSet> en : extSetMap.entrySet()) {
      if (en.getKey().getOriginalAreaRange().equals(pos.getOriginalAreaRange())) {
        return en.getValue();
      }
    }
    // No match yields a new empty EDResultSet, never null.
    return new EDResultSet();
  }
}
