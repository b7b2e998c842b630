/*
 * Defines which types the auto-fill code treats as leaf values and turns text into them.
 * isSimpleType decides whether a field or element is parsed directly or created and filled
 * recursively. setFieldFromString writes parsed text straight into a field, while parseValue
 * returns the boxed value so it can be stored in an array.
 */
package merchant.annotation;

import java.lang.reflect.Field;

public class PrimitiveTypes {
	/**
	 * Covers the six numeric primitives, boolean, their wrapper classes, and String; char and
	 * Character are not included.
	 */
	public static boolean isSimpleType(Class<?> clazz)
	{
		return clazz == Integer.class ||
			clazz == Integer.TYPE ||
			clazz == Long.class ||
			clazz == Long.TYPE ||
			clazz == Byte.class ||
			clazz == Byte.TYPE ||
			clazz == Short.class ||
			clazz == Short.TYPE ||
			clazz == Float.class ||
			clazz == Float.TYPE ||
			clazz == Double.class ||
			clazz == Double.TYPE ||
			clazz == Boolean.class ||
			clazz == Boolean.TYPE ||
			clazz == String.class;
	}

	/**
	 * Parse errors propagate to the caller, for example NumberFormatException for "abc" in an int
	 * field, and a type outside the simple set leaves the field untouched. Boolean parsing gives
	 * true only for "true" in any letter case, so "1" becomes false.
	 */
	public static void setFieldFromString(Object object, Field field, String value) throws IllegalAccessException {
		Class<?> cls = field.getType();

		field.setAccessible(true); // Make private members accessible

		if (cls == Integer.class || cls == Integer.TYPE) {
			field.set(object, Integer.parseInt(value));
		} else if (cls == Long.class || cls == Long.TYPE) {
			field.set(object, Long.parseLong(value));
		} else if (cls == Byte.class || cls == Byte.TYPE) {
			field.set(object, Byte.parseByte(value));
		} else if (cls == Short.class || cls == Short.TYPE) {
			field.set(object, Short.parseShort(value));
		} else if (cls == Float.class || cls == Float.TYPE) {
			field.set(object, Float.parseFloat(value));
		} else if (cls == Double.class || cls == Double.TYPE) {
			field.set(object, Double.parseDouble(value));
		} else if (cls == Boolean.class || cls == Boolean.TYPE) {
			field.set(object, Boolean.parseBoolean(value));
		} else if (cls == String.class) {
			field.set(object, value);
		}
	}
	/**
	 * Unlike setFieldFromString, a type outside the simple set throws IllegalArgumentException
	 * here instead of being ignored.
	 */
	public static Object parseValue(Class<?> clazz, String value) {
		Object o = value;

		if (clazz == Integer.class || clazz == Integer.TYPE) {
			int val = Integer.parseInt(value);
			o = new Integer(val);
		} else if (clazz == Long.class || clazz == Long.TYPE) {
			long val = Long.parseLong(value);
			o = new Long(val);
		} else if (clazz == Byte.class || clazz == Byte.TYPE) {
			byte val = Byte.parseByte(value);
			o = new Byte(val);
		} else if (clazz == Short.class || clazz == Short.TYPE) {
			short val = Short.parseShort(value);
			o = new Short(val);
		} else if (clazz == Float.class || clazz == Float.TYPE) {
			float val = Float.parseFloat(value);
			o = new Float(val);
		} else if (clazz == Double.class || clazz == Double.TYPE) {
			double val = Double.parseDouble(value);
			o = new Double(val);
		} else if (clazz == Boolean.class || clazz == Boolean.TYPE) {
			boolean val = Boolean.parseBoolean(value);
			o = new Boolean(val);
		} else if (clazz == String.class) {
			// strings are returned unchanged
		} else {
			throw new IllegalArgumentException(clazz.getName()+ " is not a primitive type.");
		}
		return o;
	}
}
