/*
 * Holds shared name constants and two HTTP helpers for outbound calls. sendMsg fills the url
 * template's placeholders with jobType, accessID and accessPwd, in that order. It then posts the
 * JSON body with a ten-second timeout and parses the reply into a Result with Gson. getVehicleInfo
 * posts a device id as the TerminalNos form field and returns the raw response body.
 */
package uml.tech.hn.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import org.apache.hbase.thirdparty.com.google.gson.Gson;
import org.apache.hbase.thirdparty.com.google.gson.reflect.TypeToken;

import uml.tech.hn.entity.Result;

public class Constants {
    private static final String NRMV_HUNAN_REISSUE = "nrmv:hunan:reissue";
    private static Gson gson = new Gson();
    public static final String VMEINFO = "RegVME";
    public static final String VEHICLE_POS = "VehiclePos";
    public static final String VEHICLE_JOB = "VehicleJob";
    public static final String VEHICLE_TRACE = "VehicleTrace";
    public static final String JOB_IMG = "JobImg";
    /**
     * canMissColumns repeats every code in reqColumns except 2602, 2603 and 3014.
     */
    public static final String reqColumns = "2602,2603,3014,3013,2204,3012,4031,4025,4026,4027,4193";
    public static final String canMissColumns = "3013,2204,3012,4031,4025,4026,4027,4193";

    public static Result sendMsg(String url, String accessID, String accessPwd, String jobType, String json) {
        HttpResponse response = HttpRequest.post(StrUtil.format(url, jobType, accessID, accessPwd))
                .timeout(10000)
                .body(json).execute();
        String body = response.body();
        Result result = gson.fromJson(body, new TypeToken<Result>() {
        }.getType());
        response.close();
        return result;
    }

    public static String getVehicleInfo(String did, String url) {
        return HttpRequest.post(url)
                .form("TerminalNos", did).execute().body();
    }
}
