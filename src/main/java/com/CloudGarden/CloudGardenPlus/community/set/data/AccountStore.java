package com.CloudGarden.CloudGardenPlus.community.set.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The signed-in account, as Login keeps it in prefs "user": a list of one map with its API_KEY. */
public class AccountStore {
    public static List<Map<String, String>> load(Context context) {
        List<Map<String, String>> accounts = new ArrayList<>();
        String key = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("API_KEY", "");
        if (!key.isEmpty()) {
            Map<String, String> account = new HashMap<>();
            account.put("API_KEY", key);
            accounts.add(account);
        }
        return accounts;
    }
}
