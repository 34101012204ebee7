// Stand-in for the SumUp merchant SDK (com.sumup:merchant-sdk, not served by Maven Central): the SDK's
// start-up call, which keeps the application context the other calls use.
package com.sumup.merchant.reader.api;

import android.content.Context;

public class SumUpState {
    static Context context;

    public static void init(Context context) {
        SumUpState.context = context.getApplicationContext();
    }
}
