// Stand-in for the host report platform's class of this name.
package kd.bos.entity.report;

public class MulComboReportColumn extends ReportColumn {
}
