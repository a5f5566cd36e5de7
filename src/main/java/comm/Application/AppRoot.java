package comm.Application;

import com.mob.MobApplication;

import comm.util.PrefsHelper;

public class AppRoot extends MobApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored "pushuuid" preference, or "" when never saved, becomes AppConfig.url.
        AppConfig.url= PrefsHelper.getPref(this,"pushuuid");
    }


}
