// Stand-in for the host report platform's class of this name.
package kd.bos.entity.report;

public class TimeReportColumn extends ReportColumn {
}
