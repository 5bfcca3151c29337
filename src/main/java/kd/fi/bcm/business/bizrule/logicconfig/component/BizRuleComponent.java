package kd.fi.bcm.business.bizrule.logicconfig.component;

/**
 * 业务规则逻辑配置的组成部分：生成规则脚本中的一段。
 */
public interface BizRuleComponent {

    /**
     * 该部分的脚本；没有内容时为空串
     */
    String generateJsScript();
}
