// Stand-in for the platform: the account of this installation, from the setting account.dbinstances.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.stub.Settings;

public final class AccountUtils {
    private AccountUtils() {
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        List<DBInstance> list = new ArrayList<>();
        if (Settings.get("context.accountid").equals(accountId)) {
            JSONArray arr = JSON.parseArray(Settings.get("account.dbinstances"));
            for (int i = 0; i < arr.size(); i++) {
                list.add(new DBInstance(arr.getJSONObject(i)));
            }
        }
        return new Account(list);
    }
}
