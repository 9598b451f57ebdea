/*
 * Cross-checks each device's total job area between the relational store and HBase when the
 * application runs under the check profile. run gathers device ids from two sources: the field
 * names of four Redis transfer hashes and four group lookups through FarmWorkMapper. It merges
 * them into one set, so each id is checked once. check then sums the jobArea column over that
 * device's HBase work rows, rounds the sum to two decimals and compares it with the mapper's
 * total. Any mismatch is mailed as JSON to the configured recipients.
 */
package uml.tech.hn.runner;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Component;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;
import uml.tech.hn.mapper.FarmWorkMapper;

@Component
@Profile("check")
public class RunnerWorkCheck implements CommandLineRunner {
    Log log = LogFactory.get();
    @Autowired
    HbaseTool hbaseTool;
    @Autowired
    StringRedisTemplateExt stringRedisTemplateExt;
    @Autowired
    FarmWorkMapper farmWorkMapper;
    /**
     * Built here rather than injected; within this class it is used only to mail mismatch reports.
     */
    MailSdk mailSdk = new MailSdk();
    /**
     * Spring resolves this placeholder at startup and fails if send.mails is not configured.
     */
    @Value("${send.mails}")
    public String sendMails;

    @Override
    public void run(String... args) throws Exception {
        HashOperations<String, String, String> stringObjectObjectHashOperations = stringRedisTemplateExt.opsForHash();

        Set<String> provincekeys = stringObjectObjectHashOperations.keys("nrmv:hunan:transfer");
        Set<String> paidekeys = stringObjectObjectHashOperations.keys("nrmv:hunanpaide:transfer");
        Set<String> xiangshukeys = stringObjectObjectHashOperations.keys("nrmv:hunanxiangshu:transfer");
        Set<String> huidakeys = stringObjectObjectHashOperations.keys("nrmv:hunanhuida:transfer");

        // The key set of the first hash collects every other id, so a device listed in several
        // hashes or groups is checked only once.
        provincekeys.addAll(paidekeys);
        provincekeys.addAll(xiangshukeys);
        provincekeys.addAll(huidakeys);

        List<String> jiangsuList = farmWorkMapper.getDidsByGroupName("江苏北斗卫星应用产业研究院有限公司");
        log.info("江苏北斗卫星应用产业研究院有限公司:{}", jiangsuList.size());

        List<String> xiangshuList = farmWorkMapper.getDidsByGroupName("湖南湘数大数据科技有限公司");
        log.info("湖南湘数大数据科技有限公司:{}", xiangshuList.size());

        List<String> huidaList = farmWorkMapper.getDidsByGroupName("黑龙江惠达科技发展有限公司");
        log.info("黑龙江惠达科技发展有限公司:{}", huidaList.size());

        List<String> paiduList = farmWorkMapper.getDidsByGroupNamePaide("北京农业智能装备技术研究中心");
        log.info("北京农业智能装备技术研究中心:{}", paiduList.size());

        provincekeys.addAll(jiangsuList);
        provincekeys.addAll(xiangshuList);
        provincekeys.addAll(huidaList);
        provincekeys.addAll(paiduList);

        provincekeys.forEach(did -> {
            check(did);
        });
    }

    public void check(String did) {
        Map<String, String> errors = new HashMap<>();
        // A null total becomes 0.0, so a device with no rows on either side compares 0.0 with 0.0
        // and is not reported.
        Double njJobAreaSum = farmWorkMapper.getJobArea(did);
        if (njJobAreaSum == null) {
            njJobAreaSum = 0.0;
        }
        // Scans row keys from did_ plus a fixed start timestamp up to did_ plus the time one day
        // from now in yyyyMMddHHmmss, so rows stamped up to tomorrow are covered.
        List<Map<String, String>> works = hbaseTool.select(StrUtil.format("select jobArea from farm_work#work where startRowKey='{}_{}' and stopRowKey='{}_{}'", did, "20200101000000", did, DateTime.now().offset(DateField.DAY_OF_MONTH, 1).toString("yyyyMMddHHmmss")));
        Double hbaseJobAreaSum = 0.0;
        for (int i = 0; i < works.size(); i++) {
            // A row without a numeric jobArea adds nothing to the sum.
            Double jobArea;
            try {
                jobArea = Double.parseDouble(works.get(i).get("jobArea"));
            } catch (NullPointerException | NumberFormatException e) {
                continue;
            }
            hbaseJobAreaSum += jobArea;
        }
        // compare the database total against the HBase total rounded to two decimals
        BigDecimal bg = new BigDecimal(hbaseJobAreaSum);
        double hbaseJobAreaRounded = bg.setScale(2, RoundingMode.HALF_UP).doubleValue();
        // Only the HBase side is rounded, and both operands compare as primitive doubles. For
        // example, rows 1.234 and 2.345 sum to 3.579 and round to 3.58, which matches a database
        // total of 3.58 but not one of 3.579.
        if (njJobAreaSum != hbaseJobAreaRounded) {
            log.info("jobArea error:{}_{}_{}", did, njJobAreaSum, hbaseJobAreaSum);
            errors.put(did, StrUtil.format("farm_work:{}_hbase:{}", njJobAreaSum, hbaseJobAreaSum));
        }
        // errors holds at most this one device, so each mismatching device sends its own mail.
        if (errors.size() > 0) {
            mailSdk.sendMail(sendMails, "数据校验", JSONUtil.toJsonStr(errors), true, new File[0]);
        }
    }
}
