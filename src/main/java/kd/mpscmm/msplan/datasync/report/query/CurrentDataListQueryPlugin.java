/*
 * Serves the same synchronized-data report as its parent, but reads the live entity tables through
 * the ORM instead of versioned snapshots. Both doQuery overloads end in the same live query, so a
 * history entry id has no effect here. Both doIdQuery overloads return only the id column, newest
 * first, whatever version is given.
 */
package kd.mpscmm.msplan.datasync.report.query;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.log4j.Logger;

public class CurrentDataListQueryPlugin extends SyncDataListQueryPlugin {
	private static Logger logger = Logger.getLogger(CurrentDataListQueryPlugin.class);

	@Override
	protected DataSet doQuery(Long versionId, Long setid, String etStr, List<String> selectFields, QFilter[] filters) {
		// Fields arrive as entity-qualified paths; with etStr "et", "et.a" becomes "a", which
		// matches the keys the parent stores in propMap.
		selectFields = selectFields.stream().map(x -> x.replace(etStr + ".", "")).collect(Collectors.toList());

		// selectFields must hold at least one entry, since its first element seeds the select
		// list.
		StringBuilder sb = new StringBuilder(selectFields.get(0));
		for (int i = 1; i < selectFields.size(); i++) {
			sb.append(", ").append(selectFields.get(i));
		}

		DataSet ds = ORM.create().queryDataSet(CurrentDataListQueryPlugin.class.getName(), etStr, sb.toString(), filters,
				orderBys);

		sb.setLength(0);
		// Every column is cast to String under its own name, e.g. "Cast(a as String) as a", so
		// getColumns can show each of them as text.
		sb.append("Cast(").append(selectFields.get(0)).append(" as String) as ").append(selectFields.get(0));
		for (int i = 1; i < selectFields.size(); i++) {
			sb.append(", ").append("Cast(").append(selectFields.get(i)).append(" as String)").append(" as ")
					.append(selectFields.get(i));
		}

		ds = ds.select(sb.toString());

		// getColumns builds no columns until this has been set.
		rowMeta = ds.getRowMeta();

		return ds;
	}

	@Override
	protected DataSet doQuery(Long versionId, Long hisEntryId, Long setid, String etStr, List<String> selectFields,
			QFilter[] filters) {
		return doQuery(versionId, setid, etStr, selectFields, filters);
	}

	@Override
	public DataSet query(ReportQueryParam queryParam, Object append) throws Throwable {
		return super.sortAndFilter(queryParam, super.query(queryParam, append));
	}

	@Override
	public DataSet doIdQuery(Long versionId, Long id, String etStr, QFilter[] filters) {
		// Returns only ids; the report framework splits them into batches that query later loads
		// by id.
		return ORM.create().queryDataSet(CurrentDataListQueryPlugin.class.getName(), etStr, "id", filters, orderBys);
	}

	@Override
	public DataSet doIdQuery(Long versionId, Long entryId, Long id, String etStr, QFilter[] filters) {
		return ORM.create().queryDataSet(CurrentDataListQueryPlugin.class.getName(), etStr, "id", filters, orderBys);
	}

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {

		return super.queryBatchBy(queryParam);
	}
}
