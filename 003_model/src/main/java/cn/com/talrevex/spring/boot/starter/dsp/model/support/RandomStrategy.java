/*
 * Coin flip: each call passes with probability one half, ignoring the timestamp.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.support;

public class RandomStrategy extends ChooseTFModelStrategy {
    @Override
    public boolean tryAcquire(Long time) {
        return random.nextInt(2) == 1;
    }
}
