/*
 * Builds the two shared clients as Spring beans: an HbaseTool from hbase.url and a Redis cluster
 * template from redis.nodes, which are comma-separated host:port pairs.
 */
package uml.tech.hn.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Configuration
public class ToolConfig {
    @Bean
    public HbaseTool hbaseTool(@Value("${hbase.url}") String url) {
        return new HbaseTool(url);
    }

    @Bean
    public StringRedisTemplateExt stringRedisTemplateExt(@Value("${redis.nodes}") String nodes) {
        // cluster() has already initialised the template's connection factory, so the bean is
        // ready to use.
        return new RedisSDK().cluster(nodes);
    }
}
