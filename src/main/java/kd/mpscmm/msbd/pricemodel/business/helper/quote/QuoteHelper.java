/*
 * Reads one organization's quote configuration for a bill and turns bill rows into the dataset
 * that quoting runs over. fetchQuoteSchemeFromST builds the shared QuoteStrategeColl: enabled
 * strategies in number order, each with its schemes and parsed range conditions.
 * getQuoteCommonConst checks that the result fields land on one entry or on the header, and
 * returns the PriceEntityKeyInfo. getHeaderAndEntryKeysWithFlag combines both into an ordered
 * field list, which the two dataset builders use as columns. Configuration reads go through load,
 * which renames table columns to lower-case property names.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

/**
 * 取价：取价策略、取价方案的读取与取价数据集的构造
 */
public class QuoteHelper {

	/**
	 * 取价组织在该单据上启用的取价策略（按编码），各策略的取价方案分录（entryentity，按序号，含 quotescheme）
	 * 与取价范围条件；没有取价范围条件的策略取全部行。
	 */
	public static QuoteStrategeColl fetchQuoteSchemeFromST(Long orgID, String entityType,
			Map<String, Object> customerParam) {
		QuoteStrategeColl coll = new QuoteStrategeColl();
		MainEntityType billType = EntityMetadataCache.getDataEntityType(entityType);
		// Strategies are sorted by FNUMBER, and coll keeps that order, so getSchemes and the field
		// list built from it follow it too.
		for (DynamicObject stratege : load("SELECT * FROM T_PLAT_QUOTESTRATEGY WHERE FORGID = ? AND FHEADQUOTEBILL = ? "
				+ "AND FENABLE = '1' ORDER BY FNUMBER", orgID, entityType)) {
			// FSEQ decides which scheme a strategy tries first; the physical row order does not
			// matter.
			List<DynamicObject> entries = load("SELECT * FROM T_PLAT_QUOTESTENTRY WHERE FID = ? ORDER BY FSEQ",
					stratege.getPkValue());
			for (DynamicObject entry : entries) {
				// Each entry gets its own freshly loaded scheme object, so a scheme used by two
				// entries is loaded twice and appears twice in getSchemes.
				DynamicObject scheme = load("SELECT * FROM T_PLAT_QUOTESCHEME WHERE FID = ?", entry.get("quoteschemeid"))
						.get(0);
				// Only match rows with quote pattern 'A' become entryentity; other rows take no
				// part in matching or in the field list.
				scheme.set("entryentity", load("SELECT * FROM T_PLAT_QUOTESCHEMEENTRY WHERE FID = ? "
						+ "AND FQUOTEPATTERN = 'A' ORDER BY FSEQ", scheme.getPkValue()));
				// resultentry lists the bill fields the price is written to; getQuoteCommonConst
				// reads their quotesignr.
				scheme.set("resultentry", load("SELECT * FROM T_PLAT_QUOTESCHEMEENTRY_R WHERE FID = ? ORDER BY FSEQ",
						scheme.getPkValue()));
				entry.set("quotescheme", scheme);
			}
			stratege.set("entryentity", entries);
			List<QuoteConditonInfo> conditions = new ArrayList<>();
			for (DynamicObject conEntry : load("SELECT * FROM T_PLAT_QUOTECONENTRY WHERE FID = ? ORDER BY FSEQ",
					stratege.getPkValue())) {
				// The tag is parsed directly into a FilterCondition; a null result means no
				// restriction, both for the field names and in buildFilter.
				FilterCondition condition = SerializationUtils.fromJsonString(conEntry.getString("qsprecondition_tag"),
						FilterCondition.class);
				// The field names are kept so the dataset also reads the columns the condition
				// needs; for example, billentry.qty adds qty as an entry field.
				List<String> fieldNames = condition == null ? new ArrayList<>() : condition.getFilterRow().stream()
						.map(SimpleFilterRow::getFieldName).collect(Collectors.toList());
				// The filter's quoted values are then adapted to the bill's field types by
				// PriceHelper.dataTypeAdapte; for example, qty >= '5' becomes qty >= 5.
				conditions.add(new QuoteConditonInfo(
						PriceHelper.dataTypeAdapte(buildFilter(billType, condition), billType), fieldNames));
			}
			// A strategy without range rows still gets one always-true condition, so every
			// strategy has at least one condition in the mapping.
			if (conditions.isEmpty()) {
				conditions.add(new QuoteConditonInfo("1=1", new ArrayList<>()));
			}
			coll.getQuoteStrateges().add(stratege);
			coll.getMapping().put(stratege.getPkValue(), conditions);
		}
		return coll;
	}

	/**
	 * 取价结果字段所在的分录：单头与分录同时取价、多分录取价时报错
	 */
	public static PriceEntityKeyInfo getQuoteCommonConst(String entityType, QuoteStrategeColl coll) {
		// The LinkedHashSet collapses repeats, so several results on billentry count once.
		Set<String> entryNames = new LinkedHashSet<>();
		for (DynamicObject scheme : getSchemes(coll)) {
			for (DynamicObject result : getEntries(scheme, "resultentry")) {
				String field = result.getString("quotesignr");
				// The entry is everything before the last dot, and "" for a header field:
				// billentry.price gives billentry, and price gives "".
				entryNames.add(field.contains(".") ? field.substring(0, field.lastIndexOf('.')) : "");
			}
		}
		// Example: the results price and billentry.price give {"", "billentry"}, whose size is 2,
		// so the call fails. With no result rows the set stays empty and "" is used.
		if (entryNames.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("取价失败：不支持单头和分录同时取价以及多分录同时取价。", "QuoteHelper_7",
					"scmc-plat-business", new Object[0]));
		}
		return new PriceEntityKeyInfo(entryNames.isEmpty() ? "" : entryNames.iterator().next());
	}

	/**
	 * 取价读取的全部字段（简单名称），分录字段为true，单头字段为false
	 */
	public static Map<String, Boolean> getHeaderAndEntryKeysWithFlag(QuoteStrategeColl coll,
			PriceEntityKeyInfo qccInfo) {
		Map<String, Boolean> keys = new LinkedHashMap<>();
		// The id fields of PriceEntityKeyInfo come first, and only entryid is flagged as an entry
		// field.
		for (String idField : qccInfo.getLEFTIDFIELDS()) {
			keys.put(idField, "entryid".equals(idField));
		}
		List<String> properties = new ArrayList<>();
		for (DynamicObject scheme : getSchemes(coll)) {
			for (DynamicObject entry : getEntries(scheme, "entryentity")) {
				properties.add(entry.getString("quotesign"));
			}
		}
		// Condition fields are appended after all match fields, so they come last in the column
		// order.
		coll.getMapping().values().forEach(conditions -> conditions.forEach(c -> properties.addAll(c.getFieldNames())));
		for (String property : properties) {
			// putIfAbsent keys by plain name, so the first occurrence decides the flag:
			// billentry.material followed by material stays material=true.
			keys.putIfAbsent(getPlainName(property), property.contains("."));
		}
		return keys;
	}

	/**
	 * 由调用方传入的单据行构造取价数据集，字段类型取自值
	 */
	public static DataSet buildQuoteDataSetByMap(List<Map<String, Object>> rows, String entityType,
			QuoteStrategeColl coll, PriceEntityKeyInfo qccInfo) {
		// The columns take the key map's insertion order, and each row map is read by these plain
		// names, so a missing key gives null.
		String[] fields = getHeaderAndEntryKeysWithFlag(coll, qccInfo).keySet().toArray(new String[0]);
		DataType[] types = new DataType[fields.length];
		List<Object[]> data = new ArrayList<>(rows.size());
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				values[i] = row.get(fields[i]);
				// A column's type is fixed by its first non-null value across all rows; later rows
				// holding another type do not change it.
				if (types[i] == null && values[i] != null) {
					types[i] = getDataType(values[i]);
				}
			}
			data.add(values);
		}
		for (int i = 0; i < types.length; i++) {
			// A column that is null in every row defaults to StringType, and so does every column
			// when rows is empty.
			types[i] = types[i] == null ? DataType.StringType : types[i];
		}
		return Algo.create("QuoteHelper").createDataSet(data, RowMetaFactory.createRowMeta(fields, types));
	}

	/**
	 * 按单据ID从单据表读取取价数据集
	 */
	public static DataSet buildQuoteDataSetByIDs(Long[] billIDs, String entityType, QuoteStrategeColl coll,
			PriceEntityKeyInfo qccInfo) {
		// Plain names are used as column names of the bill's table alias, so that table needs a
		// column for each key.
		String fields = String.join(", ", getHeaderAndEntryKeysWithFlag(coll, qccInfo).keySet());
		String ids = Arrays.stream(billIDs).map(String::valueOf).collect(Collectors.joining(", "));
		// DISTINCT collapses rows whose selected values are all identical.
		return DB.queryDataSet("QuoteHelper", DBRoute.of("scm"), "SELECT DISTINCT " + fields + " FROM "
				+ EntityMetadataCache.getDataEntityType(entityType).getAlias() + " WHERE id IN (" + ids + ")");
	}

	/**
	 * 条件的过滤表达式，空条件取全部行
	 */
	public static String buildFilter(MainEntityType type, FilterCondition condition) {
		if (condition == null) {
			return "1=1";
		}
		FilterBuilder builder = new FilterBuilder(type, condition);
		builder.buildFilter(false);
		String filter = builder.getFilterString();
		// An empty filter string is also replaced, so callers always get an expression they can
		// place in a WHERE clause.
		return filter.isEmpty() ? "1=1" : filter;
	}

	/**
	 * 属性的简单名称：billentry.price 为 price
	 */
	public static String getPlainName(String property) {
		// Without a dot, lastIndexOf gives -1 and the whole name is returned; with several dots
		// only the last part is kept, so a.b.c gives c.
		return property.substring(property.lastIndexOf('.') + 1);
	}

	/**
	 * Returns the list that fetchQuoteSchemeFromST stored under the name, cast without a check.
	 */
	@SuppressWarnings("unchecked")
	public static List<DynamicObject> getEntries(DynamicObject obj, String entryName) {
		return (List<DynamicObject>) obj.get(entryName);
	}

	/**
	 * Flattens strategies into their schemes in strategy order, then entry order, keeping
	 * duplicates.
	 */
	private static List<DynamicObject> getSchemes(QuoteStrategeColl coll) {
		List<DynamicObject> schemes = new ArrayList<>();
		for (DynamicObject stratege : coll.getQuoteStrateges()) {
			for (DynamicObject entry : getEntries(stratege, "entryentity")) {
				schemes.add((DynamicObject) entry.get("quotescheme"));
			}
		}
		return schemes;
	}

	/**
	 * Integer kinds map to LongType, and Double, BigDecimal and other Numbers map to
	 * BigDecimalType, so a qty of 1.0 gives a decimal column.
	 */
	private static DataType getDataType(Object value) {
		if (value instanceof Boolean) {
			return DataType.BooleanType;
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short) {
			return DataType.LongType;
		}
		return value instanceof Number ? DataType.BigDecimalType : DataType.StringType;
	}

	/**
	 * 读取表中的行，列名去掉前缀F并小写作为属性名（FID 为 id）
	 */
	private static List<DynamicObject> load(String sql, Object... params) {
		return DB.query(DBRoute.of("scm"), sql, params, resultSet -> {
			ResultSetMetaData meta = resultSet.getMetaData();
			List<DynamicObject> rows = new ArrayList<>();
			while (resultSet.next()) {
				DynamicObject row = new DynamicObject();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// The first character of each label is dropped and the rest lower-cased; for
					// example, FQSPRECONDITION_TAG becomes qsprecondition_tag.
					row.set(meta.getColumnLabel(i).substring(1).toLowerCase(), resultSet.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		});
	}
}
