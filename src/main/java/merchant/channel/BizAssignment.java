/*
 * Holds one business assignment record: a description, a type, an id and a flag, all set once by
 * the constructor.
 */
package merchant.channel;

import java.io.Serializable;

public class BizAssignment implements Serializable {
	public BizAssignment(String desc,String biz_type,String biz_id,boolean isHelpAssign){
		this.desc=desc;
		this.biz_type=biz_type;
		this.biz_id=biz_id;
		this.is_help_assign=isHelpAssign;
	}
	public String desc;
	
	public String biz_type;
	public String biz_id;
	public boolean is_help_assign;
}
