/*
 * Exercises the ad mediation layer under Robolectric, with the native adapter registry replaced by
 * ScriptedRegistry, a shadow that answers from static script state. Each registry test primes
 * ScriptedRegistry.initial with an array built by batch() and command(). It then passes bindings
 * from binding() to AdapterRegistryCoordinator.replace under an epoch and polls with await(),
 * because the registry works on other threads. Run outcomes arrive through the completion listener
 * into completions, and the shadow logs its begin, apply, close and abort calls into
 * ScriptedRegistry.calls. Other tests cover argument checks, adapter class lookup by composed
 * name, and the reward callback the game gets when the SDK cannot start.
 */
package com.tapsdk.tapad.group.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GameHost;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediationRulesTest.ScriptedRegistry.class)
public class MediationRulesTest {
    /**
     * Exactly 64 characters, the length checkArgs accepts; appending one more character makes the
     * key fail.
     */
    private static final String KEY_64 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Each entry is {epoch, succeeded, code} from the coordinator's completion listener;
     * copy-on-write because entries can be added off the test thread while await polls the list.
     */
    private final List<Object[]> completions = new CopyOnWriteArrayList<>();
    private AdapterRegistryCoordinator coordinator;

    @Before
    public void setUp() {
        // Clears the shadow's static log, script and counters so registry state from one test does
        // not reach the next.
        ScriptedRegistry.reset();
        // Sets the runtime singleton's private initialized flag for each test; tearDown clears it
        // again so the singleton is not left flagged.
        ReflectionHelpers.setField(DirichletRuntime.getInstance(), "mInitialized", true);
        // The listener drops the message and keeps epoch, success flag and code in that order, so
        // tests compare completions.get(i) with a three-element list.
        coordinator = new AdapterRegistryCoordinator(RuntimeEnvironment.getApplication(),
                (epoch, succeeded, code, message) -> completions.add(new Object[]{epoch, succeeded, code}));
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setField(DirichletRuntime.getInstance(), "mInitialized", false);
    }

    @Test
    public void rewardAnswersZeroWhenTheAdSdkCannotStart() {
        GameHost host = GameHost.launch();
        // Counts the scripts the bridge has already evaluated, so only those produced by this test
        // are compared at the end.
        int before = CocosJavascriptJavaBridge.evaluated().size();
        // The manifest's placeholder media key (GameHost sets a working one), so the SDK refuses to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("DIRICHLET_MEDIA_KEY", "YOUR_MEDIA_KEY");
        AppActivity.initAdSdk();
        host.settle();
        AppActivity.playRewardAd();
        host.settle();
        // After init and play, exactly one new evaluation is expected: the reward callback with
        // '0'.
        assertEquals(Collections.singletonList("window.sdk_ctr.onRewardCallFunc('0');"),
                CocosJavascriptJavaBridge.evaluated().subList(before, CocosJavascriptJavaBridge.evaluated().size()));
    }

    @Test
    public void checkArgsWantsTheApplicationAConfigAndA64CharacterKey() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        DirichletAdConfig good = new DirichletAdConfig.Builder().withMediaId(1).withMediaKey(KEY_64).build();
        List<String> failures = new ArrayList<>();
        DirichletSdk.InitListener listener = new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                failures.add("success");
            }

            @Override
            public void onInitFail(int code, String msg) {
                failures.add(code + ":" + msg);
            }
        };
        DirichletAdManager manager = DirichletAdManager.get();
        // Each refused call reports through onInitFail with code -1 and a message starting with
        // the bad argument's name, in this order: an Activity as context, a null config, a
        // 65-character key, then no key at all.
        assertFalse(manager.checkArgs(activity, good, listener));
        assertFalse(manager.checkArgs(app, null, listener));
        assertFalse(manager.checkArgs(app, new DirichletAdConfig.Builder().withMediaKey(KEY_64 + "0").build(), listener));
        assertFalse(manager.checkArgs(app, new DirichletAdConfig.Builder().build(), listener));
        assertEquals(4, failures.size());
        assertTrue(failures.get(0).startsWith("-1:context"));
        assertTrue(failures.get(1).startsWith("-1:config"));
        assertTrue(failures.get(2).startsWith("-1:mediaKey"));
        assertTrue(failures.get(3).startsWith("-1:mediaKey"));
        // Valid arguments return true without calling the listener at all, so the list stays at
        // four and no "success" entry appears.
        assertTrue(manager.checkArgs(app, good, listener));
        assertEquals(4, failures.size());
    }

    @Test
    public void everyAdTypeFindsItsAdapterLoaderAndEveryAdapterItsInitializerByName() throws Exception {
        // Maps every ad type to the adapter interface that the CSJ loader for that type must
        // implement.
        Map<AdType, Class<?>> spi = new HashMap<>();
        spi.put(AdType.Banner, AdapterBannerLoader.class);
        spi.put(AdType.ExpressFeedAd, AdapterExpressFeedLoader.class);
        spi.put(AdType.NativeFeedAd, AdapterNativeFeedLoader.class);
        spi.put(AdType.InterstitialAd, AdapterInterstitialLoader.class);
        spi.put(AdType.SplashAd, AdapterSplashLoader.class);
        spi.put(AdType.RewardedAd, AdapterRewardLoader.class);
        for (Map.Entry<AdType, Class<?>> entry : spi.entrySet()) {
            assertTrue(entry.getValue().isInstance(loader(AdNetworkType.AD_TT, entry.getKey())));
        }
        // Pins the naming rule in loader(): package com.tapsdk.tapad.lib_csjadapter, then "Tap",
        // network name "CSJ", type name "RewardedAd" and "Loader".
        assertEquals("com.tapsdk.tapad.lib_csjadapter.TapCSJRewardedAdLoader",
                loader(AdNetworkType.AD_TT, AdType.RewardedAd).getClass().getName());
        assertTrue(loader(AdNetworkType.AD_GDT, AdType.Banner) instanceof AdapterBannerLoader);
        assertEquals(AdType.RewardedAd, AdType.getAdTypeForValue(3));
        // For both networks the detector's holder class must instantiate through its no-arg
        // constructor as an AdapterInitializer, and detection must report the adapter as present.
        for (AdNetworkType network : Arrays.asList(AdNetworkType.AD_TT, AdNetworkType.AD_GDT)) {
            Object holder = Class.forName(AdNetworkCapabilityDetector.managerHolderClassName(network))
                    .getDeclaredConstructor().newInstance();
            assertTrue(holder instanceof AdapterInitializer);
            assertTrue(AdNetworkCapabilityDetector.detectAll().get(network).isAdapterPresent());
        }
    }

    private static Object loader(AdNetworkType network, AdType type) throws Exception {
        // Builds the loader class name by convention and instantiates it reflectively, so a
        // renamed adapter class fails here with ClassNotFoundException.
        String name = AdNetworkCapabilityDetector.getAdapterPackageName(network)
                + ".Tap" + network.getName() + type.getName() + "Loader";
        return Class.forName(name).getDeclaredConstructor().newInstance();
    }

    @Test
    public void initializedNetworksArePublishedUntilTheRunIsCancelled() {
        // The script asks network 1 to initialize with token 11; the shadow's nativeApply answers
        // that token with a publish for network 1, and since only one network settles, no
        // completion is expected.
        ScriptedRegistry.initial = batch(false, 0, 0, 0, command(1, 1, 0, 11));
        coordinator.replace(7L, Arrays.asList(binding(AdNetworkType.AD_TT, csjHolder()),
                binding(AdNetworkType.AD_GDT, "com.tapsdk.tapad.lib_gdtadapter.TapGDTManagerHolder")));
        // Only network 1 is published, and the ready set carries the epoch given to replace.
        await(() -> !coordinator.readyAdapters().isEmpty());
        assertEquals(7L, coordinator.readyAdapters().registryEpoch);
        assertEquals(Collections.singletonList(1), coordinator.readyAdapters().networkIds);
        assertTrue(TTAdSdk.isStarted());

        // Cancelling closes the native session, whose shadow returns an empty terminal batch; the
        // ready set must empty and no completion may be reported.
        coordinator.cancel();
        await(() -> ScriptedRegistry.calls.contains("close"));
        assertTrue(coordinator.readyAdapters().isEmpty());
        assertTrue(completions.isEmpty());
    }

    @Test
    public void everyInitializeResultIsAppliedAndTheTerminalNeedsTheCore() {
        // Both networks are asked to initialize, with tokens 11 and 12; the shadow maps a token
        // back to its network by subtracting 10.
        ScriptedRegistry.initial = batch(false, 0, 0, 0, command(1, 1, 0, 11), command(2, 1, 0, 12));
        coordinator.replace(8L, Arrays.asList(binding(AdNetworkType.AD_TT, csjHolder()),
                binding(AdNetworkType.AD_GDT, "com.tapsdk.tapad.lib_gdtadapter.Missing")));
        await(() -> !completions.isEmpty());
        // The missing initializer is applied as a failure; without the core the terminal
        // outcome cannot be resolved and the run fails closed.
        assertTrue(ScriptedRegistry.calls.contains("apply 12 false"));
        assertTrue(ScriptedRegistry.calls.contains("apply 11 true"));
        assertTrue(ScriptedRegistry.calls.contains("abort"));
        // The run ends in failure under its own epoch, in the order epoch, success flag, code
        // stored by the listener in setUp.
        assertEquals(Arrays.asList(8L, false, -9617), Arrays.asList(completions.get(0)));
        assertTrue(coordinator.readyAdapters().isEmpty());
    }

    @Test
    public void inconsistentRegistryCommandsFailTheRunClosed() {
        // The same network twice: refused before the registry is asked.
        coordinator.replace(1L, Arrays.asList(binding(AdNetworkType.AD_TT, csjHolder()),
                binding(AdNetworkType.AD_TT, csjHolder())));
        // Terminal although nothing is settled.
        ScriptedRegistry.initial = batch(true, 0, 0, 0);
        // Set only after the first replace, because that run is refused before the registry is
        // asked and never reads the script.
        coordinator.replace(2L, Collections.singletonList(binding(AdNetworkType.AD_TT, csjHolder())));
        // Waiting for each completion before changing initial matters: nativeInitialCommands reads
        // the static script on another thread, so an early change could feed the wrong batch to
        // the previous run.
        await(() -> completions.size() == 2);
        // A command for a network that is not bound.
        ScriptedRegistry.initial = batch(false, 0, 0, 0, command(4, 1, 0, 13));
        // Network 4 has no binding in this run, although the command is otherwise well formed.
        coordinator.replace(3L, Collections.singletonList(binding(AdNetworkType.AD_TT, csjHolder())));
        await(() -> completions.size() == 3);
        // A publish for a network whose initializer was never made.
        ScriptedRegistry.initial = batch(false, 1, 0, 0, command(1, 2, 0, 14));
        // The batch counts one ready network and publishes (command 2) network 1, yet no
        // initialize result for it was ever applied.
        coordinator.replace(4L, Arrays.asList(binding(AdNetworkType.AD_TT, csjHolder()),
                binding(AdNetworkType.AD_GDT, "com.tapsdk.tapad.lib_gdtadapter.TapGDTManagerHolder")));
        await(() -> completions.size() == 4);
        // Each refused run completes with failure under its own epoch; the duplicate binding gets
        // a different code from the three registry inconsistencies, which share one.
        assertEquals(Arrays.asList(1L, false, -9501), Arrays.asList(completions.get(0)));
        assertEquals(Arrays.asList(2L, false, -9504), Arrays.asList(completions.get(1)));
        assertEquals(Arrays.asList(3L, false, -9504), Arrays.asList(completions.get(2)));
        assertEquals(Arrays.asList(4L, false, -9504), Arrays.asList(completions.get(3)));
        // Three begins, not four: the duplicate-network run never opens a native session.
        assertEquals(3, Collections.frequency(ScriptedRegistry.calls, "begin"));
    }

    private static String csjHolder() {
        return "com.tapsdk.tapad.lib_csjadapter.TapCSJManagerHolder";
    }

    /**
     * Every binding shares one valid config; the init config comes from a JSON command holding the
     * network's value and an app id, and the fact carries the network's value plus fixed fields,
     * with the last flag false.
     */
    private static AdapterRegistryCoordinator.Binding binding(AdNetworkType network, String holder) {
        DirichletAdConfig config = new DirichletAdConfig.Builder().withMediaId(1).withMediaKey(KEY_64).build();
        JSONObject command = new JSONObject();
        try {
            command.put("network_type", network.getValue()).put("app_id", "5001");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return new AdapterRegistryCoordinator.Binding(network, AdapterInitConfigFactory.create(command, config),
                holder, new AdapterRegistryNativeBridge.Fact(network.getValue(), 63, 1, 1, true, true,
                "1", "1", "1"), false);
    }

    /**
     * Five ints per command: network, command kind, reason, lifecycle token and a trailing zero.
     */
    private static int[] command(int network, int command, int reason, int token) {
        return new int[]{network, command, reason, token, 0};
    }

    /**
     * Layout: slot 0 stays zero, slot 1 is the terminal flag, slots 2 to 4 hold the ready, failed
     * and unavailable counts, slot 5 the command count, then five ints per command from slot 6.
     * For example batch(false, 0, 0, 0, command(1, 1, 0, 11)) gives 11 ints whose last six are 1,
     * 1, 1, 0, 11, 0.
     */
    private static int[] batch(boolean terminal, int ready, int failed, int unavailable, int[]... commands) {
        int[] raw = new int[6 + commands.length * 5];
        raw[1] = terminal ? 1 : 0;
        raw[2] = ready;
        raw[3] = failed;
        raw[4] = unavailable;
        raw[5] = commands.length;
        for (int index = 0; index < commands.length; index++) {
            System.arraycopy(commands[index], 0, raw, 6 + index * 5, 5);
        }
        return raw;
    }

    /** Idles the main looper until the condition holds; the registry works on other threads. */
    private static void await(BooleanSupplier condition) {
        // Fails with "timed out" after ten seconds; each pass runs the main-looper tasks that are
        // due, then sleeps 10 ms so the worker threads can make progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The native registry: the initial batch comes from the script; each initialize result is
     * answered by a publish (success) or revoke (failure) of that network, terminal once every
     * bound network has settled.
     */
    @Implements(value = AdapterRegistryNativeBridge.class, isInAndroidSdk = false)
    public static class ScriptedRegistry {
        /**
         * Static because the shadowed bridge methods are static; copy-on-write since registry
         * threads append while the test thread reads.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        static int[] initial;
        /**
         * Number of bound networks, set in nativeBegin and compared with ready plus failed to
         * decide when a batch is terminal.
         */
        private static int bound;
        private static int ready;
        private static int failed;

        static void reset() {
            calls.clear();
            initial = null;
            ready = 0;
            failed = 0;
        }

        @Implementation
        protected static long nativeBegin(int[] facts, String[] versions) {
            calls.add("begin");
            assertNotNull(versions);
            // Five ints per fact, so this is the count of bound networks.
            bound = facts.length / 5;
            // A fixed session handle; none of the shadow methods read it.
            return 99L;
        }

        @Implementation
        protected static int[] nativeInitialCommands(long session) {
            return initial;
        }

        @Implementation
        protected static int[] nativeApply(long session, int lifecycleToken, boolean succeeded) {
            calls.add("apply " + lifecycleToken + " " + succeeded);
            // Inverts the token scheme the tests use, ten plus the network, so token 12 names
            // network 2.
            int network = lifecycleToken - 10;
            if (succeeded) {
                ready++;
            } else {
                failed++;
            }
            // Success publishes the network (command 2, reason 0) and failure revokes it (command
            // 3, reason 10); with two bound networks, a first successful apply gives ready 1,
            // failed 0, so the batch is not yet terminal.
            return batch(ready + failed == bound, ready, failed, 0,
                    command(network, succeeded ? 2 : 3, succeeded ? 0 : 10, lifecycleToken));
        }

        @Implementation
        protected static int[] nativeClose(long session) {
            calls.add("close");
            // Terminal flag set, all counts zero and no commands.
            return new int[]{0, 1, 0, 0, 0, 0};
        }

        @Implementation
        protected static void nativeAbort(long session) {
            calls.add("abort");
        }
    }
}
