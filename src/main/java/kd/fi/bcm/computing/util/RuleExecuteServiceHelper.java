/*
 * Builds connections to model cubes and runs business-rule scripts on them. The connection comes
 * from the model's OLAP datasource record when one is set, else from an in-process cube named by
 * the model number. excuteScript4ReportParams opens one connection. For each parameter it builds
 * an Outline with that parameter's arguments, a ComputingContext with its fixed members and a
 * ComputingEngine, then runs each rule script in turn and collects failures by rule id.
 */
package kd.fi.bcm.computing.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * Opens OLAP connections to the cubes of models and runs business-rule scripts on them.
 */
public class RuleExecuteServiceHelper {

    private static final Log LOG = LogFactory.getLog(RuleExecuteServiceHelper.class);
    /** The datasource of a model without an OLAP datasource: the cube in this process. */
    private static final String LOCAL = "datasource=local";

    /**
     * A connection to the model's cube: through the model's OLAP datasource when it has one, else
     * to the in-process cube of that name. The connection is not open.
     */
    public static OlapConnection getOlapConnection(String cube) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "datasource",
                new QFilter[]{new QFilter("number", "=", cube)});
        // A missing model and a model with datasource 0 both take the local path.
        long datasource = model == null ? 0L : model.getLong("datasource");
        if (datasource != 0L) {
            DynamicObject ds = QueryServiceHelper.queryOne("epbs_datasource", "dataconnect,username,password",
                    new QFilter[]{new QFilter("id", "=", datasource)});
            // A datasource id that points to no record also falls back to the local cube.
            if (ds != null) {
                return OlapServiceHelper.getOlapConnection(ds.getString("dataconnect"), ds.getString("username"),
                        ds.getString("password"), cube);
            }
        }
        return new OlapConnection(OlapConstant.getConnectSerial(LOCAL, cube));
    }

    /**
     * Like {@link #getOlapConnection(String)}; with open set, the connection is returned open.
     */
    public static OlapConnection getOlapConnection(String cube, boolean open) {
        OlapConnection conn = getOlapConnection(cube);
        if (open) {
            conn.Open();
        }
        return conn;
    }

    /**
     * Runs the rules of each parameter on the cube, one after another, each with the fixed members
     * and arguments of its parameter. Returns the reason of each rule that failed, by rule id; a
     * rule that ran has none. With isDebug, failures are also written to the debug log under the
     * parameter's "debugLogKey" argument when it has one.
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, java.util.List<BizRuleExecParam> paramList,
            ApplicationTypeEnum app, boolean isDebug) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        // Try-with-resources closes the connection on every exit, including when a rule throws
        // something other than RuntimeException and the run stops.
        try (OlapConnection conn = getOlapConnection(cube, true)) {
            for (BizRuleExecParam param : paramList) {
                Outline outline = new Outline(conn);
                // Arguments are filled in before the context and engine are built. "executeType"
                // and "app" are put last and overwrite properties of the same name.
                outline.getBuiltin().getArgs().putAll(param.getProperties());
                outline.getBuiltin().getArgs().put("executeType", param.getExecuteType());
                outline.getBuiltin().getArgs().put("app", app);
                ComputingContext ctx = ComputingContext.create(conn, outline, param.getCommonParam());
                ComputingEngine engine = new ComputingEngine(conn, outline);
                // Rules run in list order against one shared context, so a later rule of the same
                // parameter works with what an earlier one left in it.
                for (Pair<Long, String> rule : param.getBizRuleList()) {
                    // A fresh map per rule, so only ctx is handed in, and nothing one rule puts
                    // into params reaches the next.
                    Map<String, Object> params = new HashMap<>(4);
                    params.put("ctx", ctx);
                    try {
                        engine.execute(rule.p2, params);
                    } catch (RuntimeException e) {
                        // A failure without a message is reported by class name, for example
                        // "java.lang.NullPointerException". Only RuntimeException is caught, so
                        // one failing rule does not stop the rules after it.
                        String reason = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
                        LOG.error(String.format("business rule %s on %s failed: %s", rule.p1, cube, reason));
                        // Keyed by rule id, so if two failing rules share an id, the later reason
                        // is kept.
                        result.put(rule.p1, reason);
                        Object key = param.getProperties().get("debugLogKey");
                        if (isDebug && key != null) {
                            ScriptDebugLogInfoUtil.addCollectLog(key.toString(), rule.p1 + ": " + reason);
                        }
                    }
                }
            }
        }
        return result;
    }
}
