/*
 * Forwards to the open() methods of the two table-field interceptors, so callers need not
 * reference the interceptor classes.
 */
package cn.renberio.mybatisplus.nomapper.utils;

import cn.renberio.mybatisplus.nomapper.interce.TableFieldChildrenInterceptor;
import cn.renberio.mybatisplus.nomapper.interce.TableFieldSelectInterceptor;

public class SelectUtils {


	/**
	 * 在需要字段生效的查询语句之前调用
	 */
	public static void openSelectField() {
		TableFieldSelectInterceptor.open();
	}

	/**
	 * 在需要children字段生效的查询语句之前调用
	 */
	public static void openSelectChildren() {
		TableFieldChildrenInterceptor.open();
	}
}
