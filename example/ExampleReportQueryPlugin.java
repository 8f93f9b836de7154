// The caller's part of the report-extension base: a report plug-in whose doQuery reads the example bills.
import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

/**
 * Returns every demo bill as one data set for the example report.
 */
public class ExampleReportQueryPlugin extends ReportExtBaseQueryPlugin {
    @Override
    public DataSet doQuery(ReportQueryParam param, Object obj) {
        // No filter is passed, so all bills come back ordered by id. The class name is the algo
        // key.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "msplan_demo_bill",
                "id, billno, material, qty, remark, bizdate, billstatus, creator", null, "id");
    }
}
