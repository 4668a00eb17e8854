/*
 * Base for permit strategies, sharing one Random across all subclasses.
 */
package cn.com.talrevex.spring.boot.starter.model;

import java.util.Random;

public abstract class Strategy {

    protected static Random random = new Random();

    abstract boolean tryAcquire(Integer weight);
}
