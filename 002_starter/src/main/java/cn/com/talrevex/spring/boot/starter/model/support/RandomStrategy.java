/*
 * Admits with a fixed 50% chance and ignores the load time.
 */
package cn.com.talrevex.spring.boot.starter.model.support;

public class RandomStrategy extends ChooseTFModelStrategy {

    @Override
    public boolean tryAcquire(Long loadTime) {
        return random.nextInt(2) == 1;
    }
}
