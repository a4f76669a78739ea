/*
 * Swaps the parent RequestParams field fileParams for a LinkedHashMap by reflection, so file
 * parameters keep their insertion order.
 */
package com.valdavio.littleant.base;

import com.lidroid.xutils.http.RequestParams;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

/**
 * 描述:保证请求参数能按顺序传递
 */
public class OrderRequestParams extends RequestParams {
	public OrderRequestParams() {
		changeOrderParams();
	}

	/**
	 * Runs from the constructor before any parameter is added; only the direct superclass is
	 * searched, and if fileParams is absent nothing changes.
	 */
	public void changeOrderParams() {
		// 获取父类的Class对象
		Class clazz = getClass().getSuperclass();
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals("fileParams")) {
				f.setAccessible(true);
				try {
					f.set(this, new LinkedHashMap<>());
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
}
