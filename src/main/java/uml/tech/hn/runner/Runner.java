/*
 * Command-line task that builds VehicleJob reports from HBase work records and posts them as JSON
 * to a provincial endpoint through Constants.sendMsg, mailing the response and payload whenever
 * the result code is not "0". run only exits the process, so companyWork2Province and
 * thirdPartData2Province are the working entry points. companyWork2Province groups each device's
 * records by their 4025/4026 pair and hands each group to sendWork, which sums area, hours and
 * distance, estimating distance from CAN positions when a record lacks it. thirdPartData2Province
 * reads prebuilt JSON jobs, merges them per device and job type, and sends one job per group.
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.jts.JtsTool;

import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;
import uml.tech.hn.entity.Result;
import uml.tech.hn.entity.VehicleJob;
import uml.tech.hn.util.Constants;

public class Runner implements CommandLineRunner {

    @Autowired
    ObjectMapper objectMapper;

    static Log log = LogFactory.get();

    @Autowired
    HbaseTool hbaseTool;

    @Autowired
    StringRedisTemplateExt stringRedisTemplateExt;

    /**
     * Recipient list for failure mails, passed unchanged to MailSdk.sendMail.
     */
    @Value("${send.mails}")
    public String sendMails;

    /**
     * This URL and the access id and password below are passed to Constants.sendMsg for every
     * report.
     */
    @Value("${hn.url.province}")
    public String hnUrl;

    @Value("${access.id.province}")
    public String hnAccessID;

    @Value("${access.pwd.province}")
    public String hnAccessPwd;

    @Value("${nj.terminal.info}")
    String njUrl;

    /**
     * Used only to measure the distance between consecutive CAN positions when a record has no
     * mileage.
     */
    JtsTool jtsTool = JtsTool.INSTANCT;

    MailSdk mailSdk = new MailSdk();

    /**
     * Parses the hunanMsg JSON stored in HBase into VehicleJob objects.
     */
    Gson gson = new Gson();

    @Override
    public void run(String... args) throws Exception {
        // Exits as soon as the runner is invoked, so neither forwarding method is called from
        // here.
        System.exit(0);
    }

    public void companyWork2Province(String... args) throws Exception {
        log.info("开始");
        // date is yyyyMMddHH for one hour ago; startTime is that day followed by 000000 and
        // endTime is that hour followed by 5959, so the default window runs from midnight to the
        // end of the previous hour.
        String date = DateTime.now().offset(DateField.HOUR_OF_DAY, -1).toString("yyyyMMddHH");
        String startTime = StrUtil.format("{}000000", date.substring(0, 8));
        String endTime = date + "5959";
        // By default the devices are the field names of the nrmv:hunan:bufa Redis hash.
        Set<Object> keys = stringRedisTemplateExt.opsForHash().keys("nrmv:hunan:bufa");
        // Two arguments replace the window with rowkey time strings, and a third replaces the
        // device set with that single device; a single argument leaves every default in place.
        if (args != null && args.length >= 2) {
            startTime = args[0];
            endTime = args[1];
            if (args.length == 3){
                keys = new HashSet<>();
                keys.add(args[2].trim());
            }
            log.info("传入参数"+args[0]+"-"+args[1]);
        }
        log.info("开始时间：{}, 结束时间:{}, 设备号:{}", startTime, endTime,keys.toString());
        for (Object didKey : keys) {
            String did = didKey.toString();
            // Rowkeys have the form did_time, so the start and stop keys scan one device's records
            // inside the window, and the filter keeps rows whose 4025 and 4026 are non-empty.
            String workSql = StrUtil.format("select * from farm_work#work where startRowKey='{}_{}' and stopRowKey='{}_{}' and 4025 !='' and 4026 !=''", did, startTime, did, endTime);
            List<Map<String, String>> works = hbaseTool.select(workSql, null);
            Map<String, List<Map<String, String>>> workGroup = new HashMap<>();
            if (CollUtil.isNotEmpty(works)) {
                log.info("work数据总数:{}", works.size());
                for (int i = 0; i < works.size(); i++) {
                    Map<String, String> map = works.get(i);
                    String workk4025 = map.get("4025");
                    String workk4026 = map.get("4026");
                    // Records that share the same 4025 and 4026 values form one group, e.g. values
                    // 3 and 1 give key "3_1", and each group becomes one report.
                    String key = StrUtil.format("{}_{}", workk4025, workk4026);
                    List<Map<String, String>> workList = null;
                    if (workGroup.containsKey(key)) {
                        workList = workGroup.get(key);
                    } else {
                        workList = new ArrayList<>();
                    }
                    workList.add(map);
                    workGroup.put(key, workList);
                }
            }
            // Each group is sent separately; a failed send only triggers a mail, but an exception
            // thrown by sendWork ends the whole run.
            workGroup.forEach((k, v) -> {
                sendWork(did, k, v);
            });
        }
        log.info("任务执行完成");
    }

    /**
     * Builds one VehicleJob from one group of records for a device and posts it. key must have the
     * "4025_4026" form built by companyWork2Province, and workList must not be empty because its
     * last record supplies the job date.
     */
    public void sendWork(String did, String key, List<Map<String, String>> workList) {
        VehicleJob work = new VehicleJob();

        work.setVMEID(did);
        // set work type
        String workk4025 = key.split("_")[0];
        String workk4026 = key.split("_")[1];
        // Maps the pair to a province job type through the nrmv:hunan:jobtype hash; a pair with no
        // mapping falls back to type 2.
        Object hnType = stringRedisTemplateExt.opsForHash().get("nrmv:hunan:jobtype", StrUtil.format("{}_{}", workk4025, workk4026));
        if (hnType != null) {
            work.setJobType(NumberUtil.parseInt(String.valueOf(hnType)));
        } else {
            work.setJobType(2);
        }
        //set jobwidth
        work.setJobWidth(0);
        // The return inside forEach ends only the current lambda call, so every record with a
        // positive 4027 overwrites the width and the last one wins. The value is scaled by 100 and
        // rounded, e.g. 2.35 becomes 235.
        workList.forEach(m -> {
            if (m.containsKey("4027")) {
                double v = NumberUtil.parseNumber(m.get("4027")).doubleValue();
                if (v > 0) {
                    work.setJobWidth(NumberUtil.round(v * 100, 0).intValue());
                    return;
                }
            }
        });
        // The job date comes from the 4037 field of the last record, parsed as yyyyMMddHHmmss and
        // reduced to yyyy-MM-dd.
        String workk4037 = workList.get(workList.size() - 1).get("4037");
        work.setJobDate(DateTime.of(workk4037, "yyyyMMddHHmmss").toString("yyyy-MM-dd"));


        //初始化数据
        work.setJobAreaNG(0.0);
        // These totals start at zero because the loop below adds each record onto the current
        // value.
        work.setJobArea(0.0);
        work.setJobHour(0.0); // 工时
        work.setWorkDist(0.0); // 作业里程
        workList.forEach(workinfo -> {
            log.info("原始数据:" + workinfo);
            //面积
            String jobArea = workinfo.get("4035");
            // Area is added only when 4035 is a parseable number; any other value is skipped
            // without notice.
            if (StrUtil.isNotBlank(jobArea) && NumberUtil.isNumber(jobArea)) {
                work.setJobArea(work.getJobArea() + NumberUtil.parseNumber(jobArea).doubleValue());
            }
            //作业时长
            String jobTime = workinfo.get("jobTime");
            // jobTime is treated as seconds and converted to hours, and the running total is
            // rounded to two decimals after each addition, e.g. 5400 adds 1.5.
            if (StrUtil.isNotBlank(jobTime)) {
                //要求是小时
                work.setJobHour(NumberUtil.round(NumberUtil.parseNumber(jobTime).doubleValue() / 60.0 / 60.0 + work.getJobHour(), 2).doubleValue());
            }
            //里程
            String jobMileage = workinfo.get("4426");
            // Mileage from 4426 is added when present; otherwise it is estimated from the CAN
            // positions recorded between the record's 4036 and 4037 times.
            if (StrUtil.isNotBlank(jobMileage)) {
                double v = NumberUtil.parseNumber(jobMileage).doubleValue();
                work.setWorkDist(NumberUtil.round(v + work.getWorkDist(), 2).doubleValue());
            } else {
                //进行预估
                String jobStartTime = workinfo.get("4036");
                String jobEndTime = workinfo.get("4037");
                // Reads only rows with 2601 = 0 and positive 2602 and 2603, which the loop below
                // uses as longitude and latitude.
                String sql = StrUtil.format("select 2602,2603 from farm_can#can where startRowKey='{}_{}' and stopRowKey='{}_{}' and 2601=0 and 2602>0 and 2603>0", did, jobStartTime, did, jobEndTime);
                log.info("sql:" + sql);
                List<Map<String, String>> select = hbaseTool.select(sql);
                double workMileage = 0.0; //作业里程
                if (CollUtil.isNotEmpty(select)) {
                    String preLon = null;
                    String preLat = null;
                    // Mileage is the sum of pointDistance over consecutive points that have both
                    // coordinates; a point missing either coordinate is skipped without breaking
                    // the chain, and a single point gives zero.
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
        // Plot area is reported as equal to the summed job area.
        work.setPlotArea(work.getJobArea());
        Map<String, List<VehicleJob>> jobMap = new HashMap<>();
        List<VehicleJob> jobList = new ArrayList<>();
        jobList.add(work);
        // The payload is a JSON object whose "VehicleJob" key holds a list with one element.
        jobMap.put("VehicleJob", jobList);
        log.info("转换结果:" + JSONUtil.toJsonStr(jobMap));
        Result result = Constants.sendMsg(hnUrl, hnAccessID, hnAccessPwd, "VehicleJob", JSONUtil.toJsonStr(jobMap));
        // Result code "0" means success; any other code mails both the result and the payload to
        // sendMails.
        if (result.getResultCode().equals("0")) {
            log.info("发送成功");
        } else {
            log.info("发送失败");
            mailSdk.sendMail(sendMails, "作业数据发送失败", JSONUtil.toJsonStr(result) + JSONUtil.toJsonStr(jobMap), false, new File[]{});
        }
    }

    /**
     * 第三方作业数据按设备和作业类型合并后转发
     *
     * @param startDate redis key 中的日期
     */
    public void thirdPartData2Province(String startDate) {
        log.info("第三方数据转发开始");
        // The hash's field names have the form did_yyyy-MM-dd, and only those names are used; the
        // field values are never read.
        String key = StrUtil.format("nrmv:hunan:thrid:workinfo:{}", startDate);
        Map<Object, Object> entries = stringRedisTemplateExt.opsForHash().entries(key);
        //同日期同类型的作业集合
        Map<String, List<VehicleJob>> workGroup = new HashMap<>();
        for (Object k : entries.keySet()) {
            // The name is split on "_": element 0 is the device id and element 1 is the date,
            // whose dashes are removed to build a full-day scan from 000000 to 235959.
            String[] did_date = String.valueOf(k).split("_");
            String did = did_date[0];
            String date = did_date[1].replace("-", "");
            String startTime = StrUtil.format("{}{}", date, "000000");
            String endTime = StrUtil.format("{}{}", date, "235959");
            // Reads the hunanMsg JSON of that device's records on that day, skipping rows where it
            // is empty.
            String farmWokSql = StrUtil.format("select hunanMsg from farm_work#work where startRowKey = '{}_{}' and stopRowKey='{}_{}' and hunanMsg != ''", did, startTime, did, endTime);
            List<Map<String, String>> select = hbaseTool.select(farmWokSql, null);
            if (CollUtil.isNotEmpty(select)) {
                for (Map<String, String> workinfo : select) {
                    String hunanMsg = workinfo.get("hunanMsg");
                    VehicleJob vehicleJob = gson.fromJson(hunanMsg, new TypeToken<VehicleJob>() {
                    }.getType());
                    if (null != vehicleJob) {
                        // Jobs are grouped by VMEID and job type, so several records of the same
                        // type on one day merge into one report.
                        String groupkey = StrUtil.format("{}_{}", vehicleJob.getVMEID(), vehicleJob.getJobType());
                        List<VehicleJob> list = workGroup.getOrDefault(groupkey, new ArrayList<VehicleJob>());
                        list.add(vehicleJob);
                        workGroup.put(groupkey, list);
                    }
                }
            }
            for (String workGroupKey: workGroup.keySet()) {
                List<VehicleJob> vehicleJobList = workGroup.get(workGroupKey);
                // The first job in each group absorbs the later ones. Area, hours, plot area and
                // work distance are summed with null counted as 0. Transfer distance and hours are
                // summed only when they are present, and average depth keeps the first non-null
                // value.
                VehicleJob vehicleJob = vehicleJobList.get(0);
                if (vehicleJobList.size()>1){
                    for (int i = 1; i <vehicleJobList.size(); i++) {
                        VehicleJob nextVehicleJob = vehicleJobList.get(i);
                        vehicleJob.setJobArea((vehicleJob.getJobArea() != null ? vehicleJob.getJobArea() : 0) + (nextVehicleJob.getJobArea() != null ? nextVehicleJob.getJobArea() : 0));
                        vehicleJob.setJobHour((vehicleJob.getJobHour() != null ? vehicleJob.getJobHour() : 0) + (nextVehicleJob.getJobHour() != null ? nextVehicleJob.getJobHour() : 0));
                        vehicleJob.setJobAreaNG((vehicleJob.getJobAreaNG() != null ? vehicleJob.getJobAreaNG() : 0) + (nextVehicleJob.getJobAreaNG() != null ? nextVehicleJob.getJobAreaNG() : 0));
                        vehicleJob.setPlotArea((vehicleJob.getPlotArea() != null ? vehicleJob.getPlotArea() : 0) + (nextVehicleJob.getPlotArea() != null ? nextVehicleJob.getPlotArea() : 0));
                        vehicleJob.setWorkDist((vehicleJob.getWorkDist() != null ? vehicleJob.getWorkDist() : 0) + (nextVehicleJob.getWorkDist() != null ? nextVehicleJob.getWorkDist() : 0));
                        if (null != nextVehicleJob.getTranDist()){
                            if (null != vehicleJob.getTranDist()){
                                vehicleJob.setTranDist(vehicleJob.getTranDist() + nextVehicleJob.getTranDist());
                            }else {
                                vehicleJob.setTranDist(nextVehicleJob.getTranDist());
                            }
                        }
                        if (null != nextVehicleJob.getTranHour()){
                            if (null != vehicleJob.getTranHour()){
                                vehicleJob.setTranHour(vehicleJob.getTranHour() + nextVehicleJob.getTranHour());
                            }else {
                                vehicleJob.setTranHour(nextVehicleJob.getTranHour());
                            }
                        }
                        if (null != nextVehicleJob.getAvgDeep() && null == vehicleJob.getAvgDeep()){
                            vehicleJob.setAvgDeep(nextVehicleJob.getAvgDeep());
                        }
                        // Max and min depth are combined when both sides are present. If the first
                        // job has none, the later job's value is taken.
                        if (null != nextVehicleJob.getMaxDeep() && null != vehicleJob.getMaxDeep()){
                            vehicleJob.setMaxDeep(vehicleJob.getMaxDeep() > nextVehicleJob.getMaxDeep() ? vehicleJob.getMaxDeep() : nextVehicleJob.getMaxDeep());
                        }else if (null != nextVehicleJob.getMaxDeep()){
                            vehicleJob.setMaxDeep(nextVehicleJob.getMaxDeep());
                        }
                        if (null != nextVehicleJob.getMinDeep() && null != vehicleJob.getMinDeep()){
                            vehicleJob.setMinDeep(vehicleJob.getMinDeep() < nextVehicleJob.getMinDeep() ? vehicleJob.getMinDeep() : nextVehicleJob.getMinDeep());
                        }else if (null != nextVehicleJob.getMinDeep()){
                            vehicleJob.setMinDeep(nextVehicleJob.getMinDeep());
                        }
                    }
                }
                // One merged job is sent per group, using the same payload shape and failure mail
                // as sendWork.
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
                    mailSdk.sendMail(sendMails, "第三方作业数据发送失败", JSONUtil.toJsonStr(result) + JSONUtil.toJsonStr(jobMap), false, new File[]{});
                }
            }
            // The groups are cleared after each Redis field, because the map lives outside the
            // loop and would otherwise send the same jobs again for the next field.
            workGroup.clear();
        }
        log.info("第三方数据转发结束");
    }
}
