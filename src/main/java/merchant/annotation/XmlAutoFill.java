/*
 * Fills an object's declared fields from a DOM Element, following the same steps as the JSON
 * filler but also honouring FieldMapping.ignored and reading XML attributes. For each field it
 * finds the name and starting element from the annotation, prefers an attribute of that name, and
 * otherwise uses the child node. That node fills an array, a simple value through PrimitiveTypes,
 * or a nested object filled recursively. Any exception on a field is swallowed without logging and
 * the next field is tried.
 */
package merchant.annotation;

import com.wn.wnbase.util.ReaderProtocol;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * xml字段自动匹配器
 * 根据成员变量上的注释自动去xml数据里查找对应的属性值设置到成员变量上
 * 
 */
public class XmlAutoFill {
	public static void fillFromXml(Object object,Element element) {
		Class<?> clazz = object.getClass();
		Field[] fields = clazz.getDeclaredFields();
		for(Field field : fields) {
			try {
				String name = field.getName();
				Element tempElement = element;
				//判断field上面是否有自定义字段Xml解析
				FieldMapping fieldMapping = field.getAnnotation(FieldMapping.class);
				if(fieldMapping != null){
					//过滤被忽略的字段
					boolean ignored = fieldMapping.ignored();
					if(ignored) {
						continue;
					}
					String value = fieldMapping.name();
					String path[] = fieldMapping.path();
					if(value == null || value.length() <=0) {
						value = name;
					}
					name = value;
					// A missing path element resets the start to the root element and stops the
					// walk, as in the JSON filler.
					for(int i=0;i<path.length;i++) {
						String pathNode = path[i];
						Node node = ReaderProtocol.getChildNodeNS(tempElement, "", pathNode);
						if(node != null) {
							tempElement = (Element)node;
						}else{
							tempElement = element;
							break;
						}
						
					}
				}
				
				Node node = ReaderProtocol.getChildNode(tempElement, name);
				// An attribute wins over a child element of the same name, and its text is parsed
				// directly into the field.
				if(tempElement.hasAttribute(name)){
					PrimitiveTypes.setFieldFromString(object, field, tempElement.getAttribute(name));
				}else{
					if(node != null) {
						Class<?> fieldClass = field.getType();
						if (fieldClass.isArray()) {
							Class<?> classItem = fieldClass.getComponentType();
							// getElementsByTagName returns all descendants with this tag in
							// document order, not only direct children, so nested matches also
							// count toward the array length.
							NodeList list = tempElement.getElementsByTagName(name);
							int len = list.getLength();
							
							Object fieldObject = Array.newInstance(classItem, len);
							
							for(int i=0;i<len;i++){
								if (PrimitiveTypes.isSimpleType(classItem)) {
									Array.set(fieldObject, i, PrimitiveTypes.parseValue(classItem, ReaderProtocol.getElementText((Element)list.item(i))));
								}else{
									Object itemObject = classItem.newInstance();
									fillFromXml(itemObject, (Element)list.item(i));
									Array.set(fieldObject, i, itemObject);
								}
							
							}
							field.setAccessible(true);
							field.set(object, fieldObject);
						}else if(PrimitiveTypes.isSimpleType(fieldClass)){
							PrimitiveTypes.setFieldFromString(object, field, ReaderProtocol.getNodeText(node));
						}else{
							Object fieldObject = fieldClass.newInstance();
							fillFromXml(fieldObject, (Element)node);
							field.setAccessible(true);
							field.set(object, fieldObject);
						}
					}
				}
				
				
			}catch(Exception ex) {
				
			}
		}
	}
}
