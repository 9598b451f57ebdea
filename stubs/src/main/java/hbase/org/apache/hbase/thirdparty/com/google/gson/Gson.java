package hbase.org.apache.hbase.thirdparty.com.google.gson;

import java.lang.reflect.Type;

/**
 * Stand-in for the Gson that HBase shades, handed on to com.google.gson.
 */
public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
