/*
 * Conversion context for one process of an org: the base context gets the model, currency and
 * scope with conversion on, getProcess answers with the process given here, and isConvert4InvElim
 * always reports true.
 */
package kd.fi.bcm.business.convert.ctx;

/** The conversion of one process of an org, split by process (investment eliminations and relation processes). */
public class CvtContext4InvElim extends CvtContext {

    private final String process;

    public CvtContext4InvElim(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScope, String process) {
        super(model, cvtCurrency, fixScope, true);
        this.process = process;
    }

    @Override
    public String getProcess() {
        return process;
    }

    @Override
    public boolean isConvert4InvElim() {
        return true;
    }
}
