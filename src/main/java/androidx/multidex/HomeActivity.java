/*
 * Opens an activity that finishes itself in onCreate, with transition animations suppressed both
 * when launched and when closing; launchInNewTask starts it from any Context by adding
 * FLAG_ACTIVITY_NEW_TASK.
 */
package androidx.multidex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class HomeActivity extends Activity {

    public static void launchInNewTask(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        overridePendingTransition(0,0);
    }
}
