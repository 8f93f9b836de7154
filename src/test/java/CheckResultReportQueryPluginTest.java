/*
 * Runs the check-result report through its run files. It checks the rows, the error raised when no
 * result is chosen, and the reshaped columns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

class CheckResultReportQueryPluginTest {

    @Test
    void oneStatusListsItsRowsWithTheCheckLogNumber() throws Throwable {
        // Status A gives a single row that carries its check log number, LOG001.
        ReportRunner runner = RunFiles.run("check-status-a");
        assertEquals(Collections.singletonList("SO001"), RunFiles.column(runner, "bizbillno"));
        assertEquals(Collections.singletonList("LOG001"), RunFiles.column(runner, "checklog"));
    }

    @Test
    void statusCListsEveryStatus() throws Throwable {
        // Rows of both statuses come back, A before B.
        assertEquals(Arrays.asList("A", "B"), RunFiles.column(RunFiles.run("check-status-all"), "datastatus"));
    }

    @Test
    void noMatchingLogAddsNoCheckLogField() throws Throwable {
        ReportRunner runner = RunFiles.run("check-no-log");
        assertEquals(1, runner.rows.size());
        // Without a matching log, the row has no checklog key at all, not even a null value.
        assertFalse(runner.rows.get(0).containsKey("checklog"));
    }

    @Test
    void noChosenResultIsAnError() {
        // The exception escapes ReportRunner.run, since only main catches it. The message text is
        // compared exactly.
        KDBizException e = assertThrows(KDBizException.class, () -> RunFiles.run("check-none"));
        assertEquals("请先选择“资源检查结果”。", e.getMessage());
    }

    @Test
    void resultFieldSettingsRenameKeepAndRemoveColumns() throws Throwable {
        ReportRunner runner = RunFiles.run("check-status-a");
        // Nine columns are expected in exactly this order.
        assertEquals(Arrays.asList("billno", "resourcecheck", "resourcecheckname", "checklog", "datastatus", "bizbillno",
                "bizmaterial", "bizmaterialname", "reserve1"), RunFiles.keys(runner.columns));
        // Captions 5 to 8 belong to bizbillno through reserve1.
        assertEquals(Arrays.asList("业务单据编号", "产品编码", "产品名称", "可用量"),
                RunFiles.captions(runner.columns).subList(5, 9));
    }

    @Test
    void hiddenMaterialRemovesTheMaterialNameColumn() throws Throwable {
        ReportRunner runner = RunFiles.run("check-no-log");
        // This run file yields only six columns, with no material name column.
        assertEquals(Arrays.asList("billno", "resourcecheck", "resourcecheckname", "checklog", "datastatus", "bizorg"),
                RunFiles.keys(runner.columns));
        // Index 5 is the bizorg column's caption.
        assertEquals("工厂", RunFiles.captions(runner.columns).get(5));
    }

    @Test
    void materialCaptionWithoutCodeWordKeepsTheDefaultNameCaption() throws Throwable {
        JSONObject spec = RunFiles.spec("check-status-all");
        // The spec is changed in memory only. Id 3 reaches the filter as a Long once the runner
        // converts it.
        spec.getJSONObject("filter").put("f_checkresult", new JSONObject().fluentPut("id", 3).fluentPut("billno", "CR003"));
        ReportRunner runner = ReportRunner.run(spec);
        // Captions 5 and 6 belong to the columns after datastatus.
        assertEquals(Arrays.asList("物料", "物料名称"), RunFiles.captions(runner.columns).subList(5, 7));
    }
}
