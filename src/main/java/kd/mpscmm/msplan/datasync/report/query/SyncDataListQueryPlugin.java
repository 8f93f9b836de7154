/*
 * Feeds a report that lists synchronized data for a chosen sync setting and data version, in two
 * phases. queryBatchBy finds the version's history entry and the detail row for the setting. It
 * turns that row's saved column list and filter into selected fields, captions and QFilters,
 * stores them in the query's custom parameters, and returns only matching ids. query then runs for
 * each batch of those ids, loads the selected fields as text through doQuery, and applies head
 * filters and sorting. doQuery records rowMeta, which getColumns needs to build the columns and to
 * cache a column-name map that sortAndFilter later reads from the page cache.
 */
package kd.mpscmm.msplan.datasync.report.query;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

import org.apache.log4j.Logger;

public class SyncDataListQueryPlugin extends AbstractReportListDataPlugin {
	private static Logger logger = Logger.getLogger(SyncDataListQueryPlugin.class);

	/**
	 * Every query here returns the newest ids first.
	 */
	protected static final String orderBys = "id desc";

	/**
	 * Set by each doQuery; getColumns returns the columns unchanged while this is still null.
	 */
	protected RowMeta rowMeta;

	/**
	 * Maps a column path without the entity prefix to its caption, which is the display names
	 * along the path joined with dots. queryBatchBy fills it, and getColumns reads it back from
	 * the custom parameters.
	 */
	protected Map<String, String> propMap = new HashMap<String, String>(2);

	protected String instId;

	protected DataSetBuilder builder = Algo.create(SyncDataListQueryPlugin.class.getName())
			.createDataSetBuilder(new RowMeta(new Field[0]));

	/**
	 * A dataset with no fields, returned by doQuery when the version has no latest history entry.
	 */
	protected DataSet empty = builder.build();

	/**
	 * Taken from the _pageCacheId parameter in queryBatchBy; getColumns and getColMap open the
	 * page cache with it, so queryBatchBy must run first.
	 */
	protected String pageCacheId;

	private static final String CACHE_COL_MAP = "colNameMap";

	@Override
	public DataSet query(ReportQueryParam queryParam, Object append) throws Throwable {

		// These parameters are the ones queryBatchBy stored earlier; entryId is present only when
		// a specific history number was chosen.
		String etStr = (String) queryParam.getCustomParam().get("entity");

		Long entryId = (Long) queryParam.getCustomParam().get("entryId");
		Long setid = (Long) queryParam.getCustomParam().get("setid");
		Long versionId = (Long) queryParam.getCustomParam().get("versionId");
		List<String> selectedFields = (List<String>) queryParam.getCustomParam().get("selectedFields");

		IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
		List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();

		// Column 0 of each batch row is the id, because doIdQuery selects only id; the set drops
		// duplicates.
		Set<Long> ids = new HashSet<>(5000);
		for (Row currentBatchRow : currentBatchRows) {
			ids.add(currentBatchRow.getLong(0));
		}

		QFilter filter = new QFilter("id", "in", ids.toArray());

		// The choice goes by key presence, not value: a chosen history number reads that snapshot,
		// otherwise the latest data is read.
		if (queryParam.getCustomParam().containsKey("entryId")) {
			return sortAndFilter(queryParam, doQuery(versionId, entryId, setid, etStr, selectedFields, filter.toArray()));
		} else {
			return sortAndFilter(queryParam, doQuery(versionId, setid, etStr, selectedFields, filter.toArray()));
		}
	}

	/**
	 * 最新数据查询
	 */
	public DataSet doIdQuery(Long versionId, Long id, String etStr, QFilter[] filters) {
		return new MMCSnapDataVisitor().localFastDataVisit(versionId, null, id, etStr, "id", filters, orderBys);
	}

	/**
	 * 历史数据查询
	 */
	public DataSet doIdQuery(Long versionId, Long entryId, Long id, String etStr, QFilter[] filters) {
		return new MMCSnapDataVisitor().localFastDataVisit(versionId, entryId, id, etStr, "id", filters, orderBys);
	}

	private DynamicProperty getLeafProp(IDataEntityType rootType, String[] tags, int idx) {
		return null;
	}

	/**
	 * Walks a dotted column path down the entity type tree and returns the property at its end. It
	 * returns null if a step is missing, or if a step is a complex or collection type without an
	 * alias. Display names met on the way are added to names in order. Example: tags
	 * ["et","a","b"] on type "et" skip "et", find a and add its name. If a is complex with an
	 * alias, the complex type's name is added and the walk recurses at index 2 on that type, where
	 * b is last and is returned.
	 */
	public DynamicProperty getLeafProp(IDataEntityType rootType, String[] tags, int idx, Set<String> names) {
		if (!(rootType instanceof DynamicObjectType)) {
			return null;
		}

		// A leading tag equal to the type's own name is skipped, so paths work with or without the
		// entity prefix.
		if (rootType.getName().equals(tags[idx])) {
			idx++;
		}

		// A path made only of the type name yields no property.
		if (idx == tags.length) {
			return null;
		}

		DynamicProperty prop = ((DynamicObjectType) rootType).getProperty(tags[idx]);
		if (prop != null && prop.getDisplayName() != null) {
			names.add(prop.getDisplayName().getLocaleValue());
		}

		if (Objects.isNull(prop)) {
			return null;
		}
		if (idx == tags.length - 1) {
			return prop;
		}

		IDataEntityType subType = null;

		if (prop instanceof DynamicComplexProperty) {
			DynamicComplexProperty dcp = (DynamicComplexProperty) prop;
			if (StringUtils.isEmpty(dcp.getAlias())) {
				return null;
			}
			subType = dcp.getComplexType();
		} else if (prop instanceof DynamicCollectionProperty) {
			DynamicCollectionProperty dcp = (DynamicCollectionProperty) prop;

			subType = dcp.getItemType();
			if (StringUtils.isEmpty(subType.getAlias())) {
				return null;
			}
		}

		// 叶子节点
		if (subType == null) {
			if (prop != null && prop.getDisplayName() != null) {
				names.add(prop.getDisplayName().getLocaleValue());
			}
			return prop;
		}

		// The nested type's display name, or its plain name when it has none, joins the caption
		// path.
		names.add(subType.getDisplayName() == null ? subType.getName() : subType.getDisplayName().getLocaleValue());

		idx++;
		return getLeafProp(subType, tags, idx, names);
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		if (columns == null) {
			columns = new ArrayList<AbstractReportColumn>();
		}
		if (rowMeta == null) {
			return columns;
		}

		// Maps each column key with dots turned into underscores back to the real dotted name,
		// e.g. "a_b" to "a.b".
		Map<String, String> colMap = new HashMap<>(rowMeta.getFieldCount());
		// Replaces the field with the map queryBatchBy stored in the custom parameters.
		propMap = (Map<String, String>) getQueryParam().getCustomParam().get("propMap");

		int len = rowMeta.getFieldCount();

		for (int i = 0; i < len; i++) {
			Field field = rowMeta.getField(i);
			ReportColumn column = new ReportColumn();
			String name = field.getName();
			// The caption falls back to the field name when propMap has no entry for it.
			column.setCaption(
					propMap.containsKey(name) ? new LocaleString(propMap.get(name)) : new LocaleString(name));
			column.setFieldKey(name);
			/**
			 * 显示为0
			 */
			column.setZeroShow(true);
			// Every field is text, matching the String casts in doQuery.
			column.setFieldType("text");
			column.setScale(10);
			columns.add(column);

			colMap.put(name.replace('.', '_'), name);
		}

		PageCache pageCache = new PageCache(this.pageCacheId);
		// Serialized into the page cache so that sortAndFilter, through getColMap, can translate
		// filter and sort keys later.
		pageCache.put(CACHE_COL_MAP, SerializationUtils.serializeToBase64(colMap));

		return columns;
	}

	/**
	 * 历史快照数据查询
	 */
	protected DataSet doQuery(Long versionId, Long hisEntryId, Long setid, String etStr, List<String> selectFields,
			QFilter[] filters) {
		// With etStr "et", ["et.a","et.b.c"] becomes ["a","b.c"], joined below as "a, b.c"; the
		// list must not be empty.
		selectFields = selectFields.stream().map(x -> x.replace(etStr + ".", "")).collect(Collectors.toList());

		StringBuilder sb = new StringBuilder(selectFields.get(0));
		for (int i = 1; i < selectFields.size(); i++) {
			sb.append(", ").append(selectFields.get(i));
		}

		DynamicObject latestHisEntry = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
		// rowMeta keeps its earlier value on this path, so getColumns may build nothing.
		if (latestHisEntry == null) {
			return empty;
		}

		// hisEntryId picks the snapshot to read; the latest-data overload passes null here
		// instead.
		DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, hisEntryId, setid, etStr, sb.toString(),
				filters, orderBys);

		sb.setLength(0);
		// Each column becomes "Cast(a as String) as a" and keeps its name, so the colMap and
		// propMap keys still match.
		sb.append("Cast(").append(selectFields.get(0)).append(" as String) as ").append(selectFields.get(0));
		for (int i = 1; i < selectFields.size(); i++) {
			sb.append(", ").append("Cast(").append(selectFields.get(i)).append(" as String)").append(" as ")
					.append(selectFields.get(i));
		}

		ds = ds.select(sb.toString());

		rowMeta = ds.getRowMeta();

		return ds;
	}

	/**
	 * 最新主数据查询
	 */
	protected DataSet doQuery(Long versionId, Long setid, String etStr, List<String> selectFields, QFilter[] filters) {
		selectFields = selectFields.stream().map(x -> x.replace(etStr + ".", "")).collect(Collectors.toList());
		StringBuilder sb = new StringBuilder(selectFields.get(0));
		for (int i = 1; i < selectFields.size(); i++) {
			sb.append(", ").append(selectFields.get(i));
		}

		// Same history-entry check as the snapshot overload; the only difference below is the null
		// entry id.
		DynamicObject latestHisEntry = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
		if (latestHisEntry == null) {
			return empty;
		}

		DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, setid, etStr, sb.toString(), filters,
				orderBys);

		sb.setLength(0);
		sb.append("Cast(").append(selectFields.get(0)).append(" as String) as ").append(selectFields.get(0));
		for (int i = 1; i < selectFields.size(); i++) {
			sb.append(", ").append("Cast(").append(selectFields.get(i)).append(" as String)").append(" as ")
					.append(selectFields.get(i));
		}

		ds = ds.select(sb.toString());

		rowMeta = ds.getRowMeta();

		return ds;
	}

	protected DataSet sortAndFilter(ReportQueryParam queryParam, DataSet dataSet) {
		if (queryParam.getFilter().getHeadFilters() != null && !queryParam.getFilter().getHeadFilters().isEmpty()) {
			for (QFilter qf : queryParam.getFilter().getHeadFilters()) {
				// The QFilter's text form is reused as a DataSet filter expression, so it is
				// reshaped first.
				String ft = qf.toString();
				// 去掉 null 后多余的空串
				if (ft.contains("null ''")) {
					ft = ft.replace("null ''", "null");
				}

				// One pair of outer parentheses is removed so that the column name becomes the
				// first space-separated token.
				if (ft.startsWith("(") && ft.endsWith(")")) {
					ft = ft.substring(1, ft.length() - 1);
				}

				// Turns a grid key such as "a_b" back into the dataset column "a.b".
				ft = replaceColName(ft);

				dataSet = dataSet.filter(ft);
			}
		}
		String sortInfo = queryParam.getSortInfo();

		if (sortInfo != null) {
			// Sort info also starts with the grid key, e.g. "a_b desc" becomes "a.b desc".
			sortInfo = replaceColName(sortInfo);

			dataSet = dataSet.orderBy(new String[] { sortInfo });
		}
		return dataSet;
	}

	/**
	 * Only the first space-separated token is mapped; the operator and value that follow are kept
	 * as they are. The text is returned unchanged when no map has been cached.
	 */
	private String replaceColName(String filterColName) {
		Map<String, String> colMap = getColMap();

		if (colMap == null) {
			return filterColName;
		}
		String[] split = filterColName.split(" ");

		split[0] = colMap.get(split[0]);

		return String.join(" ", split);
	}

	private Map<String, String> colMap;

	/**
	 * Loads the map that getColumns cached and keeps it for this instance; returns null until
	 * getColumns has stored it.
	 */
	private Map<String, String> getColMap() {
		if (this.colMap != null) {
			return this.colMap;
		}
		PageCache pageCache = new PageCache(this.pageCacheId);

		String str = pageCache.get(CACHE_COL_MAP);

		if (str == null) {
			return null;
		}

		this.colMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(str);
		return this.colMap;
	}

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();

		pageCacheId = (String) queryParam.getCustomParam().get("_pageCacheId");

		// dataversion and syncsettings are filter fields holding the version id and the sync
		// setting id.
		Long versionId = filter.getLong("dataversion");

		Long id = filter.getLong("syncsettings");

		// The setting's materialfield names the field that the chosen materials are matched
		// against.
		DynamicObject selectedSettings = QueryServiceHelper.queryOne("msplan_ds_settings", "id, materialfield",
				new QFilter[] { new QFilter("id", "=", id) });

		QFilter qfilter = new QFilter("id", "=", versionId);

		// A history number of 0 selects the active history entry (status A); any other value
		// selects that exact entry.
		if (!Objects.equals(filter.getLong("hisno"), 0L)) {
			qfilter.and("hisentity.id", "=", filter.getLong("hisno"));
		} else {
			qfilter.and("hisentity.activestatus", "=", "A");
		}

		try (
				DataSet hisDs = ORM.create().queryDataSet(this.getClass().getName(), "msplan_ds_version",
						"id, hisentity.id, hisentity.activestatus", qfilter.toArray())) {
			// Only the first matching row is used.
			if (hisDs.hasNext()) {
				Row row = hisDs.next();

				Long entryId = row.getLong("hisentity.id");

				// Reads the detail rows of that history entry; each ties a sync setting to an
				// entity, a saved filter and a JSON column list.
				try (DataSet syncEntries = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"),
						"select fhisfilter,fhissettings, fhisentity, fhisfilter_tag, fhiscols_tag, fhisstatus from t_msplan_dv_detail "
								+ "where fentryid = " + entryId)) {
					List<QFilter> filters = new ArrayList<>(2);

					DynamicObjectCollection selectedMaterials = filter.getDynamicObjectCollection("materials");

					String materialField = selectedSettings.getString("materialfield");

					List<String> selectedFields = new ArrayList<>();
					HashSet<String> addedCols = new HashSet<>();

					// When a material field is set and materials are chosen, that field becomes
					// the first selected field, and an in filter is built on the material ids.
					if (!StringUtils.isEmpty(materialField) && selectedMaterials != null
								&& selectedMaterials.size() > 0) {

						HashSet<Long> ids = new HashSet<>();
						for (DynamicObject m : selectedMaterials) {
							ids.add(m.getLong("id"));
						}

						QFilter materialFilter = new QFilter(materialField, "in", ids);
						filters.add(materialFilter);
						selectedFields.add(materialField);

						addedCols.add(materialField);

					}

					while (syncEntries.hasNext()) {
						row = syncEntries.next();
						// Rows for other settings are skipped; the first row for this setting
						// decides the result.
						if (!id.equals(row.getLong("fhissettings"))) {
							continue;
						}

						String etStr = row.getString("fhisentity");

						String colStr = row.getString("fhiscols_tag");

						List<String> cols = JSON.parseArray(colStr, String.class);

						MainEntityType type = MetadataServiceHelper.getDataEntityType(etStr);

						String filterContent = row.getString("fhisfilter_tag");
						// A saved filter condition is converted against the entity's metadata and
						// added alongside any material filter.
						if (StringUtils.isNotEmpty(filterContent)) {
							FilterCondition condition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
							if (condition != null) {
								filters.add(parse2QFilter(type, condition));
							}
						}

						for (String col : cols) {
							// 选择的物料字段，避免多次重复添加
							if (addedCols.contains(col)) {
								continue;
							}

							addedCols.add(col);

							String[] tags = col.split("\\.");

							Set<String> names = new LinkedHashSet<>(2);

							// Columns whose path does not resolve are dropped; only those with an
							// aliased leaf are selected and given captions.
							DynamicProperty prop = getLeafProp(type, tags, 0, names);
							if (prop == null) {
								continue;
							}

							if (!StringUtils.isEmpty(prop.getAlias())) {
								// The key drops the entity prefix, matching the names doQuery
								// gives the columns.
								propMap.put(col.replace(etStr + ".", ""), Joiner.on(".").join(names));
								selectedFields.add(col);
							}
						}

						// query reads these back for every batch; entryId is added only when a
						// history number was chosen.
						queryParam.getCustomParam().put("selectedFields", selectedFields);
						queryParam.getCustomParam().put("entity", etStr);
						queryParam.getCustomParam().put("setid", id);
						queryParam.getCustomParam().put("versionId", versionId);
						queryParam.getCustomParam().put("propMap", propMap);

						logger.warn(String.format("mmc-datasync-match-sync-hisentry, vid: %s, sid: %s, fields: %s", versionId, id, colStr));

						// Returns just ids, which the framework splits into batches for query.
						if (Objects.equals(filter.getValue("hisno"), 0L)) {
							return doIdQuery(versionId, id, etStr, filters.toArray(new QFilter[0]));
						} else {
							queryParam.getCustomParam().put("entryId", entryId);
							return doIdQuery(versionId, entryId, id, etStr, filters.toArray(new QFilter[0]));
						}
					}
					
					logger.warn(String.format("mmc-datasync-no-match-sync-entity, vid: %s, sid: %s", versionId, id));
				}
			} else {
				logger.warn(String.format("mmc-datasync-no-match-sync-hisentry, vid: %s", versionId));
			}
		}

		// Reached when there is no history entry, or no detail row for this setting.
		return super.queryBatchBy(queryParam);
	}

	/**
	 * Builds a QFilter from a saved filter condition against the entity type, giving the builder
	 * time and user services before it builds.
	 */
	public QFilter parse2QFilter(MainEntityType mainType, FilterCondition condition) {
		FilterBuilder fb = new FilterBuilder(mainType, condition);
		fb.setTimeService(new TimeService());
		fb.setUserService(new UserService());
		fb.buildFilter(false);
		return fb.getQFilter();
	}
}
