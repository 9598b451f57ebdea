package hbase.org.apache.hbase.thirdparty.com.google.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stand-in for the TypeToken that HBase shades: an anonymous subclass captures its type argument.
 */
public class TypeToken<T> {
    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
