package uml.tech.hn.entity;

import java.util.Date;

import lombok.Data;

/**
 * A row of farm_work. jobTime is in seconds.
 */
@Data
public class FarmWork {
    private String did;
    private String jobType;
    private String jobEquipment;
    private Double jobWidth;
    private Double jobArea;
    private Long jobTime;
    private Double jobMileage;
    private Date jobStartTime;
    private Date jobEndTime;
}
