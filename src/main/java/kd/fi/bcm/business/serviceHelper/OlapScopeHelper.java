/*
 * Sends metadata and function commands to a cube's OLAP service. These create piecewise schemes on
 * organisation members, test whether a scheme exists, and grow, shrink or drop its data scope.
 * Every command opens its own connection from OlapServiceHelper and closes it afterwards. The rate
 * variants differ only by the name prefix, so a scheme and its scope must be addressed with the
 * same prefix throughout.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.PiecewisePairMetadataItem;
import kd.bos.olap.dataSources.SliceScopeItemV2;
import kd.bos.olap.metadata.MetadataTypes;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;

/**
 * Piecewise statistic schemes and their data scopes in a cube. A scheme is a piecewise expression
 * named by the scheme number on the organisation (entity member) it quotes; its scope is a cube
 * data scope of the same name that lists the members per dimension. The schemes of rate
 * organisations are kept apart under the prefix RATE_.
 */
public class OlapScopeHelper {

    /**
     * The rate prefix applies to both the piecewise name and the scope name, so number S1 becomes
     * RATE_S1.
     */
    private static final String RATE_PREFIX = "RATE_";

    private OlapScopeHelper() {
    }

    /**
     * Runs one metadata command on the cube: the action on the items of the metadata type owned by
     * ownerName ("cube", or "cube.dimension@member" / "cube.dimension.member").
     */
    public static void execCubeMetadata(String cubeNum, String ownerName, MetadataTypes type, CommandTypes action,
            MetadataItem... items) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(action);
        cmd.setMetadataType(type);
        cmd.setOwnerUniqueName(ownerName);
        // Items are added in the given order; when none are given, the command carries an empty
        // list.
        for (MetadataItem item : items) {
            cmd.getItems().add(item);
        }
        execute(cubeNum, cmd);
    }

    private static void execute(String cubeNum, MetadataCommandInfo cmd) {
        // Each command gets a fresh connection, which try-with-resources closes even when the
        // update throws.
        try (OlapConnection conn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            conn.Open();
            new OlapCommand(conn, cmd).updateMetadata();
        }
    }

    public static void createOrgPiecewise(String cubeNum, String number, String quoteNumber) {
        createPiecewise(cubeNum, number, quoteNumber);
    }

    public static void createRateOrgPiecewise(String cubeNum, String number, String quoteNumber) {
        createPiecewise(cubeNum, RATE_PREFIX + number, quoteNumber);
    }

    private static void createPiecewise(String cubeNum, String name, String orgNumber) {
        // The owner is the organisation member of the entity dimension, written as
        // cube.dimension@member.
        execCubeMetadata(cubeNum, cubeNum + "." + PresetConstant.ENTITY_DIM + "@" + orgNumber,
                MetadataTypes.PiecewiseExpression, CommandTypes.create, new PiecewisePairMetadataItem(name));
    }

    /**
     * Whether the organisation (orgNumber, of the entity dimension) has the scheme number.
     */
    public static boolean findOrgPiecewise(String cubeNum, String orgNumber, String number) {
        return hasPiecewise(cubeNum, orgNumber, number);
    }

    public static boolean findRateOrgPiecewise(String cubeNum, String orgNumber, String number) {
        return hasPiecewise(cubeNum, orgNumber, RATE_PREFIX + number);
    }

    private static boolean hasPiecewise(String cubeNum, String orgNumber, String name) {
        try (OlapConnection conn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            conn.Open();
            PropertyBag params = new PropertyBag();
            params.set("cubeName", cubeNum);
            params.set("path", PresetConstant.ENTITY_DIM + "@" + orgNumber);
            // getFactorsV2 is asked for the member at path dimension@org in the named cube, and
            // its result text is parsed as a JSON array of members.
            PropertyBag result = new OlapCommand(conn, new FunctionCommandInfo("getFactorsV2", params)).executeFunction();
            JSONArray members = JSON.parseArray(result.get("result"));
            // When no array is parsed, the scheme counts as not found.
            if (members == null) {
                return false;
            }
            for (int i = 0; i < members.size(); i++) {
                // Members without calcExpression or without an expressions array are skipped. The
                // scheme exists when any expression's name equals the full name, prefix included.
                JSONObject calc = members.getJSONObject(i).getJSONObject("calcExpression");
                JSONArray expressions = calc == null ? null : calc.getJSONArray("expressions");
                if (expressions == null) {
                    continue;
                }
                for (int j = 0; j < expressions.size(); j++) {
                    if (name.equals(expressions.getJSONObject(j).getString("name"))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Adds the members (dimension -> member number or numbers) to the scope of the scheme.
     */
    public static void addOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        changeScope(cubeNum, number, pairList, "dataLockAppendMember");
    }

    public static void addRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        changeScope(cubeNum, RATE_PREFIX + number, pairList, "dataLockAppendMember");
    }

    /**
     * Takes the members out of the scope of the scheme.
     */
    public static void removePointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        // Uses the number as given, without the rate prefix.
        changeScope(cubeNum, number, pairList, "dataLockRemoveMember");
    }

    public static void removeRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        changeScope(cubeNum, RATE_PREFIX + number, pairList, "dataLockRemoveMember");
    }

    public static void dropRateOrgPointScope(String cubeNum, String number) {
        // Drops from the cube the whole data scope named with the rate prefix.
        execCubeMetadata(cubeNum, cubeNum, MetadataTypes.CubeDataScope, CommandTypes.drop,
                new SliceScopeItemV2(RATE_PREFIX + number));
    }

    private static void changeScope(String cubeNum, String name, PairList<String, Object> pairList, String mode) {
        // When there are no pairs, no command is sent.
        if (pairList == null || pairList.isEmpty()) {
            return;
        }
        SliceScopeItemV2 scope = new SliceScopeItemV2(name);
        for (Pair<String, Object> pair : pairList) {
            // Each pair becomes a filter of one dimension (p1) on its member numbers (p2).
            scope.addFilter(pair.p1, toMembers(pair.p2));
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.CubeDataScope);
        cmd.setOwnerUniqueName(cubeNum);
        cmd.getItems().add(scope);
        // The mode property, set to true, decides whether the listed members are appended to or
        // removed from the scope; the action itself is always alter.
        cmd.getProperties().set(mode, "true");
        execute(cubeNum, cmd);
    }

    private static String[] toMembers(Object value) {
        // A collection becomes one string per element, so [1, 2] gives {"1", "2"}. A string array
        // is used as it is, and any other value becomes a single member.
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
        }
        if (value instanceof String[]) {
            return (String[]) value;
        }
        return new String[]{String.valueOf(value)};
    }
}
