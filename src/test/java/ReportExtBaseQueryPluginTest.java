/*
 * Runs the report-extension base through the example run files. It covers model fields added to
 * the data, filtering before sorting, and failures turned into messages. It also covers columns
 * built from the model's field types, base-data columns listed in the entity map, and reports
 * without a model left as designed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

import org.junit.jupiter.api.Test;

class ReportExtBaseQueryPluginTest {
    /**
     * The designed layout's keys as List.toString prints them; tests that expect no model columns
     * compare against it.
     */
    private static final String DESIGNED = "[billno, material, remark, info]";

    @Test
    void modelAddsTheConfiguredFieldsTheDataLacks() throws Throwable {
        ReportRunner runner = RunFiles.run("ext-model");
        // The ext-model data has four rows.
        assertEquals(4, runner.rows.size());
        Map<String, Object> row = runner.rows.get(0);
        // baseqty and lotno are present in the row, while materialname is not.
        assertTrue(row.containsKey("baseqty") && row.containsKey("lotno"));
        assertNull(row.get("version"));
        assertFalse(row.containsKey("materialname"));
    }

    @Test
    void headFilterAndSavedConditionRunBeforeTheSort() throws Throwable {
        // Only B001 and B004 pass both filters, and they come out in sorted order.
        assertEquals(Arrays.asList("B001", "B004"), RunFiles.column(RunFiles.run("ext-filtered"), "billno"));
    }

    @Test
    void failingStepPutsItsMessageOnTheParamAndGivesTheEmptyIdResult() throws Throwable {
        JSONObject spec = RunFiles.spec("ext-model");
        // The triple becomes a QFilter in ReportRunner and names a field the data lacks, so the
        // filter step fails.
        spec.put("headFilters", new JSONArray().fluentAdd(Arrays.asList("nosuchfield", "=", 1)));
        ReportRunner runner = ReportRunner.run(spec);
        // Because a head filter is present the run opens twice, so this message comes from the
        // second open.
        assertTrue(runner.messages.get(0).startsWith("排序及过滤处理发生错误"));
        // The failing step yields no rows at all.
        assertTrue(runner.rows.isEmpty());
    }

    @Test
    void modelColumnsFollowTheFieldTypes() throws Throwable {
        ReportRunner runner = RunFiles.run("ext-model");
        // Designed and model columns merge into twelve keys, and info comes last.
        assertEquals(Arrays.asList("billno", "material", "qty", "baseqty", "deliverydate", "billstatus", "supplier",
                "materialname", "version", "lotno", "remark", "info"), RunFiles.keys(runner.columns));
        // Field types are checked only for the first ten columns; baseqty's type is "qty", not
        // decimal.
        assertEquals(Arrays.asList("text", "basedata", "decimal", "qty", "date", "combofield", "basedata",
                "basedataprop", "bigint", "text"), runner.columns.subList(0, 10).stream()
                        .map(column -> ((ReportColumn) column).getFieldType()).collect(Collectors.toList()));
        assertEquals("单号", RunFiles.captions(runner.columns).get(0));
        // Exactly lotno and remark are hidden.
        assertEquals("[lotno, remark]", RunFiles.keys(runner.columns.stream().filter(AbstractReportColumn::isHide)
                .collect(Collectors.toList())).toString());
        // Index 11 is a group whose two children keep their designed captions.
        AbstractReportColumn group = runner.columns.get(11);
        assertEquals(Arrays.asList("业务日期", "创建人"), RunFiles.captions(((ReportColumnGroup) group).getChildren()));
    }

    @Test
    void baseDataColumnsAreLeftInTheEntityMap() throws Throwable {
        ReportRunner runner = RunFiles.run("ext-model");
        Object entityMap = SerializationUtils
                .deSerializeFromBase64((String) runner.param.getCustomParam().get("querycacheentity"));
        // Copying into a TreeMap sorts the keys, so the compared text does not depend on map
        // order. Each base-data column adds two entries: its entity and its field.
        assertEquals("{material_entity=bd_material, material_field=number, supplier_entity=bd_supplier, "
                + "supplier_field=number}", new TreeMap<>((Map<?, ?>) entityMap).toString());
    }

    @Test
    void brokenModelStopsWithItsMessageAndLeavesTheDesignedColumns() throws Throwable {
        ReportRunner runner = RunFiles.run("ext-broken");
        // Two messages arrive in order: first the model with number RM002 fails to parse, then
        // building the qty column fails.
        assertTrue(runner.messages.get(0).startsWith("字段集编码为“RM002”的报表扩展配置解析错误"));
        assertTrue(runner.messages.get(1).startsWith("字段“qty”数量在构建报表列时发生错误"));
        assertTrue(runner.rows.isEmpty());
        // After a broken model, the designed columns come back unchanged.
        assertEquals(DESIGNED, RunFiles.keys(runner.columns).toString());
    }

    @Test
    void reportWithoutModelKeepsRowsAndColumnsAsDesigned() throws Throwable {
        ReportRunner runner = RunFiles.run("ext-no-model");
        assertEquals(4, runner.rows.size());
        // Without a model no field is added, so each row keeps its eight values.
        assertEquals(8, runner.rows.get(0).size());
        assertEquals(DESIGNED, RunFiles.keys(runner.columns).toString());
        // A missing model is not an error, so no message is left.
        assertTrue(runner.messages.isEmpty());
    }
}
