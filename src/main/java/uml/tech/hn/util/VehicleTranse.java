/*
 * Standalone program that connects to the Redis cluster named by redis.nodes in
 * application.properties. It writes two hard-coded device ids into one of the transfer hashes
 * whose field names RunnerWorkCheck reads, mapping both ids to the same fixed value. putAll
 * overwrites these two fields and leaves the other fields untouched.
 */
package uml.tech.hn.util;

import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class VehicleTranse {
    public static void main(String[] args) {
        RedisSDK redisSDK=new RedisSDK();
        StringRedisTemplateExt stringRedisTemplateExt=redisSDK.cluster(new Props("application.properties").getStr("redis.nodes"));
        List<String> didlist = new ArrayList<>();
        didlist.add("NJHYNBZAU0000186");
        didlist.add("NJHYNBZAU0000202");
        Map<String, String> map = new HashMap<>();
        didlist.forEach(did -> {
            map.put(did, "攸县");
        });
        stringRedisTemplateExt.opsForHash().putAll("nrmv:hunanhuida:transfer",map);
    }
}
