/*
 * Drives RunnerHis directly. The day's HBase work rows are grouped by their 4025_4026 pair, mapped
 * through nrmv:hunan:jobtype and posted to the platform. A refused post is mailed. Stored hunanMsg
 * jobs are merged per device and type.
 */
package uml.tech.hn.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import uml.tech.hn.StandInTest;

class RunnerHisTest extends StandInTest {

    @Test
    void companyWork2ProvinceSendsOneJobPerMappedPairOfTheDay() throws Exception {
        String did = "TESTHIS01";
        clearHbase(did);
        redis.delete("nrmv:hunan:transfer");
        redis.opsForHash().put("nrmv:hunan:transfer", did, "长沙");
        redis.opsForHash().put("nrmv:hunan:jobtype", "1_2", "11");
        // This row and the next supply the expected sums: area 10.5 + 4.5 = 15.0, and time 5400 +
        // 3600 = 9000 s = 2.5 h.
        hbaseRow("farm_work#work", did + "_20201118080000", "4025", "1", "4026", "2", "4027", "2.35", "jobArea", "10.5",
                "jobTime", "5400", "4036", "20201118080000", "4037", "20201118093000", "4426", "3.2");
        // no 4426: the distance comes from the can points of the job's time
        hbaseRow("farm_work#work", did + "_20201118100000", "4025", "1", "4026", "2", "4027", "1.8", "jobArea", "4.5",
                "jobTime", "3600", "4036", "20201118100000", "4037", "20201118110000");
        // This row is keyed on the 18th but ends at 01:00 on the 19th, and the expected JobDate
        // 2020-11-19 matches that end time.
        hbaseRow("farm_work#work", did + "_20201118230000", "4025", "1", "4026", "2", "4027", "0",
                "4036", "20201118230000", "4037", "20201119010000", "4426", "0");
        hbaseRow("farm_work#work", did + "_20201118120000", "4025", "9", "4026", "9", "4037", "20201118130000");
        // This row is keyed on the 19th, outside the day, so its area 99 must not appear in the
        // sum.
        hbaseRow("farm_work#work", did + "_20201119080000", "4025", "1", "4026", "2", "jobArea", "99", "4037", "20201119090000");
        // The expected WorkDist counts only the two can points whose 2601 is 0. Moving from 113.0
        // to 113.01 east at 28.0 N is about 0.98 km, and 3.2 + 0.98 = 4.18. The point at 120.0,
        // 30.0 would add hundreds of kilometres.
        hbaseRow("farm_can#can", did + "_20201118100000", "2601", "0", "2602", "113.0", "2603", "28.0");
        hbaseRow("farm_can#can", did + "_20201118103000", "2601", "1", "2602", "120.0", "2603", "30.0");
        hbaseRow("farm_can#can", did + "_20201118104000", "2601", "0", "2602", "113.01", "2603", "28.0");

        // createBean builds and autowires a RunnerHis from the test context, and the day's method
        // is called directly.
        beans.createBean(RunnerHis.class).companyWork2Province("20201118");

        // the 9_9 pair has no job type and is skipped
        List<JSONObject> jobs = accepted(did);
        assertEquals(1, jobs.size());
        JSONObject job = jobs.get(0);
        assertEquals(11, job.getInt("JobType"));
        assertEquals(180, job.getInt("JobWidth"));
        assertEquals("2020-11-19", job.getStr("JobDate"));
        assertEquals(15.0, job.getDouble("JobArea"));
        assertEquals(15.0, job.getDouble("PlotArea"));
        assertEquals(2.5, job.getDouble("JobHour"));
        assertEquals(4.18, job.getDouble("WorkDist"));
        assertTrue(mails("作业数据发送失败").isEmpty());
    }

    @Test
    void sendWorkResetsHoursAboveFiveHundredAndMailsARefusedPayload() throws Exception {
        RunnerHis his = beans.createBean(RunnerHis.class);
        redis.opsForHash().put("nrmv:hunan:jobtype", "1_2", "11");
        // A wrong password makes the platform answer resultCode 1, so nothing is accepted and the
        // failure mail is sent.
        his.hnAccessPwd = "wrong";

        // jobTime 1836000 s is 510 h, which is above 500, so the mailed payload is expected to
        // carry JobHour 1.
        his.sendWork("TESTHIS02", "1_2", List.of(Map.of("4025", "1", "4026", "2", "4037", "20201118100000", "jobTime", "1836000", "4426", "1")));

        assertTrue(accepted("TESTHIS02").isEmpty());
        List<String> mails = mails("作业数据发送失败");
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).contains("\"resultCode\":\"1\""));
        assertTrue(mails.get(0).contains("\"VMEID\":\"TESTHIS02\""));
        assertTrue(mails.get(0).contains("\"JobHour\":1,"));
    }

    @Test
    void thirdPartData2ProvinceMergesTheJobsOfADeviceAndType() throws Exception {
        String did = "8200426070";
        clearHbase(did);
        hbaseRow("farm_work#work", did + "_20200611080000", "hunanMsg", "{\"VMEID\":\"8200426070\",\"JobType\":3,\"JobDate\":\"2020-06-11\","
                + "\"JobAreaNG\":0,\"JobHour\":1,\"WorkDist\":2,\"PlotArea\":1.5,\"TranHour\":0.5,\"MaxDeep\":20,\"MinDeep\":10}");
        hbaseRow("farm_work#work", did + "_20200611090000", "hunanMsg", "{\"VMEID\":\"8200426070\",\"JobType\":3,\"JobDate\":\"2020-06-11\","
                + "\"JobArea\":2,\"JobAreaNG\":0.5,\"JobHour\":2,\"WorkDist\":3,\"TranDist\":4,\"TranHour\":1,\"AvgDeep\":15,\"MaxDeep\":25,\"MinDeep\":8}");

        // Both rows are JobType 3 of one device, so one job is expected. Additive fields are
        // summed (JobHour 1 + 2 = 3, WorkDist 2 + 3 = 5, TranHour 0.5 + 1 = 1.5). A field present
        // on one row only keeps its value. MaxDeep takes the larger 25 and MinDeep the smaller 8.
        beans.createBean(RunnerHis.class).thirdPartData2Province("20201118");

        List<JSONObject> jobs = accepted(did);
        assertEquals(1, jobs.size());
        JSONObject job = jobs.get(0);
        assertEquals(2.0, job.getDouble("JobArea"));
        assertEquals(0.5, job.getDouble("JobAreaNG"));
        assertEquals(3.0, job.getDouble("JobHour"));
        assertEquals(5.0, job.getDouble("WorkDist"));
        assertEquals(1.5, job.getDouble("PlotArea"));
        assertEquals(4.0, job.getDouble("TranDist"));
        assertEquals(1.5, job.getDouble("TranHour"));
        assertEquals(15.0, job.getDouble("AvgDeep"));
        assertEquals(25.0, job.getDouble("MaxDeep"));
        assertEquals(8.0, job.getDouble("MinDeep"));
    }
}
