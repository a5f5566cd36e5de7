package comm.Application;

import com.mob.MobApplication;

import comm.util.PrefsHelper;

public class AppRoot extends MobApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored "pushuuid" preference, or "" when never saved, becomes AppConfig.pushId.
        AppConfig.pushId= PrefsHelper.getPref(this,"pushuuid");
    }


}
