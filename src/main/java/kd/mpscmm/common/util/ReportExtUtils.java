/*
 * Finds the extension model set up for a report entity, reading only its id and number.
 */
package kd.mpscmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表扩展工具
 */
public class ReportExtUtils {

    /**
     * The report extension model (id, number) configured for the report entity, or null.
     */
    public static DynamicObject queryReportExtModel(ReportQueryParam queryParam, String reportEntity) {
        // The match is on reportentity alone, compared for equality with the given entity.
        return QueryServiceHelper.queryOne("msplan_reportextmodel", "id, number",
                new QFilter[] {new QFilter("reportentity", QCP.equals, reportEntity)});
    }
}
