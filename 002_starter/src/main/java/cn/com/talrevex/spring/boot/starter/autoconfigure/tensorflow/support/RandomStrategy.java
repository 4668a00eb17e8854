/*
 * Approves the new model on about half of calls, ignoring the load time.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

/**
 * 随机策略
 */
public class RandomStrategy extends ChooseTFModelStrategy {


    @Override
    public boolean tryAcquire(Long loadTime) {

        return random.nextInt(2) == 1;
    }
}
