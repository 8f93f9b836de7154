/*
 * Rebuilds a queryable data set from snapshot JSON. It finds the entry, reads each stored row, and
 * unions their keys into columns typed by their first non-null value. It then filters, sorts and
 * selects on that set. All snapshot rows are held in memory before the data set is built.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the snapshot rows that data sync keeps per history entry of a data version, sync setting and
 * entity. Each snapshot row holds one entity row's values as JSON keyed by field path, id included.
 */
public class MMCSnapDataVisitor {

	/**
	 * The version's active history entry, with status "A", or null when the version has none.
	 */
	public static DynamicObject loadLatestHisEntry(Long versionId) {
		// Both conditions must hold: the version matches by id, and one of its history entries has
		// status A.
		QFilter filter = new QFilter("id", QCP.equals, versionId);
		filter.and("hisentity.activestatus", QCP.equals, "A");
		return QueryServiceHelper.queryOne("msplan_ds_version",
				"hisentity.id as id, hisentity.activestatus as activestatus", filter.toArray());
	}

	/**
	 * The snapshot rows of the history entry (null: the active one): the filters, then the order, then
	 * the select of fields.
	 */
	public DataSet localFastDataVisit(Long versionId, Long entryId, Long setid, String entity, String fields,
			QFilter[] filters, String orderBys) {
		if (entryId == null) {
			DynamicObject latest = loadLatestHisEntry(versionId);
			// With no active entry, the lookup falls back to entry 0.
			entryId = latest == null ? 0L : latest.getLong("id");
		}

		List<JSONObject> snapshots = new ArrayList<>();
		// The selected fields come first, so that they exist even when no snapshot row is kept.
		Set<String> names = new LinkedHashSet<>(Arrays.asList(fields.split("\\s*,\\s*")));
		// The snapshot data set is closed once it has been read; from here on the parsed JSON
		// objects hold the values.
		try (DataSet snapshotDs = DB.queryDataSet(MMCSnapDataVisitor.class.getName(), new DBRoute("scm"),
				"select fdata from t_msplan_dv_snapshot where fentryid = ? and fsetid = ? and fentity = ?",
				new Object[] { entryId, setid, entity })) {
			while (snapshotDs.hasNext()) {
				JSONObject data = JSON.parseObject(snapshotDs.next().getString("fdata"));
				// Keys join the column list in first-seen order after the selected fields. For
				// example, fields "billno, qty" and a row {id, billno, qty, remark} give billno,
				// qty, id, remark.
				names.addAll(data.keySet());
				snapshots.add(data);
			}
		}

		List<String> columns = new ArrayList<>(names);
		Field[] metaFields = new Field[columns.size()];
		for (int i = 0; i < metaFields.length; i++) {
			// Each column's type comes from its first non-null value across all rows.
			metaFields[i] = new Field(columns.get(i), getDataType(snapshots, columns.get(i)));
		}
		DataSetBuilder builder = Algo.create(MMCSnapDataVisitor.class.getName())
				.createDataSetBuilder(new RowMeta(metaFields));
		for (JSONObject data : snapshots) {
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++) {
				// A key that a row lacks becomes null in that column.
				values[i] = data.get(columns.get(i));
			}
			builder.append(values);
		}

		DataSet ds = builder.build();
		if (filters != null) {
			for (QFilter filter : filters) {
				// Filters run one after the other on the built set, as their string forms, before
				// the sort.
				ds = ds.filter(filter.toString());
			}
		}
		if (orderBys != null) {
			// orderBys is passed whole as a single order entry, e.g. "billno desc".
			ds = ds.orderBy(new String[] { orderBys });
		}
		// Only the requested fields remain; id and other snapshot keys drop out unless they were
		// asked for.
		return ds.select(fields);
	}

	private static DataType getDataType(List<JSONObject> snapshots, String name) {
		for (JSONObject data : snapshots) {
			Object value = data.get(name);
			if (value != null) {
				// fastjson reads decimals as BigDecimal, so 3.5 gives a BigDecimal column and 3
				// gives a Long column. Text or booleans give a String column.
				return value instanceof BigDecimal ? DataType.BigDecimalType
						: value instanceof Number ? DataType.LongType : DataType.StringType;
			}
		}
		// A column that is null in every row, or that has no rows at all, is typed String.
		return DataType.StringType;
	}
}
