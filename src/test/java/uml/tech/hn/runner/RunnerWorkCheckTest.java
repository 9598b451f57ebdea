/*
 * Checks that RunnerWorkCheck.check compares a device's farm.farm_work area with the sum of its
 * HBase jobArea values, and that a mail is expected only for a mismatch.
 */
package uml.tech.hn.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import uml.tech.hn.StandInTest;

class RunnerWorkCheckTest extends StandInTest {

    @Test
    void checkMailsAMismatchOfFarmWorkAndHbaseAreasOnly() throws Exception {
        for (String did : List.of("TESTCHECK01", "TESTCHECK02")) {
            clearHbase(did);
            db.update("delete from farm.farm_work where did = ?", did);
            db.update("insert into farm.farm_work (did, jobArea, jobEndTime) values (?, 0.3, '2020-11-18 10:00:00')", did);
            hbaseRow("farm_work#work", did + "_20201118080000", "jobArea", "0.1");
        }
        // TESTCHECK01 sums to 0.1 + 0.2 = 0.3 and matches, and the row with an empty jobArea is
        // returned but must add nothing. TESTCHECK02 sums to 0.1 + 0.25 = 0.35, against 0.3.
        hbaseRow("farm_work#work", "TESTCHECK01_20201118090000", "jobArea", "0.2");
        hbaseRow("farm_work#work", "TESTCHECK01_20201118100000", "jobArea", "");
        hbaseRow("farm_work#work", "TESTCHECK02_20201118090000", "jobArea", "0.25");
        RunnerWorkCheck check = beans.createBean(RunnerWorkCheck.class);

        check.check("TESTCHECK01");
        check.check("TESTCHECK02");

        // Both calls together are expected to yield one mail, naming only the mismatched device
        // with both of its areas.
        assertEquals(List.of("{\"TESTCHECK02\":\"farm_work:0.3_hbase:0.35\"}"), mails("数据校验"));
    }
}
