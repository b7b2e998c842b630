package merchant.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class TypeReference<T> {

    public static final Type STRING_LIST_TYPE = new TypeReference<List<String>>(){}.getType();

    private final Type type;

    /**
     * Needs an anonymous subclass with a concrete argument, as on the field above, or the cast
     * fails.
     */
    protected TypeReference() {
        // 获取 Type 信息
        //ParameterizedType 主要用于数据类型的信息获取
        //getGenericSuperclass  返回表示此 Class 所表示的实体（类、接口、基本类型或 void）的直接超类的 Type。 然后将其转换。
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
