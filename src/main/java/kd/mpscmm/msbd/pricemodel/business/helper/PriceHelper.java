/*
 * Rewrites quoted literals in a filter string to suit the entity's property types, leaving all
 * other text as it is.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * 价格公共方法
 */
public class PriceHelper {

	/**
	 * Captures a word-character name, a comparison operator and a single-quoted value that holds
	 * no quote.
	 */
	private static final Pattern COMPARE = Pattern.compile("(\\w+)\\s*(=|<>|!=|>=|<=|>|<)\\s*'([^']*)'");

	/**
	 * 按实体属性类型调整过滤条件中的值：数值属性去掉引号，布尔属性的'1'/'0'/'true'/'false'转为true/false
	 */
	public static String dataTypeAdapte(String filter, MainEntityType type) {
		Matcher matcher = COMPARE.matcher(filter);
		StringBuilder adapted = new StringBuilder();
		// Example: "qty >= '5'" on a numeric property becomes "qty >= 5", and "enable = 'TRUE'" on
		// a Boolean property becomes "enable = true". Unknown properties and values like '1e5'
		// stay as written.
		while (matcher.find()) {
			String value = matcher.group(3);
			String replacement = matcher.group();
			IDataEntityProperty property = type.findProperty(matcher.group(1));
			Class<?> propertyType = property == null ? null : property.getPropertyType();
			if (propertyType != null && Number.class.isAssignableFrom(propertyType) && value.matches("-?\\d+(\\.\\d+)?")) {
				replacement = matcher.group(1) + " " + matcher.group(2) + " " + value;
			} else if (propertyType == Boolean.class && value.matches("(?i)1|0|true|false")) {
				replacement = matcher.group(1) + " " + matcher.group(2) + " "
						+ ("1".equals(value) || "true".equalsIgnoreCase(value));
			}
			// quoteReplacement stops a $ or backslash inside the value from being read as a group
			// reference.
			matcher.appendReplacement(adapted, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(adapted);
		return adapted.toString();
	}
}
