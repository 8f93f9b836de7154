// Stand-in for the host report platform's class of this name.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private int summary;
    private boolean noDisplayScaleZero;
    private String currencyField;

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }
}
