// Plays the host report platform's part: opens the report that a run file names and prints what the grid shows.
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.HostData;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Drives a report plug-in the way the host grid would. run loads the data, fills a query parameter
 * from the run file and opens the named plug-in once or twice. Each open makes a fresh plug-in,
 * runs its id batches or its single query, and gathers the rows. It then asks the plug-in to
 * adjust the designed columns and records any message the plug-in leaves on the parameter. Both
 * opens share one parameter object, so whatever the first plug-in put into the custom params is
 * still there for the second. main prints the outcome, while the tests read the public fields.
 */
public class ReportRunner {
    /**
     * Kept across both opens: its filter, custom params and sort carry over, and only its message
     * is cleared.
     */
    public final ReportQueryParam param = new ReportQueryParam();
    /**
     * Holds the distinct messages from the last open only, in the order they appeared.
     */
    public final List<String> messages = new ArrayList<>();
    public final List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * The columns the last plug-in returned; null until the first open finishes.
     */
    public List<AbstractReportColumn> columns;
    private final JSONObject spec;

    private ReportRunner(JSONObject spec) {
        this.spec = spec;
    }

    public static JSONObject readSpec(String runFile) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(runFile)), StandardCharsets.UTF_8));
    }

    /** Opens the report; with head filters or a sort, opens it again on a new plug-in, as the grid does. */
    public static ReportRunner run(JSONObject spec) throws Throwable {
        // Loaded before any plug-in is created or queried.
        HostData.load(spec.getString("data"));
        ReportRunner runner = new ReportRunner(spec);
        // A JSON object becomes a DynamicObject, an array a DynamicObjectCollection, a whole number a Long.
        JSONObject filter = spec.containsKey("filter") ? spec.getJSONObject("filter") : new JSONObject();
        DynamicObject filterValues = new DynamicObject(filter);
        for (String name : filter.keySet()) {
            Object value = filterValues.get(name);
            // A whole number that is still an Integer after conversion is widened, so it reaches
            // the filter as a Long: 3 becomes 3L.
            runner.param.getFilter().addFilterItem(name,
                    value instanceof Integer ? (Object) ((Integer) value).longValue() : value);
        }
        if (spec.containsKey("customParam")) {
            // Merged into whatever custom params the parameter already holds; nothing is cleared.
            runner.param.getCustomParam().putAll(spec.getJSONObject("customParam"));
        }
        // The first open runs with the plain filter only, like the grid's first load.
        runner.open();
        // Only head filters or a sort call for a second open; without them the first result
        // stands.
        if (spec.containsKey("headFilters") || spec.containsKey("sortInfo")) {
            List<QFilter> headFilters = new ArrayList<>();
            JSONArray items = spec.containsKey("headFilters") ? spec.getJSONArray("headFilters") : new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                JSONArray item = items.getJSONArray(i);
                // Each head filter is a triple [field, operator, value], e.g. ["billno", "=",
                // "B001"].
                headFilters.add(new QFilter(item.getString(0), item.getString(1), item.get(2)));
            }
            runner.param.getFilter().setHeadFilters(headFilters);
            // A missing sortInfo sets null, which clears any sort.
            runner.param.setSortInfo(spec.getString("sortInfo"));
            runner.open();
        }
        return runner;
    }

    private void open() throws Throwable {
        // A new instance is made on each open, so no state on the plug-in object survives between
        // opens. The class needs a public no-argument constructor.
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(spec.getString("plugin"))
                .newInstance();
        plugin.setQueryParam(param);
        // Clearing here keeps the results of the first open out of the second.
        rows.clear();
        messages.clear();
        // Reset so that a message from an earlier open is not taken as this one's.
        param.setMessage(null);
        DataSet ids = plugin.queryBatchBy(param);
        // Without an id set, the plug-in is queried once for all rows.
        if (ids == null) {
            collect(plugin.query(param, null));
        } else {
            List<Row> idRows = new ArrayList<>();
            // All id rows are read up front, because the batches are subLists of the full list.
            while (ids.hasNext()) {
                idRows.add(ids.next());
            }
            // Batches default to 5000 ids. With 3 ids and batchSize 2, the loop makes batches
            // [0,2) and [2,3).
            int batchSize = spec.containsKey("batchSize") ? spec.getIntValue("batchSize") : 5000;
            for (int i = 0; i < idRows.size(); i += batchSize) {
                List<Row> batch = idRows.subList(i, Math.min(i + batchSize, idRows.size()));
                // Each query sees only its own batch, and the rows of every batch are appended to
                // the same list.
                param.setByBatchInfo(() -> batch);
                collect(plugin.query(param, null));
            }
        }
        // Checked after the query and again after getColumns, since either step may set a message.
        addMessage();
        // The plug-in receives the designed layout and returns the columns to show.
        columns = plugin.getColumns(designedColumns());
        addMessage();
    }

    private void addMessage() {
        String message = param.getMessage();
        // A message equal to the last one recorded is skipped, so a message left unchanged through
        // both checks counts once. The same text after a different message is still kept.
        if (message != null && (messages.isEmpty() || !message.equals(messages.get(messages.size() - 1)))) {
            messages.add(message);
        }
    }

    private void collect(DataSet dataSet) {
        // A null data set adds no rows.
        if (dataSet == null) {
            return;
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Insertion order keeps the fields in row-meta order, so printed rows read left to
            // right as the data set does.
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                values.put(rowMeta.getField(i).getName(), row.get(i));
            }
            rows.add(values);
        }
    }

    /** The designed columns: inline in the run file, or a layout resource that it names. */
    private List<AbstractReportColumn> designedColumns() throws Exception {
        Object layout = spec.get("columns");
        if (layout instanceof String) {
            // A string names a classpath resource read from the root, so "layout.json" means
            // /layout.json.
            try (InputStream in = ReportRunner.class.getResourceAsStream("/" + layout);
                    Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole stream as one token.
                layout = JSON.parseArray(scanner.useDelimiter("\\A").next());
            }
        }
        // A run file with no columns entry gives an empty design.
        return layout == null ? new ArrayList<>() : toColumns((JSONArray) layout);
    }

    private static List<AbstractReportColumn> toColumns(JSONArray items) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.getString("type");
            AbstractReportColumn column;
            // An item with children becomes a group built from them recursively, and a group gets
            // no field type.
            if (item.containsKey("children")) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.getChildren().addAll(toColumns(item.getJSONArray("children")));
                column = group;
            } else {
                // A basedata column is made with its key and entity. Decimal and date get their
                // own column classes, and any other type gets a plain column. The raw type string
                // is kept as the field type in every case.
                ReportColumn reportColumn = "basedata".equals(type)
                        ? ReportColumn.createBaseDataColumn(item.getString("key"), item.getString("entity"))
                        : "decimal".equals(type) ? new DecimalReportColumn()
                                : "date".equals(type) ? new DateTimeReportColumn() : new ReportColumn();
                reportColumn.setFieldType(type);
                column = reportColumn;
            }
            // Key and caption are set for groups and leaves alike, so every built column has a
            // caption.
            column.setFieldKey(item.getString("key"));
            column.setCaption(new LocaleString(item.getString("caption")));
            columns.add(column);
        }
        return columns;
    }

    private static void print(List<AbstractReportColumn> columns, String indent) {
        for (AbstractReportColumn column : columns) {
            LocaleString caption = column.getCaption();
            // Groups have no field type and print as "group"; their children print two spaces
            // deeper.
            String type = column instanceof ReportColumn ? ((ReportColumn) column).getFieldType() : "group";
            System.out.println(indent + column.getFieldKey() + " | " + (caption == null ? null : caption.getLocaleValue())
                    + " | " + type + (column.isHide() ? " | hidden" : ""));
            if (column instanceof ReportColumnGroup) {
                print(((ReportColumnGroup) column).getChildren(), indent + "  ");
            }
        }
    }

    public static void main(String[] args) throws Throwable {
        // Logging goes to stderr at WARN and above, so stdout holds only the report.
        Logger.getRootLogger().setLevel(Level.WARN);
        Logger.getRootLogger().addAppender(new ConsoleAppender(new SimpleLayout(), ConsoleAppender.SYSTEM_ERR));
        ReportRunner runner;
        try {
            runner = run(readSpec(args[0]));
        } catch (KDBizException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        for (String message : runner.messages) {
            System.out.println("message: " + message);
        }
        System.out.println("columns:");
        print(runner.columns, "  ");
        System.out.println("rows: " + runner.rows.size());
        for (Map<String, Object> row : runner.rows) {
            System.out.println("  " + row);
        }
        // querycacheentity is stored as a Base64 serialized object and is printed decoded.
        Object entityMap = runner.param.getCustomParam().get("querycacheentity");
        if (entityMap != null) {
            System.out.println("querycacheentity: " + SerializationUtils.deSerializeFromBase64((String) entityMap));
        }
    }
}
