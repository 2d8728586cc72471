package android.hook;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.telephony.SubscriptionInfo;

import com.android.internal.telephony.ISub;
import com.jalsatix.demo.DemoConfig;
import com.jalsatix.virtual.core.SandboxEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceHookTest {
    @Test
    public void subscriptionCallReachesTheServiceAsTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName("com.jalsatix.demo:p0");
        SandboxEngine.get().startup(app, new DemoConfig(app));
        ReflectionHelpers.setField(HostEnvironment.get(), "packageName", "com.guest");
        List<String> callers = new ArrayList<>();
        ShadowServiceManager.addBinderService("isub", ISub.class, new ISub.Default() {
            @Override
            public List<SubscriptionInfo> getActiveSubscriptionInfoList(String callingPackage, String featureId, boolean allProfiles) {
                callers.add(callingPackage);
                return Collections.emptyList();
            }
        });
        SubscriptionHook hook = new SubscriptionHook();
        hook.initMethods();
        ((ISub) hook.getProxyInterface()).getActiveSubscriptionInfoList("com.guest", null, false);
        ((ISub) hook.getProxyInterface()).getActiveSubscriptionInfoList("com.android.phone", null, false);
        assertEquals(List.of("com.jalsatix.demo", "com.android.phone"), callers);
    }
}
