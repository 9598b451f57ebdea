/*
 * Spring command-line job, active only under the "mysql" profile, that pushes farm-work summaries
 * to a provincial platform and then ends the process. For each day from start to stop it reads
 * device keys from the Redis hash "nrmv:hunan:transfer" and loads FarmWork rows through the
 * mapper. For each distinct device and end day it reads HBase work rows, groups them by the
 * 4025/4026 pair and sends one VehicleJob per group. It then forwards third-party jobs stored as
 * JSON in HBase, and drains the Redis list "nrmv:hunan:reissue" by regrouping each listed device's
 * mapper rows by end date, job type and equipment. Every send goes through Constants.sendMsg as
 * {"VehicleJob":[job]}, and a result code other than "0" is emailed to sendMails.
 */
package uml.tech.hn.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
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
import org.springframework.context.annotation.Profile;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Component;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.jts.JtsTool;

import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;
import uml.tech.hn.entity.FarmWork;
import uml.tech.hn.entity.Result;
import uml.tech.hn.entity.VehicleJob;
import uml.tech.hn.mapper.FarmWorkMapper;
import uml.tech.hn.util.Constants;

@Component
@Profile("mysql")
public class RunnerMysql implements CommandLineRunner {
    @Autowired
    ObjectMapper objectMapper;
    static Log log= LogFactory.get();
    @Autowired
    HbaseTool hbaseTool;
    @Autowired
    StringRedisTemplateExt stringRedisTemplateExt;
    /**
     * Recipient list handed to mailSdk.sendMail for failed sends and for job types with no
     * provincial mapping.
     */
    @Value("${send.mails}")
    public String sendMails;

    @Value("${hn.url.province}")
    public String hnUrl;//省平台的地址

    @Value("${access.id.province}")
    public String hnAccessID;

    @Value("${access.pwd.province}")
    public String hnAccessPwd;

    @Value("${nj.terminal.info}")
    String njUrl;//农机信息接口

    /**
     * Used only to measure the distance between consecutive CAN positions when a job row carries
     * no mileage.
     */
    JtsTool jtsTool=JtsTool.INSTANCT;
    MailSdk mailSdk=new MailSdk();
    /**
     * Turns the hunanMsg JSON stored in HBase into VehicleJob objects in thirdPartData2Province.
     */
    Gson gson=new Gson();

    @Autowired
    FarmWorkMapper farmWorkMapper;
    @Override
    public void run(String... args) throws Exception {
        DateTime startDate= DateUtil.date();
        DateTime stopDate=startDate;
        // Only an exact count of three arguments switches to a date range, and args[0] is ignored;
        // with any other count both bounds are the current moment, so the loop below runs exactly
        // once.
        if(args.length==3){
            startDate=DateUtil.parse(args[1],"yyyyMMdd");
            stopDate=DateUtil.parse(args[2],"yyyyMMdd");
        }
        // The range is inclusive: the loop advances startDate by one day each pass and stops only
        // once it passes stopDate.
        while(!startDate.after(stopDate)){
            HashOperations<String, String, String> hashOperations = stringRedisTemplateExt.opsForHash();
            // The key set is read again on every pass, so keys added to the hash between days are
            // included for later days.
            Set<String> keys = hashOperations.keys("nrmv:hunan:transfer");
            List<FarmWork> farmWorkList = farmWorkMapper.getFarmWork(keys, startDate.toString("yyyy-MM-dd"));
            log.info(JSONUtil.toJsonStr(farmWorkList));
            // A set, so many FarmWork rows for one device on one day trigger a single
            // companyWork2Province call; the day comes from each row's job end time, not from the
            // loop day.
            Set<String> didDaySet=new HashSet<>();//设备号与日期组合到一块
            farmWorkList.forEach(farmWork -> didDaySet.add(StrUtil.format("{}_{}",farmWork.getDid(),DateUtil.format(farmWork.getJobEndTime(),"yyyyMMdd"))));
            if(didDaySet.size()>0){
                //发送数据
                didDaySet.forEach(didDay->{
                    // s[0] is the device number and s[1] the yyyyMMdd end day built just above.
                    String[] s=didDay.split("_");
                    companyWork2Province(s[0],s[1]);//公司数据发送给省平台
                });
            }
            //第三方数据发送给省平台
            thirdPartData2Province(DateUtil.format(startDate,"yyyyMMdd"));
            // The reissue list is read inside the day loop, so its entries are handled on the
            // first pass and later passes see only what is still left in the list.
            Long size = stringRedisTemplateExt.opsForList().size("nrmv:hunan:reissue");
            if (size > 0) {//补传数据
                // The range 0 to -1 reads the whole list in one call.
                List<String> didList = stringRedisTemplateExt.opsForList().range("nrmv:hunan:reissue", 0, -1);
                didList.forEach(did->{
                    List<FarmWork> reIssueFarmWorkList=farmWorkMapper.getFarmWorkByDid(did);
                    Map<String,List<FarmWork>> groupEndTimeMap=new HashMap<>();
                    reIssueFarmWorkList.forEach(farmWork -> {
                        // Each key is date_jobType_jobEquipment; sendWorkMysql reads parts 1 and 2
                        // back as the job-type pair, so the order of these three parts matters.
                        String key=StrUtil.format("{}_{}_{}",DateUtil.format(farmWork.getJobEndTime(),"yyyy-MM-dd"),farmWork.getJobType(),farmWork.getJobEquipment());//日期+作业类型+配套农具
                        //按终止时间分组
                        List<FarmWork> list = groupEndTimeMap.getOrDefault(key, new ArrayList<>());
                        list.add(farmWork);
                        groupEndTimeMap.put(key,list);
                    });
                    if(CollUtil.isNotEmpty(groupEndTimeMap)){
                        groupEndTimeMap.forEach((k,v)->sendWorkMysql(did,k,v));
                    }
                    // The device is removed after its groups are handed to sendWorkMysql, whatever
                    // the send results were; failures are only mailed, so they are not retried
                    // from this list.
                    stringRedisTemplateExt.opsForList().remove("nrmv:hunan:reissue", 1, did);
                });
            }
            startDate=DateUtil.offset(startDate, DateField.DAY_OF_YEAR,1);
        }
        // Ends the JVM once every day is processed, so one launch does one pass over the range.
        System.exit(0);
    }

    public void historyDataSend(String did) {

    }
    //-------------------------------公司数据发送给省平台开始-------------------------------------------
    /**
     * 发送作业数据给到省平台
     */
    public void companyWork2Province(String did,String day) {
        //查询设备当天的4026,4025
        log.info("开始");
        // Both bounds share the device prefix, so the row-key range covers one device for the
        // whole day from 000000 to 235959.
        String startTime= StrUtil.format("{}000000",day);
        String endTime= StrUtil.format("{}235959",day);
        log.info("开始时间：{}, 结束时间:{}, 设备号:{}",startTime,endTime,did);
        // Only rows with both 4025 and 4026 non-empty come back, so every row can be put into a
        // group by that pair.
        String workSql= StrUtil.format("select * from farm_work#work where startRowKey='{}_{}' and stopRowKey='{}_{}' and 4025 !='' and 4026 !=''",did,startTime,did,endTime);
        List<Map<String, String>> works = hbaseTool.select(workSql, null);
        Map<String,List<Map<String, String>>> workGroup=new HashMap<>();
        if(CollUtil.isNotEmpty(works)){
            log.info("work数据总数:{}",works.size());
            for (int i = 0; i <works.size() ; i++) {
                Map<String, String> map = works.get(i);
                String workk4025 = map.get("4025");
                String workk4026 = map.get("4026");
                // sendWork splits this key on "_" to recover 4025 as part 0 and 4026 as part 1.
                String key= StrUtil.format("{}_{}",workk4025,workk4026);//以此区分不同
                List<Map<String, String>> workList=null;
                if(workGroup.containsKey(key)){
                    workList=workGroup.get(key);
                }else{
                    workList=new ArrayList<>();
                }
                workList.add(map);
                workGroup.put(key,workList);
            }

        }
        // One send per distinct 4025/4026 pair; when the query returns nothing, the map stays
        // empty and nothing is sent.
        workGroup.forEach((k,v)->sendWork(did,k,v));//发送给省平台
        log.info("任务执行完成");
    }

    /**
     * Builds one VehicleJob from mapper rows that share a date_jobType_jobEquipment key, maps the
     * pair to the provincial job type, sums area, hours and distance, and sends it.
     */
    public void sendWorkMysql(String did,String key,List<FarmWork> workList){
        VehicleJob work=new VehicleJob();
        work.setVMEID(did);
        String workk4025=key.split("_")[1];
        String workk4026=key.split("_")[2];
        // The provincial job type is looked up in the Redis hash "nrmv:hunan:jobtype" under
        // "type_equipment"; a missing entry sends nothing and only mails the device and pair.
        Object hnType = stringRedisTemplateExt.opsForHash().get("nrmv:hunan:jobtype",StrUtil.format("{}_{}",workk4025,workk4026));
        if(hnType!=null) {
            work.setJobType(NumberUtil.parseInt(String.valueOf(hnType)));
            // Width comes from the first row only, times 100 and rounded to a whole number, e.g.
            // 2.35 becomes 235.
            work.setJobWidth(NumberUtil.round(workList.get(0).getJobWidth()*100,0).intValue());
            work.setJobDate(key.split("_")[0]);//终止时间
            // All four totals start at zero because the loop below adds to the current value on
            // each row.
            work.setJobAreaNG(0D);
            work.setJobArea(0D);
            work.setJobHour(0D);
            work.setWorkDist(0D);
            workList.forEach(farmWork -> {
                log.info("原始数据:" + farmWork);
                work.setJobArea(work.getJobArea()+farmWork.getJobArea());//面积
                // Seconds become hours, rounded to two places at each step, e.g. rows of 5400 s
                // and 1800 s give 1.5 then 2.0.
                work.setJobHour(NumberUtil.round(farmWork.getJobTime()/60.0/60+work.getJobHour(),2).doubleValue());//原始记录是秒
                Double jobMileage = farmWork.getJobMileage();
                // A stored job mileage is used as is; only rows without one fall back to the
                // distance computed from CAN positions.
                if(null!=jobMileage){
                    work.setWorkDist(NumberUtil.round(jobMileage+work.getWorkDist(),2).doubleValue());
                }else{
                    //没有作业里程，计算can里程
                    String jobStartTime= DateUtil.format(farmWork.getJobStartTime(),"yyyyMMddHHmmss");
                    String jobEndTime= DateUtil.format(farmWork.getJobEndTime(),"yyyyMMddHHmmss");
                    //计算can经纬度里程
                    String sql=StrUtil.format("select 2602,2603 from farm_can#can where startRowKey='{}_{}' and stopRowKey='{}_{}' and 2601=0 and 2602>0 and 2603>0",did,jobStartTime,did,jobEndTime);
                    log.info("sql:"+sql);
                    List<Map<String, String>> select = hbaseTool.select(sql);
                    double workMileage=0;
                    if(CollUtil.isNotEmpty(select)){
                        String preLon=null;
                        String preLat=null;
                        // Sums the distance between consecutive usable points: for points A, B, C
                        // the result is d(A,B)+d(B,C); the first point only sets the previous one,
                        // and blank rows are skipped without resetting it.
                        for (int i = 0; i < select.size(); i++) {
                            Map<String, String> pos = select.get(i);
                            if(StrUtil.isNotBlank(pos.get("2602")) && StrUtil.isNotBlank(pos.get("2603"))){
                                if(null!=preLon && null!=preLat){
                                    double distance = jtsTool.pointDistance(Double.parseDouble(preLon), Double.parseDouble(preLat), Double.parseDouble(pos.get("2602")), Double.parseDouble(pos.get("2603")));
                                    workMileage+=distance;
                                }
                                preLon=pos.get("2602");
                                preLat=pos.get("2603");
                            }
                        }
                    }
                    work.setWorkDist(NumberUtil.round(workMileage+work.getWorkDist(),2).doubleValue());
                }
            });
            // Plot area is set equal to the summed job area.
            work.setPlotArea(work.getJobArea());//作业面积=地块面积
            //省平台发送的消息格式:{"VehicleJob":[xxx]}
            Map<String, List<VehicleJob>> jobMap = new HashMap<>();
            List<VehicleJob> jobList = new ArrayList<>();
            jobList.add(work);
            jobMap.put("VehicleJob", jobList);
            log.info("转换结果:" + JSONUtil.toJsonStr(jobMap));
            // 发送数据给到省平台
            Result result = Constants.sendMsg(hnUrl, hnAccessID, hnAccessPwd, "VehicleJob", JSONUtil.toJsonStr(jobMap));
            if (result.getResultCode().equals("0")) {
                log.info("发送成功");
            } else {
                log.info("发送失败");
                mailSdk.sendMail(sendMails, "作业数据发送失败", JSONUtil.toJsonStr(result) + JSONUtil.toJsonStr(jobMap),false,new File[]{});
            }
        }else{
            mailSdk.sendMail(sendMails, "省平台转发数据作业类型有误", StrUtil.format("{}_{}_{}",did,workk4025,workk4026),false,new File[]{});
        }

    }

    /**
     * Same flow as sendWorkMysql but fed with HBase work maps grouped by 4025_4026, with width,
     * date and totals taken from named columns.
     */
    public void sendWork(String did,String key,List<Map<String,String>> workList){
        VehicleJob work=new VehicleJob();
        work.setVMEID(did);
        String workk4025=key.split("_")[0];
        String workk4026=key.split("_")[1];
        Object hnType = stringRedisTemplateExt.opsForHash().get("nrmv:hunan:jobtype",StrUtil.format("{}_{}",workk4025,workk4026));
        if(hnType!=null){
            work.setJobType(NumberUtil.parseInt(String.valueOf(hnType)));
            work.setJobWidth(0);
            // The return inside forEach only skips to the next row, so the last row with a
            // positive 4027 sets the width, e.g. 1.8, 0, 2.0 gives 200; with none positive it
            // stays 0.
            workList.forEach(m->{
               if(m.containsKey("4027")){
                   double v = NumberUtil.parseNumber(m.get("4027")).doubleValue();
                   if(v>0){
                       work.setJobWidth(NumberUtil.round(v*100,0).intValue());
                       return;
                   }
               }
            });
            // Groups are only created with a row, so the list is never empty here; the last row's
            // 4037 end time is reformatted from yyyyMMddHHmmss to yyyy-MM-dd.
            String workk4037 = workList.get(workList.size() - 1).get("4037");
            work.setJobDate(DateTime.of(workk4037,"yyyyMMddHHmmss").toString("yyyy-MM-dd"));//终止时间
            work.setJobAreaNG(0D);
            work.setJobArea(0D);
            work.setJobHour(0D);
            work.setWorkDist(0D);
            workList.forEach(workinfo->{
                log.info("原始数据:"+workinfo);
                // Area column 4035 is added only when it is non-blank and numeric, so bad values
                // are skipped rather than failing the group.
                String jobArea = workinfo.get("4035");
                if(StrUtil.isNotBlank(jobArea) && NumberUtil.isNumber(jobArea)){
                    work.setJobArea(work.getJobArea()+NumberUtil.parseNumber(jobArea).doubleValue());//面积
                }
                // The jobTime column holds seconds and is turned into hours the same way as in
                // sendWorkMysql.
                String jobTime = workinfo.get("jobTime");
                if(StrUtil.isNotBlank(jobTime)){
                    work.setJobHour(NumberUtil.round(NumberUtil.parseNumber(jobTime).doubleValue()/60.0/60+work.getJobHour(),2).doubleValue());//原始记录是秒
                }
                // Column 4426 is the stored mileage; when it is blank, the 4036 and 4037 times of
                // the row are used as is as the CAN row-key bounds.
                String jobMileage = workinfo.get("4426");
                if(StrUtil.isNotBlank(jobMileage)){
                    double v = NumberUtil.parseNumber(jobMileage).doubleValue();
                    work.setWorkDist(NumberUtil.round(v+work.getWorkDist(),2).doubleValue());
                }else{
                    //没有作业里程，计算can里程
                    String jobStartTime=workinfo.get("4036");
                    String jobEndTime=workinfo.get("4037");
                    //计算can经纬度里程
                    String sql=StrUtil.format("select 2602,2603 from farm_can#can where startRowKey='{}_{}' and stopRowKey='{}_{}' and 2601=0 and 2602>0 and 2603>0",did,jobStartTime,did,jobEndTime);
                    log.info("sql:"+sql);
                    List<Map<String, String>> select = hbaseTool.select(sql);
                    double workMileage=0;
                    if(CollUtil.isNotEmpty(select)){
                        String preLon=null;
                        String preLat=null;
                        for (int i = 0; i < select.size(); i++) {
                            Map<String, String> pos = select.get(i);
                            if(StrUtil.isNotBlank(pos.get("2602")) && StrUtil.isNotBlank(pos.get("2603"))){
                                if(null!=preLon && null!=preLat){
                                    double distance = jtsTool.pointDistance(Double.parseDouble(preLon), Double.parseDouble(preLat), Double.parseDouble(pos.get("2602")), Double.parseDouble(pos.get("2603")));
                                    workMileage+=distance;
                                }
                                preLon=pos.get("2602");
                                preLat=pos.get("2603");
                            }
                        }
                    }
                    work.setWorkDist(NumberUtil.round(workMileage+work.getWorkDist(),2).doubleValue());
                }
            });
            work.setPlotArea(work.getJobArea());//作业面积=地块面积
            //省平台发送的消息格式:{"VehicleJob":[xxx]}
            Map<String, List<VehicleJob>> jobMap = new HashMap<>();
            List<VehicleJob> jobList = new ArrayList<>();
            jobList.add(work);
            jobMap.put("VehicleJob", jobList);
            log.info("转换结果:" + JSONUtil.toJsonStr(jobMap));
            // 发送数据给到省平台
            Result result = Constants.sendMsg(hnUrl, hnAccessID, hnAccessPwd, "VehicleJob", JSONUtil.toJsonStr(jobMap));
            if (result.getResultCode().equals("0")) {
                log.info("发送成功");
            } else {
                log.info("发送失败");
                mailSdk.sendMail(sendMails, "作业数据发送失败", JSONUtil.toJsonStr(result) + JSONUtil.toJsonStr(jobMap),false,new File[]{});
            }
        }else{
            mailSdk.sendMail(sendMails, "省平台转发数据作业类型有误", StrUtil.format("{}_{}_{}",did,workk4025,workk4026),false,new File[]{});
        }

    }
    //-------------------------------公司数据发送给省平台结束-------------------------------------------

    //-------------------------------第三方数据发送给省平台开始-------------------------------------------
    public void thirdPartData2Province(String startDate){
        log.info("第三方数据转发开始");
        String key = StrUtil.format("nrmv:hunan:thrid:workinfo:{}",startDate);
        //字段为 设备号_日期
        Map<Object, Object> entries = stringRedisTemplateExt.opsForHash().entries(key);
        Map<String, List<VehicleJob>> workGroup=new HashMap<>();
        for (Object k : entries.keySet()) {
            String[] did_date = String.valueOf(k).split("_");
            String did = did_date[0];
            // Dashes are stripped so a yyyy-MM-dd date becomes yyyyMMdd and fits the row-key
            // format.
            String date=did_date[1].replace("-","");
            String startTime =StrUtil.format("{}{}",date,"000000");
            String endTime =StrUtil.format("{}{}",date,"235959");
            // Only rows with a non-empty hunanMsg are read over that device's whole day.
            String farmWokSql = StrUtil.format("select hunanMsg from farm_work#work where startRowKey = '{}_{}' and stopRowKey='{}_{}' and hunanMsg != ''",did,startTime,did,endTime);
            List<Map<String, String>> select = hbaseTool.select(farmWokSql, null);
            if(CollUtil.isNotEmpty(select)){
                for (Map<String, String> workinfo : select) {
                    String hunanMsg = workinfo.get("hunanMsg");
                    // A parse that yields null is skipped, so it never reaches a group.
                    VehicleJob vehicleJob = gson.fromJson(hunanMsg, new TypeToken<VehicleJob>(){}.getType());
                    if(null!=vehicleJob){
                        // The group key uses the device and job type inside the message, not the
                        // device taken from the hash field.
                        String groupkey=StrUtil.format("{}_{}",vehicleJob.getVMEID(),vehicleJob.getJobType());//按设备号和作业类型分组
                        List<VehicleJob> list = workGroup.getOrDefault(groupkey, new ArrayList<>());
                        list.add(vehicleJob);
                        workGroup.put(groupkey,list);
                    }
                }

            }
            for (String workGroupKey : workGroup.keySet()) {
                List<VehicleJob> vehicleJobList = workGroup.get(workGroupKey);
                // The first job of a group is the accumulator: the others are added into it, and
                // only it is sent. A null area, hours, non-farm area or work distance counts as 0.
                VehicleJob vehicleJob = vehicleJobList.get(0);
                if(vehicleJobList.size()>1){
                    //相同作业数据累加
                    for (int i = 1; i <vehicleJobList.size() ; i++) {
                        VehicleJob nextVehicleJob = vehicleJobList.get(i);
                        //将i里面的累加到0中
                        vehicleJob.setJobArea((vehicleJob.getJobArea()!=null?vehicleJob.getJobArea():0)+(nextVehicleJob.getJobArea()!=null?nextVehicleJob.getJobArea():0));//面积
                        vehicleJob.setJobHour((vehicleJob.getJobHour()!=null?vehicleJob.getJobHour():0)+(nextVehicleJob.getJobHour()!=null?nextVehicleJob.getJobHour():0));//作业时间
                        vehicleJob.setJobAreaNG((vehicleJob.getJobAreaNG()!=null?vehicleJob.getJobAreaNG():0)+(nextVehicleJob.getJobAreaNG()!=null?nextVehicleJob.getJobAreaNG():0));//非农面积
                        vehicleJob.setPlotArea((vehicleJob.getPlotArea()!=null?vehicleJob.getPlotArea():0)+(nextVehicleJob.getPlotArea()!=null?nextVehicleJob.getPlotArea():0));//地块面积
                        vehicleJob.setWorkDist((vehicleJob.getWorkDist()!=null?vehicleJob.getWorkDist():0)+(nextVehicleJob.getWorkDist()!=null?nextVehicleJob.getWorkDist():0));//作业里程
                        if(null!=nextVehicleJob.getTranDist()){//运输里程
                            if(null!=vehicleJob.getTranDist()){
                                vehicleJob.setTranDist(vehicleJob.getTranDist()+nextVehicleJob.getTranDist());
                            }else{
                                vehicleJob.setTranDist(nextVehicleJob.getTranDist());
                            }
                        }
                        if(null!=nextVehicleJob.getTranHour()){//运输时间
                            if(null!=vehicleJob.getTranHour()){
                                vehicleJob.setTranHour(vehicleJob.getTranHour()+nextVehicleJob.getTranHour());
                            }else{
                                vehicleJob.setTranHour(nextVehicleJob.getTranHour());
                            }
                        }
                        // Average depth is not averaged: the first non-null value met is kept.
                        if(null!=nextVehicleJob.getAvgDeep() && null==vehicleJob.getAvgDeep()){//作业深度
                            vehicleJob.setAvgDeep(nextVehicleJob.getAvgDeep());
                        }
                        // Maximum and minimum depth: when the accumulator has no value yet, the later
                        // job's value is taken.
                        if(null!=nextVehicleJob.getMaxDeep()){//最大深度
                            if(null!=vehicleJob.getMaxDeep()){
                                // Keeps the larger of the two maximum depths.
                                vehicleJob.setMaxDeep(vehicleJob.getMaxDeep()>nextVehicleJob.getMaxDeep()?vehicleJob.getMaxDeep():nextVehicleJob.getMaxDeep());
                            }else{
                                vehicleJob.setMaxDeep(nextVehicleJob.getMaxDeep());
                            }
                        }
                        if(null!=nextVehicleJob.getMinDeep()){//最小深度
                            if(null!=vehicleJob.getMinDeep()){
                                // Keeps the smaller of the two minimum depths.
                                vehicleJob.setMinDeep(vehicleJob.getMinDeep()<nextVehicleJob.getMinDeep()?vehicleJob.getMinDeep():nextVehicleJob.getMinDeep());
                            }else{
                                vehicleJob.setMinDeep(nextVehicleJob.getMinDeep());
                            }
                        }

                    }
                }
                //数据发送给到省平台
                //省平台发送的消息格式:{"VehicleJob":[xxx]}
                Map<String, List<VehicleJob>> jobMap = new HashMap<>();
                List<VehicleJob> jobList=new ArrayList<>();
                jobList.add(vehicleJob);
                jobMap.put("VehicleJob",jobList);
                log.info("转换结果:"+JSONUtil.toJsonStr(jobMap));
                // Each merged group is sent on its own; a failure mails the result and payload
                // under a third-party subject.
                Result result = Constants.sendMsg(hnUrl, hnAccessID, hnAccessPwd, "VehicleJob", JSONUtil.toJsonStr(jobMap));
                if(result.getResultCode().equals("0")){
                    log.info("发送成功");
                }else{
                    log.info("发送失败");
                    mailSdk.sendMail(sendMails, "第三方作业数据发送失败", JSONUtil.toJsonStr(result) + JSONUtil.toJsonStr(jobMap),false,new File[]{});
                }
            }
            // Clearing the map after each hash field keeps groups from one device's day from being
            // merged with, or sent again for, the next field.
            workGroup.clear();//一个设备处理完清空
        }
        log.info("第三方数据转发结束");
    }

    //-------------------------------第三方数据发送给省平台结束-------------------------------------------
}
