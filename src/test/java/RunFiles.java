/*
 * Shortcuts for the tests. They load or run a named run file, and pull one field, the keys or the
 * captions out of the results.
 */
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.entity.report.AbstractReportColumn;

/** Opens the example run files as the host does, through the example runner. */
final class RunFiles {
    private RunFiles() {
    }

    static JSONObject spec(String name) throws Exception {
        // The path is relative, so tests must run from the folder that holds example/.
        return ReportRunner.readSpec("example/" + name + ".json");
    }

    static ReportRunner run(String name) throws Throwable {
        return ReportRunner.run(spec(name));
    }

    static List<Object> column(ReportRunner runner, String field) {
        // A row without the field gives null, so the list keeps one entry per row.
        return runner.rows.stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    static List<String> keys(List<AbstractReportColumn> columns) {
        return map(columns, AbstractReportColumn::getFieldKey);
    }

    static List<String> captions(List<AbstractReportColumn> columns) {
        // Every column needs a caption here, or the lambda throws a NullPointerException.
        return map(columns, column -> column.getCaption().getLocaleValue());
    }

    private static List<String> map(List<AbstractReportColumn> columns, Function<AbstractReportColumn, String> get) {
        return columns.stream().map(get).collect(Collectors.toList());
    }
}
