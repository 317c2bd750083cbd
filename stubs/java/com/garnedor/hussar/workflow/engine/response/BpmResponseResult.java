/* Stand-in for the host platform (see stubs/ in the README): not part of the BPM module. */
package com.garnedor.hussar.workflow.engine.response;

import com.alibaba.fastjson.JSONArray;

public class BpmResponseResult {

    private String code;

    private String msg;

    private JSONArray result;

    public BpmResponseResult() {
    }

    public BpmResponseResult(String code, String msg, JSONArray result) {
        this.code = code;
        this.msg = msg;
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JSONArray getResult() {
        return result;
    }
}
