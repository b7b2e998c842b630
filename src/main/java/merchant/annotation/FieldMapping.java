package merchant.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * JSON和XML字段映射注释
 * 对象的成员变量使用此注释可以做个性化字段映射
 * 如果不使用此注释就使用默认的映射，成员和XML|JSON key一一对应,如果想对对象成员单独映射此注释就可派上用场
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldMapping {
    /**
     * 设置要解析json或xml对应的name，如果不指定就使用成员变量名字为name
     * 
     * @return String
     */
    public String name() default "";

    /**
     * 设置要解析的json或xml多层路径的根路径。成员变量解析时要从根路径开哪里开始
     * 例如path={"product","data"}代表以product data为共同的跟路径，各个成员从data开始开始解析
     * 
     * @return {@link String}[]
     */
    public String[] path() default {};

    /**
     * 是否忽略这个成员的映射解析
     */
    public boolean ignored() default false;
}
