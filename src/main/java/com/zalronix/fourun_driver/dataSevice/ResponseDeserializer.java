/*
 * Turns a JSON response body into a DataResponse by reading its top-level "status", "message" and
 * "payload" fields; the payload keeps Gson's generic form of maps, lists, strings and doubles. Any
 * failure, such as a non-string status or input that Gson parses to null, is reported and yields
 * null, so callers must check for null.
 */
package com.zalronix.fourun_driver.dataSevice;

import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.utilities.Helper;
import com.google.gson.Gson;

import java.util.HashMap;

public class ResponseDeserializer {

     public DataResponse deserializeResponse(String  strResponse) {


        try {
            Gson gson = new Gson();
            HashMap<String, Object> userResponse = gson.fromJson (strResponse, HashMap.class);

            DataResponse dataResponse = new DataResponse();
            dataResponse.setStatus((String) userResponse.get("status"));
            dataResponse.setMessage((String) userResponse.get("message"));
            dataResponse.setPayload(userResponse.get("payload"));
            return dataResponse;

        } catch (Exception ex) {
            Helper.reportException(ex);
            ex.printStackTrace();
        }
        return null;

     }
}
