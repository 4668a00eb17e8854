package cn.com.talrevex.spring.boot.starter.model.support;

public class WeightRandomStrategy  extends ChooseTFModelStrategy {

    @Override
    public boolean tryAcquire(Long loadTime) {
        // nextInt(100) gives 0–99, so weight 0 still passes 1% of calls, and weight 99 or more
        // always passes.
        return random.nextInt(100) <= getWeight(loadTime);
    }
}
