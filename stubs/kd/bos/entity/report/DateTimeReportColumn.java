// Stand-in for the host report platform's class of this name.
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {
    private String mask;

    public void setMask(String mask) {
        this.mask = mask;
    }
}
