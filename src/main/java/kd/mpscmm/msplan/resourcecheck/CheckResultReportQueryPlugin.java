/*
 * Builds a report over one resource-check result bill. query reads the f_checkresult filter, then
 * returns that bill's entry rows, filtered by the chosen data status. It also adds a constant
 * checklog column holding the number of the check log whose checkresultbillno matches the bill
 * number. getColumns reads the same filter, loads the linked resource check, and uses its
 * resultfieldentry rows to decide which report columns stay and what captions they get.
 * getSelectFields supplies the field list for query.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资源检查结果查询插件
 *
 */
public class CheckResultReportQueryPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        // A result bill must be chosen before querying, so an empty filter stops the report with a
        // business exception rather than querying every bill.
        DynamicObject f_checkresult = filterInfo.getDynamicObject("f_checkresult");
        if (f_checkresult == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“资源检查结果”。",
                    "CheckResultReportQueryPlugin_0", "mpscmm-msplan-report"));
        }
        String f_dataStatus = filterInfo.getString("f_datastatus");
        QFilter qFilter = new QFilter("id", QCP.equals, f_checkresult.getLong("id"));
        // Status "C" means no status restriction and returns every entry; any other value, such as
        // "A", keeps only entries whose datastatus equals it.
        if (!"C".equals(f_dataStatus)) {
            qFilter.and(new QFilter("entryentity.datastatus", QCP.equals, f_dataStatus));
        }
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("CheckResultReportQueryPlugin",
                "msplan_checkresult", getSelectFields(),
                new QFilter[] { qFilter }, "");

        // The log is matched by the bill number, not the bill id, because the log stores the
        // number in checkresultbillno.
        String billno = f_checkresult.getString("billno");
        DynamicObject log = QueryServiceHelper.queryOne("msplan_resourcechecklog", "id,number",
                new QFilter[] { new QFilter("checkresultbillno", QCP.equals, billno) });
        if (log != null) {
            // The log number is wrapped in single quotes so addField treats it as a literal,
            // giving every row the same checklog value. When no log exists, the column is simply
            // absent.
            resultDataSet = resultDataSet.addField("'" + log.getString("number") + "'", "checklog");
        }
        return resultDataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject checkresult = filterInfo.getDynamicObject("f_checkresult");
        // 只有在没有选择检查结果时才会为null，不设置即可
        if (checkresult == null) {
            return super.getColumns(columns);
        }
        // Only the resourcecheck reference is read here. loadSingle then fetches the full resource
        // check so its resultfieldentry collection is available.
        DynamicObject checkresultDyn = QueryServiceHelper.queryOne("msplan_checkresult", "resourcecheck",
                new QFilter[] { new QFilter("id", QCP.equals, checkresult.getPkValue()) });
        DynamicObject resourcecheck = BusinessDataServiceHelper.loadSingle(checkresultDyn.get("resourcecheck"),
                "msplan_resourcecheck");

        // Keys are the column keys to keep. A null value keeps the column's default caption, and a
        // non-null value replaces it.
        Map<String, String> fieldNameMap = new HashMap<>(8);
        // These fixed columns are kept for every resource check, whatever its result field
        // settings.
        fieldNameMap.put("billno", null);
        fieldNameMap.put("resourcecheck", null);
        fieldNameMap.put("resourcecheckname", null);

        fieldNameMap.put("checklog", null);
        fieldNameMap.put("datastatus", null);

        DynamicObjectCollection resultFieldEntries = resourcecheck.getDynamicObjectCollection("resultfieldentry");
        if (resultFieldEntries != null && resultFieldEntries.size() > 0) {
            for (DynamicObject resultFieldEntry : resultFieldEntries) {
                Boolean isShow = resultFieldEntry.getBoolean("isshow");
                String fieldTag = resultFieldEntry.getString("resultfieldflag");
                String fieldShowName = resultFieldEntry.getString("resultfieldshowname");
                if (isShow) {
                    // Showing bizmaterial also keeps the bizmaterialname column, whose caption is
                    // derived from the bizmaterial caption below.
                    if ("bizmaterial".equals(fieldTag)) {
                        fieldNameMap.put("bizmaterialname", null);
                    }
                    fieldNameMap.put(fieldTag, fieldShowName);
                }
            }
        }

        // The iterator is used so columns can be removed while looping without a
        // ConcurrentModificationException. Every column is cast to ReportColumn.
        Iterator<AbstractReportColumn> iterator = columns.iterator();
        while (iterator.hasNext()) {
            ReportColumn reportColumn = (ReportColumn) iterator.next();
            if ("bizmaterialname".equals(reportColumn.getFieldKey()) && fieldNameMap.containsKey("bizmaterialname")) {
                String fieldName = fieldNameMap.get("bizmaterial");
                if (fieldName == null || fieldName.isEmpty()) {
                    continue;
                }
                // The name caption is built from the text before the last occurrence of the
                // localized "编码". For example, "物料编码" becomes "物料" and then "物料名称". If the word is
                // missing, the default caption stays.
                int index = fieldName.lastIndexOf(ResManager.loadKDString("编码",
                        "CheckResultReportQueryPlugin_1", "mpscmm-msplan-report"));
                if (index < 0) {
                    continue;
                }
                String name = MessageFormat.format(ResManager.loadKDString("{0}名称",
                        "CheckResultReportQueryPlugin_2", "mpscmm-msplan-report"), fieldName.substring(0, index));
                reportColumn.setCaption(new LocaleString(name));
            } else {
                if (fieldNameMap.containsKey(reportColumn.getFieldKey())) {
                    String fieldName = fieldNameMap.get(reportColumn.getFieldKey());
                    if (fieldName == null || fieldName.isEmpty()) {
                        continue;
                    }
                    reportColumn.setCaption(new LocaleString(fieldName));
                } else {
                    // Columns not listed in the map, such as hidden reserve fields, are dropped
                    // from the report.
                    iterator.remove();
                }
            }
        }
        return super.getColumns(columns);
    }

    private String getSelectFields() {
        List<String> selectFields = new ArrayList<>(64);
        selectFields.add("billno");
        selectFields.add("resourcecheck");
        // Entry fields are aliased to flat names so the DataSet columns match the keys that
        // getColumns looks up.
        selectFields.add("entryentity.datastatus as datastatus");
        selectFields.add("entryentity.bizbillno as bizbillno");
        selectFields.add("entryentity.bizorg as bizorg");
        selectFields.add("entryentity.bizmaterial as bizmaterial");
        selectFields.add("entryentity.bizotherinfo as bizotherinfo");
        selectFields.add("entryentity.bizexceinfo as bizexceinfo");
        // The ten reserve fields are always selected. Whether each one is shown, and under what
        // caption, comes from the resource check's result field settings.
        selectFields.add("entryentity.reserve1 as reserve1");
        selectFields.add("entryentity.reserve2 as reserve2");
        selectFields.add("entryentity.reserve3 as reserve3");
        selectFields.add("entryentity.reserve4 as reserve4");
        selectFields.add("entryentity.reserve5 as reserve5");
        selectFields.add("entryentity.reserve6 as reserve6");
        selectFields.add("entryentity.reserve7 as reserve7");
        selectFields.add("entryentity.reserve8 as reserve8");
        selectFields.add("entryentity.reserve9 as reserve9");
        selectFields.add("entryentity.reserve10 as reserve10");
        return String.join(",", selectFields);
    }

}
