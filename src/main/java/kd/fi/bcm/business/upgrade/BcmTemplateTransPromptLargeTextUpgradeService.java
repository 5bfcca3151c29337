/*
 * A large-text upgrade for template conversion prompts. It gives the inherited service the
 * classpath path of its file list, and the class loader that can resolve that path.
 */
package kd.fi.bcm.business.upgrade;

import kd.epm.epbs.business.upgrade.AbstractLargeTextUpgradeService;

/**
 * 模板转换提示词大文本升级
 */
public class BcmTemplateTransPromptLargeTextUpgradeService extends AbstractLargeTextUpgradeService {

    public static final String FILE_LIST_PATH = "bcm/preinsdata/xml/kd_1.5_bcm_templatetrans_larget_text_20251010093456.txt";

    @Override
    public String getFileListPath() {
        return FILE_LIST_PATH;
    }

    @Override
    public ClassLoader getClassLoader() {
        return BcmTemplateTransPromptLargeTextUpgradeService.class.getClassLoader();
    }
}
