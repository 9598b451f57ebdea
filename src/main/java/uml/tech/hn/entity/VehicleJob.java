package uml.tech.hn.entity;

import lombok.Data;

/**
 * One job as the provincial platform takes it. The fields carry the platform's names, which the
 * JSON payload, the stored hunanMsg and BigdataMapper read as they are.
 */
@Data
public class VehicleJob {
    private String VMEID;
    private Integer JobType;
    private Integer JobWidth;
    private String JobDate;
    private Double JobArea;
    private Double JobAreaNG;
    private Double JobHour;
    private Double WorkDist;
    private Double PlotArea;
    private Double TranDist;
    private Double TranHour;
    private Double AvgDeep;
    private Double MaxDeep;
    private Double MinDeep;
}
