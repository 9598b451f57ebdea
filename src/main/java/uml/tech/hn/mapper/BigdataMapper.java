/*
 * MyBatis mapper bound to the "bigdata" data source that records a pushed VehicleJob, keyed by
 * device id, area, date and type, in either a success table or an error table, stamping the insert
 * time with NOW().
 */
package uml.tech.hn.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Component;

import uml.tech.hn.entity.VehicleJob;

@Component
@DS(value = "bigdata")
public interface BigdataMapper {
    /**
     * REPLACE INTO deletes any existing row that clashes on a unique key before inserting, so
     * recording the same job again does not fail; the returned int is the affected row count.
     */
    @Update("replace into t_hunan_province_work_history (did, jobArea, jobDate, jobType, insertTime) value(#{vehicleJob.VMEID}, #{vehicleJob.JobArea}, #{vehicleJob.JobDate}, #{vehicleJob.JobType}, NOW())")
    public int pushSuccess(@Param("vehicleJob") VehicleJob vehicleJob);

    @Update("replace into t_hunan_province_work_history_error (did, jobArea, jobDate, jobType, insertTime) value(#{vehicleJob.VMEID}, #{vehicleJob.JobArea}, #{vehicleJob.JobDate}, #{vehicleJob.JobType}, NOW())")
    public int pushFailure(@Param("vehicleJob") VehicleJob vehicleJob);
}
