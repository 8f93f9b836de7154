/*
 * Builds report data and columns from a report extension model configured for the report entity.
 * query runs the subclass's doQuery, then passes a non-empty result through model field
 * conversion, the dealDataSetCustomerExt hook, header filtering, the dynamic filter condition and
 * sorting. If any of those steps throws, it puts a message on the query parameter and returns an
 * empty one-column data set. getColumns rebuilds the inherited column list from the model's field
 * entries in seq order, then stores a serialized map of basedata column entities in the custom
 * parameters. Subclasses supply doQuery and getReportEntity, and may override the two extension
 * hooks.
 */
package kd.mpscmm.msplan.reportext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BaseUnitqtyProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FlexReportColumn;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.MulComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TimeReportColumn;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.common.util.ConvertUtils;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.business.helper.DataSetFilterHelper;
import kd.mpscmm.msplan.business.report.ReportExtHelper;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;

/**
 * 报表扩展基础取数插件，封装基础处理
 *
 */
public class ReportExtBaseQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(ReportExtBaseQueryPlugin.class);

    /**
     * Separator between entries in the build log and between error messages placed on the query
     * parameter.
     */
    public static final String SPLITCHAR = "\r\n";

    // 空值
    private static final String NULLVALUE = "";
    // 查询缓存实体映射的参数标识
    private static final String QUERY_CACHE_ENTITYMAP = "querycacheentity";

    /**
     * Hook for subclasses. The empty default makes getReportFrom fall back to the "reportentity"
     * custom parameter.
     */
    public String getReportEntity(ReportQueryParam queryParam) {
        return NULLVALUE;
    }

    /**
     * A non-empty override of getReportEntity wins. Otherwise the custom parameter's toString is
     * used. If that parameter is absent, whatever getReportEntity returned is passed on unchanged.
     */
    private String getReportFrom(ReportQueryParam queryParam) {
        String entityNumber = getReportEntity(queryParam);
        if (StringUtils.isEmpty(entityNumber)) {
            Object param = queryParam.getCustomParam().get("reportentity");
            if (param != null) {
                entityNumber = param.toString();
            }
        }
        return entityNumber;
    }

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        DataSet dataSet = doQuery(param, obj);
        // A null or empty result from doQuery skips all post-processing and is returned as is, so
        // with the default doQuery this method returns null.
        if (dataSet != null && !dataSet.isEmpty()) {
            try {
                // Uses the model id from getReportExtModelId, which is 0 when no model is found
                // for the report entity.
                dataSet = dealModelField(dataSet, param);
            } catch (Exception e) {
                logger.error(e);
                // Looks the model up again only to put its number into the message. It is empty
                // when no model exists.
                String reportExtModelNumber = getReportExtModelNumber(param);
                String msg = String.format(ResManager
                                .loadKDString("字段集编码为“%1$s”的报表扩展配置解析错误，请检查配置：%2$s。", "ReportExtBaseQueryPlugin_04",
                                    "mpscmm-msplan-report", new Object[0]),
                        reportExtModelNumber, e.getMessage());
                // The error goes to the query parameter as a message, and the query then returns
                // an empty data set rather than rethrowing.
                param.setMessage(msg);
                return buildNullResult(param, obj);
            }
            try {
                dataSet = dealDataSetCustomerExt(dataSet);
            } catch (Exception e) {
                logger.error(e);
                String msg = String.format(ResManager.loadKDString("二次开发接口处理发生错误：%1$s。",
                    "ReportExtBaseQueryPlugin_05", "mpscmm-msplan-report", new Object[0]), e.getMessage());
                param.setMessage(msg);
                return buildNullResult(param, obj);
            }
            try {
                // Runs last so the head filter, the dynamic condition and the sort all apply to
                // the fields produced by conversion and by the subclass hook.
                dataSet = filterAndSort(dataSet, param);
            } catch (Exception e) {
                logger.error(e);
                String msg = String.format(ResManager.loadKDString("排序及过滤处理发生错误：%1$s。",
                    "ReportExtBaseQueryPlugin_06", "mpscmm-msplan-report", new Object[0]), e.getMessage());
                param.setMessage(msg);
                return buildNullResult(param, obj);
            }
        }
        return dataSet;
    }

    /**
     * Ignores both arguments. It builds a data set with a single "id" column and no rows, so the
     * report shows empty instead of failing.
     */
    private DataSet buildNullResult(ReportQueryParam param, Object obj) {
        Algo algo = Algo.create(this.getClass().getName());
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DateType.LongType)});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        return builder.build();
    }

    /**
     * Returns 0L when no extension model matches, and that id is what convertDataSet receives.
     */
    private Long getReportExtModelId(ReportQueryParam queryParam) {
        DynamicObject obj = getReportExtModel(queryParam);
        return obj == null ? 0L : obj.getLong("id");
    }

    private String getReportExtModelNumber(ReportQueryParam queryParam) {
        DynamicObject obj = getReportExtModel(queryParam);
        return obj == null ? NULLVALUE : obj.getString("number");
    }

    /**
     * Not cached here, so each caller triggers a fresh lookup through ReportExtUtils using the
     * resolved report entity number.
     */
    private DynamicObject getReportExtModel(ReportQueryParam queryParam) {
        String reportObj = getReportFrom(queryParam);
        return ReportExtUtils.queryReportExtModel(queryParam, reportObj);
    }

    private DataSet dealModelField(DataSet set, ReportQueryParam queryParam) {
        // Delegates the column conversion of the whole data set to the shared model service for
        // the resolved model id.
        return ReportExtModelService.getInstance().convertDataSet(set, getReportExtModelId(queryParam));
    }

    /**
     * Extension point after model conversion. The default returns the data set unchanged, and an
     * exception thrown here is reported as a secondary-development interface error.
     */
    public DataSet dealDataSetCustomerExt(DataSet dataSet) {
        return dataSet;
    }


    /**
     * Subclasses must override this to produce data. The default null makes query return null
     * without any post-processing.
     */
    public DataSet doQuery(ReportQueryParam param, Object obj) throws Throwable {
        return null;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The inherited list is changed in place and then returned, so the caller sees the rebuilt
        // order and hide flags.
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        ReportQueryParam queryParam = getQueryParam();
        buildDynColumn(queryParam, columnList);
        // Runs after buildDynColumn so the entity map includes basedata columns created from the
        // model, as well as the existing ones.
        setDynamicObjectCache(queryParam, columnList);

        return columnList;
    }

    /**
     * 获取字段处理分录，且按照字段顺序排序
     */
    private DynamicObjectCollection getColumnFields(DynamicObject reportExtModel) {
        // Sorts the model's own entry collection in place by seq. With zero or one entry no sort
        // is needed.
        DynamicObjectCollection coll = reportExtModel.getDynamicObjectCollection("columnentryentity");
        if (coll.size() > 1) {
            coll.sort(Comparator.comparing(o -> o.getInt("seq")));
        }
        return coll;
    }

    /**
     * 按扩展模型配置，构建动态列
     */
    private void buildDynColumn(ReportQueryParam queryParam, List<AbstractReportColumn> columnList) {
        DynamicObject reportExtModel = getReportExtModel(queryParam);
        // Without a model the columns stay as inherited. getColumns still writes the entity map
        // afterwards.
        if (reportExtModel == null) {
            return;
        }
        // 缓存读取报表扩展模型数据
        DynamicObject extModel = getReportExtModelFromCache(reportExtModel.getLong("id"));
        // Timing covers the column build and is logged on both the error return and the normal
        // end.
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection fieldsColl = getColumnFields(extModel);
        String modelNumber = extModel.getString("number");
        logger.info("-------ReportExtBaseQueryPlugin---------reortExtModel.number=" + modelNumber + ",fieldsColl.size="
        + fieldsColl.size());
        // 现有字段对应列
        Map<String, ReportColumn> existColumnMap = getExistsColumnMap(columnList);
        // group内的child，字段过滤不可见后，会隐藏
        Map<String, ReportColumn> groupSubColumnMap = getGroupColumnMap(columnList);
        // 扩展模型中的列，新列
        List<AbstractReportColumn> retColumnList = new ArrayList<>(16);
        // Holds the field numbers of entries that have parameters and are not marked unvisible.
        // After the loop, any existing top-level column not in this set is hidden.
        Set<String> displayFieldNumberSet = new HashSet<>(64);
        // Holds at most one message, because the loop stops at the first failing entry.
        StringBuilder errorStr = new StringBuilder();
        // 用于写日志，没有实际用途
        StringBuilder buildStr = new StringBuilder();
        buildStr.append("reortExtModel:").append(modelNumber).append(SPLITCHAR);
        // Each entry takes one of three paths: it updates an existing top-level column, it updates
        // a column nested in a group, or it creates a new column from its field type code.
        for (DynamicObject entry : fieldsColl) {
            String fieldNumber = entry.getString("fieldnumber");
            String captionName = entry.getString("fieldname");
            boolean fieldunvisible = entry.getBoolean("fieldunvisible");
            boolean isShowSummary = entry.getBoolean("showsummary");
            String fieldParam = entry.getString("fieldparam_tag");
            // An entry with no parameters is skipped before it reaches displayFieldNumberSet, so
            // an existing column for that field is hidden like an unconfigured one.
            if (fieldParam == null || NULLVALUE.equals(fieldParam)
                    || "{}".equals(fieldParam)) {
                buildStr.append("fieldParam is null,continue :").append(fieldNumber).append(SPLITCHAR);
                continue;
            }

            // Entries marked unvisible stay out of the set, so an existing top-level column for
            // them gets hidden by the pass after the loop rather than here.
            if (!fieldunvisible) {
                // 用于设置隐藏列
                displayFieldNumberSet.add(fieldNumber);
            }
            try {
                // Malformed JSON throws here and is handled by the catch below, which ends the
                // whole build.
                JSONObject fieldParamjson = JSONObject.parseObject(fieldParam);
                // The key is spelled "fieldnumer" and must stay that way, because getFieldKey and
                // genBaseDataPropColumn read it under that name when no property is given.
                fieldParamjson.put("fieldnumer", fieldNumber);
                fieldParamjson.put("fieldname", captionName);
                // Existing columns are matched by field key against the entry's field number. Only
                // top-level columns are in this map.
                ReportColumn existsColumn = existColumnMap.get(fieldNumber);
                if (existsColumn != null) {
                    // 字段存在，刷新标题及参数信息
                    existsColumn.setCaption(new LocaleString(captionName));
                    resetExistsColumnProp(existsColumn, fieldParamjson, isShowSummary);
                    // Adding the existing column to retColumnList moves it to the front of the
                    // rebuilt list, in configuration order.
                    retColumnList.add(existsColumn);
                    continue;
                }
                // 字段如果为group的子列，同样需要使用新的参数配置
                ReportColumn groupSubColumn = groupSubColumnMap.get(fieldNumber);
                // A group child is updated where it is and stays inside its group. It is not added
                // to retColumnList, and its hiding is handled here because the pass after the loop
                // covers only top-level columns.
                if (groupSubColumn != null) {
                    groupSubColumn.setCaption(new LocaleString(captionName));
                    if (fieldunvisible) {
                        groupSubColumn.setHide(true);
                        buildStr.append("groupSubColumn fieldNumber:").append(fieldNumber)
                                .append(" setHide = true.").append(SPLITCHAR);
                    }
                    resetExistsColumnProp(groupSubColumn, fieldParamjson, isShowSummary);
                    continue;
                }
                // 字段不存在，创建新的列
                ReportColumn addReportColumn = genColumnByFieldParam(fieldParamjson);
                // The result is null when fieldtype is empty or is not one of the codes handled by
                // genColumnByFieldParam, and such an entry is silently dropped.
                if (addReportColumn != null) {
                    if (fieldunvisible) {
                        addReportColumn.setHide(true);
                        buildStr.append("fieldNumber:").append(fieldNumber).append(" setHide = true.")
                                .append(SPLITCHAR);
                    }
                    addReportColumn.setCaption(new LocaleString(captionName));
                    // The summary flag applies only to decimal-based columns: 1 when showsummary
                    // is set, 0 otherwise.
                    if (addReportColumn instanceof DecimalReportColumn) {
                        ((DecimalReportColumn) addReportColumn).setSummary(isShowSummary ? 1 : 0);
                    }
                    retColumnList.add(addReportColumn);
                }
            } catch (Exception e) {
                logger.error(e);
                // Uses the exception message, or the stack trace text when the message is empty,
                // so the user always gets some detail.
                String error = getSimpleExceptionString(e);
                errorStr.append(String.format(
                        ResManager.loadKDString("字段“%1$s”%2$s在构建报表列时发生错误：%3$s。", "ReportExtBaseQueryPlugin_02",
                            "mpscmm-msplan-report", new Object[0]),
                        fieldNumber, captionName, error)).append(SPLITCHAR);
                // Entries after the failing one are not processed at all.
                break;
            }
        }
        if (errorStr != null && errorStr.length() > 0) {
            // On error, the method returns before hiding and reordering. Captions and properties
            // already reset on earlier entries stay changed.
            queryParam.setMessage(errorStr.toString());
            long enddate = System.currentTimeMillis() - startTime;
            logger.info("mpscmm-msplan-ReportExtBaseQueryPlugin,build dynamic column allCost:" + enddate + "ms");
            return;
        }
        // 根据字段配置，设置列隐藏
        if (!existColumnMap.isEmpty()) {
            // Example: inherited top-level columns a and b, with a visible entry only for b. Then
            // a is hidden. An existing column whose entry is unvisible or has empty parameters is
            // hidden the same way.
            for (Map.Entry<String, ReportColumn> existsMap : existColumnMap.entrySet()) {
                String fieldNumber = existsMap.getKey();
                ReportColumn reportColumn = existsMap.getValue();
                if (!reportColumn.isHide() && !displayFieldNumberSet.contains(fieldNumber)) {
                    reportColumn.setHide(true);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" setHide = true.")
                            .append(SPLITCHAR);
                }
            }
        }

        // 新列在前，原有未配置列（已隐藏）及分组列追加在后
        List<AbstractReportColumn> rebuiltList = new ArrayList<>(retColumnList);
        // Example: inherited list [a, G, b], where G is a group, and configured entries b and then
        // a new field x. retColumnList is [b, x] and the rebuilt list is [b, x, a, G].
        for (AbstractReportColumn col : columnList) {
            if (col instanceof ReportColumnGroup || (col instanceof ReportColumn && !retColumnList.contains(col))) {
                rebuiltList.add(col);
            }
        }
        // Clearing and refilling keeps the same list object that getColumns returns.
        columnList.clear();
        columnList.addAll(rebuiltList);
        if (buildStr != null && buildStr.length() > 0) {
            logger.info(buildStr.toString());
        }
        long enddate = System.currentTimeMillis() - startTime;
        logger.info("mpscmm-msplan-ReportExtBaseQueryPlugin,build dynamic column allCost:" + enddate + "ms");
    }

    /**
     * 获取显示集字段
     */
    private String getDisplayProp(BasedataProp prop, JSONObject fieldParamjson) {
        // Order of precedence: a "displayprop" value in the parameters, then the property's
        // display property, then "name". For example, parameters without the key and a null prop
        // give "name".
        String displayProp = NULLVALUE;
        if (fieldParamjson.containsKey("displayprop")) {
            displayProp = fieldParamjson.getString("displayprop");
        }
        if (prop != null && StringUtils.isEmpty(displayProp)) {
            displayProp = prop.getDisplayProp();
        }
        return StringUtils.isEmpty(displayProp) ? "name" : displayProp;
    }

    /**
     * 获取数据读取字段
     */
    private String getFieldKey(IDataEntityProperty prop, JSONObject fieldParamjson) {
        // With no property, the key comes from the "fieldnumer" value that buildDynColumn put into
        // the parameters.
        return prop == null ? fieldParamjson.getString("fieldnumer") : prop.getName();
    }

    /**
     * 构建基础资料类型报表列
     */
    private ReportColumn genBaseDataColumn(BasedataProp prop, JSONObject fieldParamjson) {
        String fieldKey = getFieldKey(prop, fieldParamjson);
        // With no property, the base data entity comes from the "entityobject" parameter.
        String entityId = prop == null ? fieldParamjson.getString("entityobject") : prop.getBaseEntityId();
        ReportColumn column = ReportColumn.createBaseDataColumn(fieldKey, entityId);
        column.setDisplayProp(getDisplayProp(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
            // Unit and currency properties override the basedata field type. A property that is
            // both ends as "currency", because that check runs second.
            if (prop instanceof UnitProp) {
                column.setFieldType("unit");
            }
            if (prop instanceof CurrencyProp) {
                column.setFieldType("currency");
            }
        }
        return column;
    }

    /**
     * 构建基础资料引用类型报表列
     */
    public ReportColumn genBaseDataPropColumn(JSONObject fieldParamjson) {
        // Reads the field key, the referenced basedata field and the display property straight
        // from the parameters, with no fallbacks.
        String fieldKey = fieldParamjson.getString("fieldnumer");
        String refBasedataProp = fieldParamjson.getString("refbasedataprop");
        String displayProp = fieldParamjson.getString("displayprop");
        ReportColumn column = ReportColumn.createBaseDataPropColumn(fieldKey, refBasedataProp, displayProp);
        column.setCaption(new LocaleString(fieldParamjson.getString("fieldname")));
        return column;
    }

    private ReportColumn genAmountColumn(AmountProp prop, JSONObject fieldParamjson) {
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        column.setFieldType("amount");
        // The currency field can only come from a property. Columns built from parameters alone
        // (null prop) get none.
        if (prop != null && prop.getControlPropName() != null) {
            column.setCurrencyField(prop.getControlPropName());
        }
        return column;
    }

    private ReportColumn genPriceColumn(PriceProp prop, JSONObject fieldParamjson) {
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        column.setFieldType("price");
        if (prop != null && prop.getControlPropName() != null) {
            column.setCurrencyField(prop.getControlPropName());
        }
        return column;

    }

    private ReportColumn genQtyColumn(QtyProp prop, JSONObject fieldParamjson) {
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        // A blank unit field leaves the column's measure unit untouched. The field type is set
        // after genDecimalColumn, which replaces its "decimal" with "qty".
        String unitField = getMeasureUnitField(prop, fieldParamjson);
        if (!StringUtils.isEmpty(unitField)) {
            column.setMeasureUnitField(unitField);
        }
        column.setFieldType("qty");
        return column;
    }

    private DecimalReportColumn genDecimalColumn(DecimalProp prop, JSONObject fieldParamjson) {
        // Shared base for the amount, price, qty and base-unit-qty columns. Callers overwrite the
        // "decimal" field type afterwards.
        DecimalReportColumn column = new DecimalReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        column.setNoDisplayScaleZero(false);
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        column.setScale(getScale(prop, fieldParamjson));
        column.setFieldType("decimal");
        return column;
    }

    private ReportColumn genDateTimeColumn(DateTimeProp prop, JSONObject fieldParamjson) {
        DateTimeReportColumn column = new DateTimeReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        column.setFieldType("date");
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        column.setMask(getDateTimeFormatMask(prop, fieldParamjson));
        return column;
    }

    private ReportColumn genTimeColumn(TimeProp prop, JSONObject fieldParamjson) {
        TimeReportColumn column = new TimeReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        column.setFieldType("time");
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    private String getDateTimeFormatMask(DateTimeProp prop, JSONObject fieldParamjson) {
        // The presence of the "dateformatmask" key decides first: "A" gives the full date-time
        // mask and any other value gives date only. Otherwise the property's non-empty mask is
        // used, else the full default.
        String defMask = "yyyy-MM-dd HH:mm:ss";
        if (fieldParamjson != null && fieldParamjson.containsKey("dateformatmask")) {
            String type = fieldParamjson.getString("dateformatmask");
            return "A".equals(type) ? defMask : "yyyy-MM-dd";
        }
        if (prop != null && !StringUtils.isEmpty(prop.getMask())) {
            return prop.getMask();
        }
        return defMask;
    }

    private ReportColumn genMulComboReportColumn(MulComboProp prop, JSONObject fieldParamjson) {
        // Carries only the field key and, when given, the property. No other settings come from
        // the parameters.
        MulComboReportColumn column = new MulComboReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    private ReportColumn genMulBasedataReportColumn(MulBasedataProp prop, JSONObject fieldParamjson) {
        MulBasedataReportColumn column = new MulBasedataReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    private ReportColumn genFlexReportColumn(MulBasedataProp prop, JSONObject fieldParamjson) {
        FlexReportColumn column = new FlexReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    /**
     * 大数字类型，按bigint列处理
     */
    private ReportColumn genBigIntColumn(BigIntProp prop, JSONObject fieldParamjson) {
        // Reuses the common builder with type "bigint" and adds the zero-show setting.
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "bigint");
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    private boolean getIsZeroShow(IDataEntityProperty prop, JSONObject fieldParamjson) {
        // A "zeroshow" key in the parameters wins. Otherwise decimal and long properties supply
        // their own flag, and anything else, including a null prop, gives false.
        if (fieldParamjson != null && fieldParamjson.containsKey("zeroshow")) {
            return fieldParamjson.getBooleanValue("zeroshow");
        }
        if (prop instanceof DecimalProp) {
            return ((DecimalProp) prop).isZeroShow();
        } else if (prop instanceof LongProp) {
            return ((LongProp) prop).isZeroShow();
        }
        return false;
    }

    private int getScale(DecimalProp prop, JSONObject fieldParamjson) {
        // Scale comes from "bigdecimalscale" when present, else from the property, else 0.
        if (fieldParamjson != null && fieldParamjson.containsKey("bigdecimalscale")) {
            return fieldParamjson.getInteger("bigdecimalscale");
        }
        if (prop != null) {
            return prop.getScale();
        }
        // 默认值
        return 0;
    }

    /**
     * 获取数量计量单位关联的字段
     */
    private String getMeasureUnitField(QtyProp prop, JSONObject fieldParamjson) {
        // The parameter value wins even when empty. Without it, the property's related unit is
        // used, and with neither the result is empty.
        if (fieldParamjson != null && fieldParamjson.containsKey("measureunitfield")) {
            return fieldParamjson.getString("measureunitfield");
        }
        if (prop != null) {
            return prop.getRelatedUnit();
        }
        return NULLVALUE;
    }


    private ReportColumn genBooleanColumn(BooleanProp prop, JSONObject fieldParamjson) {
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "checkbox");
        // Sets a fixed checkbox show style on every boolean column built here.
        column.setCheckBoxReportShowStyle(0);
        return column;
    }

    private ReportColumn genBaseUnitqtyColumn(BaseUnitqtyProp prop, JSONObject fieldParamjson) {
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        column.setFieldType("baseunitqty");
        // Unlike genQtyColumn, the measure unit field is set even when it is empty. The style
        // right-aligns the values.
        column.setMeasureUnitField(getMeasureUnitField(prop, fieldParamjson));
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");
        column.setStyle(columnStyle);
        return column;
    }

    private ReportColumn genTextColumn(TextProp prop, JSONObject fieldParamjson) {
        return genCommonColumn(prop, fieldParamjson, "text");
    }

    private ReportColumn genCombColumn(ComboProp prop, JSONObject fieldParamjson) {
        ComboReportColumn column = new ComboReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        List<ValueMapItem> addItemList = new ArrayList<>(16);
        Set<String> valueSet = new HashSet<>(16);
        // Without a property, items come from the "statusentryentity" array. The first occurrence
        // of each value wins, so values 1, 1, 2 give two items.
        if (prop == null) {
            JSONArray js = fieldParamjson.getJSONArray("statusentryentity");
            for (int i = 0; i < js.size(); i++) {
                JSONObject item = js.getJSONObject(i);
                if (valueSet.add(item.getString("combstatusvalue"))) {
                    Object name = item.get("combstatusname");
                    ValueMapItem vi;
                    // A map name becomes a localized string. Any other non-string type adds no
                    // item, although its value is already recorded as seen.
                    if (name instanceof Map) {
                        if (item.get("combstatusname") instanceof Map) {
                            vi = new ValueMapItem(null, item.getString("combstatusvalue"),
                                    LocaleString.fromMap((Map<String, String>)item.get("combstatusname")));
                            addItemList.add(vi);
                        }
                    } else if (name instanceof String) {
                        LocaleString val = new LocaleString();
                        // A plain string name is stored under both the current language and
                        // "GLang", so it shows the same text in each.
                        val.setItem(Lang.get().name(), (String)name);
                        val.setItem("GLang", (String)name);
                        vi = new ValueMapItem(null, item.getString("combstatusvalue"), val);
                        addItemList.add(vi);
                    }
                }
            }
        } else {
            List<ValueMapItem> itemList = prop.getComboItems();
            for (ValueMapItem vi : itemList) {
                // With a property, its combo items are copied, skipping null items and repeated
                // values.
                if (vi != null && valueSet.add(vi.getValue())) {
                    addItemList.add(vi);
                }
            }
        }
        column.setComboItems(addItemList);
        column.setDisplayProp("name");
        column.setFieldType("combofield");
        return column;
    }

    private ReportColumn genIntegerColumn(IntegerProp prop, JSONObject fieldParamjson) {
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "integer");
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    private ReportColumn genLongColumn(LongProp prop, JSONObject fieldParamjson) {
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "bigint");
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    /**
     * 构造列
     */
    private ReportColumn genCommonColumn(IDataEntityProperty prop, JSONObject fieldParamjson, String fieldType) {
        ReportColumn column = new ReportColumn();
        // Uses the property's name as the key, or the parameter field number when prop is null.
        // The cast assumes every property passed in is a DynamicProperty.
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty((DynamicProperty)prop);
        }
        column.setFieldType(fieldType);
        return column;
    }

    private ReportColumn genColumnByFieldParam(JSONObject fieldParamjson) {
        ReportColumn column = null;
        // Every builder below gets a null property, so these columns are configured only from the
        // JSON parameters. An unknown or empty code returns null.
        String fieldType = fieldParamjson.getString("fieldtype");
        if (StringUtils.isEmpty(fieldType)) {
            return column;
        }
        switch (fieldType) {
            case "A":
                column = genTextColumn(null, fieldParamjson);
                break;
            case "B":
                // Type "B" becomes a qty column when a non-empty measureunitfield is given, and a
                // plain decimal column otherwise.
                if (isQtyField(fieldParamjson)) {
                    column = genQtyColumn(null, fieldParamjson);
                    break;
                } else {
                    column = genDecimalColumn(null, fieldParamjson);
                    break;
                }
            case "C":
                column = genBooleanColumn(null, fieldParamjson);
                break;
            case "D":
                column = genIntegerColumn(null, fieldParamjson);
                break;
            case "E":
                column = genDateTimeColumn(null, fieldParamjson);
                break;
            case "F":
                column = genCombColumn(null, fieldParamjson);
                break;
            case "G":
                column = genBaseDataColumn(null, fieldParamjson);
                break;
            case "H":
                column = genBaseDataPropColumn(fieldParamjson);
                break;
            case "I":
                column = genLongColumn(null, fieldParamjson);
                break;
            default:
                break;
        }
        return column;
    }

    /**
     * 获取报表扩展模型缓存
     */
    private DynamicObject getReportExtModelFromCache(Long modelId) {
        // Loads the model by id through the business data cache, under the "msplan_reportextmodel"
        // entity.
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "msplan_reportextmodel");
    }

    /**
     * 获取现有字段对应的列
     */
    private Map<String, ReportColumn> getExistsColumnMap(List<AbstractReportColumn> columnList) {
        // Only top-level ReportColumn entries are mapped. If two share a field key, the later one
        // replaces the earlier.
        Map<String, ReportColumn> existColumnMap = new HashMap<>(16);
        if (!columnList.isEmpty()) {
            for (int i = 0; i < columnList.size(); i++) {
                Object columnObj = columnList.get(i);
                if (columnObj instanceof ReportColumn) {
                    ReportColumn existColumn = (ReportColumn)columnObj;
                    existColumnMap.put(existColumn.getFieldKey(), existColumn);
                }
            }
        }
        return existColumnMap;
    }

    /**
     * 获取group下的子列，嵌套的group递归处理
     */
    private Map<String, ReportColumn> getGroupColumnMap(List<AbstractReportColumn> columnList) {
        Map<String, ReportColumn> groupSubColumnMap = new HashMap<>(16);
        // Collects ReportColumn children of every group, at any depth. A later duplicate key
        // overwrites an earlier one.
        for (AbstractReportColumn col : columnList) {
            if (col instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup)col;
                List<AbstractReportColumn> subColumns = group.getChildren();
                if (subColumns == null || subColumns.isEmpty()) {
                    continue;
                }
                for (AbstractReportColumn sub : subColumns) {
                    if (sub instanceof ReportColumn) {
                        ReportColumn subCol = (ReportColumn)sub;
                        groupSubColumnMap.put(subCol.getFieldKey(), subCol);
                    } else if (sub instanceof ReportColumnGroup) {
                        // Wrapping the nested group in a singleton list reuses the same loop to
                        // recurse into it.
                        groupSubColumnMap.putAll(getGroupColumnMap(Collections.singletonList(sub)));
                    }
                }
            }
        }
        return groupSubColumnMap;
    }

    /**
     * 设置DynamicObject类型数据缓存，用于后序取值
     */
    private void setDynamicObjectCache(ReportQueryParam queryParam, List<AbstractReportColumn> columnList) {
        Map<String, String> entityMap = getDynamicObjectEntityMap(queryParam, columnList);
        // The map is stored as a base64 string under "querycacheentity" in the custom parameters,
        // for later value lookup.
        String entityMapStr = SerializationUtils.serializeToBase64(entityMap);
        queryParam.getCustomParam().put(QUERY_CACHE_ENTITYMAP, entityMapStr);
    }

    /**
     * 获取基础资料字段取值映射
     */
    private Map<String, String> getDynamicObjectEntityMap(ReportQueryParam queryParam,
            List<AbstractReportColumn> columnList) {
        // Example: a top-level basedata column with key f1 and entity e1 adds "f1_entity" -> e1
        // and "f1_field" -> "number". Group children and columns without an entity id add nothing.
        Map<String, String> entityMap = new HashMap<>(16);
        if (!columnList.isEmpty()) {
            for (int i = 0; i < columnList.size(); i++) {
                Object columnObj = columnList.get(i);
                if (columnObj instanceof ReportColumn) {
                    ReportColumn existColumn = (ReportColumn)columnObj;
                    if ("basedata".equalsIgnoreCase(existColumn.getFieldType())) {
                        String entityId = existColumn.getEntityId();
                        if (!StringUtils.isEmpty(entityId)) {
                            entityMap.put(existColumn.getFieldKey() + "_entity", entityId);
                            entityMap.put(existColumn.getFieldKey() + "_field", "number");
                        }

                    }
                }
            }
        }
        // 附加默认基础资料属性
        setDefaultBaseDataMap(entityMap, getReportFrom(queryParam));
        return entityMap;
    }

    /**
     * 二次开发可以重写该方法，进行基础资料转换等公共处理
     *
     * @param entityMap    外部扩展字段与实体字段映射关系
     */
    public void setDefaultBaseDataMap(Map<String, String> entityMap, String reportEntity) {
    }

    private String getSimpleExceptionString(Exception ex) {
        // Falls back to the stack trace text when the message is null or empty.
        String msg = ex.getMessage();
        if (StringUtils.isEmpty(msg)) {
            msg = ExceptionUtils.getExceptionStackTraceMessage(ex);
        }
        return msg;
    }

    private DataSet filterAndSort(DataSet set, ReportQueryParam queryParam) {
        // Applies the header filter first, then the dynamic filter condition, then the sort. Each
        // step works on the previous step's result.
        DataSet dataSet = ReportExtHeadFilterHelper.setHeadFilter(queryParam, set);
        dataSet = filterByFilterCondition(queryParam, dataSet);
        return sortData(dataSet, queryParam);
    }

    private DataSet filterByFilterCondition(ReportQueryParam queryParam, DataSet dataSet) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        String condition = ConvertUtils.toString(customParam.get("dynamicFilterCondition"));
        // Without a serialized condition in "dynamicFilterCondition", the data set passes through
        // unfiltered.
        if (StringUtils.isEmpty(condition)) {
            return dataSet;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        // The model config id from the custom parameters gives an entity type, which supplies the
        // field metadata the condition is evaluated against.
        Long reportModelConfigId = ConvertUtils.toLong(customParam.get("reportModelConfigId"));
        DynamicObject reportModelConfig = ReportExtHelper.getReportModelConfig(reportModelConfigId);
        MainEntityType mainEntityType = ReportExtHelper.createMainEntityType(reportModelConfig);
        return DataSetFilterHelper.filterByFilterCondition(dataSet, filterCondition, mainEntityType);
    }

    private DataSet sortData(DataSet set, ReportQueryParam queryParam) {
        if (queryParam.getSortInfo() != null) {
            // The sort info string is passed as a single order-by expression. When it is null, the
            // order is left as is.
            return set.orderBy(new String[] {queryParam.getSortInfo()});
        }
        return set;
    }

    private boolean isQtyField(JSONObject fieldParamjson) {
        // True only for type "B" with a non-empty "measureunitfield" value.
        return "B".equals(fieldParamjson.getString("fieldtype")) && fieldParamjson.containsKey("measureunitfield")
                && !StringUtils.isEmpty(fieldParamjson.getString("measureunitfield"));
    }

    /**
     * 现有列参数重新设置
     */
    private void resetExistsColumnProp(ReportColumn existsColumn, JSONObject fieldParamjson, boolean isShowSummary) {
        // 列的不同属性进行更新
        if (fieldParamjson != null && fieldParamjson.containsKey("fieldtype")) {
            // The "fieldtype" value selects which properties of the existing column are replaced.
            String fieldType = fieldParamjson.getString("fieldtype");
            // Only "B", "E" (on a date-time column) and "G" change an existing column. Any other type
            // only has its summary flag updated below.
            switch (fieldType) {
                case "B":
                    if (isQtyField(fieldParamjson)) {
                        // Here the measure unit comes only from the parameters, and a blank value
                        // leaves the column's unit unchanged.
                        String unitField = getMeasureUnitField(null, fieldParamjson);
                        if (!StringUtils.isEmpty(unitField)) {
                            existsColumn.setMeasureUnitField(unitField);
                        }
                    }
                    // With a null property, missing keys reset the column. For example,
                    // {"fieldtype":"B"} sets zero show to false and scale to 0.
                    existsColumn.setZeroShow(getIsZeroShow(null, fieldParamjson));
                    existsColumn.setScale(getScale(null, fieldParamjson));
                    break;
                case "E":
                    // The mask is replaced only on date-time columns. Type "E" on any other column
                    // has no effect.
                    if (existsColumn instanceof DateTimeReportColumn) {
                        ((DateTimeReportColumn)existsColumn).setMask(getDateTimeFormatMask(null, fieldParamjson));
                    }
                    break;
                case "G":
                    // Replaces the display property with the parameter value, or "name" when none
                    // is given.
                    existsColumn.setDisplayProp(getDisplayProp(null, fieldParamjson));
                    break;
                default:
                    break;
            }
        }
        // The summary flag is reset for every decimal column, whatever its field type code.
        if (existsColumn instanceof DecimalReportColumn) {
            ((DecimalReportColumn)existsColumn).setSummary(isShowSummary ? 1 : 0);
        }

    }
}
