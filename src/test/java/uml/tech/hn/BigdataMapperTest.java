/*
 * Checks that BigdataMapper keeps one row per job in each of its two bigdata tables: pushSuccess
 * writes the history table, pushFailure writes the error table, and a repeated push replaces the
 * row.
 */
package uml.tech.hn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import uml.tech.hn.entity.VehicleJob;
import uml.tech.hn.mapper.BigdataMapper;

class BigdataMapperTest extends StandInTest {
    @Autowired
    BigdataMapper bigdataMapper;

    @Test
    void aResendOverwritesTheEarlierRowOfItsTable() {
        // Both tables are emptied for the device first, so the one-row asserts still hold on
        // reruns against the shared database.
        db.update("delete from bigdata.t_hunan_province_work_history where did = 'TESTBIG01'");
        db.update("delete from bigdata.t_hunan_province_work_history_error where did = 'TESTBIG01'");
        VehicleJob job = new VehicleJob();
        job.setVMEID("TESTBIG01");
        job.setJobType(11);
        job.setJobDate("2020-11-18");
        job.setJobArea(1.5);

        bigdataMapper.pushSuccess(job);
        job.setJobArea(2.5);
        bigdataMapper.pushSuccess(job);
        bigdataMapper.pushFailure(job);

        // Two pushSuccess calls are expected to leave a single row holding the later area 2.5.
        assertEquals(List.of(2.5), db.queryForList("select jobArea from bigdata.t_hunan_province_work_history where did = 'TESTBIG01'", Double.class));
        assertEquals(List.of(2.5), db.queryForList("select jobArea from bigdata.t_hunan_province_work_history_error where did = 'TESTBIG01'", Double.class));
    }
}
