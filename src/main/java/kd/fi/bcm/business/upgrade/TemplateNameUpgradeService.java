/*
 * Fills the Chinese (zh_CN) language rows of report templates from the template table's own name
 * and descriptions, then runs the base upgrade. All zh_CN rows of t_bcm_template_l are read into
 * memory first. Each row of t_bcm_template is then matched to them by fid: the name is queued for
 * update when the matched row's name is blank, and a new row is queued for insert when nothing
 * matches. The queued updates and inserts run as two batch statements only after both datasets are
 * closed.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class TemplateNameUpgradeService extends BcmUpgradeService {

    private static final String FID = "fid";
    private static final String FPKID = "fpkid";
    private static final String NAME = "fname";
    private static final String LOCALE_ID = "zh_CN";
    /**
     * Any exception is logged and rethrown as KDBizException carrying only its message, so
     * super.upgrade() runs only after both batches succeed.
     */
    @Override
    public  Map<String, Object> upgrade()  {
        try {
            //批量更新
            List<Object[]> paramUpdates = new ArrayList<>(6);
            //批量插入
            List<Object[]> paramInserts = new ArrayList<>(6);
            List<TemplateLang> templateLanguages = new ArrayList<>(6);
            String sql1 = "select fpkid,fid,fname from t_bcm_template_l where flocaleid = 'zh_CN';";
            try (DataSet templateItems = DB.queryDataSet("select_all_template_l", BCMConstant.DBROUTE, sql1)) {
                templateItems.forEach(t -> {
                    TemplateLang templateLang1 = new TemplateLang();
                    templateLang1.fpkid = t.getString("fpkid");
                    templateLang1.fid = t.getLong("fid");
                    templateLang1.fname = t.getString("fname");
                    templateLanguages.add(templateLang1);
                });
            }

            String sql2 = "select fid,fname,feditdescription,fversiondescription from t_bcm_template";
            try (DataSet templates = DB.queryDataSet("select_all_template", BCMConstant.DBROUTE, sql2)) {
                while (templates.hasNext()) {
                    Row next = templates.next();
                    long id = next.getLong(FID);
                    // This is a linear search per template that keeps only the first match, so n
                    // templates and m language rows cost n times m comparisons, and a second zh_CN
                    // row for the same fid is never looked at.
                    TemplateLang templateLang = templateLanguages.stream().filter(t -> t.fid == id).findFirst().orElse(null);
                    if (templateLang != null) {
                        // A matched row that already has a non-blank name is left as it is.
                        if (StringUtils.isBlank(templateLang.fname)) {
                            //更新
                            List<Object> paramUpdate = new ArrayList<>(2);
                            paramUpdate.add(next.getString(NAME));
                            paramUpdate.add(templateLang.fpkid);
                            paramUpdates.add(paramUpdate.toArray());
                        }
                    } else {
                        //新增
                        List<Object> insertUpdate = new ArrayList<>(6);
                        // Values follow the column order of the insert statement below: new string
                        // key, template id, locale, name, then the edit and version descriptions.
                        insertUpdate.add(GlobalIdUtil.genStringId());
                        insertUpdate.add(id);
                        insertUpdate.add(LOCALE_ID);
                        insertUpdate.add(next.getString(NAME));
                        insertUpdate.add(next.getString("feditdescription"));
                        insertUpdate.add(next.getString("fversiondescription"));
                        paramInserts.add(insertUpdate.toArray());
                    }
                }
            }
            if (!paramUpdates.isEmpty()) {
                String sql3 ="update t_bcm_template_l set fname = ? where fpkid = ?";
                DB.executeBatch(BCMConstant.DBROUTE, sql3, paramUpdates);
            }
            if (!paramInserts.isEmpty()){
                String sql4 = "insert into t_bcm_template_l (fpkid,fid,flocaleid,fname,feditdescription,fversiondescription) values (?,?,?,?,?,?)";
                DB.executeBatch(BCMConstant.DBROUTE, sql4, paramInserts);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }

        return super.upgrade();
    }

    /**
     * Holds the key, template id and name of one zh_CN language row read by the first query.
     */
    static class TemplateLang {
        public String fpkid;
        public long fid;
        public String flocaleid;
        public String fname;
    }
}
