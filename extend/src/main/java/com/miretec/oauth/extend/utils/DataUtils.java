/*
 * Flattens a bean's readable properties into a name-to-text map via Spring's property descriptors
 * and each value's String.valueOf.
 */
package com.miretec.oauth.extend.utils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;

public abstract class DataUtils {

    public static Map<String, String> bean2Map(Object bean) {
        if (null == bean) {
            // A null bean yields null rather than an empty map, so callers must check.
            return null;
        }
        Map<String, String> params = new HashMap<>();
        PropertyDescriptor[] propertyDescriptors = BeanUtils.getPropertyDescriptors(bean.getClass());
        for (PropertyDescriptor pd : propertyDescriptors) {
            Method readMethod = pd.getReadMethod();
            // write-only properties have no getter to read from
            if (null == readMethod) {
                continue;
            }
            try {
                Object object = readMethod.invoke(bean);
                // Properties whose getter returns null are omitted rather than stored as null or
                // "null".
                if (null != object) {
                    params.put(pd.getName(), String.valueOf(object));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failing getter only prints its stack trace; that property is skipped and the
                // remaining ones are still read.
                e.printStackTrace();
            }
        }
        return params;
    }
}
