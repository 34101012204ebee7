// Stand-in for com.gainsight.px.mobile.Account (Gainsight PX Android SDK, not served): an account id.
package com.gainsight.px.mobile;

public class Account {
    public final String id;

    public Account(String id) { this.id = id; }
}
