/*
 * Drives the autoconfigured model factory through a full gray switch of one key, with a temporary
 * directory as the model store and numbered subdirectories as versions. The private update task is
 * called by reflection at chosen moments. The proxy's load and last-access times are backdated to
 * steer traffic between the two versions and to make slots idle. proxyMap is read to see when the
 * key's proxy is created and removed.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service.AlgoTFModelFactory;
import cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service.impl.AlgoTFModelProxyImpl;
import cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support.StrategyFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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

@SpringBootTest(classes = AlgoTFModelFactoryTest.Host.class)
class AlgoTFModelFactoryTest {

    @TempDir
    static Path store;

    @Autowired
    private AlgoTFModelFactory factory;

    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    @BeforeAll
    static void pointStoreHere() {
        // This is set before any getTFModel call, so every load in this class resolves under the
        // temporary store. Code 6 selects RandomStrategy in StrategyFactory's table.
        System.setProperty(LocalTFModel.ROOT_PROPERTY, store.toString());
        StrategyFactory.strategy = 6;
    }

    @Test
    void graySwitchFromTheBeanAndItsTask() throws Exception {
        // The runnable's target must be this very bean, so a task from another scheduled bean does
        // not satisfy the check.
        assertTrue(scheduledTasks.getScheduledTasks().stream().anyMatch(task -> task.getTask().getRunnable() instanceof ScheduledMethodRunnable
                && ((ScheduledMethodRunnable) task.getTask().getRunnable()).getTarget() == factory));
        Map<String, ?> proxies = (Map<String, ?>) ReflectionTestUtils.getField(factory, "proxyMap");

        // A key with no directory in the store yields null and must leave no entry in proxyMap.
        assertNull(factory.getTFModel("missing"));
        assertFalse(proxies.containsKey("missing"));

        Files.createDirectories(store.resolve("ctr/1"));
        assertEquals("1", factory.getTFModel("ctr").getVersion());
        AlgoTFModelProxyImpl proxy = (AlgoTFModelProxyImpl) proxies.get("ctr");

        Files.createDirectories(store.resolve("ctr/2"));
        // Runs the scheduled method directly, so the test need not wait for its period; with ctr/2
        // now present, version 2 is expected in the second slot.
        ReflectionTestUtils.invokeMethod(factory, "updateTFModelTask");
        assertTrue(proxy.hasTwoRunningModel());
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), versionsServed(200));

        long now = System.currentTimeMillis();
        // Old model five minutes old, new one 90 s old: at that age all 50 calls are expected on
        // version 2.
        proxy.getAlgoTFModel1().setLoadTime(now - 300_000);
        proxy.getAlgoTFModel2().setLoadTime(now - 90_000);
        assertEquals(new HashSet<>(Arrays.asList("2")), versionsServed(50));

        // Version 1 unread for 121 s is stopped on the next task run, leaving version 2 to serve
        // alone.
        proxy.getAlgoTFModel1().setLastAccessTime(now - 121_000);
        ReflectionTestUtils.invokeMethod(factory, "updateTFModelTask");
        assertFalse(proxy.getAlgoTFModel1().isRunning());
        assertEquals("2", factory.getTFModel("ctr").getVersion());

        // Once the last running slot is idle too, the proxy itself is expected to go; the next
        // lookup builds a new one and serves version 2 again.
        proxy.getAlgoTFModel2().setLastAccessTime(now - 121_000);
        ReflectionTestUtils.invokeMethod(factory, "updateTFModelTask");
        assertFalse(proxies.containsKey("ctr"));
        assertEquals("2", factory.getTFModel("ctr").getVersion());
        assertTrue(proxies.containsKey("ctr"));
    }

    private Set<String> versionsServed(int calls) {
        return IntStream.range(0, calls).mapToObj(i -> factory.getTFModel("ctr").getVersion()).collect(Collectors.toSet());
    }

    @EnableAutoConfiguration
    static class Host {
    }
}
