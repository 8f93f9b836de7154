/*
 * Runs the data-sync list reports through run files. It covers snapshot rows of the active or a
 * chosen history entry, and narrowing by material or saved filter. It also covers head filters,
 * sorting, batching and the live-data list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SyncDataListQueryPluginTest {

    @Test
    void activeEntryListsItsSnapshotRowsWithCaptionsFromDisplayNames() throws Throwable {
        ReportRunner runner = RunFiles.run("sync-active");
        // The active entry's rows come in descending bill number, B003 to B001.
        assertEquals(Arrays.asList("B003", "B002", "B001"), RunFiles.column(runner, "billno"));
        // Quantities are expected as strings.
        assertEquals(Arrays.asList("6", "3", "9"), RunFiles.column(runner, "qty"));
        // The entity-prefixed first column is read and captioned like the others; remark has no alias.
        assertEquals(Arrays.asList("billno", "material.number", "material.name", "qty"), RunFiles.keys(runner.columns));
        // Each dotted key's caption joins the display names of its parts with a dot.
        assertEquals(Arrays.asList("单据编号", "物料.编码", "物料.名称", "数量"), RunFiles.captions(runner.columns));
    }

    @Test
    void chosenHistoryEntryListsThatEntrysRows() throws Throwable {
        ReportRunner runner = RunFiles.run("sync-history");
        // A chosen history entry shows only its own rows: two, with other quantities than the
        // active entry.
        assertEquals(Arrays.asList("B002", "B001"), RunFiles.column(runner, "billno"));
        assertEquals(Arrays.asList("4", "7"), RunFiles.column(runner, "qty"));
    }

    @Test
    void chosenMaterialsRestrictTheListAndComeFirst() throws Throwable {
        ReportRunner runner = RunFiles.run("sync-materials");
        // Only bills with the chosen materials stay.
        assertEquals(Arrays.asList("B003", "B001"), RunFiles.column(runner, "billno"));
        // The material column moves to the front.
        assertEquals("material", runner.columns.get(0).getFieldKey());
    }

    @Test
    void savedFilterAppliesAndMaterialsNeedTheSettingsMaterialField() throws Throwable {
        JSONObject spec = RunFiles.spec("sync-materials");
        // These plain Integers reach the filter as Longs through ReportRunner.
        spec.getJSONObject("filter").put("syncsettings", 2);
        spec.getJSONObject("filter").put("materials", Collections.singletonList(new JSONObject().fluentPut("id", 102)));
        ReportRunner runner = ReportRunner.run(spec);
        assertEquals(Arrays.asList("B003", "B001"), RunFiles.column(runner, "billno"));
        // Under setting 2, only the billno and qty columns remain.
        assertEquals(Arrays.asList("billno", "qty"), RunFiles.keys(runner.columns));
    }

    @Test
    void headFilterAndSortNameColumnsThroughThePageCache() throws Throwable {
        ReportRunner runner = RunFiles.run("sync-headfilter");
        // With head filters present the run opens twice, and the second open reuses the parameter
        // the first one filled.
        assertEquals(Arrays.asList("B001", "B003"), RunFiles.column(runner, "billno"));
    }

    @Test
    void batchesSmallerThanTheListGiveEachRowOnce() throws Throwable {
        // The run file's batchSize is below the row count, so several batches run, yet each row
        // appears once and in order.
        assertEquals(Arrays.asList("B003", "B002", "B001"), RunFiles.column(RunFiles.run("sync-batches"), "billno"));
    }

    @Test
    void currentDataListReadsTheLiveRows() throws Throwable {
        ReportRunner runner = RunFiles.run("current-data");
        // The live list has B004, which none of the snapshot lists above show.
        assertEquals(Arrays.asList("B004", "B003", "B002", "B001"), RunFiles.column(runner, "billno"));
        // B001's qty is "8" in the live data, unlike its snapshot values 9 and 7.
        assertEquals("8", runner.rows.get(3).get("qty"));
        assertEquals("物料.编码", RunFiles.captions(runner.columns).get(1));
    }

    @Test
    void currentDataListAppliesHeadFilterAndSort() throws Throwable {
        JSONObject spec = RunFiles.spec("sync-headfilter");
        // Same run file with another plug-in; ReportRunner looks the class up by name at each
        // open.
        spec.put("plugin", "kd.mpscmm.msplan.datasync.report.query.CurrentDataListQueryPlugin");
        // The descending sort puts B003 before B001.
        spec.put("sortInfo", "billno desc");
        assertEquals(Arrays.asList("B003", "B001"), RunFiles.column(ReportRunner.run(spec), "billno"));
    }
}
