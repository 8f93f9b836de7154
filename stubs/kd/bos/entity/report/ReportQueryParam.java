// Stand-in for the host report platform's class of this name.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();
    private IReportBatchQueryInfo byBatchInfo;
    private String sortInfo;
    private String message;

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return byBatchInfo;
    }

    public void setByBatchInfo(IReportBatchQueryInfo byBatchInfo) {
        this.byBatchInfo = byBatchInfo;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
