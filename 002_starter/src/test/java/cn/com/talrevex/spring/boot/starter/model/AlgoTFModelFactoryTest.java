/*
 * Loads versions 1 and 2 of one key in each of two factory beans and follows the gray switch
 * between them. Each test uses its own key, so both share the temporary store and static state
 * without clashing. Both runs use the random strategy and backdate the proxy's load and access
 * times to steer the split and make slots idle. They differ in the timing they expect, and in both
 * the last running slot keeps serving after going idle.
 */
package cn.com.talrevex.spring.boot.starter.model;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.model.config.TFModelConfiguration;
import cn.com.talrevex.spring.boot.starter.model.enums.ChooseTFModelStrategyEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The flat generation and the service generation, each from its bean in one host.
 */
@SpringBootTest(classes = AlgoTFModelFactoryTest.Host.class)
class AlgoTFModelFactoryTest {

    /**
     * The versions expected while both slots serve.
     */
    private static final Set<String> BOTH = new HashSet<>(Arrays.asList("1", "2"));

    /**
     * The versions expected once traffic has moved entirely to the new model.
     */
    private static final Set<String> NEW_ONLY = new HashSet<>(Arrays.asList("2"));

    @TempDir
    static Path store;

    /**
     * Two beans of different generations, flat and service, come from the same autoconfigured
     * context. The service one is written with its full name because both classes share the simple
     * name.
     */
    @Autowired
    private AlgoTFModelFactory flatFactory;

    @Autowired
    private cn.com.talrevex.spring.boot.starter.model.service.AlgoTFModelFactory serviceFactory;

    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    @BeforeAll
    static void pointStoreHere() {
        // Set before either test loads a model, so every version directory is looked up in the
        // temporary store.
        System.setProperty(LocalTFModel.ROOT_PROPERTY, store.toString());
        TFModelConfiguration.strategy = ChooseTFModelStrategyEnum.RANDOM_STRATEGY.getStrategy();
    }

    @Test
    void flatGenerationSplitsByItsOwnWeight() throws Exception {
        AlgoTFModelProxyImpl proxy = (AlgoTFModelProxyImpl) loadThenUpdate(flatFactory, "flat", flatFactory::getTFModel);
        long now = System.currentTimeMillis();
        // 80 s after the load the weight is 8: about 2.8% of calls reach the new model
        proxy.getAlgoTFModel1().setLoadTime(now - 300_000);
        proxy.getAlgoTFModel2().setLoadTime(now - 80_000);
        // At about 2.8% per call, 2000 calls send around 56 to version 2, so the chance that none
        // do is close to zero. At 90 s, every one of 50 calls is expected to reach version 2.
        assertEquals(BOTH, versionsServed(flatFactory::getTFModel, "flat", 2000));
        proxy.getAlgoTFModel2().setLoadTime(now - 90_000);
        assertEquals(NEW_ONLY, versionsServed(flatFactory::getTFModel, "flat", 50));

        proxy.getAlgoTFModel1().setLastAccessTime(now - 121_000);
        ReflectionTestUtils.invokeMethod(flatFactory, "updateTFModelTask");
        assertFalse(proxy.getAlgoTFModel1().isRunning());
        assertEquals("2", flatFactory.getTFModel("flat").getVersion());
        // the only running slot stays, however long it goes unread
        proxy.getAlgoTFModel2().setLastAccessTime(now - 121_000);
        ReflectionTestUtils.invokeMethod(flatFactory, "updateTFModelTask");
        assertEquals("2", flatFactory.getTFModel("flat").getVersion());
    }

    @Test
    void serviceGenerationSplitsByTheKeysStrategy() throws Exception {
        cn.com.talrevex.spring.boot.starter.model.service.impl.AlgoTFModelProxyImpl proxy =
                (cn.com.talrevex.spring.boot.starter.model.service.impl.AlgoTFModelProxyImpl)
                        loadThenUpdate(serviceFactory, "service", serviceFactory::getTFModel);
        // Right after the update, both versions are expected to appear within 200 calls.
        assertEquals(BOTH, versionsServed(serviceFactory::getTFModel, "service", 200));
        long now = System.currentTimeMillis();
        proxy.getAlgoTFModel1().setLoadTime(now - 300_000);
        // With the new model 60 s old, this generation is expected to send all traffic to it,
        // while the flat one still split at 80 s.
        proxy.getAlgoTFModel2().setLoadTime(now - 60_000);
        assertEquals(NEW_ONLY, versionsServed(serviceFactory::getTFModel, "service", 50));

        // 121 s without a read makes the next task run stop version 1.
        proxy.getAlgoTFModel1().setLastAccessTime(now - 121_000);
        ReflectionTestUtils.invokeMethod(serviceFactory, "updateTFModelTask");
        assertFalse(proxy.getAlgoTFModel1().isRunning());
        assertEquals("2", serviceFactory.getTFModel("service").getVersion());
        // the only running slot stays, however long it goes unread
        proxy.getAlgoTFModel2().setLastAccessTime(now - 121_000);
        ReflectionTestUtils.invokeMethod(serviceFactory, "updateTFModelTask");
        assertEquals("2", serviceFactory.getTFModel("service").getVersion());
    }

    /**
     * Checks the bean's task is scheduled, loads version 1, then lets the task load version 2.
     */
    private Object loadThenUpdate(Object factory, String tfKey, Function<String, LocalTFModel> getTFModel) throws Exception {
        assertTrue(scheduledTasks.getScheduledTasks().stream().anyMatch(task -> task.getTask().getRunnable() instanceof ScheduledMethodRunnable
                && ((ScheduledMethodRunnable) task.getTask().getRunnable()).getTarget() == factory));
        // Both factory classes must keep their proxies in a field named proxyMap, which is read
        // here by reflection.
        Map<String, ?> proxies = (Map<String, ?>) ReflectionTestUtils.getField(factory, "proxyMap");
        // Appending "-missing" keeps the unknown key distinct per test while checking that a
        // lookup miss caches nothing.
        assertNull(getTFModel.apply(tfKey + "-missing"));
        assertFalse(proxies.containsKey(tfKey + "-missing"));

        Files.createDirectories(store.resolve(tfKey + "/1"));
        // The first lookup loads version 1, the only directory present so far.
        assertEquals("1", getTFModel.apply(tfKey).getVersion());
        Files.createDirectories(store.resolve(tfKey + "/2"));
        // The private scheduled method runs directly once version 2's directory exists, so the
        // returned proxy already holds both slots.
        ReflectionTestUtils.invokeMethod(factory, "updateTFModelTask");
        return proxies.get(tfKey);
    }

    /**
     * Collects only distinct versions, so the result shows which versions served, not how often.
     */
    private static Set<String> versionsServed(Function<String, LocalTFModel> getTFModel, String tfKey, int calls) {
        return IntStream.range(0, calls).mapToObj(i -> getTFModel.apply(tfKey).getVersion()).collect(Collectors.toSet());
    }

    @EnableAutoConfiguration
    static class Host {
    }
}
