/*
 * Initialises ACRA crash reporting when the process starts. The annotation sends JSON reports over
 * HTTP, attaching the "MyPrefs" preferences and the last 300 logcat lines for the BelsarexServices
 * and PahoTest tags.
 */
package com.belsarex.customer;

import android.app.Application;
import android.util.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formUri = "https://crash-reports.example/android/acra.php",
additionalSharedPreferences = "MyPrefs",
reportType = HttpSender.Type.JSON,
logcatArguments = {"-t","300","-v","long","BelsarexServices:D","PahoTest:D"}
)

public class MyApplication extends Application {
	@Override
	public void onCreate() {
	    super.onCreate();
	    // The following line triggers the initialization of ACRA
	    ACRA.init(this);
	    Log.i("BelsarexServices","ACRA.init(this)");
	}
}
