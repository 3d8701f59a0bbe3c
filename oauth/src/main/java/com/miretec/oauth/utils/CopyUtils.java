/*
 * Copies bean properties by reflection, reading each property that has both a getter and a setter
 * from source and writing it into target.
 */
package com.miretec.oauth.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public abstract class CopyUtils {

    /**
     * 将source中非null的属性复制到target，返回target
     */
    public static <T> T copyProps(T source, T target) {
        try {
            // Properties come from the runtime class of source; the class property inherited from
            // Object has no setter, so the check below skips it.
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors()) {
                Method readMethod = descriptor.getReadMethod();
                Method writeMethod = descriptor.getWriteMethod();
                if (null == readMethod || null == writeMethod) {
                    continue;
                }
                Object value = readMethod.invoke(source);
                // A null value is skipped and target keeps its own; for example, source name null
                // and phone 111 leaves target's name and sets its phone to 111.
                if (null != value) {
                    writeMethod.invoke(target, value);
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("属性复制失败：" + e.getMessage(), e);
        }
        return target;
    }
}
