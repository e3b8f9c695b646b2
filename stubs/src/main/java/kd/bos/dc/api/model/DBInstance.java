// Stand-in for the platform: one database instance of an account.
package kd.bos.dc.api.model;

import com.alibaba.fastjson.JSONObject;

public class DBInstance {
    private final JSONObject data;

    public DBInstance(JSONObject data) {
        this.data = data;
    }

    public String getNumber() {
        return data.getString("number");
    }

    public String getName() {
        return data.getString("name");
    }

    public String getRouteKey() {
        return data.getString("routeKey");
    }

    public String getDbtype() {
        return data.getString("dbtype");
    }

    public String getReadOnly() {
        return data.getString("readOnly");
    }

    public String getDbuser() {
        return data.getString("dbuser");
    }

    public String getDBInsatnce() {
        return data.getString("dbInstance");
    }
}
