/*
 * Runs RunnerMysql's two day methods in the test JVM and its whole mysql-profile start in a child
 * JVM. Every path posts to the platform started by StandInTest, whose accepted list the asserts
 * read.
 */
package uml.tech.hn.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.hutool.json.JSONObject;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uml.tech.hn.Application;
import uml.tech.hn.StandInTest;

class RunnerMysqlTest extends StandInTest {

    @Test
    void companyWork2ProvinceSendsThe4035AreaAndMailsAnUnmappedType() throws Exception {
        String did = "TESTMYSQL01";
        clearHbase(did);
        redis.opsForHash().put("nrmv:hunan:jobtype", "1_2", "11");
        // Both 4035 (6.5) and jobArea (1) are set, and the expected JobArea 6.5 shows that 4035
        // wins. jobTime 1800 s gives JobHour 0.5, and 4426 gives WorkDist 2.5.
        hbaseRow("farm_work#work", did + "_20201118080000", "4025", "1", "4026", "2", "4027", "2", "4035", "6.5", "jobArea", "1",
                "jobTime", "1800", "4037", "20201118090000", "4426", "2.5");
        // The 9_9 pair has no jobtype entry, so a mail with the text did_9_9 is expected instead
        // of a job.
        hbaseRow("farm_work#work", did + "_20201118100000", "4025", "9", "4026", "9", "4037", "20201118110000", "4426", "1");

        beans.createBean(RunnerMysql.class).companyWork2Province(did, "20201118");

        List<JSONObject> jobs = accepted(did);
        assertEquals(1, jobs.size());
        assertEquals(6.5, jobs.get(0).getDouble("JobArea"));
        assertEquals(0.5, jobs.get(0).getDouble("JobHour"));
        assertEquals(2.5, jobs.get(0).getDouble("WorkDist"));
        assertEquals(List.of(did + "_9_9"), mails("省平台转发数据作业类型有误"));
    }

    @Test
    void thirdPartData2ProvinceMergesTheJobsOfTheDaysHash() {
        String did = "TESTMYSQL02";
        clearHbase(did);
        redis.delete("nrmv:hunan:thrid:workinfo:20200701");
        // The field joins device and date with an underscore, and the run is expected to find this
        // device's rows through it.
        redis.opsForHash().put("nrmv:hunan:thrid:workinfo:20200701", did + "_2020-07-01", "0");
        hbaseRow("farm_work#work", did + "_20200701080000", "hunanMsg", "{\"VMEID\":\"" + did + "\",\"JobType\":3,\"JobDate\":\"2020-07-01\","
                + "\"TranDist\":1,\"MinDeep\":10}");
        hbaseRow("farm_work#work", did + "_20200701090000", "hunanMsg", "{\"VMEID\":\"" + did + "\",\"JobType\":3,\"JobDate\":\"2020-07-01\","
                + "\"JobArea\":2,\"JobAreaNG\":1,\"JobHour\":0.5,\"WorkDist\":1,\"PlotArea\":2,\"TranDist\":2,\"AvgDeep\":12,\"MaxDeep\":30,\"MinDeep\":8}");
        // JobType 4 makes a second job. The type 3 rows merge to TranDist 1 + 2 = 3 and MinDeep 8,
        // the smaller value.
        hbaseRow("farm_work#work", did + "_20200701100000", "hunanMsg", "{\"VMEID\":\"" + did + "\",\"JobType\":4,\"JobDate\":\"2020-07-01\","
                + "\"JobArea\":7,\"JobAreaNG\":0,\"JobHour\":1,\"WorkDist\":1}");

        beans.createBean(RunnerMysql.class).thirdPartData2Province("20200701");

        List<JSONObject> jobs = accepted(did);
        assertEquals(2, jobs.size());
        JSONObject job = jobs.stream().filter(j -> j.getInt("JobType") == 3).findFirst().get();
        assertEquals(2.0, job.getDouble("JobArea"));
        assertEquals(0.5, job.getDouble("JobHour"));
        assertEquals(2.0, job.getDouble("PlotArea"));
        assertEquals(3.0, job.getDouble("TranDist"));
        assertEquals(12.0, job.getDouble("AvgDeep"));
        assertEquals(30.0, job.getDouble("MaxDeep"));
        assertEquals(8.0, job.getDouble("MinDeep"));
    }

    @Test
    void theMysqlStartResendsTheReissueListThroughSendWorkMysql() throws Exception {
        String did = "TESTMYSQL03";
        // Old rows are removed, so the expected sums come only from the two rows inserted next.
        db.update("delete from farm.farm_work where did = ?", did);
        clearHbase(did);
        // Expected sums: area 3 + 2 = 5 and time 5400 + 1800 = 7200 s = 2 h. The second row has no
        // jobMileage, and WorkDist 2.48 is 1.5 plus the roughly 0.98 km between the two can points
        // below.
        db.update("insert into farm.farm_work (did, jobType, jobEquipment, jobWidth, jobArea, jobTime, jobMileage, jobStartTime, jobEndTime) values "
                + "(?, '1', '2', 2.5, 3, 5400, 1.5, '2020-11-18 08:00:00', '2020-11-18 09:30:00'),"
                + "(?, '1', '2', 1.2, 2, 1800, null, '2020-11-18 10:00:00', '2020-11-18 10:30:00')", did, did);
        hbaseRow("farm_can#can", did + "_20201118100000", "2601", "0", "2602", "113.0", "2603", "28.0");
        hbaseRow("farm_can#can", did + "_20201118101000", "2601", "0", "2602", "113.01", "2603", "28.0");
        redis.opsForHash().put("nrmv:hunan:jobtype", "1_2", "11");
        redis.opsForHash().put("nrmv:hunan:transfer", "TESTHIS01", "长沙");
        // Removing the device first keeps a single copy of it in the reissue list, and the run is
        // expected to take it out.
        redis.opsForList().remove("nrmv:hunan:reissue", 0, did);
        redis.opsForList().rightPush("nrmv:hunan:reissue", did);

        // A separate JVM on the same classpath runs Application itself under the mysql profile.
        // The platform URL is passed as a system property because the @SpringBootTest properties
        // reach only this JVM's context.
        Process start = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dhn.url.province=http://127.0.0.1:" + PLATFORM_PORT + "/{}?accessID={}&accessPwd={}",
                "-cp", System.getProperty("java.class.path"), Application.class.getName(),
                "--spring.profiles.active=mysql", "20201225", "20201225")
                .redirectOutput(new File("target/mysql-start.log")).redirectErrorStream(true).start();
        // The child gets up to 120 s to end, and then a zero exit code is required.
        assertEquals(true, start.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, start.exitValue());

        // The child posts to the platform running in this JVM, so its accepted jobs appear here.
        List<JSONObject> jobs = accepted(did);
        assertEquals(1, jobs.size());
        JSONObject job = jobs.get(0);
        assertEquals(11, job.getInt("JobType"));
        assertEquals(250, job.getInt("JobWidth"));
        assertEquals("2020-11-18", job.getStr("JobDate"));
        assertEquals(5.0, job.getDouble("JobArea"));
        assertEquals(2.0, job.getDouble("JobHour"));
        assertEquals(2.48, job.getDouble("WorkDist"));
        assertFalse(redis.opsForList().range("nrmv:hunan:reissue", 0, -1).contains(did));
    }
}
