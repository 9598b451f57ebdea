/*
 * Calls Runner's two methods directly. One posts one device's work rows within a row-key window.
 * The other merges the stored hunanMsg jobs listed in a day's Redis hash.
 */
package uml.tech.hn.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.json.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import uml.tech.hn.StandInTest;

class RunnerTest extends StandInTest {

    @Test
    void companyWork2ProvinceReadsTheGivenWindowOfOneDeviceAndFallsBackToType2() throws Exception {
        String did = "TESTRUNNER01";
        clearHbase(did);
        // Without a 7_7 entry, the expected JobType is 2, the fallback for an unmapped pair.
        redis.opsForHash().delete("nrmv:hunan:jobtype", "7_7");
        hbaseRow("farm_work#work", did + "_20201118080000", "4025", "7", "4026", "7", "4035", "2.5", "jobTime", "3600",
                "4037", "20201118090000", "4426", "1.25");
        // This row is keyed at 15:00, past the 12:00 stop key, so its area 9 must not be sent.
        hbaseRow("farm_work#work", did + "_20201118150000", "4025", "7", "4026", "7", "4035", "9", "4037", "20201118160000", "4426", "1");

        // The spaces around the device id are expected to be trimmed away.
        beans.createBean(Runner.class).companyWork2Province("20201118000000", "20201118120000", " " + did + " ");

        List<JSONObject> jobs = accepted(did);
        assertEquals(1, jobs.size());
        assertEquals(2, jobs.get(0).getInt("JobType"));
        // The expected values come from 4035 for the area 2.5, from jobTime 3600 s for 1 h, and
        // from 4426 for the distance 1.25.
        assertEquals(2.5, jobs.get(0).getDouble("JobArea"));
        assertEquals(1.0, jobs.get(0).getDouble("JobHour"));
        assertEquals(1.25, jobs.get(0).getDouble("WorkDist"));
    }

    @Test
    void thirdPartData2ProvinceMergesTheJobsOfTheDaysHash() {
        String did = "TESTRUNNER02";
        clearHbase(did);
        redis.delete("nrmv:hunan:thrid:workinfo:20200702");
        redis.opsForHash().put("nrmv:hunan:thrid:workinfo:20200702", did + "_2020-07-02", "0");
        hbaseRow("farm_work#work", did + "_20200702080000", "hunanMsg", "{\"VMEID\":\"" + did + "\",\"JobType\":3,\"JobDate\":\"2020-07-02\","
                + "\"JobAreaNG\":0,\"JobHour\":1,\"WorkDist\":2,\"PlotArea\":1,\"TranHour\":1,\"MaxDeep\":20}");
        hbaseRow("farm_work#work", did + "_20200702090000", "hunanMsg", "{\"VMEID\":\"" + did + "\",\"JobType\":3,\"JobDate\":\"2020-07-02\","
                + "\"JobArea\":2,\"JobAreaNG\":1,\"JobHour\":0.5,\"WorkDist\":1,\"PlotArea\":2,\"TranHour\":2,\"AvgDeep\":12,\"MaxDeep\":30}");

        // The two type 3 rows are merged: JobAreaNG 0 + 1, PlotArea 1 + 2, TranHour 1 + 2, and
        // MaxDeep takes the larger 30. JobArea and AvgDeep come from the second row alone.
        beans.createBean(Runner.class).thirdPartData2Province("20200702");

        List<JSONObject> jobs = accepted(did);
        assertEquals(1, jobs.size());
        JSONObject job = jobs.get(0);
        assertEquals(2.0, job.getDouble("JobArea"));
        assertEquals(1.0, job.getDouble("JobAreaNG"));
        assertEquals(3.0, job.getDouble("PlotArea"));
        assertEquals(3.0, job.getDouble("TranHour"));
        assertEquals(12.0, job.getDouble("AvgDeep"));
        assertEquals(30.0, job.getDouble("MaxDeep"));
    }
}
