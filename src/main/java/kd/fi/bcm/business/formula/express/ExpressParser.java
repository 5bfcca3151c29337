/*
 * Parses the text with ExcelFormulaPaserHelper, and outputEncodeExpr emits it with each top-level
 * Functional node swapped for a new formula's placeholder. The parameters are then searched
 * breadth-first, one calc level per round, to create formulas for nested calls. Each formula
 * shares its uuid with its expression node, and that shared uuid is how a handled node is
 * recognised. The coder must hand out a fresh code on every call.
 */
package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.Functional;

/**
 * Splits a formula expression into the text to evaluate and its formulas. Each function call, cell
 * reference (CELLREF) and area (AreaRef) becomes a registered formula model whose uuid is a
 * placeholder from the encoder; the placeholders of top-level calls stand in the returned text in
 * their places, e.g. V("A.X")+V("A.Y")*2 gives "A+B*2". Calls nested in parameters become formulas
 * too, one calc level deeper, and keep the placeholder as the uuid of their expression node. The
 * list holds the top-level formulas in text order, then the nested ones.
 */
public class ExpressParser {

    public Pair<String, List<IFormula>> parse(String express, EncoderService coder) {
        Expression expr = ExcelFormulaPaserHelper.parse(express);
        List<IFormula> formulas = new ArrayList<>();
        List<Pair<Expression, IFormula>> top = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // The callback runs per node during output. Returning the uuid replaces the call's whole
        // text, and every other node prints as itself.
        expr.outputEncodeExpr(sb, x -> {
            if (x instanceof Functional) {
                IFormula f = newFormula(x, 0, coder);
                formulas.add(f);
                top.add(Pair.onePair(x, f));
                return f.getUUID();
            }
            return x.toString();
        });
        // Each round takes the formulas found in the previous one, and the loop ends when a round
        // finds no new calls. For example, F(G(H())) takes three rounds, giving levels 0, 1 and 2.
        List<Pair<Expression, IFormula>> level = top;
        while (!level.isEmpty()) {
            List<Pair<Expression, IFormula>> next = new ArrayList<>();
            for (Pair<Expression, IFormula> pair : level) {
                for (ParamItem item : pair.p2.getParamList()) {
                    if (item.getParam() instanceof Expression) {
                        ExcelFormulaPaserHelper.walk((Expression) item.getParam(), child -> {
                            // Only the outermost call of each nesting step is taken here; calls
                            // inside it are taken from its own parameters in the next round.
                            if (child instanceof Functional && child.getUUID() == null && isDirectChild(item, child)) {
                                // A null uuid means the node has no formula yet, which keeps a
                                // node from being registered twice.
                                IFormula f = newFormula(child, pair.p2.getCalcLevel() + 1, coder);
                                formulas.add(f);
                                next.add(Pair.onePair(child, f));
                            }
                        });
                    }
                }
            }
            level = next;
        }
        return Pair.onePair(sb.toString(), formulas);
    }

    /**
     * True when no other call encloses the node within the parameter.
     */
    private static boolean isDirectChild(ParamItem item, Expression node) {
        boolean[] enclosed = {false};
        ExcelFormulaPaserHelper.walk((Expression) item.getParam(), e -> {
            // The node counts as enclosed when another FunctionExpr in the parameter holds it
            // inside its own parameters. In a parameter SUM(V(x)), V is enclosed by SUM and waits
            // for the next round.
            if (e != node && e instanceof FunctionExpr && contains(e, node)) {
                enclosed[0] = true;
            }
        });
        return !enclosed[0];
    }

    private static boolean contains(Expression outer, Expression node) {
        boolean[] found = {false};
        // Only the parameters are searched, so outer never counts as containing itself. The cast
        // relies on isDirectChild checking for FunctionExpr first.
        for (Object p : (List<?>) ((FunctionExpr) outer).getParameters()) {
            if (p instanceof Expression) {
                ExcelFormulaPaserHelper.walk((Expression) p, e -> {
                    if (e == node) {
                        found[0] = true;
                    }
                });
            }
        }
        return found[0];
    }

    private static IFormula newFormula(Expression x, int level, EncoderService coder) {
        String name;
        // Calls use their written name, and other Functional nodes register as AreaRef for areas
        // and CELLREF otherwise.
        if (x instanceof FunctionExpr) {
            name = ((FunctionExpr) x).getFuncionName();
        } else if (x instanceof AreaExpr) {
            name = "AreaRef";
        } else {
            name = "CELLREF";
        }
        IFormula f;
        try {
            f = FormulaRegister.getFormulaModelClazz(name).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance of formula %s fail,cause:%s", name, e.getMessage()));
        }
        // Models that return no name of their own take the parsed one, while models with a fixed
        // name keep it.
        if (f instanceof Formula && ((Formula) f).getName() == null) {
            ((Formula) f).setName(name);
        } else if (x instanceof FunctionExpr && !name.equals(f.getName())) {
            // The call keeps the name as written, e.g. "v(...)", so its text matches the
            // expression it came from.
            f.setFormulaName(name);
        }
        // One code becomes both the model's uuid and the node's uuid. Later rounds use it to see
        // the node as done, and the evaluation text uses it to refer to the model.
        String code = coder.getCode();
        f.setUUID(code);
        x.setUUID(code);
        f.setCalcLevel(level);
        // Call arguments become one ParamItem each, with raw values wrapped. A cell or area
        // reference becomes a single parameter holding the node itself.
        if (x instanceof FunctionExpr) {
            for (Object p : (List<?>) ((FunctionExpr) x).getParameters()) {
                f.getParamList().add(p instanceof ParamItem ? (ParamItem) p : new ParamItem(p));
            }
        } else {
            f.getParamList().add(new ParamItem(x));
        }
        return f;
    }
}
