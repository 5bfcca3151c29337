/*
 * Validates equity relations between a shareholder and an investee company for a consolidation
 * model, and can store them. save turns each InvShareRelaDTO into a new bcm_invsharerela
 * DynamicObject. A chain of validators fills it, and each one looks up master data and sets one or
 * more fields. The rows are then grouped by share case and investee company and checked together
 * with the rows already stored for that pair. Any failure throws KDBizException, which save
 * catches and returns as a failed InvResultDTO, so one bad DTO rejects the whole batch; doSave
 * writes new and stored rows in one transaction only when the first DTO asks for saving.
 */
package kd.fi.bcm.business.invest.api.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.dto.InvResultDTO;
import kd.fi.bcm.business.invest.api.dto.InvShareRelaDTO;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvShareRelaConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 股权关系帮助类
 *
 */
public class InvShareRelaHelper {

    /**
     * Shared watch logger: save starts its timer before logging the request and closes it with
     * infoEnd once the result is known.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvShareRelaHelper.class);


    /**
     * Entry point for a batch of relations. It returns success with an empty message for a batch
     * that passes validation, whether or not the batch was written. Every exception is caught
     * here, logged, and returned as a failed result carrying the exception message, so callers
     * never receive the exception itself.
     */
    public static InvResultDTO save(List<InvShareRelaDTO> dtoList) {
        InvResultDTO result = InvResultDTO.success("");
        log.startWatch();
        log.info(String.format("InvShareRelaHelper.save  request  param:%s", ObjectSerialUtil.toJson(dtoList)));
        try {
            // An empty batch returns at once, before infoEnd, so no result line is logged for it.
            if (dtoList.isEmpty()){
                return result;
            }
            List<Pair<InvShareRelaDTO, DynamicObject>> dataPairs = new ArrayList<>(16);
            Set<String> uniKey = new HashSet<>(16);
            // Each DTO is checked and mapped in list order. The first invalid one throws out of
            // forEach and stops the batch, so later DTOs are not examined.
            dtoList.forEach(invShareRelaDTO -> {
                // Created before validation so that the free-form properties and every validator
                // write into the same object.
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela");
                validMustInput(invShareRelaDTO);
                // Free-form properties are copied first, field by field, through
                // PlatUtil.executeIgoredExc. The audit fields and validators set their fields
                // afterwards, so any same-named property such as model or sharescale is
                // overwritten by the validated value.
                Map<String, Object> _properties = invShareRelaDTO.getProperties();
                if (_properties != null) {
                    _properties.forEach((field, value) -> PlatUtil.executeIgoredExc((ec) -> dy.set(field, value)));
                }

                // A creator and creation time supplied by the caller are kept; otherwise the
                // current user and server time are used. The same user and time are written as
                // both creator and modifier.
                Date now = invShareRelaDTO.getCreateTime() != null ? invShareRelaDTO.getCreateTime() : TimeServiceHelper.now();
                long currUserId = invShareRelaDTO.getCreatorId() != null ? invShareRelaDTO.getCreatorId() : RequestContext.get().getCurrUserId();
                dy.set("creatorid", currUserId);
                dy.set("createtime", now);
                dy.set("modifierid", currUserId);
                dy.set("modifytime", now);
                dy.set("remark", invShareRelaDTO.getRemark());

                //验证体系
                validModel(invShareRelaDTO, dy);
                //验证被投资单位
                validInvestedCompany(invShareRelaDTO, dy);
                //验证投资单位（股东）
                validShareHolder(invShareRelaDTO, dy);
                //验证投资变化事项，根据投资变化事项编码验证数据是否存在
                validInvChangeType(invShareRelaDTO, dy);
                //验证投资日期
                validInvDate(invShareRelaDTO, dy);
                //验证投资金额
                validInvAmount(invShareRelaDTO, dy);
                //验证持股比例
                validShareScale(invShareRelaDTO, dy);
                //验证方案
                validShareCase(invShareRelaDTO, dy);

                // Rejects a second DTO in this batch with the same shareholder number, investee
                // number and investment day, for example two rows keyed SH1|CO1 with the same
                // yyyy-MM-dd date. Share case is not part of the key, so the rule also applies
                // across cases. Stored rows are checked later in validInvRelaFromDb.
                if (!uniKey.add(getUniKey(invShareRelaDTO))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("%s投资单位+被投资单位+投资日期组合已存在，不能重复新增。",
                                    "InvShareRelaHelper_1", "fi-bcm-business", new Object[0]),
                                    getErrorMessage(invShareRelaDTO)));
                }
                // The DTO is kept with its object because the later checks still need its scale,
                // its control flag and its numbers for messages.
                dataPairs.add(Pair.onePair(invShareRelaDTO, dy));
            });
            // Collects the new rows and the stored rows they were checked against; because it is a
            // Set, each object appears once.
            Set<DynamicObject> needSaveDatas = new HashSet<>(16);
            // Groups by the share case id set in validShareCase and the investee company id set in
            // validInvestedCompany. Each group therefore gets one database lookup and one control
            // and percentage check.
            Map<Long, Map<Long, List<Pair<InvShareRelaDTO, DynamicObject>>>> groupData = dataPairs.stream().collect(
                    Collectors.groupingBy(e -> e.p2.getLong("sharecase"),
                            Collectors.groupingBy(f -> f.p2.getLong("investeecompany.id"))));
            groupData.forEach((sharecaseId, pairsMap) -> {
                pairsMap.forEach((investeecompanyId, pairList) -> {
                    needSaveDatas.addAll(validInvRelaFromDb(pairList));
                });
            });
            //需要保存时写入数据库
            if ((dtoList.get(0).getSaveFlag() != null) && dtoList.get(0).getSaveFlag()) {
                doSave(dtoList.get(0).getModelId(), needSaveDatas);
            }
        } catch (Exception e) {
            // Only the message is logged, and the same message becomes the failure text returned
            // to the caller.
            log.error(String.format("InvShareRelaHelper.save request error:%s", e.getMessage()));
            result = InvResultDTO.fail(e.getMessage());
        }
        log.infoEnd(String.format("InvShareRelaHelper.save request result:%s", ObjectSerialUtil.toJson(result)));
        return result;
    }


    /**
     * Builds the in-batch duplicate key shareholder|investee|date, with the date reduced to
     * yyyy-MM-dd so two times on the same day collide. A null date would give an empty last part,
     * but validMustInput has already rejected that case.
     */
    private static String getUniKey(InvShareRelaDTO dto) {
        return String.format("%s|%s|%s",
                dto.getShareHolderNum(),
                dto.getInvesteeCompanyNum(),
                dto.getInvestDate() == null ? "" : DateTimeUtils.format(dto.getInvestDate(), "yyyy-MM-dd"));
    }

    /**
     * Checks one group of new rows that share a share case and investee company against the
     * relations already stored for that pair, and returns the new plus stored rows for saving. On
     * the way it sets iscontrol and changescale on each new row. It rejects a row whose date
     * equals or precedes the shareholder's latest stored date. It then runs the control-count and
     * total-percentage checks over old and new rows together. Null or empty input yields an empty
     * set.
     */
    private static Set<DynamicObject> validInvRelaFromDb(List<Pair<InvShareRelaDTO, DynamicObject>> pairList) {
        Set<DynamicObject> result = new HashSet<>(16);
        if (pairList == null || pairList.isEmpty()) {
            return result;
        }

        //从数据库查找相同的被投资单位，如果有，则生成变动比例
        DynamicObject[] relations = selectRelationFromDB(pairList.get(0).p2);

        // Starts with the new rows only; stored rows are appended after the loop, so the date
        // comparison below looks at database rows alone.
        List<DynamicObject> allRelations = pairList.stream().map(e -> e.p2).collect(Collectors.toList());
        pairList.forEach(p -> {
            InvShareRelaDTO invShareRelaDTO = p.p1;
            DynamicObject newDy = p.p2;
            // The Boolean flag, already checked non-null in validMustInput, is stored as the text
            // 1 or 0.
            newDy.set("iscontrol", invShareRelaDTO.isIscontrol() ? "1" : "0");
            // By default the change equals the whole new scale, which is what a shareholder with
            // no stored history keeps.
            newDy.set("changescale", invShareRelaDTO.getShareScale());

            if (relations != null && relations.length > 0) {
                // For each stored shareholder number, keeps the row with the latest investdate.
                // The map is rebuilt for every pair from the same stored rows.
                Map<String, Optional<DynamicObject>> maxDateGroup = Arrays.stream(relations)
                        .collect(Collectors.groupingBy(InvShareRelaService::getShareholderNumber,
                                Collectors.maxBy(Comparator.comparing(dy -> dy.getDate("investdate")))));
                if (maxDateGroup.containsKey(invShareRelaDTO.getShareHolderNum())) {
                    Optional<DynamicObject> objectOptional = maxDateGroup.get(invShareRelaDTO.getShareHolderNum());
                    if (objectOptional.isPresent()) {
                        // Both dates are cut to the day, so a stored date and a new date on the
                        // same day count as equal even if their times differ. With a later new
                        // date, changescale becomes the new scale minus the stored sharescale: for
                        // example, stored 30 and new 45 give 15, while stored 30 and new 20 give
                        // -5.
                        Date oldDate = DateTimeUtils.truncateDate(objectOptional.get().getDate("investdate"));
                        Date newDate = DateTimeUtils.truncateDate(newDy.getDate("investdate"));
                        if (oldDate != null && newDate != null) {
                            // A new date on the same day as the latest stored row gets the same
                            // duplicate message as the in-batch check.
                            if (oldDate.equals(newDate)) {
                                throw new KDBizException
                                        (String.format(
                                                ResManager.loadKDString("%s投资单位+被投资单位+投资日期组合已存在，不能重复新增。",
                                                        "InvShareRelaHelper_1", "fi-bcm-business", new Object[0]),
                                                getErrorMessage(invShareRelaDTO)));
                            } else if (oldDate.after(newDate)) {
                                // A date earlier than the latest stored one is refused, and the
                                // message shows that stored date as yyyy-MM-dd, so a shareholder's
                                // history only moves forward in time.
                                throw new KDBizException(
                                        getErrorMessage(invShareRelaDTO) +
                                                String.format(ResManager.loadKDString("投资日期不能小于该投资单位已有的最大投资日期[%1$s]。",
                                                        "InvShareRelaHelper_2", "fi-bcm-business", new Object[0]),
                                                        DateTimeUtils.format(objectOptional.get().getDate("investdate"), "yyyy-MM-dd")));
                            } else {
                                //beforeScale = 数据库里面有 0； 输入 25 --> 25；
                                newDy.set("changescale", invShareRelaDTO.getShareScale().subtract
                                        (objectOptional.get().getBigDecimal("sharescale")));
                            }
                        }
                    }
                }
            }
        });
        //验证数据是否合理，有两处数据要考虑，数据来自于数据库和当前传入的DTO数据
        if (relations != null && relations.length > 0) {
            // Stored rows join the new ones so that the checks below see the shareholding as it
            // will be after saving, and so that they are returned for resaving.
            allRelations.addAll(Arrays.asList(relations));
        }

        // InvShareRelaService groups the combined rows and passes each group's control count and
        // percentage sum to the two callbacks. What counts as a group, and which period
        // getCheckingDate names, is decided there.
        InvShareRelaService.groupCollectBeforeCheckControlAndSumShareScale(allRelations, (shareholderConfigMap, calculateUtil) -> {
            InvShareRelaService.buildControlSumAndShareScaleSumThenCheck(shareholderConfigMap, calculateUtil, controlSum -> {
                // More than one controlling shareholder in a checked group is refused; the message
                // names the investee number taken from the group's first DTO.
                if (controlSum > 1) {
                    String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
                    throw new KDBizException(String.format(ResManager.loadKDString("被投资单位【%1$s】第【%2$s】期存在多个控制股东，请修改成一个，关注是否受已有的股权关系影响。",
                                    "InvShareRelaHelper_28", "fi-bcm-business", new Object[0]),
                            pairList.get(0).p1.getInvesteeCompanyNum(),
                            investDate
                    ));
                }

            }, shareScaleSum -> {
                // A total above 100 is refused, while exactly 100 passes: for example, stored 60
                // plus new 45 gives 105 and throws.
                if (new BigDecimal("100").compareTo(shareScaleSum) < 0) {
                    String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
                    throw new KDBizException(String.format(ResManager.loadKDString("被投资单位【%1$s】第【%2$s】期的投资比例总额超过100%%，请修改，关注是否受已有的股权关系影响。",
                                    "InvShareRelaHelper_29", "fi-bcm-business", new Object[0]),
                            pairList.get(0).p1.getInvesteeCompanyNum(),
                            investDate
                    ));
                }
            });
        });

        // The stored rows are returned too, so doSave writes them back as updates together with
        // the new rows.
        result.addAll(allRelations);
        return result;
    }

    /**
     * Loads the stored relations for the row's model, share case and investee company, so the row
     * must already have passed validModel, validShareCase and validInvestedCompany. The select
     * list covers the unique-combination and updatable fields from InvShareRelaConstant, plus id,
     * changescale and the creator data that the later checks and the resave rely on.
     */
    private static DynamicObject[] selectRelationFromDB(DynamicObject invShareRela) {
        QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(invShareRela.getLong("model"),
                invShareRela.getLong("sharecase"));
        qfBuilder.and("investeecompany", "=", invShareRela.getLong("investeecompany.id"));
        String selectProperties = new StringJoiner(",")
                .add(String.join(",", InvShareRelaConstant.uniqueCombo()))
                .add(String.join(",", InvShareRelaConstant.otherUpdateField()))
                .add("id")
                .add("changescale")
                .add("creatorid")
                .add("createtime")
                .toString();
        return InvShareRelaService.loadInvShareRela(selectProperties, qfBuilder);
    }

    /**
     * Resolves the share case by number within the model, falling back to the case numbered
     * defaultInvest when none is given, and stores its id. An unknown number throws.
     */
    private static void validShareCase(InvShareRelaDTO dto, DynamicObject dy) {
        String shareCaseNum = StringUtils.isEmpty(dto.getShareCaseNum()) ? "defaultInvest" : dto.getShareCaseNum();
        QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
        qf.add("number", "=", shareCaseNum);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invsharecase",
                "id,number", qf.toArray());
        if (dynamicObject == null) {
            String msg = ResManager.loadKDString("%1$s权益方案编码不正确。",
                    "InvShareRelaHelper_3", "fi-bcm-business", new Object[0]);
            throw new KDBizException(String.format(msg, getErrorMessage(dto)));
        }
        dy.set("sharecase", dynamicObject.getLong("id"));
    }

    /**
     * Prefix for every error message: shareholder, investee, change type and date joined with
     * dashes and ending in a colon. Null numbers appear as null, and a null date appears as an
     * empty part.
     */
    private static String getErrorMessage(InvShareRelaDTO dto) {
        return String.format(
                "%s - %s - %s - %s :",
                dto.getShareHolderNum(),
                dto.getInvesteeCompanyNum(),
                dto.getInvChangeTypeNum(),
                dto.getInvestDate() == null ? "" : DateTimeUtils.format(dto.getInvestDate(), "yyyy-MM-dd"));
    }

    /**
     * Cheap checks on the raw DTO fields run before any lookup, in a fixed order where the first
     * failure wins. The order is: model id, investee number, shareholder number, shareholder
     * different from investee, change type number, date, control flag, and a remark of at most 200
     * characters.
     */
    private static void validMustInput(InvShareRelaDTO dto) {
        if (dto.getModelId() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s体系不能为空。",
                    "InvShareRelaHelper_4", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if (StringUtils.isEmpty(dto.getInvesteeCompanyNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s被投资单位不能为空。",
                    "InvShareRelaHelper_6", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if (StringUtils.isEmpty(dto.getShareHolderNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位编码不能为空。",
                    "InvShareRelaHelper_7", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        // Compares the numbers exactly, including case; two null numbers cannot reach this point
        // because both were checked above.
        if (Objects.equals(dto.getInvesteeCompanyNum(),
                dto.getShareHolderNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位不能与被投资单位相同。",
                    "InvShareRelaHelper_8", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if (StringUtils.isEmpty(dto.getInvChangeTypeNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s变更类型编码不能为空。",
                    "InvShareRelaHelper_9", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if (dto.getInvestDate() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资日期不能为空。",
                    "InvShareRelaHelper_10", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if (dto.isIscontrol() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s是否达成控制不能为空。",
                    "InvShareRelaHelper_11", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if ((dto.getRemark() != null) && (dto.getRemark().length() > 200)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s备注长度超过200字符。",
                            "InvShareRelaHelper_12", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
    }

    /**
     * Accepts 0 to 100 inclusive with at most 15 decimal places, so 33.333 passes and 100.5 or -1
     * fail. BigDecimal scale counts the digits as written, so 25.00 has scale 2.
     */
    private static void validShareScale(InvShareRelaDTO dto, DynamicObject dy) {
        if (dto.getShareScale() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s体系不能为空。",
                    "InvShareRelaHelper_4", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if (dto.getShareScale().compareTo(new BigDecimal("100")) > 0
                || dto.getShareScale().compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException
                    (String.format(
                            ResManager.loadKDString("%s期末持股比例必须在0~100之间。",
                                    "InvShareRelaHelper_13", "fi-bcm-business", new Object[0]),
                            getErrorMessage(dto)));
        }
        if (dto.getShareScale().scale() > 15) {
            throw new KDBizException
                    (String.format(
                            ResManager.loadKDString("%s期末持股比例的小数不能超过15位。",
                                    "InvShareRelaHelper_14", "fi-bcm-business", new Object[0]),
                            getErrorMessage(dto)));
        }
        dy.set("sharescale", dto.getShareScale());
    }

    /**
     * A missing amount is stored as zero. The amount is then passed to
     * InvestUtils.checkAmountOutOfRange, and a false result rejects it with the [17,4] precision
     * message.
     */
    private static void validInvAmount(InvShareRelaDTO dto, DynamicObject dy) {
        BigDecimal amount = dto.getInvestAmount() == null ? BigDecimal.ZERO : dto.getInvestAmount();
        if (!InvestUtils.checkAmountOutOfRange(amount)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s投资金额数值越界,精度应为[17,4]。",
                    "InvShareRelaHelper_15", "fi-bcm-business", new Object[0]), getErrorMessage(dto)));
        }
        dy.set("investamount", amount);
    }

    /**
     * Repeats the null check from validMustInput and stores the date truncated to the day, so
     * stored dates carry no time part.
     */
    private static void validInvDate(InvShareRelaDTO dto, DynamicObject dy) {
        if (dto.getInvestDate() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资日期不能为空。",
                    "InvShareRelaHelper_10", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        dy.set("investdate", DateTimeUtils.truncateDate(dto.getInvestDate()));
    }

    /**
     * Writes rows in one transaction: rows with id 0 are treated as new and the rest as existing.
     * Updates are saved first, then inserts, and then InvestUtils.updateInvChangeStatus runs for
     * the model on all rows. The method is public, so other callers can pass their own set; the
     * returned array holds the same objects that were passed in.
     */
    public static DynamicObject[] doSave(Long modelId, Set<DynamicObject> data) {
        Set<DynamicObject> update = Sets.newHashSet();
        Set<DynamicObject> addNew = Sets.newHashSet();
        for (DynamicObject datum : data) {
            if (datum.getLong("id") == 0L) {
                addNew.add(datum);
            } else {
                update.add(datum);
            }
        }
        // TX.required is closed by try-with-resources. Any failure in the saves or the status
        // update marks the transaction for rollback, is logged, and is rethrown unchanged, and
        // save then turns it into a failed result.
        try (TXHandle tx = TX.required()) {
            try {
                if (!update.isEmpty()) {
                    SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
                }
                if (!addNew.isEmpty()) {
                    SaveServiceHelper.save(addNew.toArray(new DynamicObject[0]));
                }
                DynamicObject[] dynamicObjects = data.toArray(new DynamicObject[0]);
                InvestUtils.updateInvChangeStatus(modelId, dynamicObjects);
                return dynamicObjects;
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                throw e;
            }
        }
    }

    /**
     * Maps the change type number to its id using the model's change type map from
     * InvestServiceHelper; a number missing from the map throws.
     */
    private static void validInvChangeType(InvShareRelaDTO dto, DynamicObject dy) {
        if (StringUtils.isEmpty(dto.getInvChangeTypeNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s变更类型编码不能为空。",
                    "InvShareRelaHelper_9", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        Map<String, ChangeTypeModel> changetypeMap = InvestServiceHelper.getInvChangetypeModel(dto.getModelId());
        if (changetypeMap.containsKey(dto.getInvChangeTypeNum())) {
            dy.set("invchangetype", changetypeMap.get(dto.getInvChangeTypeNum()).getId());
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%s变更类型编码不正确。",
                    "InvShareRelaHelper_18", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
    }


    /**
     * Resolves the shareholder. The number must name an intercompany member of the model, and the
     * literal ICNone is refused outright. A stub bcm_icmembertree object holding that member's id
     * and number becomes the shareholder reference. The holder currency defaults to the entity
     * member's currency and must exist as a currency member. If the number also names a
     * real-storage entity member, that entity must be an independent organization, and an internal
     * one must match the holder currency. The method is public and writes the defaulted currency
     * back into the dto.
     */
    public static void validShareHolder(InvShareRelaDTO dto, DynamicObject dy) {
        if (StringUtils.isEmpty(dto.getShareHolderNum())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s投资单位编码不能为空。",
                            "InvShareRelaHelper_7", "fi-bcm-business", new Object[0]),
                            getErrorMessage(dto)));
        }
        if ("ICNone".equals(dto.getShareHolderNum())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s投资单位编码需要为正确的往来组织编码。",
                            "InvShareRelaHelper_19", "fi-bcm-business", new Object[0]),
                            getErrorMessage(dto)));
        }
        QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
        qf.and("number", "=", dto.getShareHolderNum());
        DynamicObject icDy = QueryServiceHelper.queryOne("bcm_icmembertree", "id,number,name", qf.toArray());
        if (icDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位编码需要为正确的往来组织编码。",
                    "InvShareRelaHelper_19", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }

        // Only id and number are set on the reference; the rest of the intercompany record is not
        // carried over.
        DynamicObject hoderIcDy = BusinessDataServiceHelper.newDynamicObject("bcm_icmembertree");
        hoderIcDy.set("id", icDy.getLong("id"));
        hoderIcDy.set("number", icDy.getString("number"));

        // 投资方的币种
        if (StringUtils.isEmpty(dto.getHolderCurrencyNum())) {
            // The default depends on MemberReader finding an entity member with the shareholder
            // number.
            dto.setHolderCurrencyNum(MemberReader.findEntityMemberByNum(
                            MemberReader.findModelNumberById(
                                    dto.getModelId()),
                            dto.getShareHolderNum())
                    .getCurrency());
        }

        IDNumberTreeNode currencyMember =
                MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(dto.getModelId()),
                        dto.getHolderCurrencyNum());
        // Compared by identity with the NotFoundTreeNode marker that is returned for unknown
        // currencies.
        if (currencyMember == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s投资币种编码不正确。",
                            "InvShareRelaHelper_21", "fi-bcm-business", new Object[0]),
                            getErrorMessage(dto)));
        }

        QFBuilder qf2 = new QFBuilder("model", "=", dto.getModelId());
        qf2.add("number", "=", dto.getShareHolderNum());
        qf2.add("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
        DynamicObject shareHolderDy = QueryServiceHelper.queryOne("bcm_entitymembertree",
                "id,number,isinnerorg,isindependentorg,currency.id,currency.number",
                qf2.toArray());
        // A shareholder found only as an intercompany member, and not as an entity, skips these
        // two checks.
        if (shareHolderDy != null) {
            if (!shareHolderDy.getBoolean("isindependentorg")) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位必须为必须为独立法人公司。",
                        "InvShareRelaHelper_22",
                        "fi-bcm-business", new Object[0]), getErrorMessage(dto)));
            }
            // 内部组织的投资币种必须与其主体币种一致
            if ((shareHolderDy.getBoolean("isinnerorg"))
                    && !Objects.equals(
                    shareHolderDy.getString("currency.number"),
                    dto.getHolderCurrencyNum())) {
                throw new KDBizException(getErrorMessage(dto)
                        + String.format(ResManager.loadKDString("投资单位为内部组织，币种应为[%1$s]，而导入的币种是[%2$s]。",
                        "InvShareRelaHelper_23", "fi-bcm-business", new Object[0]),
                        shareHolderDy.getString("currency.number"),
                        dto.getHolderCurrencyNum()));
            }
        }
        // isout takes the entity's isinnerorg flag, and is false when no entity matched.
        dy.set("isout", shareHolderDy != null && shareHolderDy.getBoolean("isinnerorg"));
        dy.set("shareholder", hoderIcDy);
        // Stores the currency node id, which the check above guarantees belongs to a found member.
        dy.set("holderec", currencyMember.getId());
    }

    /**
     * Resolves the investee: it must be a real-storage entity member of the model and an
     * independent organization. A stub entity object with its id and number is set as
     * investeecompany. That id later drives the grouping in save and the stored-row query.
     */
    private static void validInvestedCompany(InvShareRelaDTO dto, DynamicObject dy) {
        if (StringUtils.isEmpty(dto.getInvesteeCompanyNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s被投资单位不能为空。",
                    "InvShareRelaHelper_6", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));

        }
        QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
        qf.add("number", "=", dto.getInvesteeCompanyNum());
        qf.add("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
        DynamicObject investeeCompanyDy = QueryServiceHelper.queryOne("bcm_entitymembertree",
                "id,number,isindependentorg,currency.number", qf.toArray());
        if (investeeCompanyDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s被投资单位编码不正确。",
                    "InvShareRelaHelper_24", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //保存被投资对象的主信息
        if (!investeeCompanyDy.getBoolean("isindependentorg")) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s被投资单位必须为必须为独立法人公司。",
                            "InvShareRelaHelper_25", "fi-bcm-business", new Object[0]),
                            getErrorMessage(dto)));
        }
        DynamicObject invCompany = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        invCompany.set("id", investeeCompanyDy.getLong("id"));
        invCompany.set("number", investeeCompanyDy.getString("number"));
        dy.set("investeecompany", invCompany);

        // The company currency is filled only when the entity has a currency number that resolves
        // to a node whose id is not -1. Otherwise invcompanycurrency stays unset and no error is
        // raised.
        if (StringUtils.isNotEmpty(investeeCompanyDy.getString("currency.number"))) {
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(
                    MemberReader.findModelNumberById(dto.getModelId()),
                    investeeCompanyDy.getString("currency.number"));
            if (currencyNode.getId() != -1L) {
                dy.set("invcompanycurrency", currencyNode.getId());
            }
        }
    }

    /**
     * Checks that the model id is present and exists in bcm_model, then stores it;
     * selectRelationFromDB later reads it back from the object.
     */
    private static void validModel(InvShareRelaDTO dto, DynamicObject dy) {
        if (dto.getModelId() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s体系不能为空。",
                    "InvShareRelaHelper_4", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if (!QueryServiceHelper.exists("bcm_model", dto.getModelId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s体系参数传入有误。",
                    "InvShareRelaHelper_27", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        dy.set("model", dto.getModelId());
    }


    /**
     * 测试发布模型的调用
     *
     * @param modelId            体系ID
     * @param shareHolderNum     股东单位编码
     * @param investeeCompanyNum 被投资单位
     * @param invChangeTypeNum   变化事项编码
     * @param isControl          是否控制
     * @param shareScale         持股比例
     * @param investDate         投资日期
     * @param investAmount       投资金额
     * @param holderCurrencyNum  投资币种
     * @param shareCaseNum       方案
     * @param remark             备注
     * @param creatorId          创建人，默认当前用户
     * @param createTime         创建时间，默认为当前时间
     * @return 微服务调用结果
     */
    public static InvResultDTO testInvRelaMsService(Long modelId,
                                                    String shareHolderNum,
                                                    String investeeCompanyNum,
                                                    String invChangeTypeNum,
                                                    Boolean isControl,
                                                    BigDecimal shareScale,
                                                    Date investDate,
                                                    BigDecimal investAmount,
                                                    String holderCurrencyNum,
                                                    String shareCaseNum,
                                                    String remark,
                                                    Long creatorId,
                                                    Date createTime
    ) throws Exception {
        // Builds a single DTO with saveFlag set, so the remote call both validates and writes.
        InvShareRelaDTO dto = new InvShareRelaDTO();
        dto.setSaveFlag(Boolean.TRUE);
        dto.setModelId(modelId);
        dto.setShareHolderNum(shareHolderNum);
        dto.setInvesteeCompanyNum(investeeCompanyNum);
        dto.setInvChangeTypeNum(invChangeTypeNum);
        dto.setIscontrol(isControl);
        dto.setShareScale(shareScale);
        dto.setInvestDate(investDate);
        dto.setInvestAmount(investAmount);
        dto.setHolderCurrencyNum(holderCurrencyNum);
        dto.setShareCaseNum(shareCaseNum);
        dto.setRemark(remark);
        dto.setCreatorId(creatorId);
        dto.setCreateTime(createTime);

        List<InvShareRelaDTO> list = new ArrayList<>(16);
        list.add(dto);

        // The list is sent as one JSON string to InvestMsService.addInvShareRela in the fi/bcm
        // service, and the JSON reply is cast back into an InvResultDTO.
        String param = JSONUtils.toString(list);
        String s = (String) MsServiceHelper.invokeService(
                "fi",
                "bcm",
                "InvestMsService",
                "addInvShareRela",
                new Object[]{param});
        return JSONUtils.cast(s, InvResultDTO.class);
    }
}
