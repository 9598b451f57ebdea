/*
 * MyBatis mapper on the "farm" data source that reads job rows from farm_work by device id and
 * day, totals one device's job area, and lists the distinct device ids belonging to a group name
 * in farm_business_info.
 */
package uml.tech.hn.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Component;

import uml.tech.hn.entity.FarmWork;

@Component
@DS(value = "farm")
public interface FarmWorkMapper {
    /**
     * The foreach expands dids into an IN list, e.g. a set of two ids becomes in (?,?). day is
     * matched as a prefix of insertTime through concat(day,'%'), so passing a day string selects
     * every row inserted on that day.
     */
    @Select({
            "<script>",
            "select * from farm_work where insertTime like concat(#{day},'%') and did in ",
            "<foreach collection=\"dids\" item=\"item\" open=\"(\" separator=\",\" close=\")\">",
            "#{item}",
            "</foreach>",
            "</script>"
    })
    public List<FarmWork> getFarmWork(@Param("dids") Set<String> dids, String day);


    @Select({
            "<script>",
            "select * from farm_work where did = #{did}",
            "</script>"
    })
    public List<FarmWork> getFarmWorkByDid(@Param("did") String did);


    /**
     * Sums jobArea and rounds it to two decimals, counting only jobs that ended after the fixed
     * cutoff; SQL SUM gives NULL when no row matches, which is why the result is a boxed Double.
     */
    @Select("select Round(sum(jobArea),2) from farm_work where did = #{did} and jobEndTime > '2020-01-01 00:00:00'")
    public Double getJobArea(@Param("did") String did);

    @Select("select DISTINCT did from farm_business_info where group_name = #{groupName}")
    public List<String> getDidsByGroupName(@Param("groupName") String groupName);


    /**
     * Same query as getDidsByGroupName, but it keeps only device ids that start with "S".
     */
    @Select("select DISTINCT did from farm_business_info where did like 'S%' and group_name = #{groupName} ")
    public List<String> getDidsByGroupNamePaide(@Param("groupName") String groupName);
}
