package uml.tech.bigdata.sdkredis;

import java.util.Arrays;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Stand-in for the Redis SDK: a StringRedisTemplate over a Lettuce cluster connection.
 */
public class RedisSDK {
    /**
     * @param nodes comma-separated host:port of the cluster nodes
     */
    public StringRedisTemplateExt cluster(String nodes) {
        LettuceConnectionFactory factory = new LettuceConnectionFactory(new RedisClusterConfiguration(Arrays.asList(nodes.split(","))));
        factory.afterPropertiesSet();
        return new StringRedisTemplateExt(factory);
    }
}
