/*
 * Builds OLAP metadata commands that tag dimension members, give members an aggregate-by-tag
 * expression, and attach or clear per-member slow-evolving profiles; each of these is sent through
 * executeCommand for the given model. Tag commands name the model as owner and the dimension as
 * target, while member commands use "model.dimension" as owner. resetICPiecewise is a separate
 * cleanup path: it reads piecewise expression names and cube data scopes through OLAP function
 * calls, then drops those whose names start with IC_FUN_ or IC_SCOPE_ through OlapScopeHelper. All
 * methods are static and share only the constants and the logger.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggTagExpressionMetadataItem;
import kd.bos.olap.dataSources.AggTagSlowEvolvingExpressionMetadataItem;
import kd.bos.olap.dataSources.BlackWhiteScopeItem;
import kd.bos.olap.dataSources.DateValueSlowEvolvingPairMetadataItem;
import kd.bos.olap.dataSources.DateValueSlowEvolvingSetMetadataItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.PiecewisePairMetadataItem;
import kd.bos.olap.dataSources.SlowEvolvingProfileMetadataItem;
import kd.bos.olap.dataSources.TagMetadataItem;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 缓变
 */
public class SlowEvolvingServiceHelper {

    /**
     * Used by dropScopes to time the scope drop, and by the two lookup methods to log an exception
     * before rethrowing it.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, SlowEvolvingServiceHelper.class);

    /**
     * Name prefix that marks which cube data scopes dropScopes removes; scopes without it are left
     * in place.
     */
    private static final String IC_SCOPE = "IC_SCOPE_";
    /**
     * Name prefix that marks which piecewise expressions resetICPiecewise removes from ICEntity
     * and ICOEntity.
     */
    private static final String IC_FUN = "IC_FUN_";
    /**
     * Property name observed by both slow-evolving expressions and slow-evolving profiles, so that
     * a member's profile and its aggregate expression refer to the same property.
     */
    public static final String OBSERVE_NAME = "parent";

    /**
     * Alters the dimension itself rather than a member, replacing its tag definitions with one
     * comma-joined string, e.g. {"A","B"} becomes "A,B".
     */
    public static void createTags(String modelNum, String dimNum, String[] tags) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNum);
        cmd.setTagDefinitions(String.join(",", tags));
        executeCommand(cmd, modelNum);
    }

    public static void tagMembers(String modelNum, String dimNum, String tag, List<String> members) {
        // An empty member list or an empty tag returns before any command is built, so no OLAP
        // call is made.
        if (CollectionUtils.isEmpty(members) || StringUtils.isEmpty(tag)) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setName(dimNum);
        cmd.setMetadataType(MetadataTypes.Tag);
        TagMetadataItem item = new TagMetadataItem(tag);
        item.setMembers(members);
        cmd.getItems().add(item);
        executeCommand(cmd, modelNum);
    }

    /**
     * Sends a single drop command holding one tag item per tag, and every item carries the same
     * member list.
     */
    public static void untagMembers(String modelNum, String dimNum, String[] tags, List<String> members) {
        if (CollectionUtils.isEmpty(members) || tags == null || tags.length == 0) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setName(dimNum);
        cmd.setMetadataType(MetadataTypes.Tag);
        for (int i = 0; i < tags.length; i++) {
            TagMetadataItem item = new TagMetadataItem(tags[i]);
            item.setMembers(members);
            cmd.getItems().add(item);
        }
        executeCommand(cmd, modelNum);
    }

    /**
     * Gives the member a plain aggregate-by-tag expression; unlike
     * setAggTagSlowEvolvingExpression, it is not wrapped to observe OBSERVE_NAME.
     */
    public static void setAggTagExpression(String modelNum, String dimNum, String member, String tag) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(modelNum + '.' + dimNum);
        cmd.setMetadataType(MetadataTypes.Member);

        MemberMetadataItem item = new MemberMetadataItem(member);
        AggTagExpressionMetadataItem aggTag = new AggTagExpressionMetadataItem();
        aggTag.setTags(tag);
        item.setExpression(aggTag);
        cmd.getItems().add(item);
        executeCommand(cmd, modelNum);
    }

    public static void setAggTagSlowEvolvingExpression(String modelNum, String dimNum, String member, String tag) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(modelNum + '.' + dimNum);
        cmd.setMetadataType(MetadataTypes.Member);

        MemberMetadataItem item = new MemberMetadataItem(member);

        // The aggregate-by-tag expression becomes the base of a slow-evolving wrapper that
        // observes OBSERVE_NAME, tying the member's aggregation to that property.
        AggTagSlowEvolvingExpressionMetadataItem expression = new AggTagSlowEvolvingExpressionMetadataItem();
        expression.setObservedPropertyNames(OBSERVE_NAME);
        AggTagExpressionMetadataItem aggTag = new AggTagExpressionMetadataItem();
        aggTag.setTags(tag);
        expression.setBaseExpression(aggTag);
        item.setExpression(expression);
        cmd.getItems().add(item);
        executeCommand(cmd, modelNum);
    }

    /**
     * Replaces the member's slow-evolving profiles with a single profile built from pairList,
     * which carries one date-value pair per map entry, plus defaultTag as the initial value.
     */
    public static void setMemberSlowEvolving(String modelNum, String dimNum, String member,
                                             TreeMap<Integer, String> pairList, String defaultTag) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(modelNum + '.' + dimNum);
        cmd.setMetadataType(MetadataTypes.Member);

        MemberMetadataItem item = new MemberMetadataItem(member);

        SlowEvolvingProfileMetadataItem slowEvolvingItem = new SlowEvolvingProfileMetadataItem();
        DateValueSlowEvolvingSetMetadataItem dateValueSlowEvolvingItem = new DateValueSlowEvolvingSetMetadataItem();
        dateValueSlowEvolvingItem.setDateModel("bcmGetDate");

        // TreeMap iterates in ascending key order, so pairs are added sorted, e.g. {202107:"B",
        // 202101:"A"} gives (202101,"A") then (202107,"B").
        pairList.forEach((k, v) -> dateValueSlowEvolvingItem.getItems().add(
                new DateValueSlowEvolvingPairMetadataItem(k, v)));
        dateValueSlowEvolvingItem.setInitValue(defaultTag);
        // With no pairs, the profile gets property name "*" and no set attached. This is the same
        // profile deleteAllSlowEvolving sends, so defaultTag is not applied in that case.
        if (pairList == null || pairList.isEmpty()) {
            slowEvolvingItem.setPropertyName("*");
        } else {
            slowEvolvingItem.setPropertyName(OBSERVE_NAME);
            slowEvolvingItem.setSlowEvolvingSet(dateValueSlowEvolvingItem);
        }
        item.setSlowEvolvingProfiles(Collections.singletonList(slowEvolvingItem));
        cmd.getItems().add(item);
        executeCommand(cmd, modelNum);
    }

    /**
     * Same profile logic as setMemberSlowEvolving, but all members go into one alter command. An
     * empty map returns without calling OLAP.
     */
    public static void batchSetMemberSlowEvolving(String modelNum, String dimNum,
                                                  Map<String, TreeMap<Integer, String>> memberTagMap, String defaultTag) {
        if (memberTagMap.isEmpty()) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(modelNum + '.' + dimNum);
        cmd.setMetadataType(MetadataTypes.Member);

        for (Map.Entry<String, TreeMap<Integer, String>> treeMapEntry : memberTagMap.entrySet()) {
            String member = treeMapEntry.getKey();
            TreeMap<Integer, String> pairList = treeMapEntry.getValue();

            MemberMetadataItem item = new MemberMetadataItem(member);
            SlowEvolvingProfileMetadataItem slowEvolvingItem = new SlowEvolvingProfileMetadataItem();
            DateValueSlowEvolvingSetMetadataItem dateValueSlowEvolvingItem = new DateValueSlowEvolvingSetMetadataItem();
            dateValueSlowEvolvingItem.setDateModel("bcmGetDate");
            pairList.forEach((k, v) -> dateValueSlowEvolvingItem.getItems().add(
                    new DateValueSlowEvolvingPairMetadataItem(k, v)));
            dateValueSlowEvolvingItem.setInitValue(defaultTag);
            // Each member is checked separately, so a member with an empty map gets the "*"
            // profile in the same command that sets pairs on the others.
            if (pairList.isEmpty()) {
                slowEvolvingItem.setPropertyName("*");
            } else {
                slowEvolvingItem.setPropertyName(OBSERVE_NAME);
                slowEvolvingItem.setSlowEvolvingSet(dateValueSlowEvolvingItem);
            }
            item.setSlowEvolvingProfiles(Collections.singletonList(slowEvolvingItem));
            cmd.getItems().add(item);
        }
        executeCommand(cmd, modelNum);
    }

    /**
     * The single point where the tag, expression and profile commands are handed to
     * OlapServiceHelper, keyed by model number.
     */
    private static void executeCommand(MetadataCommandInfo cmd, String modelNum) {
        OlapServiceHelper.executeCommand(cmd, modelNum);
    }

    /**
     * 提供给内部公司版本的操作，删除模型中IC函数分段表达式及IC数据范围
     *
     * @param modelNum 模型编码
     */
    public static void resetICPiecewise(String modelNum) {
        Set<String> innerName = new HashSet<>(16);
        Set<String> outerName = new HashSet<>(16);
        // The same lookup runs for both IC members; only expression names come back, and they are
        // then filtered by prefix.
        List<String> innerPiecewise = findPiecewise(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICEntity");
        List<String> outerPiecewise = findPiecewise(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICOEntity");
        // Collecting into sets removes duplicate names, so each expression is dropped at most
        // once.
        innerPiecewise.stream().filter(i -> i.startsWith(IC_FUN)).forEach(name -> innerName.add(name));
        outerPiecewise.stream().filter(i -> i.startsWith(IC_FUN)).forEach(name -> outerName.add(name));
        dropIcPiecewise(modelNum, "ICEntity", innerName);
        dropIcPiecewise(modelNum, "ICOEntity", outerName);
        // Scopes are dropped after both piecewise drops have run.
        dropScopes(modelNum);
    }

    /**
     * 提供给内部公司版本使用，删除模型中的IC数据范围
     *
     * @param modelNum 模型编码
     */
    private static void dropScopes(String modelNum) {
        logger.startWatch();
        List<String> scopes = findCubeDataScope(modelNum);
        Set<MetadataItem> items = new HashSet<>(16);
        // Only names with the IC_SCOPE_ prefix are wrapped as scope items. If none match, the drop
        // is still called with an empty array.
        scopes.stream().filter(i -> i.startsWith(IC_SCOPE)).forEach(name -> items.add(new BlackWhiteScopeItem(name)));
        OlapScopeHelper.execCubeMetadata(modelNum, modelNum, MetadataTypes.CubeDataScope, CommandTypes.drop, items.toArray(new MetadataItem[0]));
        logger.errorEnd(String.format("ic version drop ic scopes. modelNum:%s",modelNum));
    }

    private static void dropIcPiecewise(String modelNum, String number, Set<String> piecewiseName) {
        // Returns early when nothing matched, so no drop command is sent for that member.
        if (CollectionUtil.isEmpty(piecewiseName)) {
            return;
        }
        // Owner path is model, IC dimension and member joined by dots, e.g. model "M1" and member
        // "ICEntity" give "M1.<IC dim>.ICEntity".
        String ownerName = modelNum + "." +  PresetConstant.INTERNALCOMPANY_DIM + "." + number;
        PiecewisePairMetadataItem[] items = new PiecewisePairMetadataItem[piecewiseName.size()];
        int i = 0;
        for (String item : piecewiseName) {
            items[i++] = new PiecewisePairMetadataItem(item);
        }
        OlapScopeHelper.execCubeMetadata(modelNum, ownerName, MetadataTypes.PiecewiseExpression,
                CommandTypes.drop, items);
    }

    private static List<String> findPiecewise(String cubeNum, String dimNumber, String number) {
        // The function call addresses the member as "dimension@member", e.g. "<IC dim>@ICEntity".
        String path = dimNumber + "@" + number;
        List<String> expressionList = new ArrayList<>(16);
        // Try-with-resources closes the connection on every return and on exceptions.
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNum);
            propertyBag.set("path", path);

            FunctionCommandInfo commandInfo = new FunctionCommandInfo("getFactorsV2", propertyBag);
            OlapCommand command = new OlapCommand(olapConn, commandInfo);
            PropertyBag result =  command.executeFunction();
            JSONArray resultArray = JSON.parseArray(result.get("result"));
            if (resultArray == null || resultArray.size() == 0) {
                return expressionList;
            }
            // Only the first result element is read, and only if its name equals the requested
            // member; otherwise the list comes back empty.
            JSONObject jsonObject = resultArray.getJSONObject(0);
            if (jsonObject == null) {
                return expressionList;
            }
            String name = jsonObject.getString("name");
            if (!number.equals(name)) {
                return expressionList;
            }
            JSONObject calcExpression = jsonObject.getJSONObject("calcExpression");
            if (calcExpression == null) {
                return expressionList;
            }
            JSONArray expressions = calcExpression.getJSONArray("expressions");
            if (expressions == null || expressions.size() == 0) {
                return expressionList;
            }
            // Null entries in the expressions array are skipped, so the list holds only names of
            // present objects.
            for (int i = 0; i < expressions.size(); i++) {
                JSONObject expression = expressions.getJSONObject(i);
                if (expression != null) {
                    expressionList.add(expression.getString("name"));
                }
            }
            return expressionList;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * Returns the name of every cube data scope in the order the function returned them; filtering
     * by prefix happens in dropScopes.
     */
    private static List<String> findCubeDataScope(String cubeNum) {
        List<String> scopeList = new ArrayList<>(16);
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNum);
            FunctionCommandInfo commandInfo = new FunctionCommandInfo("getCubeDataScopes", propertyBag);
            OlapCommand command = new OlapCommand(olapConn, commandInfo);
            PropertyBag result = command.executeFunction();
            JSONArray resultArray = JSON.parseArray(result.get("result"));
            if (resultArray == null || resultArray.size() == 0) {
                return scopeList;
            }
            for (int i = 0; i < resultArray.size(); i++) {
                scopeList.add(resultArray.getJSONObject(i).getString("name"));
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
        return scopeList;
    }

    /**
     * Sets one profile with property name "*" and no slow-evolving set. This has the same shape as
     * the empty-pair branch of setMemberSlowEvolving.
     */
    public static void deleteAllSlowEvolving(String cube, String dimension, String member) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cube + "." + dimension);
        cmd.setAction(CommandTypes.alter);
        MemberMetadataItem memberItem = new MemberMetadataItem(member);
        SlowEvolvingProfileMetadataItem slowEvolvingItem = new SlowEvolvingProfileMetadataItem();
        slowEvolvingItem.setPropertyName("*");
        memberItem.setSlowEvolvingProfiles(Collections.singletonList(slowEvolvingItem));
        cmd.getItems().add(memberItem);
        executeCommand(cmd, cube);
    }
}
