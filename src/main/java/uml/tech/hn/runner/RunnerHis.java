/*
 * Backfills per-day job summaries from HBase and posts them to a remote endpoint, running once at
 * startup and then exiting the process. For each day, companyWork2Province takes the device ids
 * kept as field names of a Redis hash, scans each device's work rows for that day, and groups them
 * by columns 4025 and 4026. sendWork folds each group into one VehicleJob, filling distance from
 * column 4426 or from a scan of position rows, and posts it through Constants.sendMsg, mailing the
 * payload on failure. thirdPartData2Province instead merges stored JSON jobs per device and job
 * type before posting.
 */
package uml.tech.hn.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hbase.thirdparty.com.google.gson.Gson;
import org.apache.hbase.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.jts.JtsTool;

import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;
import uml.tech.hn.entity.Result;
import uml.tech.hn.entity.VehicleJob;
import uml.tech.hn.util.Constants;

/**
 * Spring runs this bean's run method once the context is up, under the default or his profile.
 */
@Component
@Profile({"default", "his"})
public class RunnerHis implements CommandLineRunner {
    @Autowired
    ObjectMapper objectMapper;
    static Log log = LogFactory.get();
    @Autowired
    HbaseTool hbaseTool;
    @Autowired
    StringRedisTemplateExt stringRedisTemplateExt;
    // Recipient string passed to mailSdk.sendMail whenever a post is rejected.
    @Value("${send.mails}")
    public String sendMails;
    // This URL and the access id and password below are passed together to every Constants.sendMsg
    // call.
    @Value("${hn.url.province}")
    public String hnUrl;
    @Value("${access.id.province}")
    public String hnAccessID;
    @Value("${access.pwd.province}")
    public String hnAccessPwd;
    @Value("${nj.terminal.info}")
    String njUrl;

    // Shared instance whose pointDistance sums the track length in sendWork.
    JtsTool jtsTool = JtsTool.INSTANCT;

    MailSdk mailSdk = new MailSdk();

    // Used by thirdPartData2Province to turn each stored JSON message into a VehicleJob.
    Gson gson = new Gson();

    // Walks the fixed day range with both ends included, processing one day per call, then
    // terminates the JVM so the application does not keep running after the backfill.
    public void run(String... args) throws Exception {
        String startDateStr = "20201118";
        String endDateStr = "20201219";
        DateTime startDate = DateTime.of(startDateStr, "yyyyMMdd");
        DateTime endDate = DateTime.of(endDateStr, "yyyyMMdd");

        while (!startDate.after(endDate)) {
            companyWork2Province(startDate.toString("yyyyMMdd"));
            // offset changes startDate itself, which is what moves the loop forward. Without it,
            // the loop would repeat the first day forever.
            startDate.offset(DateField.DAY_OF_MONTH, 1);
        }

        System.exit(0);
    }

    /**
     * 国统作业
     */
    public void companyWork2Province(String day) throws Exception {
        // Runs one day in yyyyMMdd form: for each registered device it scans that day's work rows,
        // groups them, and sends one job per group. A device with no rows produces no groups and
        // sends nothing.
        log.info("开始");
        String startTime = StrUtil.format("{}0000", day);
        String endTime = day + "235959";

        // Only the hash's field names are used, as device ids; its values are never read.
        Set<Object> keys = stringRedisTemplateExt.opsForHash().keys("nrmv:hunan:transfer");
        log.info("开始时间：{}, 结束时间:{}, 设备号:{}", startTime, endTime, keys.toString());

        for (Object key : keys) {
            String did = key.toString();
            // The row key range is the device id joined to the day's start and end times, so each
            // scan covers one device for one day. It keeps only rows where both 4025 and 4026 are
            // non-empty.
            String workSql = StrUtil.format("select * from farm_work#work where startRowKey='{}_{}' and stopRowKey='{}_{}' and 4025 !='' and 4026 !=''", did, startTime, did, endTime);

            List<Map<String, String>> works = hbaseTool.select(workSql, null);

            /*根据作业编号分组*/
            Map<String, List<Map<String, String>>> workGroup = new HashMap<>();
            if (CollUtil.isNotEmpty(works)) {
                log.info("work数据总数:{}", works.size());
                // Rows keep their select order within each group. sendWork relies on that order
                // when it takes the last row's 4037 as the job date.
                for (int i = 0; i < works.size(); i++) {
                    Map<String, String> map = works.get(i);
                    String workk4025 = map.get("4025");
                    String workk4026 = map.get("4026");
                    String key1 = StrUtil.format("{}_{}", workk4025, workk4026);
                    List<Map<String, String>> workList = null;
                    if (workGroup.containsKey(key1)) {
                        workList = workGroup.get(key1);
                    } else {
                        workList = new ArrayList<>();
                    }
                    workList.add(map);
                    workGroup.put(key1, workList);
                }
            }
            // Groups are sent one by one in HashMap order, which is unspecified, so send order can
            // vary between runs.
            workGroup.forEach((k, v) -> {
                sendWork(did, k, v);
            });
        }
        log.info("任务执行完成");
    }

    public void sendWork(String did, String key, List<Map<String, String>> workList) {

        // Builds one VehicleJob from all rows sharing a 4025_4026 key. The key is split back into
        // its two parts to look up the job type. Area and hours are summed, distance is summed per
        // row, and the result is posted as a single-element list.
        VehicleJob work = new VehicleJob();
        work.setVMEID(did);
        String workk4025 = key.split("_")[0];
        String workk4026 = key.split("_")[1];
        // If this mapping has no entry for the key, nothing is sent and the pair is only printed.
        Object hnType = stringRedisTemplateExt.opsForHash().get("nrmv:hunan:jobtype", StrUtil.format("{}_{}", workk4025, workk4026));
        if (hnType != null) {
            work.setJobType(NumberUtil.parseInt(String.valueOf(hnType)));
            work.setJobWidth(0);
            // Only the element passed to the lambda is ended by the return inside it. So the width
            // ends as the rounded 4027 value of the last row where it is positive, scaled by 100:
            // 2.35 becomes 235. It stays 0 if no row has a positive value.
            workList.forEach(m -> {
                if (m.containsKey("4027")) {
                    double v = NumberUtil.parseNumber(m.get("4027")).doubleValue();
                    if (v > 0) {
                        work.setJobWidth(NumberUtil.round(v * 100, 0).intValue());
                        return;
                    }
                }
            });

            String workk4037 = workList.get(workList.size() - 1).get("4037");
            work.setJobDate(DateTime.of(workk4037, "yyyyMMddHHmmss").toString("yyyy-MM-dd"));
            // Totals start at 0 so the per-row additions below never meet a null. The 0 in
            // jobAreaNG is sent as is.
            work.setJobAreaNG(0D);
            work.setJobArea(0D);
            work.setJobHour(0D);
            work.setWorkDist(0D);

            workList.forEach(workinfo -> {
                log.info("原始数据:" + workinfo);

                    String jobArea = workinfo.get("jobArea");
                    // Blank or non-numeric jobArea values are skipped rather than parsed.
                    if (StrUtil.isNotBlank(jobArea)&& NumberUtil.isNumber(jobArea)) {
                        work.setJobArea(work.getJobArea() + NumberUtil.parseNumber(jobArea).doubleValue());
                    }
                    String jobTime = workinfo.get("jobTime");
                    if (StrUtil.isNotBlank(jobTime)) {
                        // jobTime is divided by 3600 and added to the running total, which is
                        // rounded to two places each time: 5400 adds 1.5. If the total goes above
                        // 500 it is replaced by 1, and later rows add onto that 1.
                        Double jobHour = NumberUtil.round(NumberUtil.parseNumber(jobTime).doubleValue() / 60 / 60 + work.getJobHour(), 2).doubleValue();
                        if (jobHour > 500) {
                            jobHour = 1D;
                        }
                        work.setJobHour(jobHour);
                    }

                    String jobMileage = workinfo.get("4426");
                    // A row with column 4426 contributes that value directly. Only rows without it
                    // fall back to measuring the track.
                    if (StrUtil.isNotBlank(jobMileage)) {
                        double v = NumberUtil.parseNumber(jobMileage).doubleValue();
                        work.setWorkDist(NumberUtil.round(v + work.getWorkDist(), 2).doubleValue());
                    } else {
                        String jobStartTime = workinfo.get("4036");
                        String jobEndTime = workinfo.get("4037");
                        // Reads position rows between the work row's 4036 and 4037 times, keeping
                        // only those with 2601 equal to 0 and positive 2602 and 2603.
                        String sql = StrUtil.format("select 2602,2603 from farm_can#can where startRowKey='{}_{}' and stopRowKey='{}_{}' and 2601=0 and 2602>0 and 2603>0", did, jobStartTime, did, jobEndTime);
                        log.info("sql:" + sql);
                        List<Map<String, String>> select = hbaseTool.select(sql);
                        double workMileage = 0;
                        if (CollUtil.isNotEmpty(select)) {
                            String preLon = null;
                            String preLat = null;
                            // Adds the distance between each pair of consecutive valid points. For
                            // points A, B and C it adds d(A,B) plus d(B,C). A row with a blank
                            // coordinate is skipped without resetting the previous point.
                            for (int i = 0; i < select.size(); i++) {
                                Map<String, String> pos = select.get(i);
                                if (StrUtil.isNotBlank(pos.get("2602")) && StrUtil.isNotBlank(pos.get("2603"))) {
                                    if (preLon != null && preLat != null) {
                                        double distance = jtsTool.pointDistance(Double.parseDouble(preLon), Double.parseDouble(preLat), Double.parseDouble(pos.get("2602")), Double.parseDouble(pos.get("2603")));
                                        workMileage += distance;
                                    }
                                    preLon = pos.get("2602");
                                    preLat = pos.get("2603");
                                }
                            }
                        }
                        work.setWorkDist(NumberUtil.round(workMileage + work.getWorkDist(), 2).doubleValue());
                    }
                });
            // Plot area is reported equal to the summed job area.
            work.setPlotArea(work.getJobArea());

            // The payload has the form {"VehicleJob":[job]}, and the same string is logged, posted
            // and mailed.
            Map<String, List<VehicleJob>> jobMap = new HashMap<>();
            List<VehicleJob> jobList = new ArrayList<>();
            jobList.add(work);
            jobMap.put("VehicleJob", jobList);
            log.info("转换结果:" + JSONUtil.toJsonStr(jobMap));
            Result result = Constants.sendMsg(hnUrl, hnAccessID, hnAccessPwd, "VehicleJob", JSONUtil.toJsonStr(jobMap));
            // Only result code "0" counts as success. Any other code logs the result and mails it
            // together with the payload.
            if (result.getResultCode().equals("0")) {
                log.info("发送成功");
            } else {
                log.info("发送失败");
                log.info(JSONUtil.toJsonStr(result));
                mailSdk.sendMail(sendMails, "作业数据发送失败", JSONUtil.toJsonStr(result) + JSONUtil.toJsonStr(jobMap), false);
            }

        } else {
            System.out.println("作业类型不匹配:" + did + "----" + key);
        }
    }


    /**
     * 第三方作业
     */
    public void thirdPartData2Province(String startDate) {
        // Merges jobs stored as JSON in the hunanMsg column for a fixed set of device-and-date
        // keys. The merging is done per device and job type, and the merged job is posted. Groups
        // are built and sent separately for each key.
        log.info("第三方数据转发开始");
        // Keys have the form deviceId_yyyy-MM-dd. The values are never read.
        Map<Object, Object> entries = new HashMap<>();
        entries.put("8200426070_2020-06-11", "0");
        entries.put("8200420060_2020-06-21", "0");
        entries.put("8200420060_2020-07-01", "0");
        entries.put("8200426073_2020-07-02", "0");

        /*根据设备和作业时间查找对应作业数据，按照同设备同作业类型进行合并*/
        Map<String, List<VehicleJob>> workGroup = new HashMap<>();

        for (Object k : entries.keySet()) {
            String[] did_date = String.valueOf(k).split("_");
            String did = did_date[0];
            // The dashes are removed so the date matches the yyyyMMdd prefix of the row keys built
            // below.
            String date = did_date[1].replace("-", "");
            String startTime = StrUtil.format("{}{}", date, "000000");
            String endTime = StrUtil.format("{}{}", date, "235959");
            String farmWokSql = StrUtil.format("select hunanMsg from farm_work#work where startRowKey = '{}_{}' and stopRowKey='{}_{}' and hunanMsg != ''", did, startTime, did, endTime);
            List<Map<String, String>> select = hbaseTool.select(farmWokSql, null);
            if (CollUtil.isNotEmpty(select)) {
                for (Map<String, String> workinfo : select) {
                    String hunanMsg = workinfo.get("hunanMsg");
                    VehicleJob vehicleJob = gson.fromJson(hunanMsg, new TypeToken<VehicleJob>() {
                    }.getType());
                    // Rows whose message parses to null are skipped.
                    if (null != vehicleJob) {
                        // Jobs are grouped by VMEID and job type from the parsed message, not by
                        // the device id in the entry key.
                        String groupkey = StrUtil.format("{}_{}", vehicleJob.getVMEID(), vehicleJob.getJobType());
                        List<VehicleJob> list = workGroup.getOrDefault(groupkey, new ArrayList<>());
                        list.add(vehicleJob);
                        workGroup.put(groupkey, list);
                    }
                }
            }

            for (String workGroupKey : workGroup.keySet()) {
                List<VehicleJob> vehicleJobList = workGroup.get(workGroupKey);
                // The remaining jobs are folded into the first one in place. A null jobArea,
                // jobHour, jobAreaNG or workDist counts as 0.
                VehicleJob vehicleJob = vehicleJobList.get(0);
                if (vehicleJobList.size() > 1) {
                    for (int i = 1; i < vehicleJobList.size(); i++) {
                        VehicleJob nextVehicleJob = vehicleJobList.get(i);
                        vehicleJob.setJobArea((vehicleJob.getJobArea() != null ? vehicleJob.getJobArea() : 0) + (nextVehicleJob.getJobArea() != null ? nextVehicleJob.getJobArea() : 0));
                        vehicleJob.setJobHour((vehicleJob.getJobHour() != null ? vehicleJob.getJobHour() : 0) + (nextVehicleJob.getJobHour() != null ? nextVehicleJob.getJobHour() : 0));
                        vehicleJob.setJobAreaNG((vehicleJob.getJobAreaNG() != null ? vehicleJob.getJobAreaNG() : 0) + (nextVehicleJob.getJobAreaNG() != null ? nextVehicleJob.getJobAreaNG() : 0));
                        vehicleJob.setPlotArea((vehicleJob.getPlotArea() != null ? vehicleJob.getPlotArea() : 0) + (nextVehicleJob.getPlotArea() != null ? nextVehicleJob.getPlotArea() : 0));
                        vehicleJob.setWorkDist((vehicleJob.getWorkDist() != null ? vehicleJob.getWorkDist() : 0) + (nextVehicleJob.getWorkDist() != null ? nextVehicleJob.getWorkDist() : 0));

                        // Transport distance and hours are summed when present. A null on the
                        // later job leaves the total unchanged.
                        if (null != nextVehicleJob.getTranDist()) {
                            if (null != vehicleJob.getTranDist()) {
                                vehicleJob.setTranDist(vehicleJob.getTranDist() + nextVehicleJob.getTranDist());
                            } else {
                                vehicleJob.setTranDist(nextVehicleJob.getTranDist());
                            }
                        }
                        if (null != nextVehicleJob.getTranHour()) {
                            if (null != vehicleJob.getTranHour()) {
                                vehicleJob.setTranHour(vehicleJob.getTranHour() + nextVehicleJob.getTranHour());
                            } else {
                                vehicleJob.setTranHour(nextVehicleJob.getTranHour());
                            }
                        }
                        // The first non-null average depth is kept as it is; it is not averaged
                        // with later jobs.
                        if (null != nextVehicleJob.getAvgDeep() && null == vehicleJob.getAvgDeep()) {
                            vehicleJob.setAvgDeep(nextVehicleJob.getAvgDeep());
                        }
                        // The depth extremes are combined when both jobs have a value. When only
                        // the later job has one, that value is taken.
                        if (null != nextVehicleJob.getMaxDeep() && null != vehicleJob.getMaxDeep()) {
                            vehicleJob.setMaxDeep(vehicleJob.getMaxDeep() > nextVehicleJob.getMaxDeep() ? vehicleJob.getMaxDeep() : nextVehicleJob.getMaxDeep());
                        } else if (null != nextVehicleJob.getMaxDeep()) {
                            vehicleJob.setMaxDeep(nextVehicleJob.getMaxDeep());
                        }
                        if (null != nextVehicleJob.getMinDeep() && null != vehicleJob.getMinDeep()) {
                            vehicleJob.setMinDeep(vehicleJob.getMinDeep() < nextVehicleJob.getMinDeep() ? vehicleJob.getMinDeep() : nextVehicleJob.getMinDeep());
                        } else if (null != nextVehicleJob.getMinDeep()) {
                            vehicleJob.setMinDeep(nextVehicleJob.getMinDeep());
                        }
                    }
                }

                // Each group sends only its merged first job, in the same {"VehicleJob":[job]}
                // form as sendWork.
                Map<String, List<VehicleJob>> jobMap = new HashMap<>();
                List<VehicleJob> jobList = new ArrayList<>();
                jobList.add(vehicleJob);
                jobMap.put("VehicleJob", jobList);
                log.info("转换结果:" + JSONUtil.toJsonStr(jobMap));
                Result result = Constants.sendMsg(hnUrl, hnAccessID, hnAccessPwd, "VehicleJob", JSONUtil.toJsonStr(jobMap));
                if (result.getResultCode().equals("0")) {
                    log.info("发送成功");
                } else {
                    log.info("发送失败");
                    mailSdk.sendMail(sendMails, "第三方作业数据发送失败", JSONUtil.toJsonStr(result) + JSONUtil.toJsonStr(jobMap), false);
                }
            }
            // Clearing here stops one key's groups from being sent and merged again while the next
            // key is processed.
            workGroup.clear();
        }
        log.info("第三方数据转发结束");
    }
}
