// Stand-in for the framework's io.bitzmart.util.MySQLConfig: where and as whom to connect to a MySQL/MariaDB database.
package io.bitzmart.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MySQLConfig {
    private String mHost;
    private int mPort;
    private String mDatabase;
    private String mUser;
    private String mPassword;

    /** {"host":"127.0.0.1","port":3306,"database":"db","user":"u","password":"p"}; port defaults to 3306. */
    public static MySQLConfig parseJSON(String text) {
        JSONObject json = JSON.parseObject(text);
        MySQLConfig config = new MySQLConfig();
        config.mHost = json.getString("host");
        config.mPort = JSONUtils.getInteger(json, "port", 3306);
        config.mDatabase = json.getString("database");
        config.mUser = json.getString("user");
        config.mPassword = json.getString("password");
        return config;
    }

    public String getHost() { return mHost; }
    public int getPort() { return mPort; }
    public String getDatabase() { return mDatabase; }
    public String getUser() { return mUser; }
    public String getPassword() { return mPassword; }
}
