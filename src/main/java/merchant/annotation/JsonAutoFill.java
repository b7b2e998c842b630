/*
 * Fills an existing object's declared fields from a JSONObject by reflection, recursing into
 * nested objects and arrays. fillFromJson works out each field's key and starting object from its
 * FieldMapping. It then branches on the field type: arrays, simple types written through
 * assignJsonValue and setFieldValue, or other classes that are created and filled recursively.
 * Nested and element classes must be instantiable through Class.newInstance. A failure on one
 * field is logged and the loop moves on, so a partly filled object is a normal result.
 */
package merchant.annotation;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wn.wnbase.application.WNBaseLogger;

/**
 * JSON字段自动匹配器
 * 根据成员变量上的注释自动去json数据里查找对应的属性值设置到成员变量上
 * 
 */
public class JsonAutoFill {
    /**
     * Only fields declared on the object's own class are visited, not inherited ones; a key absent
     * from the resolved JSON object leaves the field at its current value.
     */
    public static void fillFromJson(Object object, JSONObject json) {
        Class<?> clazz = object.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            try {
                String name = field.getName();
                JSONObject tempJsonObject = json;
                FieldMapping fieldMapping = field.getAnnotation(FieldMapping.class);
                //当有自定义字段注释时
                if (fieldMapping != null) {
                    String value = fieldMapping.name();
                    String path[] = fieldMapping.path();
                    // An empty name falls back to the field name, so an annotation that only sets
                    // path keeps the default key.
                    if (value == null || value.length() <= 0) {
                        value = name;
                    }
                    name = value;
                    // Each path node descends one level; if any node is missing the walk stops and
                    // the key is read from the root object instead. With path {"product","data"}
                    // and only "product" present, the field is looked up at the top level, not
                    // inside product.
                    for(int i=0;i<path.length;i++) {
                        String pathNode = path[i];
                        if(tempJsonObject.has(pathNode)){
                            tempJsonObject =  tempJsonObject.getJSONObject(pathNode);
                        }else{
                            tempJsonObject = json;
                            break;
                        }
                    }
                }

                if (tempJsonObject.has(name)) {
                    Class<?> fieldClass = field.getType();
                    if (fieldClass.isArray()) {
                        try {
                            Class<?> classItem = fieldClass.getComponentType();
                            JSONArray array = tempJsonObject.getJSONArray(name);
                            int len = array.length();
                            Object fieldObject = Array.newInstance(classItem, len);
                            for (int i = 0; i < len; i++) {
                                if (PrimitiveTypes.isSimpleType(classItem)) {
                                    // Simple elements pass through their string form, so a JSON
                                    // number 3 becomes "3" and is parsed back into the element
                                    // type.
                                    Array.set(fieldObject, i, PrimitiveTypes.parseValue(classItem, array.getString(i)));
                                } else {
                                    Object itemObject = classItem.newInstance();
                                    fillFromJson(itemObject, array.getJSONObject(i));
                                    Array.set(fieldObject, i, itemObject);
                                }
                            }
                            // The field is assigned only after every element converted; one
                            // failing element skips the whole array.
                            field.setAccessible(true);
                            field.set(object, fieldObject);
                        } catch (Exception e) {
                            WNBaseLogger.debug("JSONAutoFill", "Auto fill field error " + name + " " + e.getMessage());
                        }
                    } else if (PrimitiveTypes.isSimpleType(fieldClass)) {
                        try {
                            assignJsonValue(tempJsonObject,field,name,object);
                        } catch (Exception e) {
                            WNBaseLogger.debug("JSONAutoFill", "Auto fill field error " + name + " " + e.getMessage());
                        }
                    } else {
                        try {
                            // Any other class is built fresh and filled from the nested JSON
                            // object, replacing whatever instance the field held.
                            Object fieldObject = fieldClass.newInstance();
                            fillFromJson(fieldObject, tempJsonObject.getJSONObject(name));
                            field.setAccessible(true);
                            field.set(object, fieldObject);
                        } catch (Exception e) {
                            WNBaseLogger.debug("JSONAutoFill", "Auto fill field error " + name + " " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                WNBaseLogger.debug("JSONAutoFill", "Auto fill error " + e.getMessage());
            }
        }
    }

    /**
     * Reads the key with the JSONObject getter that matches the field type. Only boolean, String,
     * long, int and double and their wrappers match a branch; a float, short or byte field matches
     * none and keeps its value. A value that cannot be converted makes the getter throw
     * JSONException, which the caller logs.
     */
    private static void assignJsonValue(JSONObject json,Field field,String jsonKey,Object object) throws JSONException {
        Class<?> fieldClass = field.getType();
        if (fieldClass == boolean.class || fieldClass == Boolean.class) {
            setFieldValue(object, field, json.getBoolean(jsonKey));
        } else if (fieldClass == String.class) {
            setFieldValue(object, field, json.getString(jsonKey));
        } else if (fieldClass == long.class || fieldClass == Long.class) {
            setFieldValue(object, field, json.getLong(jsonKey));
        } else if (fieldClass == int.class || fieldClass == Integer.class) {
            setFieldValue(object, field, json.getInt(jsonKey));
        } else if (fieldClass == double.class || fieldClass == Double.class) {
            setFieldValue(object, field, json.getDouble(jsonKey));
        }
    }

    /**
     * setAccessible lets private fields be written; Field.set unboxes the wrapper when the field
     * is primitive.
     */
    private static void setFieldValue(Object object,Field field,Object value) {
        try{
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            WNBaseLogger.debug("JSONAutoFill", "Auto setValue error " + e.getMessage());
        }
    }

}
