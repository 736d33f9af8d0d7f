/*
 * Lets a module API call itself on a tenant over HTTP. invokeApi builds the URL from the tenant
 * and the concrete class name, posts the request as JSON, and turns the JSON answer into a
 * CustomApiResult.
 */
package kd.epm.epbs.business.model.openapi;

import java.io.IOException;
import java.net.URLEncoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.HttpUtils;
import kd.epm.epbs.common.util.epdm.IscTenantInfo;

/**
 * An open API of the module that may also be run on another tenant: the API is named by its class at
 * "&lt;tenant url&gt;/kapi/app/epbs/&lt;class&gt;?accountId=..." and takes the request as its JSON body.
 */
public abstract class AbstractCommonExecuteOpenApiService extends AbstractCommonWebApiService {

    public static final String API_PATH = "/kapi/app/epbs/";

    /** Runs this API on the tenant; a failed call comes back as a failed result, not thrown. */
    public CustomApiResult<Object> invokeApi(IscTenantInfo tenant, OpenApiRequest request) {
        try {
            // The concrete class's full name is the path segment, so each subclass reaches its own
            // API. The account id is URL-encoded as UTF-8.
            String url = tenant.getUrl() + API_PATH + getClass().getName() + "?accountId="
                    + URLEncoder.encode(String.valueOf(tenant.getAccountId()), "UTF-8");
            JSONObject result = JSON.parseObject(HttpUtils.execute("POST", url, JSON.toJSONString(request)));
            // A status of true gives the data as a success. Anything else, a missing status
            // included, gives the answer's errorCode and message.
            if (result.getBooleanValue("status")) {
                return CustomApiResult.success(result.get("data"));
            }
            return CustomApiResult.fail(result.getString("errorCode"), result.getString("message"));
        } catch (IOException | RuntimeException e) {
            // Transport, encoding and parse failures all come back with the code invoke-api and
            // the exception's message.
            return CustomApiResult.fail("invoke-api", e.getMessage());
        }
    }
}
