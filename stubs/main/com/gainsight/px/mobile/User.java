// Stand-in for com.gainsight.px.mobile.User (Gainsight PX Android SDK, not served): a user id and the
// attributes put on it.
package com.gainsight.px.mobile;

import java.util.LinkedHashMap;
import java.util.Map;

public class User {
    public final String ide;
    public final Map<String, Object> attributes = new LinkedHashMap<>();

    public User(String ide) { this.ide = ide; }

    public User putFirstName(String firstName) { attributes.put("firstName", firstName); return this; }

    public User putLastName(String lastName) { attributes.put("lastName", lastName); return this; }

    public User putEmail(String email) { attributes.put("email", email); return this; }

    public User putAccountId(String accountId) { attributes.put("accountId", accountId); return this; }

    public User putCustomAttributes(Map<String, Object> custom) { attributes.putAll(custom); return this; }
}
